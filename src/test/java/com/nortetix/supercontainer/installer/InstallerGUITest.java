/*
 * Drives the installer window in a child JVM through GuiDriver steps against scratch server
 * folders found through PROGRAMFILES, then checks the installed folder and the mount file it
 * leaves. The cases are: an install, a second run that offers Upgrade and is cancelled, and a
 * remove; a remove after the mount-file backup is gone; and a PROGRAMFILES that holds no server.
 */
package com.nortetix.supercontainer.installer;

import static com.nortetix.supercontainer.installer.InstallerFixture.GUI_DRIVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerGUITest {
  private static final String GUI = InstallerGUI.class.getName();

  @TempDir
  Path tmp;

  @Test
  void installShowsUpgradeNextTimeThenRemoveRestoresTheMountFile() throws Exception {
    InstallerFixture server = new InstallerFixture(tmp.resolve("pf/FileMaker/FileMaker Server"), Files.createDirectory(tmp.resolve("work")));
    // PROGRAMFILES points the installer at tmp/pf, where the fixture built the server folders.
    Map<String, String> env = Map.of("PROGRAMFILES", tmp.resolve("pf").toString());

    server.run(env, GUI_DRIVER, GUI, "see:Click Install", "click:Install", "see:successfully installed", "click:Finish");
    server.assertInstalled();

    // The install is already present, so the window offers Upgrade; Cancel must leave the install
    // as it was.
    server.run(env, GUI_DRIVER, GUI, "see:Click Upgrade", "click:Cancel");
    server.assertInstalled();

    server.run(env, GUI_DRIVER, GUI, "click:Remove", "see:successfully removed", "click:Finish");
    assertFalse(Files.exists(server.installed()));
    assertEquals(InstallerFixture.ORIGINAL_MOUNTS, server.mounts());
    // Removal must leave the mount file exactly as it was first written and no .bak beside it.
    assertFalse(Files.exists(Path.of(server.mountFile + ".bak")));
  }

  @Test
  void removeWithoutBackupStripsOnlyItsOwnMountLines() throws Exception {
    InstallerFixture server = new InstallerFixture(tmp.resolve("pf/FileMaker/FileMaker Server"), Files.createDirectory(tmp.resolve("work")));
    Map<String, String> env = Map.of("PROGRAMFILES", tmp.resolve("pf").toString());
    // Installs by running Installer's main directly, then deletes the backup so removal has
    // nothing to restore from; a line added after the install must survive.
    server.run(env, Installer.class.getName());
    Files.delete(Path.of(server.mountFile + ".bak"));
    Files.writeString(server.mountFile, server.mounts() + "\n/later=cwpe\n");

    server.run(env, GUI_DRIVER, GUI, "click:Remove", "see:successfully removed", "click:Finish");
    assertFalse(Files.exists(server.installed()));
    // Only the installer's own mount lines are stripped, and the later line is kept.
    assertEquals(InstallerFixture.ORIGINAL_MOUNTS + "\n/later=cwpe\n", server.mounts());
  }

  @Test
  void missingEngineFolderEndsOnTheEngineMessage() throws Exception {
    InstallerFixture server = new InstallerFixture(tmp.resolve("pf/FileMaker/FileMaker Server"), Files.createDirectory(tmp.resolve("work")));
    // PROGRAMFILES points to an empty folder, so the web publishing engine folder cannot be found.
    Map<String, String> env = Map.of("PROGRAMFILES", Files.createDirectory(tmp.resolve("empty")).toString());

    server.run(env, GUI_DRIVER, GUI, "see:Can not find FileMaker Server Web Publishing engine", "click:Quit");
    assertFalse(Files.exists(server.installed()));
  }
}
