/*
 * Exposes a set of plugin functions that upload, download, inspect, move and delete files stored
 * on a SuperContainer server, plus a few local-file helpers. Each public SC method has a companion
 * ...Prototype method returning its parameter list, and each function turns its raw arguments into
 * a call on one shared SCPluginModel. init must run before any function, since it creates that
 * model, and shutdown clears the model's local cache. Functions report success through
 * successValue, return null for "nothing found" cases, and raise FeedbackException when the user
 * cancels a dialog or a transfer.
 */
package com.nortetix.supercontainer.plugin;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.DirectoryInsteadOfFileException;
import com.nortetix.fmkit.FeedbackException;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.NortetixPlugin;
import com.nortetix.fmkit.QuadChar;
import com.nortetix.fmkit.StaticFunction;
import com.nortetix.fmkit.VersionInfo;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.fmkit.types.InputStreamInfo;
import com.nortetix.io.IOUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class SuperContainerPlugin extends NortetixPlugin {

	private static final Logger log = Logger.getLogger(SuperContainerPlugin.class.getName());

    /**
     * Shared by every function; null until init runs, so no function may be called before init.
     */
    private SCPluginModel model;

    @Override
    public void init() {
    	// Set before the model is constructed, so that any commons-logging factory loaded while
    	// building the model sees this Hashtable implementation choice.
    	System.setProperty("org.apache.commons.logging.LogFactory.HashtableImpl", "java.util.Hashtable");
    	model = new SCPluginModel();    	
    }

    @Override
    public void shutdown() {
        // The boolean result is ignored here, unlike in SCClearLocalCache, so a partly failed
        // cleanup at shutdown goes unreported.
        model.clearLocalCache();
    }

    @Override
    public QuadChar getShortId() {
        return new QuadChar("3SCR");
    }

    @Override
    public String getName() {
        return "SuperContainer Companion Plugin";
    }

    @Override
    public String getHelpText() {
        return "Companion Plugin for 360Works SuperContainer";
    }

    @Override
    protected VersionInfo getVersion() {
        return new VersionInfo((byte) 2, "2.744", "1/28/2009");
    }

    public String SCVersionPrototype() {
        return "";
    }

    /**
     * Reports the same version text that getVersion supplies to the plugin framework.
     */
    public FMType SCVersion() {
        return new FMText(getVersion().stringVersion);
    }

    public FMType SCLastError() {
        return defaultLastError();
    }

    @Override
    public boolean customizeFunction(StaticFunction eachFunction) {
        String name = eachFunction.getName();
        if (   "SCChooseFile".equals(name)
            || "SCDownload".equals(name)
            || "SCSetContainer".equals(name) ) 
        {
            eachFunction.setGuiFunction(true);
        }

        return true;
    }

    public String SCSetBaseURLPrototype () { return "superContainerUrl {; username ; password }"; }
    public FMType SCSetBaseURL (
            String superContainerUrl,
            String username,
            String password
            ) throws IOException
    {
        model.setBaseUrl(superContainerUrl, username, password);
        return successValue();
    }

    
    public String SCDeletePrototype()
    {
        return "folderPath";
    }


    public FMType SCDelete(String folderPath) throws IOException, UnlicensedException {
        model.delete(folderPath);
        return successValue();
    }

    public String SCGetInfoPrototype()
    {
        return "folderPath { ; additionalFields }";
    }
    public FMType SCGetInfo(
            String folderPath,
            String[] additionalFields
    ) throws IOException, UnlicensedException
    {
        // A missing optional parameter becomes an empty array, so the template stays empty and
        // only the three fixed lines are returned.
        if (additionalFields == null) {
            additionalFields = new String[0];
        }

        // The flags record which optional metadata the server must compute, and the template
        // records the order the caller wants the values in.
        MetadataFlags flags = new MetadataFlags();
        StringBuffer fieldTemplate = new StringBuffer();
        for (int i=0; i< additionalFields.length; i++) {
            // Lowercasing first makes matching case-insensitive, but any unrecognised field name
            // is copied into the output as lowercase literal text.
            String eachParam = additionalFields[i].toLowerCase();
            String[] parts = eachParam.split("\n");
            for (int j=0; j< parts.length; j++) {
                String eachField = parts[j];
                // Matching uses startsWith, so "md5hash" also maps to [md5]. For example,
                // {"MD5\nWidth"} gives the template "[md5]\r[width]" and sets the md5 and
                // dimension flags.
                if (eachField.startsWith("md5")) {
                    eachField = "[md5]";
                    flags.setMd5(true);
                } else if (eachField.startsWith("dimension")) {
                    eachField = "[dimension]";
                    flags.setDimension(true);
                } else if (eachField.startsWith("width")) {
                    eachField = "[width]";
                    flags.setDimension(true);
                } else if (eachField.startsWith("height")) {
                    eachField = "[height]";
                    flags.setDimension(true);
                } else if (eachField.startsWith("pagecount")) {
                    eachField = "[pagecount]";
                    flags.setPageCount(true);
                }

                if (fieldTemplate.length() != 0) {
                    fieldTemplate.append("\r");
                }
                fieldTemplate.append(eachField);
            }
        }
        
        String fieldTemplateString = fieldTemplate.toString();

        // The flags go to the server call so that only the requested extras are computed; a null
        // result means the path does not exist, and null is returned as-is.
        SCResourceInfo info = model.getResourceInfo(folderPath, flags);
        if (info == null) {
            return null;
        }

        StringBuffer result = new StringBuffer();
        result.append(info.getFilename());
        result.append("\r").append(info.getContentLength());
        // The first three result lines are always filename, byte length and upload time; the time
        // is formatted in the JVM's default locale.
        result.append("\r").append(DateFormat.getDateTimeInstance (DateFormat.SHORT, DateFormat.MEDIUM).format(info.getUploadTime()));

        if (flags.md5) {
            fieldTemplateString = fieldTemplateString.replaceAll("\\[md5\\]", info.getMD5() == null ? "" : info.getMD5()); 
        }

        if (flags.dimension) {
            fieldTemplateString = fieldTemplateString.replaceAll("\\[dimension\\]", info.getDimensionString() == null ? "" : info.getDimensionString());
            // Width and height are blanked when the dimension string is null, so a file without
            // dimensions yields empty lines rather than missing ones.
            fieldTemplateString = fieldTemplateString.replaceAll("\\[width\\]", info.getDimensionString() == null ? "" : info.getWidth());
            fieldTemplateString = fieldTemplateString.replaceAll("\\[height\\]", info.getDimensionString() == null ? "" : info.getHeight());
        }

        if (flags.pageCount) {
            fieldTemplateString = fieldTemplateString.replaceAll("\\[pagecount\\]", info.getPageCount() == null ? "" : info.getPageCount().toString());
        }

        // Placeholders are replaced only after the lookup, so each requested field becomes one
        // extra \r-separated line in request order, after the fixed three.
        if (fieldTemplateString.length() != 0) {
            result.append("\r");
            result.append(fieldTemplateString);
        }

        return new FMText(result.toString());
          
    }


    public String SCDownloadPrototype () {
        return "folderPath { ; destinationFolder ; width ; height; key1=value1; key2=value2; ... }";
    }
    public FMType SCDownload (
            String folderPath,
            String userDefinedDestPath,
            Integer width,
            Integer height,
            String[] flags
            ) throws IOException, FeedbackException, UnlicensedException
    {
        File userDefinedDestFolder = PluginUtils.fileForFMPath(userDefinedDestPath);
        // Trailing key=value arguments become properties; "filename", "showSaveDialog",
        // "checkForFiles" and "progress" are read from them below.
        Properties flagProps = PluginUtils.convertKeyValuesToMap(flags);

        String fileName = flagProps.getProperty("filename");
        // An empty filename is treated as absent, so the name later comes from the dialog default
        // or the server.
        if (fileName != null && fileName.length() == 0) {
            fileName = null;
        }

        boolean showSaveDialog = PluginUtils.booleanForString(flagProps.getProperty("showSaveDialog"));
        boolean checkForFile = PluginUtils.booleanForString(flagProps.getProperty("checkForFiles"));
        
        // Boolean.getBoolean reads the java.awt.headless system property, so the dialog is skipped
        // only when that property is explicitly "true".
        if (showSaveDialog && !Boolean.getBoolean("java.awt.headless")) {
            // UserDefinedDestFolder and FileName will be overwritten with Chosen Dir and Name
            // if user doesn't cancel
            checkForFile = false;

            FileDialog saveDialog = new FileDialog(JOptionPane.getRootFrame(), "Save File", FileDialog.SAVE);
            if (userDefinedDestFolder != null) {
                saveDialog.setDirectory(userDefinedDestFolder.getPath());
            } else if (SCPluginModelPrefs.getLastDir() != null) {
                saveDialog.setDirectory(SCPluginModelPrefs.getLastDir().getAbsolutePath());
            }
            if (fileName == null) {
                // When no filename was given, the server's stored name is fetched first to prefill
                // the dialog; an unknown path fails here before any dialog appears.
                SCResourceInfo resourceinfo = model.getResourceInfo(folderPath);
                if (resourceinfo == null) {
                    throw new FileNotFoundException("No such folderPath on SuperContainer server: " + folderPath);
                }
                saveDialog.setFile(resourceinfo.getFilename());
            } else {
                saveDialog.setFile(fileName);
            }
            saveDialog.setVisible(true);
            // FileDialog leaves the directory or file null on cancel, which is turned into a
            // FeedbackException the caller can show.
            if (saveDialog.getDirectory() == null || saveDialog.getFile() == null) {
            	log.info("Download was cancelled");
                throw new FeedbackException("The download was cancelled.");
            }

            userDefinedDestFolder = new File(saveDialog.getDirectory());
            fileName = saveDialog.getFile();

            // Remembers the chosen directory so the next save dialog starts there.
            SCPluginModelPrefs.setLastDir(new File(saveDialog.getDirectory()));
        }

        boolean progressIndicator = true;
        if (flagProps.getProperty("progress") != null) {
            progressIndicator = Boolean.valueOf(flagProps.getProperty("progress"));
        }

        // A headless graphics environment overrides an explicit progress=true, since no window
        // could be shown.
        if (GraphicsEnvironment.isHeadless()) {
            progressIndicator = false;
        }
        
        // Zero width and height are passed on when the caller gave none; resolution 0 and page 1
        // are fixed for this function.
        if (width == null) width = new Integer(0);
        if (height == null) height = new Integer(0);

        try {
            Frame nativeFrame = progressIndicator ? JOptionPane.getRootFrame() : null;
            File resultFile = model.download(folderPath, userDefinedDestFolder, fileName, width, height, 0, 1, progressIndicator, true, checkForFile, nativeFrame);
            if (resultFile == null) {
                throw new FeedbackException("File does not exist on server");
            }

            String urlString = resultFile.toURI().toURL().toExternalForm();
            // Rewrite single-slash file URLs (file:/C:/...) into the file://C:/... form
            if (urlString.matches("^file:/[^/].*")) {
                urlString = "file://" + urlString.substring( 5 );
            }
            return new FMText(urlString);

        } catch (InterruptedIOException e) {
            throw new FeedbackException("The download was cancelled.");
        }
        
    }

    public String SCGetContainerPrototype () {
        return "folderPath {; width ; height ; resolution ; page}";
    }

    public FMType SCGetContainer (
            String folderPath,
            int width,
            int height,
            int resolution,
            int page
            ) throws IOException, UnlicensedException
    {
        // A missing path yields an empty result rather than an error, so calculations over empty
        // fields stay quiet.
        if (folderPath == null) {
            return null;
        }

        try {
        	Frame nativeFrame = null;
            // Runs with no destination, no filename, no progress window and no frame, so it can be
            // evaluated without any UI.
            File resultFile = model.download(folderPath, null, null, width, height, resolution, page, false, false, false, nativeFrame);
            if (resultFile != null) {
                log.log(Level.FINE, "Fetched " + resultFile.getName() + " from SuperContainer URL (" + resultFile.length() + " bytes)");
                return FMBinary.fmBinaryForFile(resultFile);
            } else {
                log.log(Level.FINE, "Attempted to fetch " + folderPath + " from SuperContainer, but no file was found.");
                return null;
            }
        } catch (FileNotFoundException e) {
            return null;
        }
    }
    
    public String SCSetContainerPrototype () {
        return "folderPath ; data {; param1 ; param2 ; ... }";
    }
    public FMType SCSetContainer (String folderPath, FMData data, String[] params) throws IOException, FeedbackException, UnlicensedException {
        if (folderPath == null) {
        	throw new NullPointerException("folderPath must not be null.");
        }

        if (data == null) {
        	throw new NullPointerException("data must not be null.");
        }

        Properties p = PluginUtils.convertKeyValuesToMap(params);
        String fileNameOverride = p.getProperty("filename");
        boolean progressIndicator = true;
        // Progress defaults to on unless the headless system property is true, but an explicit
        // showprogress parameter overrides both, even in headless mode.
        if (Boolean.getBoolean("java.awt.headless")) {
            progressIndicator = false;
        }
        String showProgressParam = p.getProperty("showprogress");
        if (showProgressParam != null) {
            progressIndicator = PluginUtils.booleanForString(showProgressParam);
        }

        InputStreamInfo streamInfo;
        try {
            // When the data refers to a directory rather than a file, the helper throws, and the
            // whole directory is uploaded as a bundle instead.
            streamInfo = PluginUtils.getInputStreamInfo(data, getContext());
        } catch (DirectoryInsteadOfFileException e) {
        	return uploadBundle(folderPath, e.getFile(), progressIndicator, progressIndicator ? JOptionPane.getRootFrame() : null);
        }
        
        if (fileNameOverride != null) {
        	// The override changes only the stored name; the stream and length still come from the
        	// original data.
        	streamInfo.setName(fileNameOverride);
        }
            
        log.log(Level.INFO, "Uploading file " + streamInfo.getName() + " of " + streamInfo.getLength() + " bytes to " + folderPath);

        try {
            model.setResource(folderPath, streamInfo.getName(), streamInfo.getStream(), streamInfo.getLength(), progressIndicator, null, null);
        } catch (InterruptedIOException e) {
            throw new FeedbackException("The upload was cancelled");
        } finally {
            // The stream is closed whether the upload succeeds, fails or is cancelled.
            IOUtils.closeQuietly(streamInfo.getStream());
        }

        return successValue();
    }

	private FMType uploadBundle(String folderPath, File f, boolean progressIndicator, Frame frame) throws IOException, UnlicensedException, FeedbackException {
		// Guards against a file reported as a directory that is not one, so the model's directory
		// upload receives only real directories.
		if (!f.isDirectory()) {
        	throw new IllegalArgumentException(f + " is not a directory/bundle");        	
        } else {                    
            try {
				model.setResource(folderPath, f, progressIndicator, frame);
				return successValue();
			} catch (InterruptedIOException e1) {
				throw new FeedbackException("The upload was cancelled");
			}            
        }
	}

    public String SCScanDirectoryPrototype () {
        return "path {; recursive }";
    }
    public FMType SCScanDirectory (String path, boolean recursive) throws FileNotFoundException {
        if (path == null) {
            return null;
        }
        
        StringBuffer scannedFiles = new StringBuffer(1024);
        File dir = PluginUtils.fileForFMPath(path);
        // Each found file is converted to a FileMaker-style path and the paths are joined with \r,
        // giving an empty string for an empty directory.
        for (Iterator it = model.scanDirectory(dir, recursive).iterator(); it.hasNext();) {
            if (scannedFiles.length() != 0) {
                scannedFiles.append("\r");
            }
            File eachFile = (File) it.next();
            scannedFiles.append(FMFileUtils.convertToFileMaker(eachFile));
        }

        return new FMText(scannedFiles.toString());
    }

    public String SCChooseFilePrototype () {
        return "{ initialPath ; fileType ; title }";
    }
    public FMText SCChooseFile(String initialPath, String fileType, String title) throws InvocationTargetException, InterruptedException  {
        Properties p = new Properties();
        // p is created empty here, so the "native" lookup below always yields its "true" default.
        PluginUtils.clearZeroLengthStrings(p);

        // 0 = files, 1 = folders, 2 = files and folders
        int fileTypeInt;
        if (fileType == null || fileType.length() == 0) {
            fileTypeInt = 0;
        } else if (   fileType.indexOf('+') > 0
                || fileType.indexOf('&') > 0
                || fileType.indexOf(" and ") > 0) {
            fileTypeInt = 2;
        } else if (fileType.startsWith("file")) {
            fileTypeInt = 0;
        } else if (fileType.startsWith("dir") || fileType.startsWith("folder")) {
            fileTypeInt = 1;
        } else {
            throw new IllegalArgumentException("fileType must be one of \"files\", \"directories\", or \"files + directories\"");
        }

        FileChooserOptions options = new FileChooserOptions(PluginUtils.fileForFMPath(initialPath), fileTypeInt, title);
        options.setUseNative(PluginUtils.booleanForString(p.getProperty("native", "true")));

        // A null selection means the user cancelled, and null is returned to the caller.
        File selections = model.chooseFile(JOptionPane.getRootFrame(), options);
        if (selections == null) {
            return null;
        }

        return new FMText(FMFileUtils.convertToFileMaker(selections));
    }

    public String SCGetFileURLPrototype() {
    	return "macPath; winPath; folderPath";
    }
	public FMText SCGetFileURL(String macPath, String winPath, String folderPath) throws IOException {
		// The model resolves the platform-specific server path for the record's folder.
		File folderDir = model.getPathToFolderOnServer(macPath, winPath, folderPath);
		// Hidden entries are skipped, but subdirectories still count as candidates.
		File[] allFiles = folderDir.listFiles(new FileFilter() {
			//don't accept hidden files
			public boolean accept(File name) {
				return !name.isHidden();
			}
		});
		if(allFiles.length < 1) {
			throw new IOException("No valid files found inside Folder directory");
		}
		// Takes the first remaining entry; File.listFiles guarantees no order, so with several
		// visible entries which one is returned is not fixed.
		File filePath = allFiles[0]; 
		return new FMText("file://" + filePath.toURL().getPath());
	}
	
	public String SCGetFolderURLPrototype() {
    	return "macPath; winPath; folderPath";
    }
	public FMText SCGetFolderURL(String macPath, String winPath, String folderPath) throws IOException {
		File folderDir = model.getPathToFolderOnServer(macPath, winPath, folderPath);
		return new FMText("file://" + folderDir.toURL().getPath());
	}
	
	public String SCMovePrototype () { return "oldFolderPath ; newFolderPath"; }
    public FMType SCMove(String oldFolderPath, String newFolderPath) throws IOException, UnlicensedException {
        // The third argument is passed as null; the move itself happens on the server through the
        // model.
        model.move(oldFolderPath, newFolderPath, null);
        return successValue();
    }

    public String SCMoveLocalFilePrototype () { return "sourceFile; destinationFile"; }
    public FMType SCMoveLocalFile (File sourceFile, File destinationFile) throws FeedbackException, IOException {
		// The move is attempted only when both files are present; a missing argument is then
		// reported as FeedbackException.
		if(sourceFile != null && destinationFile != null) {
			model.moveLocal(sourceFile, destinationFile);
		}
		if(sourceFile == null) {
			throw new FeedbackException("sourceFile should not be null");
		}
		if(destinationFile == null) {
			throw new FeedbackException("destinationFiel should not be null");
		}
        return successValue();
    }

    public String SCDeleteLocalFilePrototype () { return "localFile"; }
    public FMType SCDeleteLocalFile (File localFile) throws IOException {
        model.deleteLocal(localFile);
        return successValue();
    }

    public String SCClearLocalCachePrototype () { return ""; }
    public FMType SCClearLocalCache () throws FeedbackException {
        // clearLocalCache returns false when some temporary items could not be deleted, which
        // becomes a user-visible message here.
        if (model.clearLocalCache()) {
            return successValue();
        } else {
            throw new FeedbackException("One or more items in the temporary directory could not be deleted, check the permissions of the tmp directory to ensure it is writable by FileMaker");
        }
    }
}
