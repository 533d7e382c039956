/*
 * Runs SCInstaller through GuiDriver against a server folder at the fixed path /opt/FileMaker,
 * installing on one run and removing on a second, then checks that the mount file ends as it
 * began. No environment variables are passed, because the server is found at the fixed path.
 */
package com.nortetix.supercontainer.installer;

import static com.nortetix.supercontainer.installer.InstallerFixture.GUI_DRIVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.nortetix.io.IOUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SCInstallerTest {
  /** The fixed folder where the installer framework looks for the server on Linux; made for the test. */
  private static final Path SERVER_BASE = Path.of("/opt/FileMaker");

  @Test
  void installsThenRemovesThroughTheDefaultInstallerWindow(@TempDir Path work) throws Exception {
    // The finally block deletes the whole folder, so the test refuses to start if that folder
    // already exists.
    assertFalse(Files.exists(SERVER_BASE), SERVER_BASE + " is left from another run");
    try {
      InstallerFixture server = new InstallerFixture(SERVER_BASE.resolve("FileMaker Server"), work);
      String main = SCInstaller.class.getName();

      server.run(Map.of(), GUI_DRIVER, main, "see:Click Install", "click:Install", "see:successfully installed", "click:Finish");
      server.assertInstalled();

      // The second run sees Upgrade offered and uses Remove in the same window.
      server.run(Map.of(), GUI_DRIVER, main, "see:Click Upgrade", "click:Remove", "see:successfully removed", "click:Finish");
      assertFalse(Files.exists(server.installed()));
      assertEquals(InstallerFixture.ORIGINAL_MOUNTS, server.mounts());
    } finally {
      IOUtils.deleteRecursive(SERVER_BASE.toFile());
    }
  }
}
