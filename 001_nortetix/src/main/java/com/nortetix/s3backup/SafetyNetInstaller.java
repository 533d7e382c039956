/*
 * Installer for the SafetyNet web application, built around SafetyNet.war, that runs headless or
 * through the Swing GUI depending on the parsed arguments. Before installing, it removes a single
 * old plugin copy from the server's extensions folder. On Linux, install adds group membership and
 * write permissions, then prompts for the sync data directory. On every platform it then upgrades
 * and preserves sync data, and last hands off to WebAppInstaller's install. The three HTML strings
 * are read by BuildInstaller to produce the package's welcome and conclusion pages.
 */
package com.nortetix.s3backup;

import com.nortetix.exception.CanceledException;
import com.nortetix.fm.FMDirectoryUtils;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;
import com.nortetix.model.InvalidDataException;
import com.nortetix.servlet.installer.HeadlessInstaller;
import com.nortetix.servlet.installer.InstallerAbortException;
import com.nortetix.servlet.installer.InstallerCallback;
import com.nortetix.servlet.installer.InstallerGUI;
import com.nortetix.servlet.installer.SyncAppInstallHelper;
import com.nortetix.servlet.installer.WebAppInstaller;
import com.nortetix.swing.SwingUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An installer for the SafetyNet plugin
 */
public class SafetyNetInstaller extends WebAppInstaller 
{
	private static final Logger log = Logger.getLogger(SafetyNetInstaller.class.getName());
	
	public static void main(String[] args) throws Exception
	{
		log.info( "SafetyNet installer started");
		try
		{
			SafetyNetInstaller installer = 
					new SafetyNetInstaller(new File("SafetyNet.war"));
			installer.processArgs(args);
			
			// headless and installerArgs are inherited fields that processArgs sets, so it must
			// run first.
			if (installer.headless)
				new HeadlessInstaller(installer).run(installer.installerArgs);
			else
			{
				SwingUtils.invokeGUI(() -> new InstallerGUI(installer).run(installer.installerArgs))
						.join().join();
			}
		}
		catch (Throwable e)
		{
			log.log(Level.SEVERE, 
					"installer failed with args " + Arrays.asList(args), e);
			// The error is logged and then rethrown, so the failure still ends main with an
			// exception.
			throw e;
		}

	}

	public SafetyNetInstaller(File originalWarFile) throws IOException
	{
		super(originalWarFile);
	}

	@Override
	protected void preInstall(InstallerCallback callback)
			throws InstallerAbortException, CanceledException, InvalidDataException
	{
		super.preInstall(callback);

		// Delete safetynet from FM plugins folder (if there is one)

		File fmsHome;
		try
		{
			// If the server home can't be found, installation aborts rather than continuing
			// without removing the old plugin.
			fmsHome = FMDirectoryUtils.getFmsHome();
		}
		catch (FileNotFoundException e)
		{
			log.log(Level.SEVERE, e.getLocalizedMessage(), e);
			throw new InstallerAbortException( e.getLocalizedMessage());
		}
		File pluginsDir = new File( fmsHome, "Database Server/Extensions");
		File [] oldPlugin = pluginsDir.listFiles(pathname -> pathname.getName()
				.startsWith("360Works_SafetyNet"));
		// Only an exact single match is deleted. Zero matches, several matches, or an unlistable
		// folder (null) leave the folder untouched.
		if (oldPlugin != null && oldPlugin.length == 1)
		{
			try
			{
				IOUtils.deleteRecursive(oldPlugin[0]);
				log.info( "Successfully deleted old plugin version from " 
						+ oldPlugin[0]);
			}
			catch (IOException e)
			{
				// A failed delete aborts the install, and the message tells the user to stop the
				// server and retry.
				throw new InstallerAbortException( "The installer cannot delete "
						+ "the old plugin file at " + oldPlugin[0]
								+ "; please stop FileMaker Server and then "
										+ "re-run this installer.", e);
			}
		}
	}
	
	@Override
	protected void install(InstallerCallback callback)
			throws IOException, InstallerAbortException, InterruptedException,
			CanceledException, InvalidDataException
	{

		SyncAppInstallHelper helper = new SyncAppInstallHelper(this);
		File syncDataDirectory = new File("/var/lib/360works");
		// A directory reported by an existing install replaces the default data path.
		File current360Dir = getCurrentInstallDirectory(callback);
		syncDataDirectory = (current360Dir == null) ? syncDataDirectory : current360Dir;
		
		if (Platform.isLin())
		{
			helper.promptForSyncDataDirectory(callback, syncDataDirectory);
			
			try
			{
				// The chmod calls are nested inside this try, so if usermod fails none of them
				// run. Each failure only warns and does not abort.
				ProcessUtils.doShellCommand(new String []{"usermod", "-a", "-G", "fmsadmin", "tomcat"}, null, null);

				try
				{
					// The three chmod calls share one catch, so a failure skips the remaining
					// folders.
					ProcessUtils.doShellCommand(new String[] {"chmod", "g+w", 
							"/opt/FileMaker/FileMaker Server/Data/"}, null, null);
					ProcessUtils.doShellCommand(new String[] {"chmod", "g+w", 
							"/opt/FileMaker/FileMaker Server/Data/Backups"}, null, null);
					ProcessUtils.doShellCommand(new String[] {"chmod", "g+w", 
							"/opt/FileMaker/FileMaker Server/Data/Databases"}, null, null);
				}
				catch (ProcessExecutionException e)
				{
					String msg = "Could not modify FileMaker Server Databases "
							+ "folder to allow group write access; uploading "
							+ "files for server-to-server syncs will not work";
					callback.showWarningMessage(msg);
					log.log(Level.WARNING, msg, e);
				}
			}
			catch (ProcessExecutionException e)
			{
				String msg = "Could not add Tomcat to the fmsadmin group; "
						+ "download URLs will not work due to permission errors";
				callback.showWarningMessage(msg);
				log.log(Level.WARNING, msg, e);
			}
		}

		// These steps run on every platform, after the Linux permission setup. The parent install
		// runs last, once old sync data has been preserved.
		helper.promptForSyncDataUpgrade(callback);
		helper.preserveOldSyncData(callback);
		if (Platform.isLin())
			helper.ownSyncDataFolder(callback);
		
		super.install(callback);
	}
	
	@Override
	public String getInstallInstructions()
	{
		return "<html><h1>Installation Instructions</h1>" + "<p>This will "
				+ "install SafetyNet, a cloud-based backup system for "
				+ "FileMaker Server.</p>" + "</html>";
	}

	@Override
	public String getSuccessMessage()
	{
		return "<html><h1>Installation was successful.</h1><p>Go to "
				+ "http://localhost/SafetyNet to set up your backups.</p></html>";
	}

	@Override
	public String getUninstallMessage()
	{
		return "<html><h1>Uninstall finished.</h1><p>SafetyNet has been "
				+ "uninstalled successfully.</p></html>";
	}
}
