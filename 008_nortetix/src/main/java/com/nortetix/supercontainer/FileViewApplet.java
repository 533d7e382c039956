/*
 * Embeds a file viewer in a web page: init picks a look and feel, shows a waiting label, and
 * starts a background thread that runs initSuperContainer so that a slow server cannot block the
 * browser. initSuperContainer works out the server base URL, the library path, the raw data URL
 * and the session id from the applet's code base, document base and parameters. It turns the
 * document query string into RenderFlags and builds a FileViewPanel from a configured
 * SCPluginModel. Every change to the content pane is posted to the Swing event queue, and failures
 * either put an error label in the pane or show a dialog.
 */
package com.nortetix.supercontainer;

import com.nortetix.shared.IEProcessLaunchException;
import com.nortetix.shared.LaunchBrowser;
import com.nortetix.supercontainer.plugin.InvalidCredentialsException;
import com.nortetix.supercontainer.plugin.MetadataFlags;
import com.nortetix.supercontainer.plugin.SCPluginModel;
import com.nortetix.supercontainer.plugin.SCResourceInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Applet entry point. The browser calls init once, then start, stop and destroy as the page
 * lifecycle moves, while the real work happens in the thread that init starts.
 */
public class FileViewApplet extends JApplet
{
    
    /**
     * Shared by all instances. Messages go to java.util.logging, so fine-level entries only appear
     * when the logging configuration enables them.
     */
    private static final Logger log = Logger.getLogger(FileViewApplet.class.getName());
    

    /**
     * Platform flags computed once at class load from the lowercased os.name property; init tests
     * IS_MAC before IS_WIN, so on a Mac only the dialog path runs.
     */
    public static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");
    public static final boolean IS_WIN = System.getProperty("os.name").toLowerCase().contains("windows");
    
    
    /**
     * Returns to the browser quickly because it only sets up the UI and posts work. Any
     * look-and-feel failure, such as a missing class, falls to the catch-all at the end, which
     * shows a dialog and never starts the connection thread.
     */
    @Override
    public void init()
    {
        log.info("Called init");
        try {
            if(!IS_MAC) {
                if(IS_WIN) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } else {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } else {
                //  Mac hack: pop up (and immediately dispose) an invisible dialog,
                //  but only once per VM, tracked through a system property.
                String hack_key = getClass().getName() + ".osxhack";
                // Starts true, so that when reading the property is refused the dialog still
                // appears rather than being skipped.
                boolean needsHack = true;
                try {
                    String isHackInstalled = System.getProperty(hack_key);
                    if("true".equals(isHackInstalled)) {
                        needsHack = false;
                    } else {
                        // Marks the VM before the dialog is shown, so later applets in the same VM
                        // read true and skip it.
                        System.setProperty(hack_key, "true");
                    }
                } catch(SecurityException e) {
                    log.info("Couldn't determine whether hack is needed or not, default to true");
                }
                
                if(needsHack) {
                    log.info("Hack was not installed; will pop up window");
                    // Zero-size, undecorated, non-modal dialog owned by the applet's frame; it is
                    // shown and disposed at once, so it never stays on screen.
                    JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(this), false);
                    dialog.setUndecorated(true);
                    dialog.setSize(0, 0);
                    dialog.pack();
                    dialog.setVisible(true);
                    dialog.dispose();
                }
            }
            
            //  Smoke test to see if applet was properly signed
            System.getProperty("just.a.test");
            
            //  Add a "Please wait" label
            Runnable statusMessage = new Runnable() {
                public void run() {
                    getContentPane().add(new JLabel("Connecting to SuperContainer server...", SwingConstants.CENTER), BorderLayout.CENTER);
                    log.fine("Added wait status message");
                }
            };
            // Posted before the connect thread starts, so on the FIFO event queue it runs ahead of
            // any error or viewer runnable that later clears the pane with removeAll.
            EventQueue.invokeLater(statusMessage);
            
            //  Kick off a new thread to connect
            //  we'll want to do this to avoid the potential for
            //  hanging the browser
            new Thread() {
                public void run() {
                    try {
                        // Any IOException, including a malformed override URL, lands in the
                        // handler below; SSL and credential errors raised after the URLs are built
                        // are handled inside initSuperContainer instead.
                        initSuperContainer();
                    } catch(IOException e) {
                        log.log(Level.SEVERE, "Could not connect to SuperContainer Server", e);
                        
                        //  Remove all components and add an error message
                        Runnable displayError = new Runnable() {
                            public void run() {
                                // Message text comes from the applet resource bundle, with the
                                // exception's toString appended so the cause is visible in the
                                // page.
                                ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
                                String couldNotConnect = bundle.getString("FileViewApplet.couldNotConnect");
                                // Clears the waiting label before the error is added; validate
                                // then lays out the new child.
                                getContentPane().removeAll();
                                JLabel errorLabel = new JLabel(couldNotConnect + ": " + e.toString());
                                errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
                                getContentPane().add(errorLabel);
                                getContentPane().validate();
                            }
                        };
                        EventQueue.invokeLater(displayError);
                    } catch(ThreadDeath die) {
                        log.info("Received ThreadDeath message in startup thread; exiting");
                        // Rethrown so that a thread stop still ends the thread instead of being
                        // swallowed by the Throwable branch below.
                        throw die;
                    } catch(Throwable t) {
                        log.log(Level.SEVERE, "Unexpected error occurred", t);
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                getContentPane().removeAll();
                                JLabel errorLabel = new JLabel("Unexpected error: " + t.toString());
                                errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
                                getContentPane().add(errorLabel);
                                getContentPane().validate();
                                JOptionPane.showMessageDialog(FileViewApplet.this, t.toString(), "Unexpected error", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                        // Calls the applet's own stop, which here only logs and delegates to
                        // JApplet.
                        stop();
                    }   
                    
                }
            }.start();
            
        } catch(SecurityException e) {
            //  Thrown when the applet is not properly signed
            Runnable displayError = new Runnable() {
                // Runs when a SecurityException escapes the setup above, for example from the
                // property read. That read comes before the waiting label and the thread, so in
                // that case this label is the only content added.
                public void run() {
                    ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
                    String msg = bundle.getString("FileViewApplet.unsignedWarning");
                    JLabel unsignedWarningLabel = new JLabel(msg);
                    unsignedWarningLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    unsignedWarningLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                    getContentPane().add(unsignedWarningLabel, BorderLayout.CENTER);
                }
            };
            EventQueue.invokeLater(displayError);
        } catch(ThreadDeath die) {
            log.info("Received ThreadDeath message; exiting");
            // Same rethrow as in the connect thread, so thread stops keep working during init.
            throw die;
        } catch(Throwable t) {
            log.log(Level.SEVERE, "Unexpected error occurred", t);
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(FileViewApplet.this, t.toString(), "Unexpected error", JOptionPane.ERROR_MESSAGE);
                }
            });
            // This branch only runs when setup failed before or while starting the thread, so no
            // connection attempt is left running.
            stop();
        }
    }
        
    
    /**
     * The lifecycle overrides below only log the call and defer to JApplet; the connection work
     * lives in init's thread and is not tied to start or stop.
     */
    @Override
    public void start()
    {
        log.info("Called start");
        super.start();
    }

    @Override
    public void stop()
    {
        log.info("Called stop");
        super.stop();
    }
    
    @Override
    public void destroy()
    {
        log.info("Called destroy");
        super.destroy();
    }
    
    /**
     * Runs on the background thread. It builds every URL first, where a MalformedURLException ends
     * the method and reaches init's IOException handler. It then parses the query, configures the
     * model and posts the finished viewer to the event queue, touching the content pane only from
     * there.
     */
    private void initSuperContainer() throws IOException
    {
        //  Set up the logging hashtable
        System.setProperty("org.apache.commons.logging.LogFactory.HashtableImpl", "java.util.Hashtable");
        
        //  Rev up an SCPluginModel
        final SCPluginModel model = new SCPluginModel();
        
        //  Determine base URL and push into model
        URL codebase = getCodeBase();
        
        //  Check parameters for a code base override
        String codebaseOverride = getParameter("codebase_override");
        // getParameter returns null when the page lacks the parameter, so the browser-supplied
        // code base is kept; an unparsable value throws MalformedURLException out of this method.
        if(null != codebaseOverride) {
            log.log(Level.INFO, "Overriding codebase: '" + codebaseOverride + "'");
            codebase = new URL(codebaseOverride);
        }
        
        URL docbase = getDocumentBase();
        
        String docbaseOverride = getParameter("docbase_override");
        // Same rule as the code base override; the document base supplies both the library path
        // and the query string used below.
        if(null != docbaseOverride) {
            log.log(Level.INFO, "Overriding docbase: '" + docbaseOverride + "'");
            docbase = new URL(docbaseOverride);
        }
        
        // Appending Files directly assumes this ends with a slash, as a directory code base such
        // as /sc/ does, giving /sc/Files.
        String baseUrl = codebase.toExternalForm();
        
        log.fine("codebase: " + baseUrl);
        log.fine("document base: " + docbase.toExternalForm());
        
        //  Allow the option of overriding baseUrl
        if(baseUrl.startsWith("file:/")) {
            //  Filesystem mode
            baseUrl = getParameter("baseurl");
        } else {
            //  We're in web mode; need to add the /Files param
            baseUrl = baseUrl + "Files";
        }
        
        // In filesystem mode this holds the baseurl parameter, which is null when the page does
        // not supply it.
        log.fine("Base URL: " + baseUrl);
        
        //  Get the SuperContainer library path
        String path = docbase.getPath();
        // Strips the code base path plus Files/ from the document path; for code base /sc/ and
        // document /sc/Files/lib/42, the prefix is /sc/Files/ and the path becomes lib/42.
        String prefix = codebase.getPath() + "Files/";
        log.fine("prefix path: " + prefix);
        // A document path no longer than the prefix, such as /sc/Files/ itself, means the library
        // root.
        if(path.length() > prefix.length()) {
            path = path.substring(prefix.length());
        } else {
            log.log(Level.FINE, "Using root-level path, instead of " + path);
            path = "/";
        }
        log.fine("SC Path: " + path);
        
        //  Determine query string
        String queryString = docbase.getQuery();
        // Null when the document base has no query, which the parsing below checks for.
        log.fine("Query string: " + queryString);
        
        //  Modify path
        if(path.length() == 0 || path.charAt(0) != '/') {
            // Guarantees one leading slash: lib/42 becomes /lib/42, while the / from the root case
            // is left alone.
            path = '/' + path;
        }
        
        //  Determine raw data URL
        URL rawUrl = new URL(baseUrl.replaceAll("/Files", "/RawData") + path);
        // Every /Files in the base is swapped for /RawData, so base /sc/Files with path /lib/42
        // gives /sc/RawData/lib/42.
        log.fine("Raw URL: " + rawUrl);
        
        //  Read the session id from the browser cookie, falling back to the applet parameter
        String sessionId;
        try {
            // A JSException means the page could not be read, so the JSESSIONID applet parameter
            // is used; a cookie that is simply absent returns null, and then no fallback happens.
            sessionId = getCookie("JSESSIONID");
        } catch(JSException e) {
            sessionId = getParameter("JSESSIONID");
        }
        
        try {
            //  Parse the query string into render flags
            RenderFlags flags = new RenderFlags();
            
            // Tokens are split on &, so each looks like style=listview or width=300; each token is
            // handled alone, and a failure skips only that token.
            if(queryString != null) {
                StringTokenizer st = new StringTokenizer(queryString, "&");
                while(st.hasMoreTokens()) {
                    String token = st.nextToken();
                    try {
                        if(token.startsWith("style=")) {
                            // Lowercased after the prefix test, so the prefix must be lowercase
                            // while the keywords may be any case. Keywords are substring matches,
                            // so style=listview,nodelete sets both listView and noDelete.
                            token = token.toLowerCase();
                            if(token.contains("nodelete"))
                                flags.noDelete = true;
                            if(token.contains("showdelete"))
                                flags.showDelete = true;
                            if(token.contains("listview"))
                                flags.listView = true;
                            if(token.contains("image_only"))
                                flags.imageOnly = true;
                            // noupload is tested first because it contains upload; the else keeps
                            // alwaysUpload off when noupload is present.
                            if(token.contains("noupload"))
                                flags.noUpload = true;
                            else if(token.contains("upload"))
                                flags.alwaysUpload = true;
                            if(token.contains("readonly"))
                                flags.readOnly = true;
                            if(token.contains("nopreview"))
                                flags.noPreview = true;
                            if(token.contains("info"))
                                flags.info = true;
                            // title is also a substring of notitle, so a token with notitle sets
                            // both title and noTitle.
                            if(token.contains("title"))
                                flags.title = true;
                            if(token.contains("notitle"))
                                flags.noTitle = true;
                            if(token.contains("nolink"))
                                flags.noLink = true;
                            // Same ordering as upload: nozoom contains zoom, so it is checked
                            // first and forces zoom to false.
                            if(token.contains("nozoom"))
                                flags.zoom = false;
                            else if(token.contains("zoom"))
                                flags.zoom = true;
                        } else if(token.startsWith("width=")) {
                            String value = token.substring("width=".length());
                            // new Integer throws NumberFormatException for text such as 300px,
                            // which the outer catch logs before moving on; the same holds for
                            // height and page.
                            flags.fixedWidth = new Integer(value);
                        } else if(token.startsWith("height=")) {
                            String value = token.substring("height=".length());
                            flags.fixedHeight = new Integer(value);
                        } else if(token.startsWith("page=")) {
                            String value = token.substring("page=".length());
                            flags.page = new Integer(value);
                        } else if(token.startsWith("background-color=")) {
                            String value = token.substring("background-color=".length());
                            
                            //  Run value through URLDecoder to account for + and %20 and whatnot
                            value = URLDecoder.decode(value, "UTF-8");
                            
                            //  Decode the value if necessary
                            if(value.startsWith("rgb")) {
                                try {
                                    // Accepts only comma-separated decimals with no spaces.
                                    // rgb(255,128,0) becomes that color, while rgb(255, 128, 0),
                                    // where a decoded + gives spaces, does not match and leaves
                                    // backgroundColor unset.
                                    Matcher matcher = Pattern.compile("rgb\\(([0-9]+),([0-9]+),([0-9]+)\\)").matcher(value);
                                    if(matcher.find()) {
                                        flags.backgroundColor = new Color(Integer.parseInt(matcher.group(1)),
                                            Integer.parseInt(matcher.group(2)),
                                            Integer.parseInt(matcher.group(3)));
                                    }
                                } catch(Exception e) {
                                    // Reached when a component exceeds 255, which the Color
                                    // constructor rejects, or when a number is too long for an
                                    // int.
                                    log.log(Level.WARNING, "Could not convert '" + value + "' to a color");
                                }
                            } else {
                                //  Try decoding the value
                                try {
                                    // Color.decode takes forms such as #FF8000 or 0xFF8000; a bare
                                    // FF8000 fails and is retried below with a leading #.
                                    flags.backgroundColor = Color.decode(value);
                                } catch(Exception e) {
                                    try {
                                        //  Maybe I can prepend an octothorpe
                                        flags.backgroundColor = Color.decode("#" + value);
                                    } catch(Exception e2) {
                                        log.log(Level.WARNING, "Could not convert '" + value + "' to a color");
                                    }
                                }
                            }
                        } else if (token.startsWith("selfsignedssl")) {
                        	//  Accept self-signed SSL certificates
                        	model.setAllowSelfSignedSSL(true);
                        	// Set during parsing, ahead of setBaseUrl below, so the model has the
                        	// SSL setting before it is given its URL.
                        	log.info("setting selfsignedssl to true");
                        }
                    } catch(Exception e) {
                        //  Spit out a message but soldier on
                        log.log(Level.WARNING, "Problem parsing query string: " + token);
                    }
                }
            }
            
            //  Set the base URL
            model.setBaseUrl(baseUrl, sessionId);
            log.config("Base URL was set");
            
            //  Fudge some headers
            Map<String, String> headers = new HashMap<String, String>(11);
            // Builds the header map that resourceInfoFromHeaders reads, filling each entry from
            // the applet parameter of the same name; absent parameters leave null values in the
            // map.
            headers.put("X-SuperContainer-Filename", getParameter("X-SuperContainer-Filename"));
            headers.put("X-SuperContainer-Filename-Base64", getParameter("X-SuperContainer-Filename-Base64"));
            headers.put("X-SuperContainer-Filesize", getParameter("X-SuperContainer-Filesize"));
            headers.put("X-SuperContainer-IconURL", getParameter("X-SuperContainer-IconURL"));
            headers.put("X-SuperContainer-Preview", getParameter("X-SuperContainer-Preview"));
            headers.put("X-SuperContainer-MD5", getParameter("X-SuperContainer-MD5"));
            headers.put("X-SuperContainer-dimension", getParameter("X-SuperContainer-dimension"));
            headers.put("Last-Modified", getParameter("Last-Modified"));
            headers.put("Content-Length", getParameter("Content-Length"));
            headers.put("X-SuperContainer-toUpload", getParameter("X-SuperContainer-toUpload"));
            // Upload is disabled only when the parameter is exactly false; a missing parameter or
            // any other text leaves it enabled.
            flags.disableUpload = "false".equals(headers.get("X-SuperContainer-toUpload"));
            
            
            //  Create an SCResourceInfo object
            SCResourceInfo info = model.resourceInfoFromHeaders(headers, path, new MetadataFlags());
            
            //  Create a viewer object
            final FileViewPanel viewPanel = new FileViewPanel(model, info, path, rawUrl, flags);
            
            //  Launch in Swing EDT
            Runnable displayGui = new Runnable() {
                // Replaces the waiting label with the viewer; when isdemo is exactly true, the
                // demo banner goes in the NORTH slot above it.
                @Override
                public void run() {
                    getContentPane().removeAll();
                    getContentPane().add(viewPanel, BorderLayout.CENTER);
                                        
                    //  Doing demo stuff?
                    if("true".equals(getParameter("isdemo"))) {
                        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet");
                        String demo = bundle.getString("FileViewApplet.demo");
                        // Wrapped in HTML so that the bundle text is drawn in red.
                        JLabel demoLabel = new JLabel("<html><font color=\"#FF0000\">" + demo + "</font></html>");
                        demoLabel.setHorizontalAlignment(JLabel.RIGHT);
                        demoLabel.setOpaque(true);
                        demoLabel.setBackground(Color.WHITE);
                        demoLabel.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                try {
                                    // Opens the product page in the system browser; a launch
                                    // failure is reported in a dialog titled with the bundle's
                                    // warning text.
                                    new LaunchBrowser().launch("http://www.vendor.example/supercontainer");
                                } catch(IEProcessLaunchException e1) {
                                    String warning = bundle.getString("misc.warning");
                                    JOptionPane.showMessageDialog(FileViewApplet.this, e1.getLocalizedMessage(), warning, JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        });
                        demoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        getContentPane().add(demoLabel, BorderLayout.NORTH);
                    }
                    
                    // Lays out the applet after its children change, so the new panel and banner
                    // are sized and shown.
                    validate();
                    log.fine("GUI has been displayed");
                }
            };
            EventQueue.invokeLater(displayGui);
        } catch (InvalidCredentialsException e) {
            // Credential and SSL failures end the method without posting the GUI, so the waiting
            // label stays behind the dialog. SSLException is an IOException, but catching it here
            // keeps it away from init's connection-error label.
            JOptionPane.showMessageDialog(this, "Could not login to SuperContainer: "+e.getMessage());
        } catch (SSLException ssle) {
        	JOptionPane.showMessageDialog(this, "Error handling the SSL connection: "+ssle.getLocalizedMessage());
		}
        
    }

    /**
     * Returns the value of the named cookie from document.cookie, or null when the name does not
     * occur. It throws JSException when the page or its cookies cannot be read, which
     * initSuperContainer treats as the signal to use the parameter.
     */
    private String getCookie(String cookieName) {
        String search = null;
        int startMark, endMark;
        JSObject document;
        //  The page's window object came from the browser's applet runtime (JSObject.getWindow),
        //  which Java no longer has: without it the JSESSIONID parameter is used
        JSObject browserPage = null;
        if(null == browserPage) {
            log.info("couldn't access JSObject in this browser");
            throw new JSException("couldn't access JSObject in this browser");
        }
        document = (JSObject) browserPage.getMember("document");
       
        String cookies =  (String)  document.getMember("cookie");

        if (cookies == null) {
            log.info("couldn't access cookies in this browser");
            throw new JSException("couldn't access cookies in this browser");
        }
        // For cookies a=1; JSESSIONID=abc; b=2, the search JSESSIONID= is found, startMark moves
        // past the equals sign, and endMark stops at the next semicolon, giving abc.
        search = cookieName+"=";
        startMark = cookies.indexOf(search);
        if (startMark == -1) // not there
            return null;
        startMark = startMark + search.length(); // start of key
        endMark = cookies.indexOf(";",startMark); // end of key
        // The last cookie has no trailing semicolon, so its value runs to the end of the string.
        if (endMark == -1)
            endMark = cookies.length();
        String result =  cookies.substring(startMark,endMark);
        // Logs only that a value was found, keeping the session id itself out of the log.
        log.info("getCookie("+cookieName+") found a value");
        return result;
    }
    
    
    /**
     * Only forwards to the superclass, adding no behavior of its own.
     */
    @Override
    public void resize(int width, int height)
    {
        super.resize(width, height);
    }

}
