package com.nortetix.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SecurityUtils {
    private static final Logger log = Logger.getLogger(SecurityUtils.class.getName());

    /**
     * Adds X.509 certificates to a trust store and makes HTTPS connections of this program trust
     * that store from now on.
     * @param trustStoreFile the store to add to and save; null for the Java runtime's own cacerts,
     *                       which is read but not written
     * @param password the store's password; null for the runtime's default ("changeit")
     * @param aliasPrefix the certificates' aliases start with this; null for "cert"
     */
    public static void addCertificatesToStores(File trustStoreFile, char[] password, String aliasPrefix,
                                               InputStream[] certificates)
            throws GeneralSecurityException, IOException {
        if (password == null) {
            password = "changeit".toCharArray();
        }
        if (aliasPrefix == null) {
            aliasPrefix = "cert";
        }
        File storeFile = trustStoreFile != null ? trustStoreFile
                : new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        if (storeFile.exists()) {
            InputStream in = new FileInputStream(storeFile);
            try {
                store.load(in, password);
            } finally {
                in.close();
            }
        } else {
            store.load(null, password);
        }
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        int index = store.size();
        for (InputStream each : certificates) {
            for (Certificate certificate : factory.generateCertificates(each)) {
                store.setCertificateEntry(aliasPrefix + "-" + (index++), certificate);
            }
        }
        if (trustStoreFile != null) {
            OutputStream out = new FileOutputStream(trustStoreFile);
            try {
                store.store(out, password);
            } finally {
                out.close();
            }
        }
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        log.info("Trust store now holds " + store.size() + " certificates");
    }
}
