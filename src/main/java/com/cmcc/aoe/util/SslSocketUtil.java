/*
 * Builds a client TLS socket: a key store and a trust store, both BKS files from the app assets,
 * set up an SSLContext whose factory opens the connection.
 */
package com.cmcc.aoe.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslSocketUtil {
    /**
     * Holds the most recent socket; each successful createSslSocket call replaces it.
     */
    private static SSLSocket socket = null;

    public SslSocketUtil() {
    }

    /**
     * Returns a socket already connected over TCP to host and port, or null if loading the stores
     * or connecting throws; the TLS handshake is left to the first I/O or to startHandshake.
     */
    public static SSLSocket createSslSocket(Context context, String host, int port) {
        try {
            SSLContext sslContext = createSslContext(context);
            SSLSocketFactory factory = sslContext.getSocketFactory();
            socket = (SSLSocket) factory.createSocket(host, port);
            return socket;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SSLContext createSslContext(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("X509");
        TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("X509");
        KeyStore keyStore = KeyStore.getInstance("BKS");
        KeyStore trustStore = KeyStore.getInstance("BKS");
        // users_key supplies the client key material; users_trust decides which server
        // certificates are accepted.
        InputStream keyInputStream = context.getResources().getAssets().open("users_key");
        InputStream trustInputStream = context.getResources().getAssets().open("users_trust");
        keyStore.load(keyInputStream, "KEYSTORE_PASSWORD".toCharArray());
        trustStore.load(trustInputStream, "KEYSTORE_PASSWORD".toCharArray());
        kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
        tmf.init(trustStore);
        // A null SecureRandom makes the context use the default randomness source.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), (SecureRandom) null);
        return sslContext;
    }
}
