/*
 * Hands out the platform's default HTTPS socket factory and host name verifier, so connections
 * opened with them get the same TLS behaviour as a plain HttpsURLConnection.
 */
package cn.j.hers.business.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS settings for connections the app opens itself: the platform's trusted certificates and
 * its host name check.
 */
public class SslHelper {

    public static SSLSocketFactory getSslSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
