package com.nortetix.supercontainer.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a scratch copy of the database server's folders (the version 9 layout: the web
 * publishing engine's web apps folder and the connector's mount file) and of the download folder
 * that holds ./SuperContainer, and child JVMs that run the installers in that download folder.
 */
final class InstallerFixture {
  static final String ORIGINAL_MOUNTS = "/fmi=cwpe\n/fmi/*=cwpe\n";
  static final String GUI_DRIVER = GuiDriver.class.getName();

  final Path work;
  final Path webApps;
  final Path mountFile;

  /** @param serverHome the server's folder, ".../FileMaker/FileMaker Server" */
  InstallerFixture(Path serverHome, Path work) throws IOException {
    this.work = work;
    webApps = Files.createDirectories(serverHome.resolve("Web Publishing/publishing-engine/cwpe-tomcat/bin"));
    mountFile = serverHome.resolve("Admin/admin-helper/WEB-INF/conf/uriworkermap.properties");
    Files.createDirectories(mountFile.getParent());
    Files.writeString(mountFile, ORIGINAL_MOUNTS);
    Path webXml = work.resolve("SuperContainer/WEB-INF/web.xml");
    Files.createDirectories(webXml.getParent());
    Files.writeString(webXml, "<web-app/>");
  }

  Path installed() {
    return webApps.resolve("SuperContainer");
  }

  String mounts() throws IOException {
    return Files.readString(mountFile);
  }

  void assertInstalled() throws IOException {
    assertTrue(Files.isRegularFile(installed().resolve("WEB-INF/web.xml")));
    assertTrue(mounts().startsWith(ORIGINAL_MOUNTS), mounts());
    assertTrue(mounts().contains("/SuperContainer=cwpe") && mounts().contains("/SuperContainer/*=cwpe"), mounts());
  }

  /** Runs a main class in a child JVM in the download folder and expects it to end with 0. */
  void run(Map<String, String> env, String... mainAndArgs) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(List.of(mainAndArgs));
    File output = work.resolve("child-output.txt").toFile();
    ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile())
        .redirectErrorStream(true).redirectOutput(output);
    builder.environment().remove("PROGRAMFILES(X86)");
    builder.environment().putAll(env);
    Process process = builder.start();
    boolean ended = process.waitFor(90, TimeUnit.SECONDS);
    if (!ended) {
      process.destroyForcibly().waitFor();
    }
    assertEquals("ended with 0", ended && process.exitValue() == 0 ? "ended with 0"
        : (ended ? "ended with " + process.exitValue() : "still running") + ":\n" + Files.readString(output.toPath()));
  }
}
