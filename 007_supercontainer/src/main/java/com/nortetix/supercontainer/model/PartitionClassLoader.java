package com.nortetix.supercontainer.model;

import java.net.URL;
import java.net.URLClassLoader;

/**Loads only the class specified without delegating to parent class loader first.  Allows a supplied class loader
  to override classes includes a parent class loader.
  Only the outermost partition class loader will delegate classes not contained in the URL array.
  */
public class PartitionClassLoader extends ClassLoader {
    private URLClassLoader delegate;
    private String currentClass;

    public PartitionClassLoader(URL[] urls) {
        setURLArray(urls);
    }

    public PartitionClassLoader() {
        // Uses the URLs of the loader that loaded this class. Throws ClassCastException if that
        // loader is not a URLClassLoader.
        setURLArray(((URLClassLoader)getClass().getClassLoader()).getURLs());
    }

    private final void setURLArray(URL[] urls) {
        // This loader is the delegate's parent, so names the URLs cannot supply come back here
        // through loadClass(name, resolve).
        delegate = new URLClassLoader(urls, this);
    }

    //this is where the loading really happens
    public synchronized Class loadClass(String name) throws ClassNotFoundException {
        // Remembered so that the delegate's call back for this same name fails at once.
        currentClass = name;
        try {
            Class result = delegate.loadClass(name); //might fetch an already loaded class
            return result;
        } catch (ClassNotFoundException e) {
            // Not found in the URLs, so fall back to normal parent-first loading.
            currentClass = null;
            return super.loadClass(name);
        }
    }

    //prevent delegation loop
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if(name == currentClass) throw new ClassNotFoundException(name);
        return super.loadClass(name, resolve);
    }
}
