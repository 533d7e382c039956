/*
 * Builds the macOS install and uninstall package resources for one product, then runs
 * build_installer.sh to make the packages. It finds installer.jar and a single .war in the
 * artifact folder and loads the jar's Main-Class as an AbstractInstaller, which supplies the
 * titles and HTML messages. It reads deployment.properties from inside the war for the package id
 * prefix and an optional background image URL. It then writes four HTML pages and rewrites both
 * distribution.xml files. All output paths and the script are relative, so it must run from the
 * folder holding product_install and product_uninstall.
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

public class BuildInstaller
{
	private static final Logger log = Logger.getLogger(BuildInstaller.class.getName());
	private static final ResourceBundle resourceBundle = 
		ResourceBundle.getBundle("com.nortetix.servlet.installer.strings");
	
	public static void main(String[] args) throws Exception
	{
		System.err.println( "Running BuildInstaller with params: " + Arrays.asList(args));
		// args[0] is required; with no arguments this throws ArrayIndexOutOfBoundsException. The
		// jar is looked for under "Installer data" first, then at the folder root.
		String artifactFolder = args[0];
		File installerJar = new File(artifactFolder, "Installer data/installer.jar");
		if (!installerJar.exists())
			installerJar = new File(artifactFolder, "installer.jar");

		
		File warFile;
		// An explicit war name is always resolved under "Installer data/", even when the jar was
		// found at the folder root.
		if (args.length >= 2 && args[1] != null && ! args[1].isEmpty())
		{
			String warFileName = args[1];
			warFile = new File(artifactFolder, "Installer data/" + warFileName);
		}
		else
		{
			// No war file name as a parameter.  Look for a war file in the same directory 
			// as installerJar
			File[] warFiles = installerJar.getParentFile().listFiles(file -> file.getName().toLowerCase().endsWith(".war"));
			// listFiles returns null when the folder can't be listed or is not a directory, which
			// is separate from finding zero .war files.
			if (warFiles == null)
			{
				throw new Exception( "Received an error while attempting to get a list of files in the same directory as "
						+ installerJar.getAbsolutePath());
			}
			else if (warFiles.length != 1)
			{
				if (warFiles.length == 0)
				{
					throw new Exception( "There are no .war files in the directory with " + 
							installerJar.getAbsolutePath());
				}
				else
				{
					throw new Exception( "There are multiple .war files in the same directory as " + 
							installerJar.getAbsolutePath() + ". Make sure there is only one, or "
							+ "specify the name of the .war file as the second parameter.");
				}
			}
			else
				warFile = warFiles[0];
		}
			
		log.info( "Installer jar is at " + installerJar.getAbsolutePath());
		log.info( "warFile is at " + warFile.getAbsolutePath());
		// The size is in bytes and is divided by 1024 later for installKBytes. For example, a
		// 3,000,000-byte jar plus a 45,000,000-byte war gives 48,000,000, which becomes 46875.
		long totalSize = installerJar.length() + warFile.length();

		// Load the installerJar's main class so it can be queried for product information
		URLClassLoader loader = new URLClassLoader(new URL[] {installerJar.toURI().toURL()});
		// A jar: URL reads the manifest straight from inside the archive, without extracting it.
		InputStream is = new URL( "jar:file:" + installerJar.getAbsolutePath()
				+ "!/META-INF/MANIFEST.MF").openStream();
		Manifest manifest;
		try
		{
			manifest = new Manifest(is);
		}
		finally
		{
			is.close();
		}
		
		// If the manifest has no Main-Class, this is null and loadClass fails.
		String installerClassName = manifest.getMainAttributes().getValue("Main-Class");
		
		Class<?> installerClass = loader.loadClass(installerClassName);
		
		// Prefer the constructor taking the war file; fall back to the nullary (no argument) constructor
		AbstractInstaller installer;
		try
		{
			// getConstructor finds only public constructors. If the main class is not an
			// AbstractInstaller subclass, the cast throws ClassCastException.
			installer = (AbstractInstaller) installerClass
					.getConstructor(File.class)
					.newInstance(warFile);
		}
		catch (NoSuchMethodException e)
		{
			// try a nullary constructor
			log.log(Level.WARNING, 
					"Could not instantiate installer to query it; trying "
					+ "no-arg constructor version", e);
			installer = (AbstractInstaller) installerClass
					.getConstructor()
					.newInstance();
		}
		
		is = new URL( "jar:file:" + warFile.getAbsolutePath()
				+ "!/WEB-INF/classes/deployment.properties").openStream();
		DeploymentInfo info;
		try
		{
			info = new DeploymentInfo(is);
		}
		finally
		{
			is.close();
		}
		
		// This name prefixes every rewritten pkg-ref id and is passed as the script's only
		// argument, so a missing value stops the build before any file is written.
		String fullyQualifiedName = info.getFullyQualifiedName();
		if (fullyQualifiedName == null) 
		{
			throw new Exception( "You must set the fullyQualifiedName in deployment.properties");
		}

		
		// Each page is overwritten on every run, using the installer's HTML strings as-is.
		OutputStreamWriter writer = new OutputStreamWriter(
				new FileOutputStream("product_install/resources/welcome.html"), 
				StandardCharsets.UTF_8);
		try
		{
			IOUtils.writeReaderToWriter( 
					new StringReader(installer.getInstallInstructions()), writer);
		}
		finally
		{
			writer.close();
		}
		
		writer = new OutputStreamWriter(
				new FileOutputStream("product_uninstall/resources/welcome.html"), 
				StandardCharsets.UTF_8);
		try
		{
			// MessageFormat puts the product title into argument 0 of the bundle string.
			String msg = MessageFormat.format(
					resourceBundle.getString("installer.uninstallWarning"), 
					installer.getProductTitle());
			IOUtils.writeReaderToWriter( new StringReader( "<html><body><p>"
					+ msg + "</p></body></html>"), writer);
		}
		finally
		{
			writer.close();
		}
		
		writer = new OutputStreamWriter(
				new FileOutputStream("product_install/resources/conclusion.html"), 
				StandardCharsets.UTF_8);
		try
		{
			IOUtils.writeReaderToWriter( 
					new StringReader(installer.getSuccessMessage()), writer);
		}
		finally
		{
			writer.close();
		}
		
		writer = new OutputStreamWriter(
				new FileOutputStream(
						"product_uninstall/resources/conclusion.html"), 
				StandardCharsets.UTF_8);
		try
		{
			IOUtils.writeReaderToWriter( 
					new StringReader(installer.getUninstallMessage()), writer);
		}
		finally
		{
			writer.close();
		}

		// write out the installer background image
		File backgroundImage = new File( "product_install/resources/background.png");
		// The old image is deleted first, so a file from an earlier run is not kept when no image
		// URL is set.
		backgroundImage.delete();
		if (info.getInstallerImageURL() != null)
		{
			log.info( "Downloading product install image from " 
					+ info.getInstallerImageURL());
			FileOutputStream out = new FileOutputStream(backgroundImage);
			InputStream in = info.getInstallerImageURL().openStream();
			
			try
			{
				IOUtils.writeInputToOutput(in, out, 8192);
			}
			finally
			{
				out.close();
				in.close();
			}
		}
		else
			log.info( "There is no product install image; will use default "
					+ "background instead");

		installer.getVersionInfo();
		
		// edit the title and pkg-ref entries of the install and uninstall distribution.xml files
		File[] files = new File[] {new File("product_install/distribution.xml"), 
				new File("product_uninstall/distribution.xml")};
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These settings make parsing read only the file itself, without fetching or expanding
		// external entities.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		
		for (File file : files)
		{
			Document doc = factory.newDocumentBuilder().parse(file);
			// This assumes each file has at least one title element; if there is none, item(0) is
			// null and the next line throws.
			Element titleElement = (Element) doc.getElementsByTagName("title").item(0);
			titleElement.setTextContent(installer.getProductTitle());
			NodeList pkgRrefs = doc.getElementsByTagName("pkg-ref");
			for (int n = 0; n < pkgRrefs.getLength(); n++)
			{
				Element pkg = (Element) pkgRrefs.item(n);
				// pkg-refs are matched on their exact text content; any other pkg-ref is left
				// unchanged. The two install variants get the total size, and the two uninstall
				// variants get 0.
				if ("#install.pkg".equals(pkg.getTextContent()))
				{
					pkg.setAttribute("installKBytes", String.valueOf(totalSize / 1024));
					pkg.setAttribute("id", fullyQualifiedName + ".install.pkg");
				}
				else if ("#hostinstall.pkg".equals(pkg.getTextContent()))
				{
					pkg.setAttribute("installKBytes", String.valueOf(totalSize / 1024));
					pkg.setAttribute("id", fullyQualifiedName + ".hosting.pkg");
				}
				else if ("#uninstall.pkg".equals(pkg.getTextContent()))
				{
					pkg.setAttribute("installKBytes", "0");
					pkg.setAttribute("id", fullyQualifiedName + ".uninstall.pkg");
					// This overrides the title set above, so whichever file holds the
					// #uninstall.pkg reference is titled "<product title> uninstaller".
					titleElement.setTextContent(installer.getProductTitle() + " uninstaller");
				}
				else if ("#hostuninstall.pkg".equals(pkg.getTextContent()))
				{
					pkg.setAttribute("installKBytes", "0");
					pkg.setAttribute("id", fullyQualifiedName + ".hostuninstall.pkg");
				}
			}
			
			// The default Transformer copies the tree unchanged and writes it back over the source
			// file.
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(doc), 
					new StreamResult(file));
		}
		
		log.info( "Run build_installer.sh to create installer packages");
		
		// The script receives fullyQualifiedName as its first argument.
		String [] cmds = new String[] {"/bin/sh", "build_installer.sh", fullyQualifiedName };
		ProcessUtils.doShellCommand(cmds, null, null);
		
	} // eof main() method

} // eof BuildInstaller Class
