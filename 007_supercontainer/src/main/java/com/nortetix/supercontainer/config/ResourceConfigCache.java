/*
 * Builds and serves per-directory ResourceConfig objects from a configuration directory tree.
 * Construction walks the tree through rescan and _scanRecursive. In each directory it loads
 * sc.properties or sc.xml with the parent directory's properties as defaults, registers the
 * installed extensions plus the limiter and callback extensions on the config, and stores the
 * config under its path relative to the root. scan then resolves a resource id to the deepest
 * configured ancestor path, falling back to the root entry and finally to an empty default.
 * sharedInstance returns null until init has run, and clearCache rebuilds the map in place.
 */
package com.nortetix.supercontainer.config;

import com.nortetix.supercontainer.extensions.Extension;
import com.nortetix.supercontainer.extensions.builtin.CallbackExtension;
import com.nortetix.supercontainer.extensions.builtin.LimiterExtension;
import com.nortetix.supercontainer.model.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class ResourceConfigCache implements ResourceConfigLoader {

    // The default config, if there is no scan directory, or a scanned config is not available
    private static ResourceConfig defaultConfig = new ResourceConfig( new Properties() );

    // The logger
    private static final Logger log = Logger.getLogger( ResourceConfigCache.class.getName() );

    /**
     * Keys are directory paths relative to the config root as produced by File.getPath, e.g. ""
     * for the root itself and "/docs/a" below it on a slash-separated system, plus an extra "/"
     * entry for the root.
     */
    private final Map configsByPathInfo;

    private static ResourceConfigCache sharedInstance;

    private Configuration configuration;

    ResourceConfigCache( Configuration configuration ) {
        this.configuration = configuration;

        // Check if we're running on JDK 1.5 or later
        Map tmpMap = null;
        try {
            // The map class is loaded by name so the code still runs where java.util.concurrent is
            // absent; either map handles single scan lookups from request threads while clearCache
            // writes.
            tmpMap = (Map) Class.forName( "java.util.concurrent.ConcurrentHashMap" ).newInstance();
        }
        catch( Throwable e ) {
            log.log( Level.WARNING, "java.util.concurrent.ConcurrentHashMap implementation is not available, using a synchronized map instead (probably because JVM < 1.5)" );
            tmpMap = Collections.synchronizedMap( new HashMap() );
        }
        configsByPathInfo = tmpMap;
        // Fills the map before the constructor returns, so the first scan already sees the scanned
        // tree.
        rescan();
    }

    public ResourceConfig scan( String resourceId ) {
        // A null id skips both the ancestor walk and the default fallback, returning whatever is
        // stored under "/".
        if( resourceId == null ) {
            return (ResourceConfig) configsByPathInfo.get("/");
        }
        ResourceConfig result = cachedResourceConfig( resourceId );

        // Some paths may not have a config match
        if( result == null ) {
            result = (ResourceConfig) configsByPathInfo.get("/");
        }

        if( result == null ) {   // neither in cache, nor the / config
            return defaultConfig;
        }

        return result;
    }


    private ResourceConfig cachedResourceConfig( String resourceId ) {
        // Walks up one path segment per miss, e.g. "a/b/c.txt" becomes "/a/b/c.txt", then "/a/b",
        // then "/a", and stops at "" without looking it up, which leaves the root to scan's "/"
        // fallback.
        String test = resourceId.startsWith("/") ? resourceId : "/" + resourceId;
        ResourceConfig result = null;
        do {
            result = (ResourceConfig) configsByPathInfo.get( test );
            if( result == null ) {
                int lastSlash = test.lastIndexOf('/');
                test = lastSlash == -1 ? "" : test.substring( 0, lastSlash );
            }
        }
        while ( result == null && test.length() > 0 );

        return result;
    }

    public static ResourceConfigCache sharedInstance() {
        return sharedInstance;
    }



    /**
     * Clear the cache and rescan all the configs
     */
    public void clearCache() {
        log.log( Level.INFO, "Clearing resource config cache" );
        // Snapshot taken before rescanning: rescan puts a fresh object under every path it still
        // finds, so an entry still holding the identical old object belongs to a directory that no
        // longer exists and is removed. Surviving paths are replaced directly and are never
        // briefly missing.
        Map previous = new HashMap( configsByPathInfo );
        rescan();
        for( Iterator it = previous.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry each = (Map.Entry) it.next();
            if( configsByPathInfo.get( each.getKey() ) == each.getValue() ) {
                configsByPathInfo.remove( each.getKey() );
            }
        }
    }

    /**
     * Scan the whole config hierachy
     */
    private void rescan() {
        File configRoot = configuration.getConfigRoot();
        Properties properties = new Properties();

        List allInstalledPlugins = null;
        try {
            // Loaded once per rescan, so the same extension instances are registered with every
            // directory's config.
            allInstalledPlugins = getAllInstalledPlugins();
        } catch( Throwable e ) {
            log.log( Level.WARNING, "Could not load extensions", e );
            allInstalledPlugins = Collections.EMPTY_LIST;
        }

        // Installed extensions are disabled once July 1, 2010 has passed
        Calendar cal = Calendar.getInstance();
        cal.set(2010, Calendar.JULY, 1);
        if( cal.getTimeInMillis() < System.currentTimeMillis() ) {
            log.log( Level.WARNING, "Config scanning disabled in this version of SuperContainer, please upgrade to a newer version" );
            allInstalledPlugins = Collections.EMPTY_LIST;
        }

        try {
            // Starts with empty parent properties at the root; an exception here leaves the map
            // holding whatever paths were stored before it was thrown.
            _scanRecursive( configRoot, properties, configRoot, allInstalledPlugins );
        } catch( Exception e ) {
            log.log( Level.SEVERE, "Error scanning configuration files", e );
        }
    }


    public List getAllInstalledPlugins() throws IOException {
        // Searches the parent class loader and the files of the extensions directory for service
        // lists.
        ClassLoader directoryClassLoader = new SCDirectoryClassLoader( ResourceConfigCache.class.getClassLoader(), configuration.getExtensionsRoot() );


        Enumeration urls = directoryClassLoader.getResources( "META-INF/service/com.nortetix.supercontainer.extensions.Extension" );
        List result = new ArrayList();

        while( urls.hasMoreElements() ) {
            URL eachUrl = (URL)urls.nextElement();


            BufferedReader reader = null;
            try {
                reader = new BufferedReader( new InputStreamReader( eachUrl.openStream() ) );

                String eachClass;
                // Each line is taken as a fully qualified class name and instantiated through its
                // no-argument constructor. Because the catch sits outside this loop, the first
                // failing line ends processing of that file, while extensions from earlier lines
                // stay in the result.
                while( (eachClass = reader.readLine()) != null ) {
                    Extension eachExtension = (Extension)directoryClassLoader.loadClass( eachClass ).newInstance();
                    result.add( eachExtension );
                }
            } catch( Throwable e ) {
                log.log( Level.WARNING, "Could not load extension " + eachUrl + ", this plugin will not be loaded", e );
            } finally {
                IOUtils.closeQuietly( reader );
            }
        }

        return result;
    }


    private void _scanRecursive( final File configDir, final Properties parentProperties, File theDir, final List allInstalledPlugins ) {
        // One-element array so the anonymous filter below can replace the properties; it starts as
        // the parent's.
        final Properties[] newProperties = new Properties[] {parentProperties};

        // The filter both loads config files and selects subdirectories. Each config file chains
        // directly onto parentProperties, so if a directory holds both sc.properties and sc.xml,
        // only the one listFiles visits last takes effect.
        File[] subDirs = theDir.listFiles( new FileFilter() {
            public boolean accept( File eachFile ) {
                if( "sc.properties".equals( eachFile.getName() ) || "sc.xml".equals( eachFile.getName() ) ) {
                    FileInputStream stream = null;
                    try {
                        stream = new FileInputStream( eachFile );
                        Properties tmpProperties = new Properties( parentProperties );
                        if( eachFile.getName().endsWith( ".xml" ) ) {
                            tmpProperties.loadFromXML( stream );
                        } else {
                            tmpProperties.load( stream );
                        }
                        newProperties[0] = tmpProperties;
                        log.log( Level.INFO, "Loaded config file " + eachFile );
                    } catch( IOException e ) {
                        // On a parse error the directory keeps the properties it had before this
                        // file, usually the parent's.
                        log.log( Level.SEVERE, "Unable to parse config file " + eachFile + "" );
                   } finally {
                        IOUtils.closeQuietly( stream );
                    }
                }
                // Hidden directories and everything below them are neither scanned nor given a map
                // entry.
                return eachFile.isDirectory() && !eachFile.isHidden();
            }
        } );

        // Strips the root's path prefix, e.g. root "/etc/sc" and directory "/etc/sc/docs" give
        // "/docs".
        String path = theDir.getPath().substring( configDir.getPath().length() );
        ResourceConfig newConfig = new ResourceConfig( newProperties[0] );

        setupPluginsForNewConfig(newConfig, allInstalledPlugins );

        configsByPathInfo.put( path, newConfig );
        if( path.length() == 0 ) {   // if we're scanning the root directory of the scanRoot, also add the path "/", to catch webapp/servlet root files
            // A separate ResourceConfig with its own hook lists, sharing the same Properties
            // object as the "" entry.
            ResourceConfig rootConfig = new ResourceConfig( newProperties[0] );
            setupPluginsForNewConfig( rootConfig, allInstalledPlugins );
            configsByPathInfo.put( "/",  rootConfig);
        }

        // listFiles returns null when theDir cannot be listed, which ends the recursion there;
        // otherwise each child inherits this directory's properties as its defaults.
        if( subDirs != null ) {
            for( int i=0; i < subDirs.length; i++ ) {
                File eachSubDir = subDirs[i];
                _scanRecursive( configDir, newProperties[0], eachSubDir, allInstalledPlugins );
            }
        }
    }

    private void setupPluginsForNewConfig( ResourceConfig config, List allInstalledPlugins) {
        for( Iterator iterator = allInstalledPlugins.iterator(); iterator.hasNext(); ) {
            Extension eachExtension = (Extension) iterator.next();
            try {
                // A failing extension is logged and skipped so the remaining ones still register
                // on this config.
                eachExtension.registerWithConfig( config );
            } catch (Exception e) {
                log.log( Level.SEVERE, "Could not register extension " + eachExtension, e );
            }
        }

        // make sure you always install the limiter plugin on every config
        try {
            // Each config gets its own new limiter and callback instances, registered after the
            // installed extensions; the final hook order is set by sortPlugins below.
            new LimiterExtension().registerWithConfig( config );
        } catch( Exception e ) {
            log.log( Level.SEVERE, "Could not install LimiterExtension on config " + config, e );
        }

        // make sure you always install the callback plugin on every config
        try {
            new CallbackExtension().registerWithConfig( config );
        } catch( Exception e ) {
            log.log( Level.SEVERE, "Could not install CallbackExtension on config " + config, e );
        }

        // Sorting last puts every hook registered in this method into ExtensionHook's natural
        // order before the config is stored.
        config.sortPlugins();
    }


    public static void init( Configuration configuration ) {
        // Replaces any earlier shared instance with a freshly scanned one; sharedInstance returns
        // null until this runs.
        sharedInstance = new ResourceConfigCache( configuration );
    }
}
