/*
 * Runs real processes through ExecuteUtil and checks that the result holds the captured standard
 * output, so the test needs sh and echo on the path.
 */
package ch.ipi.esv.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ExecuteUtilTest {

	@Test
	void runsACommandAndReturnsItsStdout() throws IOException, InterruptedException {
		assertEquals("one two\n", ExecuteUtil.execute("echo", "one", "two").toString());
		// stderr is not part of the result, stdout is decoded as UTF-8
		assertEquals("grüezi\n", ExecuteUtil.execute("sh", "-c", "echo oops >&2; printf 'gr\\303\\274ezi\\n'").toString());
		// A command that cannot be started comes back as IOException.
		assertThrows(IOException.class, () -> ExecuteUtil.execute("no-such-command-here"));
	}
}
