/*
 * Runs Installer's main headless in a child JVM against scratch server folders made fresh for each
 * test, and checks what the install leaves. It covers a first install, which saves the original
 * mount file as .bak, and a repeat install over an existing one.
 */
package com.nortetix.supercontainer.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerTest {
  @TempDir
  Path tmp;

  private InstallerFixture server;
  private Map<String, String> env;

  @BeforeEach
  void makeServerFolders() throws Exception {
    server = new InstallerFixture(tmp.resolve("pf/FileMaker/FileMaker Server"), Files.createDirectory(tmp.resolve("work")));
    env = Map.of("PROGRAMFILES", tmp.resolve("pf").toString());
  }

  @Test
  void mainInstallsWithoutAWindow() throws Exception {
    // The headless property makes the installer work without showing a window.
    server.run(env, "-Djava.awt.headless=true", Installer.class.getName());
    server.assertInstalled();
    assertEquals(InstallerFixture.ORIGINAL_MOUNTS, Files.readString(Path.of(server.mountFile + ".bak")));
  }

  @Test
  void upgradeKeepsTheInstalledSettingsAndMountsOnce() throws Exception {
    server.run(env, "-Djava.awt.headless=true", Installer.class.getName());
    Path installedWebXml = server.installed().resolve("WEB-INF/web.xml");
    // The installed settings are edited and the download folder gets a new page, so the second run
    // must keep the former and copy the latter.
    Files.writeString(installedWebXml, "<web-app><!-- settings --></web-app>");
    Files.writeString(server.work.resolve("SuperContainer/index.html"), "new version");
    String mounts = server.mounts();

    server.run(env, "-Djava.awt.headless=true", Installer.class.getName());
    assertEquals("<web-app><!-- settings --></web-app>", Files.readString(installedWebXml));
    assertEquals("new version", Files.readString(server.installed().resolve("index.html")));
    // An unchanged mount file after the second run shows the mount lines were not added twice.
    assertEquals(mounts, server.mounts());
  }
}
