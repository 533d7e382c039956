package com.nortetix.supercontainer.installer;

import com.nortetix.security.LoginFailedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Answers a password prompt that a child process writes to stderr, for example sudo, and judges
 * from its later output whether the login worked.
 */
public class SudoEnabler {
    private final static Logger log = Logger.getLogger(SudoEnabler.class.getName());
    private Process process;

    public SudoEnabler (Process process) {
        this.process = process;
    }


    /**
     * Polls every 100 ms with no timeout. It returns once stdout has data or the process has
     * exited with 0. It throws LoginFailedException when stderr shows more than a lone line break
     * after the password was sent, or when the process exits with a nonzero code.
     */
    public void login(String password) throws IOException, LoginFailedException {
        byte [] errBuffer = new byte[1024];
        byte [] inBuffer = new byte[1024];
        InputStream inStream = process.getInputStream();
        InputStream errStream = process.getErrorStream();
        OutputStream outStream = process.getOutputStream();
        boolean promptEncountered = false;
        try {
            while (true) {
                // Reads only what is already buffered, so the loop never blocks on a stream.
                if (errStream.available() > 0) {
                    // Any further stderr after the password counts as a rejected login.
                    if (promptEncountered) {
                        int bytesRead = errStream.read(errBuffer, 0, Math.min(errStream.available(), errBuffer.length));
                        System.out.println(new String(errBuffer, 0, bytesRead));
                        // A lone line break after the password is not a failure
                        if ((bytesRead != 1) || (errBuffer[0] != '\n' &&
                                                 errBuffer[0] != '\r')) {
                            throw new LoginFailedException("Login failed with prompt: " + new String(errBuffer, 0, bytesRead));
                        }
                    } else {
                        // Login dialog detected.  First read in the prompt, but ignore it.
                        int promptRead = errStream.read(errBuffer, 0, Math.min(errStream.available(), errBuffer.length));
                        System.out.println(new String(errBuffer, 0, promptRead));
                        promptEncountered = true;
                        // Send the password to output stream of our login process
                        String cr = System.getProperty("line.separator");
                        // The password is sent exactly once, followed by the platform line
                        // separator.
                        outStream.write((password + cr).getBytes());
                        outStream.flush();
                    }
                }
                if (inStream.available() > 0) {
                    int inRead = inStream.read(inBuffer, 0, Math.min(inStream.available(), inBuffer.length));
                    System.out.println(new String (inBuffer, 0, Math.max(inRead, 0)));
                    // Successful login, no error and we got stuff printed into the input stream
                    log.info("Login succeeded");
                    break;
                }
                else {
                    Thread.sleep(100);
                    try {
                        // First check if process already terminated
                        int exitValue = process.exitValue();
                        if (exitValue == 0) {
                            // Success, the process exited normally
                            break;
                        }
                        throw new LoginFailedException("Process exited with code " + exitValue);
                    }
                    catch (IllegalThreadStateException ignore) {
                        // ignore this, process is not done yet.
                    }
                }
            }
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Manual check that runs "sudo whoami" with the password given as the first argument.
     */
    public static void main (String[] args) throws IOException, LoginFailedException, InterruptedException {
        String password;
        if (args.length == 0) {
            throw new IllegalArgumentException("You must pass in the password as a single command line parameter");
        }
        password = args[0];
        String [] cmd = new String[] {"sudo", "whoami"};
        Process p = Runtime.getRuntime().exec(cmd);
        InputStream in = p.getInputStream();
        try {
            (new SudoEnabler(p)).login(password);
            System.out.println("Input stream:");
            // Prints whatever stdout still holds after login has returned.
            dumpStream(in);
        } catch (LoginFailedException e) {
            throw e;
        }
    }

    private static void dumpStream (InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int eachChar;
        while ((eachChar = in.read()) != -1) {
            sb.append((char) eachChar);
            System.out.println(sb.toString());
        }
    }
}
