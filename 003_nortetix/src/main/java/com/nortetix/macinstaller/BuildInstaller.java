/*
 * Builds the inputs for a macOS installer package from an installer jar and a web application
 * archive, then runs a shell script to make the packages. main finds both files, loads the jar's
 * Main-Class as an AbstractInstaller, and reads deployment.properties from inside the archive. It
 * then writes the welcome and conclusion HTML pages, fetches an optional background image, and
 * rewrites the title and pkg-ref entries in both distribution.xml files. All output paths are
 * relative, so the process must run from a directory that holds product_install, product_uninstall
 * and build_installer.sh.
 */
package com.nortetix.macinstaller;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessUtils;
import com.nortetix.servlet.installer.AbstractInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Command-line tool to create the OS X installer package based on the jar of an AbstractInstaller.
 */
@SuppressWarnings("TypeMayBeWeakened")
public class BuildInstaller {

  private static final Logger log = Logger.getLogger(BuildInstaller.class.getName());
  /**
   * Holds the localized uninstall warning text, a MessageFormat pattern whose first argument is
   * the product title.
   */
  private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("com.nortetix.servlet.installer.strings");

  /**
   * The first parameter is the path to the directory with the installer.jar and the .war file.
   * <p>
   * The second parameter, if present, is the name of the .war file in the <code>Installer data</code> folder to use.
   */
  public static void main(final String[] args) throws Exception {
    System.err.println("Running BuildInstaller with params: " + Arrays.asList(args));
    final File warFile;
    final String artifactFolder = args[0];

    // The jar is looked for first in the "Installer data" subfolder, then directly in the artifact
    // folder.
    File installerJar = new File(artifactFolder, "Installer data/installer.jar");
    if (!installerJar.exists()) {
      installerJar = new File(artifactFolder, "installer.jar");
    }
    // A named archive is always resolved under "Installer data", even when the jar was found in
    // the artifact folder itself.
    if (args.length >= 2 && args[1] != null && !args[1].isEmpty()) {
      final String warFileName = args[1];
      warFile = new File(artifactFolder, "Installer data/" + warFileName);
    } else {
      // Without a name, the jar's own folder is searched for files ending in ".war", in any letter
      // case, and exactly one match is required.
      final File[] warFiles = installerJar.getParentFile().listFiles(file1 -> file1.getName().toLowerCase().endsWith(".war"));
      if (warFiles == null) {
        throw new Exception("Received an error while attempting to get a list of files in the same directory as " + installerJar.getAbsolutePath());
      } else if (warFiles.length != 1) {
        if (warFiles.length == 0) {
          throw new Exception("There are no .war files in the directory with " + installerJar.getAbsolutePath());
        } else {
          throw new Exception(
            "There are multiple .war files in the same directory as " + installerJar.getAbsolutePath() + ". Make sure there is only one, or specify the name of the .war file as the second parameter.");
        }
      } else {
        warFile = warFiles[0];
      }
    }

    log.info("Installer jar is at " + installerJar.getAbsolutePath());
    log.info("warFile is at " + warFile.getAbsolutePath());

    // Size in bytes of jar plus archive, later written as whole kilobytes; for example 3,000,000 +
    // 45,000,000 bytes gives 48,000,000 / 1024 = 46875.
    final long totalSize = installerJar.length() + warFile.length();

    // The loader sees the installer jar's classes, so the Main-Class named in the jar's own
    // manifest can be loaded and cast to AbstractInstaller.
    final URLClassLoader loader = new URLClassLoader(new URL[]{installerJar.toURI().toURL()});
    final InputStream manifestStream = new URL("jar:file:" + installerJar.getAbsolutePath() + "!/META-INF/MANIFEST.MF").openStream();
    final Manifest manifest;

    try {
      manifest = new Manifest(manifestStream);
    } finally {
      manifestStream.close();
    }

    final String installerClassName = manifest.getMainAttributes().getValue("Main-Class");
    final Class<?> installerClass = loader.loadClass(installerClassName);
    AbstractInstaller installer;

    try {
      // A constructor that takes the archive File is preferred; only if none exists does the
      // no-arg constructor get used.
      final Constructor<?> constructor = installerClass.getConstructor(File.class);
      installer = (AbstractInstaller) constructor.newInstance(warFile);
    } catch (NoSuchMethodException ignored) {
      log.log(Level.WARNING, "Could not instantiate installer to query it; trying no-arg constructor version", ignored);
      final Constructor<?> constructor = installerClass.getConstructor();
      installer = (AbstractInstaller) constructor.newInstance();
    }

    // The deployment settings are read straight from inside the archive through a jar: URL,
    // without unpacking it.
    final InputStream stream = new URL("jar:file:" + warFile.getAbsolutePath() + "!/WEB-INF/classes/deployment.properties").openStream();
    final DeploymentInfo info;
    try {
      info = new DeploymentInfo(stream);
    } finally {
      stream.close();
    }
    final String fullyQualifiedName = info.getFullyQualifiedName();
    // The name is required because it prefixes every package id and is passed to the build script.
    if (null == fullyQualifiedName) {
      throw new Exception("You must set the fullyQualifiedName in deployment.properties");
    }

    // Each page is written as UTF-8 and its writer closed in a finally block, even if the
    // installer's text getter throws.
    OutputStreamWriter writer =
      new OutputStreamWriter(new FileOutputStream("product_install/resources/welcome.html"), StandardCharsets.UTF_8);

    try {
      IOUtils.writeReaderToWriter(new StringReader(installer.getInstallInstructions()), writer);
    } finally {
      writer.close();
    }

    writer = new OutputStreamWriter(new FileOutputStream("product_uninstall/resources/welcome.html"), StandardCharsets.UTF_8);

    try {
      final String msg = MessageFormat.format(resourceBundle.getString("installer.uninstallWarning"), installer.getProductTitle());
      // The formatted warning is wrapped in a minimal HTML page because the bundle holds only the
      // sentence.
      IOUtils.writeReaderToWriter(new StringReader("<html><body><p>" + msg + "</p></body></html>"), writer);
    } finally {
      writer.close();
    }

    writer = new OutputStreamWriter(new FileOutputStream("product_install/resources/conclusion.html"), StandardCharsets.UTF_8);

    try {
      IOUtils.writeReaderToWriter(new StringReader(installer.getSuccessMessage()), writer);
    } finally {
      writer.close();
    }

    writer = new OutputStreamWriter(new FileOutputStream("product_uninstall/resources/conclusion.html"), StandardCharsets.UTF_8);

    try {
      IOUtils.writeReaderToWriter(new StringReader(installer.getUninstallMessage()), writer);
    } finally {
      writer.close();
    }

    // Deleting first means background.png exists afterward only if it was downloaded in this run.
    final File backgroundImage = new File("product_install/resources/background.png");

    //noinspection ResultOfMethodCallIgnored
    backgroundImage.delete();

    if (info.getInstallerImageURL() != null) {
      log.info("Downloading product install image from " + info.getInstallerImageURL());
      final FileOutputStream out = new FileOutputStream(backgroundImage);
      final InputStream open = info.getInstallerImageURL().openStream();

      try {
        // The image is copied in 8192-byte chunks; both streams are closed even if the copy fails.
        IOUtils.writeInputToOutput(open, out, 8192);
      } finally {
        out.close();
        open.close();
      }
    } else {
      log.info("There is no product install image; will use default background instead");
    }

    installer.getVersionInfo();

    // Both files are templates edited in place; each run overwrites the values set by the previous
    // one.
    final File[] distributionFiles = {new File("product_install/distribution.xml"), new File("product_uninstall/distribution.xml")};

    for (final File distFile : distributionFiles) {
      // external entities and DTDs are never loaded
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      final Document doc = factory.newDocumentBuilder()
                                  .parse(distFile);

      // The first title element is set to the product title, and the uninstall case below may
      // overwrite it.
      final Element titleElement = (Element) doc.getElementsByTagName("title").item(0);

      titleElement.setTextContent(installer.getProductTitle());

      final NodeList pkgRrefs = doc.getElementsByTagName("pkg-ref");

      // Each pkg-ref is matched by its text content; install refs get the total size and uninstall
      // refs get 0, and ids are prefixed with fullyQualifiedName, so "com.example.app" gives
      // "com.example.app.install.pkg".
      for (int n = 0; n < pkgRrefs.getLength(); n++) {
        final Element pkg = (Element) pkgRrefs.item(n);

        if ("#install.pkg".equals(pkg.getTextContent())) {
          pkg.setAttribute("installKBytes", String.valueOf(totalSize / 1024));
          pkg.setAttribute("id", fullyQualifiedName + ".install.pkg");
        } else if ("#hostinstall.pkg".equals(pkg.getTextContent())) {
          pkg.setAttribute("installKBytes", String.valueOf(totalSize / 1024));
          pkg.setAttribute("id", fullyQualifiedName + ".hosting.pkg");
        } else if ("#uninstall.pkg".equals(pkg.getTextContent())) {
          pkg.setAttribute("installKBytes", "0");
          pkg.setAttribute("id", fullyQualifiedName + ".uninstall.pkg");
          // This runs after the product title was set, so the uninstall distribution ends up
          // titled e.g. "Product uninstaller".
          titleElement.setTextContent(installer.getProductTitle() + " uninstaller");
        } else if ("#hostuninstall.pkg".equals(pkg.getTextContent())) {
          pkg.setAttribute("installKBytes", "0");
          pkg.setAttribute("id", fullyQualifiedName + ".hostuninstall.pkg");
        }
      }

      // The modified document is serialized back over the same file it was parsed from.
      TransformerFactory.newInstance().
                          newTransformer().
                          transform(new DOMSource(doc), new StreamResult(distFile));
    }

    log.info("Run build_installer.sh to create installer packages");

    // The script is resolved relative to the working directory and receives the fully qualified
    // name as its single argument.
    final String[] cmds = {"/bin/sh", "build_installer.sh", fullyQualifiedName};

    ProcessUtils.doShellCommand(cmds, null, null);
  }
}
