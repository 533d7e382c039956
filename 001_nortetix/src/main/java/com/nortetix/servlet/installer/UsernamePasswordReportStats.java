package com.nortetix.servlet.installer;

/**
 * What the user answered when asked for the admin user name and password and whether usage
 * statistics may be reported.
 */
public class UsernamePasswordReportStats {
    public final String username;
    public final String password;
    public final boolean reportStats;

    public UsernamePasswordReportStats(String username, String password, boolean reportStats) {
        this.username = username;
        this.password = password;
        this.reportStats = reportStats;
    }
}
