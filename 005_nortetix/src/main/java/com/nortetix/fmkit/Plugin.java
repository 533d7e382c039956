package com.nortetix.fmkit;

import com.nortetix.aws.exception.ServerClockMismatchException;
import com.nortetix.bugreport.BugReportSender;

import java.io.IOException;
import java.util.Date;

/**
 * What every plug-in of the framework has: a name, and a way to send its maker a problem report
 * (collected by {@link BugReporter}). {@link NortetixPlugin} builds on it.
 */
public abstract class Plugin {

    public abstract String getName();

    /**
     * Hands a problem report to the report service: the user's email address and phone, the
     * problem as what to reproduce, the order ID, the licence information (when not null), the
     * support level chosen and, with includeLog, today's date as the date of the log to look at.
     */
    public void reportProblem(String email, String problem, String phone, int orderId, String licenseInfo,
            boolean includeLog, boolean priority) throws IOException {
        BugReportSender sender = new BugReportSender();
        sender.setEmail(email);
        sender.setPhone(phone);
        sender.setSummary(getName() + " problem report");
        sender.setSupportLevel(priority ? "priority" : "free");
        sender.addOtherValue("Order ID", String.valueOf(orderId));
        if (licenseInfo != null) {
            sender.addOtherValue("License info", licenseInfo);
        }
        if (includeLog) {
            sender.setLogDate(new Date());
        }
        sender.setInstructionsToReproduce(problem);
        try {
            sender.send();
        } catch (ServerClockMismatchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
