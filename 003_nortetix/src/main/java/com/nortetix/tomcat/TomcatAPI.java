/*
 * Client for Tomcat's text manager interface: each operation sends a command under /manager/text/
 * with the admin credentials through callTomcat and reads the plain-text reply, which starts with
 * "OK -" on success or "FAIL" on rejection. deploy uploads the WAR by HTTP PUT, and a refused
 * connection surfaces as TomcatStoppedException.
 */
package com.nortetix.tomcat;

import com.nortetix.data.Credentials;
import com.nortetix.format.AsciiProgressBar;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamRangeModel;
import com.nortetix.lang.LambdaExceptionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class TomcatAPI {

    private final URL managerUrl;
    private final Credentials tomcatAdmin;
    private final URL baseUrl;

    public TomcatAPI(URL baseUrl, Credentials tomcatAdmin) {
        this.baseUrl = baseUrl;
        try {
            this.managerUrl = new URL(baseUrl, "/manager/text/");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.tomcatAdmin = tomcatAdmin;
    }

    public Map<String, AppInfo> getApplications() throws TomcatStoppedException, IOException {
        try (Reader reader = callTomcat("list");
             BufferedReader bufferedReader = new BufferedReader(reader)) {
            // The "OK -" status line becomes null and is filtered out; each other line splits on
            // ':' into path, status, sessions and name. An unknown status makes valueOf throw,
            // fewer than four fields throws an index error, and a repeated name makes toMap throw
            // IllegalStateException.
            return bufferedReader.lines()
                    .map(LambdaExceptionUtil.rethrowFunction(line -> {
                        if (line.startsWith("OK -"))
                            return null;

                        String[] info = line.split(":");
                        return new AppInfo(info[0], AppInfo.Status.valueOf(info[1]), Integer.parseInt(info[2]), info[3]);
                    }))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(p -> p.name, Function.identity()));
        }
    }

    public void startApplication(String applicationPath) throws IOException, TomcatStoppedException {
        try (Reader reader = callTomcat("start?path=" + applicationPath)) {
            String response = IOUtils.readerAsString(reader, null);
            // Any reply not starting with "OK - " becomes an IOException; FAIL replies name the
            // application, others are reported as unexpected.
            if (!response.startsWith("OK - "))
                if (response.startsWith("FAIL"))
                    throw new IOException("Failed to start application '" + applicationPath + "': " + response);
                else
                    throw new IOException("Unexpected result from Tomcat: " + response);
        }
    }

    public void stopApplication(String applicationPath) throws IOException, TomcatStoppedException {
        try (Reader reader = callTomcat("stop?path=" + applicationPath)) {
            String response = IOUtils.readerAsString(reader, null);
            // A FAIL saying no such context exists counts as success, so stopping an absent
            // application does not throw.
            if (! (response.startsWith("OK - ") || response.startsWith("FAIL - No context exists named")))
                if (response.startsWith("FAIL"))
                    throw new IOException("Failed to stop application '" + applicationPath + "': " + response);
                else
                    throw new IOException("Unexpected result from Tomcat: " + response);
        }
    }

    public URL deploy(String applicationPath, File resolvedWarFile) throws IOException, TomcatStoppedException {
        try (Reader reader = callTomcat("deploy?path=" + applicationPath + "&update=true", resolvedWarFile)) {
            String response = IOUtils.readerAsString(reader, null);
            if (response.startsWith("OK -"))
                return new URL(baseUrl, applicationPath);

            throw new IOException("Deployment failed. Message from Tomcat: " + response);
        }
    }

    public void undeployApplication(String applicationPath) throws IOException, TomcatStoppedException {
        // Because stop ignores a missing context, undeploying an absent application succeeds;
        // failures here are RemoteException, an IOException subclass.
        stopApplication(applicationPath);

        try (Reader reader = callTomcat("undeploy?path=" + applicationPath)) {
            String response = IOUtils.readerAsString(reader, null);
            if (! (response.startsWith("OK - ") || response.startsWith("FAIL - No context exists named")))
                if (response.startsWith("FAIL"))
                    throw new RemoteException("Failed to stop application '" + applicationPath + "': " + response);
                else
                    throw new RemoteException("Unexpected result from Tomcat: " + response);
        }
    }

    private Reader callTomcat(String path) throws IOException, TomcatStoppedException {
        return callTomcat(path, null);
    }

    private Reader callTomcat(String path, @Nullable File fileToPut) throws IOException, TomcatStoppedException {
        // Returns a reader over the reply body that the caller must close.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(managerUrl, path).openConnection();
        IOUtils.setRequestAuthentication(urlConnection, tomcatAdmin.getUsername(), tomcatAdmin.getPassword());

        if (fileToPut != null) {
            urlConnection.setRequestMethod("PUT");
            // Fixed-length streaming sends the body without buffering the whole file, so the byte
            // count written must equal this length; chunks are 64 << 10 = 65536 bytes.
            urlConnection.setFixedLengthStreamingMode(fileToPut.length());
            urlConnection.setDoOutput(true);
            try (InputStreamRangeModel input = new InputStreamRangeModel(Files.newInputStream(fileToPut.toPath()), fileToPut.length());
                 OutputStream output = urlConnection.getOutputStream()) {
                // Built only for its effect on input; the instance is not kept.
                new AsciiProgressBar(input);
                IOUtils.writeInputToOutput(input, output, 64 << 10);
            }
        }

        try {
            // A refused connection means Tomcat is not listening and becomes
            // TomcatStoppedException; other errors go through rethrowHttpException with the
            // connection.
            return new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (e instanceof ConnectException && e.getMessage().contains("Connection refused"))
                throw new TomcatStoppedException("Tomcat does not seem to be running at " + managerUrl);

            throw IOUtils.rethrowHttpException(e, urlConnection);
        }
    }
}
