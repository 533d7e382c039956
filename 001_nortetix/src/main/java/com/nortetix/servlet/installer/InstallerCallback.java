package com.nortetix.servlet.installer;

import com.nortetix.exception.CanceledException;
import com.nortetix.model.InvalidDataException;

import java.net.URL;

/**
 * Callbacks through which the installer interacts with the user
 *
 */
public interface InstallerCallback {

    /**
     * updates the status message
     *
     * @param message the status message to update
     */
    void updateStatus(String message);

    /**
     * Prompts the user with a yes_no dialog
     *
     * @param title      the dialog title
     * @param message    the prompt message
     * @param yesMessage yes message
     * @param noMessage  no message
     * @return true for yes, false for no
     */
    boolean promptBoolean(String title, String message, String yesMessage, String noMessage);

    /**
     * Prompts the user for username, password and report stats
     *
     * @return the collected report stats
     * @throws CanceledException if the user canceled
     * @throws InvalidDataException if data is invalid
     */
    UsernamePasswordReportStats promptForUsernamePasswordReportStats() throws CanceledException, InvalidDataException;

    /**
     * Shows an error message
     *
     * @param message the error message
     */
    void showErrorMessage(String message);

    /**
     * Shows a warning message
     *
     * @param message the warning message
     */
    void showWarningMessage(String message);

    /**
     * Prompts a user for a string
     *
     * @param title    the prompt title
     * @param message  the prompt message
     * @param defValue default value
     * @return the string the user entered
     */
    String promptString(String title, String message, String defValue);

    /**
     * Launches a browser for the specified link
     *
     * @param url a url to be opened in a browser
     */
    void launchBrowser(URL url);
}
