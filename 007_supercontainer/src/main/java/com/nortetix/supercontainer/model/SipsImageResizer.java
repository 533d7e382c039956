/*
 * Produces thumbnails by running the external sips command. One run reads the original's pixel
 * height and width, GraphicsUtilities computes the target size from the requested width, height
 * and resolution, and a second run writes the scaled copy to the thumbnail file. Each child
 * process is read to the end and waited for before its method returns. Metadata queries return
 * nothing, and every file is reported as a single page.
 */
package com.nortetix.supercontainer.model;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This creates the resized/scaled image based on the size of the corresponding parent's height/width/resolution
 */
public class SipsImageResizer implements ImageResizerInterface {
    private static final Logger log = Logger.getLogger( SipsImageResizer.class.getName() );
    private float compressionLevel;

    public File generateThumbnail( File originalFile,File thumb, ThumbnailParameters parameters) throws IOException {

        //sips -z 284 433 ./Derivatives.pdf --out ./temp.jpg

        Dimension originalDimension = getOriginalDimensions( originalFile );

        // The original size is measured first, so a file sips cannot measure fails with
        // IllegalArgumentException and no output is written.
        Dimension newDimension = GraphicsUtilities.calculateOutputDimension( originalDimension, parameters.getWidth(), parameters.getHeight(), parameters.getResolution() );
        return doResize(originalFile,newDimension, thumb );
    }

    public Dimension getDimension( File resourceFile ) throws IOException {
        // Always throws AbstractMethodError, so this resizer never reports dimensions through this
        // method.
        throw new AbstractMethodError( "com.nortetix.supercontainer.model.SipsImageResizer.getDimension method not implemented." );
    }

    private File doResize( File originalFile, Dimension newDimension, File thumb ) throws IOException {
        // sips -z takes the height before the width, so the array lists height and then width.
        String[] cmdarray = {
                "sips",
                "-z", String.valueOf( newDimension.height ), String.valueOf( newDimension.width ),
                originalFile.getPath(),
                "--out", thumb.getPath(),
        };
        System.out.println( Arrays.asList( cmdarray ) );
        // Standard error is merged into standard output so that one drain empties both streams;
        // otherwise a full pipe could block the child.
        final Process p = new ProcessBuilder( cmdarray ).redirectErrorStream( true ).start();
        try {
            drainAndClose( p );
            final int exitValue = p.waitFor();
            // Any non-zero exit becomes a RuntimeException naming the full command. An
            // interruption while waiting is wrapped the same way.
            if( exitValue != 0 ) {
                throw new RuntimeException( "Command exited with status " + exitValue + ": " + Arrays.asList( cmdarray ) );
            }
        } catch( InterruptedException e ) {
            throw new RuntimeException( e );
        }
        return thumb;
    }

    private static void drainAndClose( Process p ) throws IOException {
        // Closing stdin tells the child that no input is coming. The loop then reads until end of
        // stream, which arrives when the child closes its output.
        p.getOutputStream().close();
        final InputStream in = p.getInputStream();
        try {
            final byte[] buffer = new byte[4096];
            while( in.read( buffer ) != -1 ) {
                // discard output
            }
        } finally {
            in.close();
        }
    }

    private Dimension getOriginalDimensions( File originalFile ) throws IOException {
        final Process process = Runtime.getRuntime()
                .exec( new String[]{
                        "sips", "-g", "pixelHeight", "-g", "pixelWidth", originalFile.getPath()
                } );

        BufferedReader reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
        String eachLine;
        // -1 marks a value not yet seen. Both values must appear, in either order, before a
        // Dimension is built.
        int pixelHeight = -1;
        int pixelWidth = -1;
        try {
            while( (eachLine = reader.readLine()) != null ) {
                eachLine = eachLine.trim();
                // Expects output lines such as "pixelHeight: 433", which valueAfterColon turns
                // into 433.
                if( eachLine.startsWith( "pixelHeight" ) ) {
                    pixelHeight = valueAfterColon( eachLine );
                } else if( eachLine.startsWith( "pixelWidth" ) ) {
                    pixelWidth = valueAfterColon( eachLine );
                }
            }
        } finally {
            reader.close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            try {
                // Waiting inside finally reaps the child even when reading fails.
                process.waitFor();
            } catch( InterruptedException e ) {
                throw new RuntimeException( e );
            }
        }
        if( pixelHeight != -1 && pixelWidth != -1 ) {
            return new Dimension( pixelWidth, pixelHeight );
        } else {
            throw new IllegalArgumentException( "Could not calculate dimensions of image " + originalFile );
        }
    }

    private int valueAfterColon( String eachLine ) {
        // With no colon the index is -1, so the whole line is parsed and parseInt throws
        // NumberFormatException.
        final int index = eachLine.indexOf( ':' );
        String value = eachLine.substring( index + 1 ).trim();
        return Integer.parseInt( value );
    }

    public void setCompressionLevel( float compressionLevel ) {
        this.compressionLevel = compressionLevel;
    }

     public Object getMetadata( File resourceFile, String key ) throws IOException {
         // Every key, "pageCount" included, is logged as unknown and answered with null.
         log.log( Level.INFO, "Unknown key '" + key + "'" );
         return null;

     }

    /**
     * @param resourceFile resourceFile
     * @return Number of pages in a document.
     */
    public int getPageCount( File resourceFile ) {
        // Always 1, whatever the file holds.
        return 1;
    }
}
