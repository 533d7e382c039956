/*
 * Holds final fields for one application parsed from a Tomcat manager list reply: context path,
 * state, session count and name.
 */
package com.nortetix.tomcat;

public class AppInfo {
    public final String path;
    public final Status status;
    public final int sessionCount;
    public final String name;

    public AppInfo(String path, Status status, int sessionCount, String name) {
        this.path = path;
        this.status = status;
        this.sessionCount = sessionCount;
        this.name = name;
    }

    public enum Status {running, stopped, error}
}
