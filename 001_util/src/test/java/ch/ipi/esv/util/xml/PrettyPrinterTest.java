/*
 * Runs the pretty printer on files in a temporary folder, calling it directly and through its
 * command-line entry point. It checks the indentation and declaration it writes and how it fails
 * on bad input.
 */
package ch.ipi.esv.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pretty printing files with the stylesheet beside {@link PrettyPrinter}.
 */
class PrettyPrinterTest {
  @TempDir
  Path dir;

  @Test
  void indentsFiles() throws IOException {
    Path in = Files.writeString(dir.resolve("in.xml"), "<r a=\"1\">\n<x>t</x>   <y><z/></y></r>");
    Path out = dir.resolve("out.xml");
    PrettyPrinter.format(in.toFile(), out.toFile());
    // The output carries a standalone UTF-8 declaration and indents by two spaces per level. The
    // spaces between elements in the input are dropped.
    assertEquals(List.of("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", "<r a=\"1\">", "  <x>t</x>",
        "  <y>", "    <z/>", "  </y>", "</r>"), Files.readAllLines(out));

    // The third command-line argument sets the indent, so the first child is now indented by four
    // spaces.
    PrettyPrinter.main(new String[] {in.toString(), out.toString(), "4"});
    assertEquals("    <x>t</x>", Files.readAllLines(out).get(2));
  }

  @Test
  void rejectsBadInput() throws IOException {
    Path out = dir.resolve("out.xml");
    Path broken = Files.writeString(dir.resolve("broken.xml"), "<r><x></r>");
    assertThrows(RuntimeException.class, () -> PrettyPrinter.format(broken.toFile(), out.toFile()));
    assertThrows(RuntimeException.class, () -> PrettyPrinter.format(dir.resolve("missing.xml").toFile(), out.toFile()));
    // Passing only an input path to main is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> PrettyPrinter.main(new String[] {broken.toString()}));
  }
}
