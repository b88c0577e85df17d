/*
 * Tests that Version parses, compares and sorts as expected, and that build metadata is read from
 * a manifest file named by a system property. One test sorts a mixed list of versions. The other
 * writes a temporary manifest, points BuildInfo at it, reads the version, host, branch and a
 * missing UUID, and then clears the property.
 */
package ch.ipi.esv.util.global.buildinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildInfoTest {

  @Test void versionsOrderLikeMaven() {
    List<Version> versions = Arrays.asList(new Version("1.10.0"), new Version("1.2.3-SNAPSHOT"),
            new Version("1-2-2"), new Version(1, 0, 9), new Version("1.2.4-SNAPSHOT"), new Version("1.2.3"));
    Collections.sort(versions);
    // Parts compare as numbers, so 1.10.0 follows 1.2.4-SNAPSHOT, and a snapshot sorts just before
    // its release; the dashed 1-2-2 parses as 1.2.2.
    assertEquals("[1.0.9, 1.2.2, 1.2.3-SNAPSHOT, 1.2.3, 1.2.4-SNAPSHOT, 1.10.0]", versions.toString());
    assertEquals(new Version(1, 2, 3, true), new Version("1.2.3-SNAPSHOT"));
    // Two parts are rejected, as is an empty string.
    assertThrows(IllegalArgumentException.class, () -> new Version("1.2"));
    assertThrows(IllegalArgumentException.class, () -> new Version(""));
  }

  @Test void readsTheManifestNamedBySystemProperty(@TempDir File dir) throws Exception {
    File mf = new File(dir, "MANIFEST.MF");
    // The blank line ends the manifest's main attribute section.
    Files.write(mf.toPath(), ("Manifest-Version: 1.0\nImplementation-Version: 2.3.4-SNAPSHOT\n"
            + "Build-Host: builder\nBuild-Branch: main\n\n").getBytes(StandardCharsets.UTF_8));
    System.setProperty(BuildInfo.MANIFEST_FILE, mf.getPath());
    try {
      assertEquals(new Version(2, 3, 4, true), BuildInfo.getVersion(BuildInfoTest.class));
      assertEquals("builder", BuildInfo.getHost(BuildInfoTest.class));
      assertEquals("main", BuildInfo.getInfo(BuildInfoTest.class).get(BuildInfo.BRANCH));
      // The manifest has no UUID attribute, so the lookup yields null.
      assertNull(BuildInfo.getUUID(BuildInfoTest.class));
    } finally {
      // Clearing in finally keeps the property from leaking into other tests and lets the next
      // check see the class's own, absent manifest.
      System.clearProperty(BuildInfo.MANIFEST_FILE);
    }
    // a class from a directory has no manifest
    assertTrue(BuildInfo.getInfo(BuildInfoTest.class).isEmpty());
  }
}
