/*
 * Supplies Commons Logging with a factory that hands every caller the same JDK-logging-backed Log,
 * whatever class or name it asks for. Attributes are not stored: reads return null or an empty
 * array, and writes, removals and release do nothing.
 */
package com.nortetix.supercontainer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogConfigurationException;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;

public class AppletLogFactory extends LogFactory {

    /**
     * Created once when the class loads and shared by both getInstance overloads.
     */
    private static final Log LOG = new Jdk14Logger("com.nortetix.supercontainer.applet");

    public AppletLogFactory() {
    }

    public Object getAttribute(String name) {
        return null;
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public Log getInstance(Class clazz) throws LogConfigurationException {
        return LOG;
    }

    public Log getInstance(String name) throws LogConfigurationException {
        return LOG;
    }

    public void release() {

    }

    public void removeAttribute(String name) {

    }

    public void setAttribute(String name, Object value) {

    }
}
