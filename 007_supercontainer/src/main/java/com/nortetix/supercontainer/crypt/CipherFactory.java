package com.nortetix.supercontainer.crypt;

import com.nortetix.supercontainer.config.ResourceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public final class CipherFactory {

    private static final Logger log = Logger.getLogger( CipherFactory.class.getName() );
    
    private static final Object keyGeneratorLock = new Object();

    private CipherFactory() {}

    public static Cipher createCipher(File superContainerRoot, ResourceConfig rc, boolean encrypt) throws GeneralSecurityException, IOException {
        // Load the encryption algorithm name from configuration
        String algorithm = rc.getProperty( "encryption" );

        // Get the secret key.  One random secret key file is kept per algorithm
        File keyFile = new File( superContainerRoot, "keys/"+algorithm+".key" );

        synchronized( keyGeneratorLock ) {
            if( ! keyFile.exists() ) {
                generateKeyFile(keyFile, algorithm);
            }
        }

        FileInputStream input = new FileInputStream(keyFile);
        try {
            byte[] bytes = IOUtils.toByteArray(input);
            SecretKeySpec skeySpec = new SecretKeySpec(bytes, algorithm);

            // Create the Cipher
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec);

            return cipher;
        } finally {
            input.close();
        }
    }

    private static void generateKeyFile( File keyFile, String algorithm ) throws NoSuchAlgorithmException, IOException {
        synchronized( keyGeneratorLock ) {
            // Because we synchronized access to this method, we now know we have only one creating
            // a key file, but we still have to double-check because this file might have been
            // created in a previous method invocation
            if( keyFile.exists() ) {
                log.log( Level.WARNING, "Another thread/process has already generated the keyFile " + keyFile );
                return;
            }

            // Check the keys directory
            File keysDir = keyFile.getParentFile();

            boolean didCreateKeysDir = !keysDir.exists();
            // Create the keys directory if necessary
            if( !keysDir.exists() && ! keysDir.mkdirs() ) {
                throw new IOException( "Could not create keys directory '" + keysDir + "'.  Make sure this directory is writable by SuperContainer" ) ;
            }

            KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
            SecretKey skey = kgen.generateKey();
            byte[] raw = skey.getEncoded();
            FileOutputStream fileOutputStream = new FileOutputStream(keyFile);
            log.log(Level.INFO, "Generating key file at " + keyFile + ". DO NOT DELETE THIS FILE!");
            try {
                IOUtils.write(raw, fileOutputStream);
            } finally {
                fileOutputStream.close();
            }

            // Finally, if we created the keys dir, write a little message to the "/keys"
            // directory, explaining what the purpose of the directory is.
            if( didCreateKeysDir ) {
                FileOutputStream readme = null;
                InputStream readmeSource = null;
                File readmeFile = new File(keysDir, "README.txt");
                try {
                    readme = new FileOutputStream(readmeFile);
                    readmeSource = CipherFactory.class.getResourceAsStream("keys_dir_readme.txt");
                    IOUtils.copy(readmeSource, readme);
                } catch( IOException e ) {
                    log.log( Level.WARNING, "Could not create file '" + readmeFile + "'" );
                } finally {
                    IOUtils.closeQuietly( readme );
                    IOUtils.closeQuietly( readmeSource );
                }
            }
        }
    }
}
