/*
 * A URLClassLoader that exposes the protected defineClass, so callers can define a class from raw
 * bytecode in this loader.
 */
package com.nortetix.supercontainer.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class MacOnlyUrlClassLoader extends URLClassLoader {
    public MacOnlyUrlClassLoader(URL[] urls) throws MalformedURLException {
        super(urls);
    }

    public Class myDefineClass(String name, byte[] b, int off, int len){
        return defineClass(name, b, off, len);
    }
}
