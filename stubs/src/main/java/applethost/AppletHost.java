/*
 * STAND-IN for a web browser's applet runtime (the host program is not rebuilt here). It plays the
 * host's part only: reads the page at the given address, takes its <applet> tag (code, codebase,
 * width, height, name) and <param> values, gives the applet an AppletStub and AppletContext with the
 * code base, document base and those parameters, puts it in a frame and calls init() and start();
 * closing the frame calls stop() and destroy(). The applet class comes from the class path (the
 * tag's archive is not downloaded). Extra arguments name=value add or replace parameters, as more
 * <param> tags in the page would.
 *
 *     java applethost.AppletHost http://localhost:8020/SuperContainer/Files/some/path [name=value ...]
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost implements AppletStub, AppletContext {

    private static final Logger log = Logger.getLogger(AppletHost.class.getName());
    private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");

    private final Applet applet;
    private final URL codeBase;
    private final URL documentBase;
    private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, InputStream> streams = new HashMap<>();
    private final JFrame frame = new JFrame();
    private boolean active;

    private AppletHost(Applet applet, URL codeBase, URL documentBase, Map<String, String> params) {
        this.applet = applet;
        this.codeBase = codeBase;
        this.documentBase = documentBase;
        this.params.putAll(params);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: AppletHost PAGE_ADDRESS [name=value ...]");
            System.exit(2);
        }
        Map<String, String> extra = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            extra.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        try {
            open(args[0], extra);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /** Reads the page, runs the applet of its first applet tag in a frame and returns the applet. */
    public static Applet open(String pageAddress, Map<String, String> extraParams) throws Exception {
        URL page = new URL(pageAddress);
        HttpURLConnection conn = (HttpURLConnection) page.openConnection();
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Matcher tag = APPLET.matcher(html);
        if (!tag.find()) {
            throw new IOException("HTTP " + status + ": the page " + page + " has no <applet> tag");
        }
        Map<String, String> attributes = attributes(tag.group(1));
        Map<String, String> params = new HashMap<>();
        Matcher param = PARAM.matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> each = attributes(param.group(1));
            if (each.containsKey("name")) {
                params.put(each.get("name"), each.getOrDefault("value", ""));
            }
        }
        params.putAll(extraParams);
        String base = attributes.getOrDefault("codebase", ".");
        URL codeBase = new URL(page, base.endsWith("/") ? base : base + "/");
        Applet applet = run(attributes.get("code"), codeBase, page, params, size(attributes.get("width"), 640), size(attributes.get("height"), 480));
        applet.setName(attributes.get("name"));
        return applet;
    }

    /** Makes the applet of the given class, shows it in a frame of the given size and calls init() and start(). */
    public static Applet run(String code, URL codeBase, URL documentBase, Map<String, String> params, int width, int height) throws Exception {
        String className = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
        Applet applet = (Applet) Class.forName(className.replace('/', '.')).getDeclaredConstructor().newInstance();
        AppletHost host = new AppletHost(applet, codeBase, documentBase, params);
        applet.setStub(host);
        SwingUtilities.invokeAndWait(() -> {
            host.frame.setTitle(className + " - " + documentBase);
            host.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            host.frame.add(applet);
            applet.setPreferredSize(new Dimension(width, height));
            host.frame.pack();
            host.frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    host.active = false;
                    applet.stop();
                    applet.destroy();
                }
            });
            host.frame.setVisible(true);
        });
        log.info("Starting " + className + ": code base " + codeBase + ", document base " + documentBase + ", parameters " + params);
        applet.init();
        host.active = true;
        applet.start();
        return applet;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(text);
        // Only double-quoted attribute values are matched, so a tag written as width=300 or with
        // single quotes loses that attribute here, unlike in a browser.
        while (m.find()) {
            result.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&"));
        }
        return result;
    }

    private static int size(String value, int otherwise) {
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : otherwise;
    }

    // AppletStub

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public URL getDocumentBase() {
        return documentBase;
    }

    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    @Override
    public String getParameter(String name) {
        return params.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        return this;
    }

    @Override
    public void appletResize(int width, int height) {
        SwingUtilities.invokeLater(() -> {
            applet.setPreferredSize(new Dimension(width, height));
            frame.pack();
        });
    }

    // AppletContext

    @Override
    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    @Override
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }

    @Override
    public Applet getApplet(String name) {
        return name.equalsIgnoreCase(applet.getName()) ? applet : null;
    }

    @Override
    public Enumeration<Applet> getApplets() {
        // Only the one applet this host runs is listed, while a browser lists every applet on the
        // page.
        return Collections.enumeration(Collections.singletonList(applet));
    }

    @Override
    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    @Override
    public void showDocument(URL url, String target) {
        // The request is only printed, while a browser would open the page in the named target.
        System.out.println("Applet asks to show " + url + " in " + target);
    }

    @Override
    public void showStatus(String status) {
        // The status goes to standard output rather than to a browser's status line.
        System.out.println("Status: " + status);
    }

    @Override
    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    @Override
    public InputStream getStream(String key) {
        return streams.get(key);
    }

    @Override
    public Iterator<String> getStreamKeys() {
        return new ArrayList<>(streams.keySet()).iterator();
    }
}
