/*
 * Static helpers that sign URLs, build Volley requests and hand them to ImageDownloader's shared
 * queue. Most methods append common parameters through UrlSigner, then ask HostResolver for an IP.
 * On success the host in the URL is replaced by that IP, and the original host travels as a "Host"
 * header, which HostHeaderHurlStack uses for certificate checks. On failure the signed URL is used
 * unchanged. getJsonSync differs from the rest: it blocks on a future instead of calling
 * listeners.
 */
package cn.j.hers.business.network;

import androidx.annotation.NonNull;

import cn.j.guang.library.Library;
import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.request.GsonRequest;
import cn.j.hers.business.request.JsonBodyRequest;
import cn.j.hers.business.request.JsonObjectRequest;
import cn.j.hers.business.request.JsonParamsRequest;
import cn.j.hers.business.request.TextRequest;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class HttpClient {

    public static String[] applyScheme(boolean enableHttps, String... urls) {
        if (urls == null || urls.length == 0) return null;
        if (enableHttps) {
            for (int i = 0; i < urls.length; i++) {
                String e = urls[i];
                if (!e.startsWith("https://"))
                    urls[i] = e.replace("http://", "https://");
            }
        } else {
            for (int i = 0; i < urls.length; i++) {
                String e = urls[i];
                if (e.startsWith("https://"))
                    urls[i] = e.replace("https://", "http://");
            }
        }
        return urls;
    }

    /**
     * A new mutable map holding only the Host entry, passed to request constructors as extra
     * headers.
     */
    public static Map<String, String> hostHeader(String host) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Host", host);
        return header;
    }

    /**
     * 发送一个请求
     *
     * @param request
     * @param tag
     */
    public static void enqueueRequest(@NonNull Request<?> request, Object tag) {
        // Zero retries means the request's own retry policy is kept.
        enqueueWithRetry(request, 0, tag);
    }

    public static void enqueueWithRetry(@NonNull Request<?> request, int retryTime, Object tag) {
        com.android.volley.DefaultRetryPolicy retryPolicy = null;
        // A positive count gets a 2500 ms timeout policy with that many retries. Zero or a
        // negative count passes null, so nothing is overridden.
        if (retryTime > 0) {
            retryPolicy = ImageDownloader.retryPolicy(retryTime);
        }
        enqueueWithPolicy(request, retryPolicy, tag);
    }

    public static void enqueueWithPolicy(@NonNull Request<?> request, com.android.volley.DefaultRetryPolicy retryPolicy, Object tag) {
        if (retryPolicy != null) request.setRetryPolicy(retryPolicy);
        ImageDownloader.enqueue(request, tag);
    }

    public static <T> void getObject(final String url, final Class clazz,
                                     final Response.Listener<T> listener, final Response.ErrorListener errorListener,
                                     final Object tag) {

        final String signedUrl = UrlSigner.appendCommonParams(url);

        Logger.logInfo("url:", signedUrl);
        // Here the signed URL is resolved, while postJson, getJsonObject and postForm resolve the
        // unsigned url. All of them substitute into the signed URL.
        HostResolver.getInstance().resolveAsync(signedUrl, new HostResolver.DnsCallback() {

            @Override
            public void onSuccess(String originHost, String resolvedIp, long ttl) {
                // String replace substitutes every occurrence of the host, including any inside
                // the query string.
                String newUrl = signedUrl.replace(originHost, resolvedIp);
                GsonRequest request = new GsonRequest(newUrl, clazz, hostHeader(originHost), listener, errorListener);
                ImageDownloader.enqueue(request, tag);
            }

            @Override
            public void onFailure() {
                // The fallback keeps the original host name and adds no Host header.
                GsonRequest request = new GsonRequest(signedUrl, clazz, listener, errorListener);
                ImageDownloader.enqueue(request, tag);
            }
        }, JcnBizApplication.getExecutor());
    }

    public static void postJson(final String url, final JSONObject jsonParams,
                                final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener,
                                final Object tag) {

        final String signedUrl = UrlSigner.appendCommonParams(url);

        HostResolver.getInstance().resolveAsync(url, new HostResolver.DnsCallback() {

            @Override
            public void onSuccess(String originHost, String resolvedIp, long ttl) {
                String newUrl = signedUrl.replace(originHost, resolvedIp);
                JsonBodyRequest request = new JsonBodyRequest(newUrl, jsonParams, hostHeader(originHost),
                        listener, errorListener);
                // The TTL returned by resolution is passed as the request's timeout value.
                request.setTimeoutMs(ttl);
                ImageDownloader.enqueue(request, tag);
            }

            @Override
            public void onFailure() {
                JsonBodyRequest request = new JsonBodyRequest(signedUrl, jsonParams, listener, errorListener);
                ImageDownloader.enqueue(request, tag);
            }
        }, JcnBizApplication.getExecutor());
    }

    @Deprecated
    public static void getJsonObject(final String url, final Response.Listener<JsonObject> listener,
                                     final Response.ErrorListener errorListener, final Object tag) {

        final String signedUrl = UrlSigner.appendCommonParams(url);

        HostResolver.getInstance().resolveAsync(url, new HostResolver.DnsCallback() {

            @Override
            public void onSuccess(String originHost, String resolvedIp, long ttl) {
                String newUrl = signedUrl.replace(originHost, resolvedIp);
                JsonObjectRequest request = new JsonObjectRequest(newUrl, hostHeader(originHost), listener, errorListener);
                ImageDownloader.enqueue(request, tag);
            }

            @Override
            public void onFailure() {
                JsonObjectRequest request = new JsonObjectRequest(signedUrl, listener, errorListener);
                ImageDownloader.enqueue(request, tag);
            }
        }, JcnBizApplication.getExecutor());
    }

    @Deprecated
    public static void getString(@NonNull final String url, @NonNull Response.Listener<String> listener,
                                 @NonNull Response.ErrorListener errorListener, final Object tag) {
        // Skips signing and host resolution, so the URL is sent exactly as given.
        enqueueRequest(new TextRequest(url, listener, errorListener), tag);
    }

    public static void postForm(final String url, final Map<String, String> params,
                                final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener,
                                final Object tag) {

        final String signedUrl = UrlSigner.appendCommonParams(url);

        HostResolver.getInstance().resolveAsync(url, new HostResolver.DnsCallback() {

            @Override
            public void onSuccess(String originHost, String resolvedIp, long ttl) {
                String newUrl = signedUrl.replace(originHost, resolvedIp);
                JsonParamsRequest request = new JsonParamsRequest(newUrl, params, hostHeader(originHost),
                        listener, errorListener);
                request.setTimeoutMs(ttl);
                ImageDownloader.enqueue(request, tag);
            }

            @Override
            public void onFailure() {
                JsonParamsRequest request = new JsonParamsRequest(signedUrl, params, listener, errorListener);
                ImageDownloader.enqueue(request, tag);
            }
        }, JcnBizApplication.getExecutor());
    }


    /**
     * Blocks the calling thread until the response arrives and returns null on any failure. It
     * must not be called on the main thread, where Volley delivers results, or future.get() would
     * never return. Resolution here is synchronous: schemeIps[0] is the text replaced and
     * schemeIps[1] its substitute.
     */
    public static JSONObject getJsonSync(final String url) {
        final String signedUrl = UrlSigner.appendCommonParams(url);

        String[] schemeIps = HostResolver.getInstance().resolve(signedUrl);

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonBodyRequest request = null;
        if (schemeIps != null) {
            String newUrl = signedUrl.replace(schemeIps[0], schemeIps[1]);
            request = new JsonBodyRequest(newUrl, null, hostHeader(schemeIps[0]), future, future);
        } else {
            request = new JsonBodyRequest(signedUrl, null, future, future);
        }
        // Tagged with Library.channel, so it can be cancelled through cancelAll with that tag.
        ImageDownloader.enqueue(request, Library.channel);
        try {
            // get() is called without a timeout, so the wait is bounded only by the request's
            // retry policy.
            return future.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
