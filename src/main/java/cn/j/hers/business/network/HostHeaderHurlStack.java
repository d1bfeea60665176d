/*
 * A Volley HTTP stack for HTTPS requests that carry an explicit "Host" header: it checks the
 * server certificate against that header instead of the URL's host. This lets requests addressed
 * by IP still verify the real domain name. executeRequest stores the request in a thread-local.
 * createConnection, which the parent class calls later on the same thread, then reads that
 * request's headers.
 */
package cn.j.hers.business.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 对带有 Host 请求头的 HTTPS 请求，按 Host 的值校验证书
 */
public class HostHeaderHurlStack extends HurlStack {
    /**
     * Kept per thread because Volley runs several network dispatcher threads at once.
     */
    private ThreadLocal<Request<?>> currentRequest = new ThreadLocal<>();

    @Override
    public com.android.volley.toolbox.HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, com.android.volley.AuthFailureError {
        currentRequest.set(request);
        return super.executeRequest(request, additionalHeaders);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);

        Request<?> request = currentRequest.get();
        if ("https".equals(url.getProtocol()) && request != null) {
            Map<String, String> map = null;
            try {
                map = request.getHeaders();
            } catch (com.android.volley.AuthFailureError e) {
                e.printStackTrace();
            }
            if (map != null && map.containsKey("Host")) {
                final String host = map.get("Host");
                if (!TextUtils.isEmpty(host)) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            // The default verifier receives the header's host name rather than the
                            // hostname argument, so an IP-based URL is verified against the
                            // domain.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                        }
                    });
                }
            }
        }
        // Cleared after one connection, so a later connection made without executeRequest does not
        // see a stale request.
        currentRequest.remove();

        return connection;
    }
}
