/*
 * Deploys a WAR file to Tomcat's text manager, asking for credentials in a Swing dialog when none
 * are supplied. deploy checks the root URL, resolves a directory to a .war inside it, then either
 * prompts and re-enters itself with the typed credentials or passes the file to TomcatAPI.deploy
 * under a context path built from the file name.
 */
package com.nortetix.tomcat;

import com.nortetix.data.Credentials;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.StringUtils;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeployWar {
    private static final Logger log = Logger.getLogger(DeployWar.class.getName());

    public void deploy(@NotNull URL tomcatRootUrl, @NotNull File warFile, @Nullable String username, @Nullable String password) throws IOException, TomcatStoppedException {
       if (!StringUtils.isEmpty(tomcatRootUrl.getPath()))
          throw new IllegalArgumentException("Tomcat root URL should just include the protocol and hostname, with no path portion");

        // A directory is resolved to the first .war file it contains
         File resolvedWarFile = warFile.isDirectory() ?
            Optional.ofNullable(warFile.listFiles(pathname -> pathname.getName().toLowerCase().endsWith(".war")))
               .filter(files -> files.length > 0)
               .orElseThrow(() -> new IllegalArgumentException("warFile could not be read: " + warFile.getAbsolutePath()))
               [0] : warFile;

        // Prompt the user for login/password
        if (StringUtils.isEmpty(username) || password == null) {
            try {
                // The real deployment runs from the OK handler, which calls deploy again with the
                // typed values, so an empty username prompts once more; IOException or
                // TomcatStoppedException is shown in the dialog rather than reaching this caller.
                Runnable prompt = () -> {
                    AuthenticationDialog dialog = new AuthenticationDialog(null);
                    dialog.usernameField.setText(Optional.ofNullable(username).orElse(System.getProperty("user.name")));
                    dialog.setModal(true);
                    dialog.setTitle("Tomcat manager login credentials");
                    dialog.pack();
                    dialog.setResizable(false);
                    dialog.okButton.addActionListener(evt -> {
                        try {
                            deploy(tomcatRootUrl, resolvedWarFile, dialog.usernameField.getText(), new String(dialog.passwordField.getPassword()));
                        } catch (IOException | TomcatStoppedException e) {
                            ExceptionUtils.reportAndLogException(Level.SEVERE, dialog, e.getMessage(), e);
                        }
                        dialog.dispose();
                    });
                    // Cancelling ends the whole JVM with exit status 1.
                    dialog.cancelButton.addActionListener(evt -> System.exit(1));
                    dialog.getRootPane().setDefaultButton(dialog.okButton);
                    dialog.passwordField.requestFocusInWindow();
                    dialog.setVisible(true);
                };
                // Swing components must be built on the event dispatch thread; invokeAndWait
                // blocks until the modal dialog closes, and its checked failures are wrapped
                // unchecked.
                if (EventQueue.isDispatchThread())
                    prompt.run();
                else
                    EventQueue.invokeAndWait(prompt);
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            return;
        }

        // The context name comes from the file name via textBefore on ".war"; the '/' added in the
        // call below makes it a context path.
        String webAppName = StringUtils.textBefore(resolvedWarFile.getName(), ".war", false);

        TomcatAPI tomcatAPI = new TomcatAPI(tomcatRootUrl, new Credentials(username, password));

        URL deployedUrl = tomcatAPI.deploy('/' + webAppName, resolvedWarFile);
        log.info("Deployment completed successfully, access at " + deployedUrl);
    }
}
