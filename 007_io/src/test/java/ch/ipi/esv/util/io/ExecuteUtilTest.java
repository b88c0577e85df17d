package ch.ipi.esv.util.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class ExecuteUtilTest {

	@Test
	void runsACommandAndReturnsItsStdout() throws IOException, InterruptedException {
		assertEquals("one two\n", ExecuteUtil.execute("echo", "one", "two").toString());
		// stderr is not part of the result, stdout is decoded as UTF-8
		assertEquals("grüezi\n", ExecuteUtil.execute("sh", "-c", "echo oops >&2; printf 'gr\\303\\274ezi\\n'").toString());
		assertThrows(IOException.class, () -> ExecuteUtil.execute("no-such-command-here"));
		// more output than a pipe holds, on stdout and on stderr
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertEquals(588895,
				ExecuteUtil.execute("sh", "-c", "seq 100000 >&2; seq 100000").length()));
	}
}
