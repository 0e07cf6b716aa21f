/*
 * Loads a keystore from a stream and turns its certificates into trust managers for a TLS
 * SSLContext that has no key managers. The public constructor takes a Base64-encoded password,
 * decodes it and delegates to the private constructor. Any failure while loading or initializing
 * is rethrown as a RuntimeException, so a constructed instance always holds an initialized
 * context.
 */
package eu.wellevex.sdklite.video.network;

import android.util.Base64;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds an SSL context that trusts the certificates of the given keystore.
 */
public class SSLConfig {

    private final SSLContext sslContext;
    private final TrustManager[] trustManagers;

    private static final String SSL_PROTOCOL = "TLS";

    public SSLConfig(InputStream keyStoreFile, String keyStoreType, char[] keyStorePwd) {
        // The char array becomes a string, is Base64-decoded, and the bytes are read back as a
        // string in the platform charset to give the actual keystore password.
        this(keyStoreFile, keyStoreType, new String(Base64.decode(String.valueOf(keyStorePwd), Base64.DEFAULT)));
    }

    private SSLConfig(InputStream keyStoreFile, String keyStoreType, String keyStorePassword) {

        try {

            KeyStore trustStore = KeyStore.getInstance(keyStoreType);
            trustStore.load(keyStoreFile, keyStorePassword.toCharArray());

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            trustManagers = tmf.getTrustManagers();

            sslContext = SSLContext.getInstance(SSL_PROTOCOL);
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider use its default source.
            sslContext.init(null, trustManagers, null);

        } catch (Exception e) {
            throw new RuntimeException("ErrorReportDetail trying to load certificates keystore", e);
        }
    }


    public SSLContext getSslContext() {

        return this.sslContext;
    }

    public SSLSocketFactory getSocketFactory() {
        return this.sslContext.getSocketFactory();
    }

    public TrustManager[] getTrustManagers() {
        return this.trustManagers;
    }

    public X509TrustManager getTrustManager() {
        // Assumes the factory returned at least one manager and that the first is an
        // X509TrustManager; otherwise the array access or the cast throws.
        return (X509TrustManager) this.trustManagers[0];
    }
}
