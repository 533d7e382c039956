package com.nortetix.supercontainer;

import com.nortetix.supercontainer.web.RegistrationFilter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.descriptor.web.FilterDef;

/**
 * Test helper: runs the storage server web app (the built web folder target/SuperContainer with
 * its WEB-INF/web.xml) as /SuperContainer in embedded Tomcat on a free port. One server at a time.
 * <p>
 * Files are stored in {@code folder/Files}; the server keeps {@code thumbnails/}, {@code conf/}
 * (per-folder {@code sc.properties}, read at start and on {@code ?reload}) and its log beside it.
 * <ul>
 * <li>{@link #start(File)}: the normal web app, licence gate in force (/Files and /RawData answer 402).</li>
 * <li>{@link #startBehindGate(File)}: the same web app with RegistrationFilter's place taken by a
 * filter that only marks the request as RegistrationFilter does, so the jobs run behind the gate.</li>
 * </ul>
 * Both return the base URL, e.g. {@code http://localhost:41234/SuperContainer}; {@link #stop()} ends it.
 */
public final class TestServer {
	private static Tomcat tomcat;
	private static File workFolder;

	private TestServer() {
	}

	public static String start(File folder) throws Exception {
		return start(folder, false);
	}

	public static String startBehindGate(File folder) throws Exception {
		return start(folder, true);
	}

	public static synchronized void stop() throws Exception {
		if (tomcat == null) return;
		tomcat.stop();
		tomcat.destroy();
		tomcat = null;
		FileUtils.deleteQuietly(workFolder);
		System.clearProperty("filesFolder");
	}

	/** Writes content to folder/path, making the folders on the way. */
	public static File write(File folder, String path, byte[] content) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	/** A black PNG image of that size. */
	public static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The built web folder, target/SuperContainer. */
	public static File webFolder() {
		return new File(System.getProperty("basedir", "."), "target/SuperContainer").getAbsoluteFile();
	}

	private static synchronized String start(File folder, boolean behindGate) throws Exception {
		stop();
		File files = new File(folder, "Files");
		if (!files.isDirectory() && !files.mkdirs()) throw new IOException("Cannot create " + files);
		System.setProperty("filesFolder", files.getAbsolutePath());
		workFolder = Files.createTempDirectory("sc-test-tomcat").toFile();
		tomcat = new Tomcat();
		tomcat.setBaseDir(workFolder.getAbsolutePath());
		tomcat.setPort(0);
		Context context = tomcat.addWebapp("/SuperContainer", webFolder().getAbsolutePath());
		context.addParameter("embedded", "true");
		if (behindGate) {
			// runs after ContextConfig has read web.xml, before the filters are made
			context.addLifecycleListener(event -> {
				if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
					for (FilterDef def : context.findFilterDefs()) {
						if (RegistrationFilter.class.getName().equals(def.getFilterClass())) {
							def.setFilterClass(MarkAsRegistered.class.getName());
						}
					}
				}
			});
		}
		tomcat.getConnector();
		// the web app sets java.awt.headless for its image work: AWT keeps the display this JVM has for the GUI tests
		java.awt.GraphicsEnvironment.isHeadless();
		tomcat.start();
		if (!context.getState().isAvailable()) {
			stop();
			throw new IllegalStateException("The web app did not start; see the log");
		}
		return "http://localhost:" + tomcat.getConnector().getLocalPort() + "/SuperContainer";
	}

	/** Marks the request as RegistrationFilter does, without the licence check. */
	public static final class MarkAsRegistered implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			req.setAttribute(RegistrationFilter.class.getName(), Boolean.TRUE);
			chain.doFilter(req, resp);
		}
	}
}
