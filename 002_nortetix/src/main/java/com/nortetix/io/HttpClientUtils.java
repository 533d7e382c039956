package com.nortetix.io;

import javax.net.ssl.*;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Loosens certificate checks on single HTTPS connections, for servers on the local network that
 * use self-signed certificates or are reached by an address their certificate does not name.
 */
public class HttpClientUtils {

    private static final TrustManager[] TRUST_ALL = new TrustManager[] {new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }};

    /** Accepts any host name for this connection. */
    public static void trustMismatchedHostname(HttpsURLConnection connection) {
        connection.setHostnameVerifier((hostname, session) -> true);
    }

    /** Accepts any certificate chain for this connection, self-signed ones included. */
    public static void trustSelfSignedCertificates(HttpsURLConnection connection) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, TRUST_ALL, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does nothing for a connection that is not HTTPS. */
    public static void trustInvalidCertificates(URLConnection connection, boolean trustSelfSigned, boolean trustMismatchedHostname) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        if (trustSelfSigned) {
            trustSelfSignedCertificates((HttpsURLConnection) connection);
        }
        if (trustMismatchedHostname) {
            trustMismatchedHostname((HttpsURLConnection) connection);
        }
    }
}
