/*
 * Runs the installer builder in a separate JVM over a copy of the macOS installer folder and
 * checks three cases. With no war it reports the absence. With one war it writes the welcome and
 * conclusion pages and both distribution.xml files, then stops at the missing pkgbuild tool. With
 * two wars it refuses. The written pages are compared with what the installer class itself
 * produces for the same war.
 */
package com.nortetix.macinstaller;

import com.nortetix.io.IOUtils;
import com.nortetix.s3backup.ForkedJava;
import com.nortetix.s3backup.SafetyNetInstaller;
import com.nortetix.tomcat.TestTomcat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

class BuildInstallerTest {
    @TempDir
    File dir;

    /**
     * The builder gets the folder as its single argument, runs with the copied folder as working
     * directory and gets empty standard input.
     */
    private ForkedJava buildInstaller(File artifacts) throws Exception {
        return ForkedJava.run(dir, "", BuildInstaller.class.getName(), artifacts.getPath());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    void writesThePagesAndDistributionFilesFromTheWar() throws Exception {
        // The relative path is resolved against the test's working directory, so the test must run
        // from the folder that contains it.
        IOUtils.copyDirectory(new File("003_nortetix/macinstaller"), dir);
        File artifacts = new File(dir, "Installer data");
        artifacts.mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, SafetyNetInstaller.class.getName());
        // Only the manifest, naming the installer's main class, is written; the jar has no
        // entries.
        new JarOutputStream(new FileOutputStream(new File(artifacts, "installer.jar")), manifest).close();

        ForkedJava none = buildInstaller(artifacts);
        assertTrue(none.err.contains("There are no .war files in the directory with"), none::toString);

        File war = TestTomcat.writeWar(new File(artifacts, "SafetyNet.war"), "SafetyNet", "3.1");
        // Here the parent folder is passed instead of the artifacts folder, and the war in its
        // subfolder is still expected to be found.
        ForkedJava built = buildInstaller(dir);
        // the packaging tools are macOS's; everything before them is written
        assertTrue(built.err.contains("pkgbuild not found"), built::toString);
        // The expected page contents come from a second installer instance built on the same war.
        SafetyNetInstaller installer = new SafetyNetInstaller(war);
        assertEquals(installer.getInstallInstructions(), read(new File(dir, "product_install/resources/welcome.html")));
        assertEquals(installer.getSuccessMessage(), read(new File(dir, "product_install/resources/conclusion.html")));
        assertEquals(installer.getUninstallMessage(), read(new File(dir, "product_uninstall/resources/conclusion.html")));
        assertTrue(read(new File(dir, "product_uninstall/resources/welcome.html")).contains("This will uninstall SafetyNet"));
        String install = read(new File(dir, "product_install/distribution.xml"));
        assertTrue(install.contains("<title>SafetyNet</title>") && install.contains("id=\"com.example.safetynet.install.pkg\""), install);
        String uninstall = read(new File(dir, "product_uninstall/distribution.xml"));
        assertTrue(uninstall.contains("<title>SafetyNet uninstaller</title>") && uninstall.contains("id=\"com.example.safetynet.uninstall.pkg\""), uninstall);

        // A copy under another name leaves the folder with two wars.
        Files.copy(war.toPath(), new File(artifacts, "Other.war").toPath());
        ForkedJava two = buildInstaller(dir);
        assertTrue(two.err.contains("There are multiple .war files"), two::toString);
    }
}
