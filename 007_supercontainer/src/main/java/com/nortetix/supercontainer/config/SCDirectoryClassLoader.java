package com.nortetix.supercontainer.config;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class SCDirectoryClassLoader extends URLClassLoader {

    /**
     * Creates a class loader over every non-hidden file in the given directory,
     * followed by the directory itself, delegating to the given parent class loader.
     *
     * @param parent    The parent class loader
     * @param directory The directory that should be scanned for JAR files
     */
    public SCDirectoryClassLoader( ClassLoader parent, File directory) {
        super( scanDir( directory ), parent);
    }

    private static URL[] scanDir( File directory ) {
        try {
            File[] files = directory.listFiles( new FileFilter() {
                public boolean accept( File pathname ) {
                    return !pathname.isHidden() && !pathname.isDirectory();
                }
            } );

            if( files == null ) files = new File[0];

            URL[] urls = new URL[files.length+1];
            int n;
            for( n=0; n < files.length; n++ ) {
                urls[n] = files[n].toURL();
            }
            urls[n] = directory.toURL();

            return urls;
        } catch( MalformedURLException e ) {
            throw new RuntimeException( e );
        }
    }
}
