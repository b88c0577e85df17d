/*
 * Tests DirectoryUtil.recreate, which leaves an empty directory at a path, and FileStringReplacer,
 * which copies a source file line by line to a target while applying a regex, a variable map or a
 * chain of line functions.
 */
package ch.ipi.esv.util.io.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.ipi.esv.util.global.charset.CharacterSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOperationsTest {

	@TempDir
	Path tmp;

	@Test
	void recreateEmptiesADirectory() throws IOException {
		Path dir = Files.createDirectories(tmp.resolve("work/sub"));
		Files.writeString(dir.resolve("old.txt"), "old");

		File again = DirectoryUtil.recreate(tmp.resolve("work").toString());
		assertTrue(again.isDirectory());
		// The old file and the sub directory are gone; only the empty work directory remains.
		assertEquals(0, again.list().length);
		// The File overload also creates missing parent directories.
		assertTrue(DirectoryUtil.recreate(tmp.resolve("new/deeper").toFile()).isDirectory());
		// A blank path is refused.
		assertThrows(IllegalArgumentException.class, () -> DirectoryUtil.recreate(" "));
	}

	@Test
	void replacesPatternsAndVariables() throws IOException {
		File src = tmp.resolve("src.txt").toFile();
		File dst = tmp.resolve("dst.txt").toFile();
		Files.writeString(src.toPath(), "foo boo\nzoo ${name}\nname", StandardCharsets.ISO_8859_1);

		// "o+" matches twice in the first line and once in the second, so three replacements are
		// counted; each output line, the last included, ends with a newline.
		assertEquals(3, FileStringReplacer.replaceString(src, CharacterSet.ISO_8859_1, dst, "o+", "ö"));
		assertEquals("fö bö\nzö ${name}\nname\n", Files.readString(dst.toPath(), StandardCharsets.ISO_8859_1));

		// With false only the first match in the whole file is replaced, leaving boo and zoo
		// untouched.
		assertEquals(1, FileStringReplacer.replaceString(src, CharacterSet.UTF_8, dst, "o+", "0", false));
		assertEquals("f0 boo\nzoo ${name}\nname\n", Files.readString(dst.toPath()));

		// With true only ${name} placeholders are replaced; with false, below, the bare word is
		// replaced wherever it occurs, inside the braces too.
		FileStringReplacer.replaceString(src, CharacterSet.UTF_8, dst, Map.of("name", "Anna"), true);
		assertEquals("foo boo\nzoo Anna\nname\n", Files.readString(dst.toPath()));
		FileStringReplacer.replaceString(src, CharacterSet.UTF_8, dst, Map.of("name", "Anna"), false);
		assertEquals("foo boo\nzoo ${Anna}\nAnna\n", Files.readString(dst.toPath()));
		// each listener gets the line as the one before it left it
		FileStringReplacer.replaceString(src, CharacterSet.UTF_8, dst, line -> line.replace("foo", "fu"), line -> line.replace("boo", "bu"));
		assertEquals("fu bu\nzoo ${name}\nname\n", Files.readString(dst.toPath()));

		// A missing source file comes back as an unchecked exception.
		assertThrows(RuntimeException.class, () -> FileStringReplacer.replaceString(
				tmp.resolve("missing.txt").toFile(), CharacterSet.UTF_8, dst, "a", "b"));
	}
}
