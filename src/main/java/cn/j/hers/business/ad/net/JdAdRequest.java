/*
 * Volley request that posts a protobuf message and parses the response body into another protobuf
 * type. The base ProtobufRequest sends the body and calls parseProtobuf with the raw response and
 * its cache entry.
 */
package cn.j.hers.business.ad.net;

import cn.j.hers.business.request.ProtobufRequest;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

/**
 * Posts a JD bid request as protobuf and reads the binary answer as a JD bid response.
 */
public class JdAdRequest extends ProtobufRequest<com.d.a.a.a.a_2.c_2> {

    public JdAdRequest(String url, com.d.a.a.a.a_2.a_3 bidRequest,
                       Response.Listener<com.d.a.a.a.a_2.c_2> listener,
                       Response.ErrorListener errorListener) {
        super(url, bidRequest, listener, errorListener);
    }

    @Override
    protected Response<com.d.a.a.a.a_2.c_2> parseProtobuf(NetworkResponse volleyResponse,
                                                          Cache.Entry cacheEntry) throws Exception {
        // Parses the whole response body byte array. A parse failure is thrown out of this method
        // to the base class, and success wraps the message together with the cache entry the base
        // class supplied.
        return Response.success(com.d.a.a.a.a_2.c_2.parseFrom(volleyResponse.data), cacheEntry);
    }
}
