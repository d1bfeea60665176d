/*
 * Sends an AdProto.Slot through ProtobufRequest and parses the binary reply into an AdProto.Ad.
 * The parsed reply is cached according to the response headers.
 */
package cn.j.hers.business.ad.request;

import cn.j.hers.business.request.ProtobufRequest;

import com.ads.proto.AdProto;
import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class AdProtoRequest extends ProtobufRequest<AdProto.Ad> {

    public AdProtoRequest(String url, AdProto.Slot slot,
        Response.Listener<AdProto.Ad> responseListener,
        Response.ErrorListener errorListener) {
        super(url, slot, responseListener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Adds an Accept header to the map returned by the parent class, so that map must be
        // mutable.
        Map<String, String> headers = super.getHeaders();
        headers.put("Accept", "application/*");
        return headers;
    }

    @Override
    protected Response<AdProto.Ad> parseProtobuf(NetworkResponse response, Cache.Entry cacheEntry)
        throws Exception {
        // A body that is not a valid AdProto.Ad makes parseFrom throw, and the exception leaves
        // this method through its throws clause.
        AdProto.Ad adResp = AdProto.Ad.parseFrom(response.data);
        return Response.success(adResp, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        // Declares the request body as raw bytes, matching the protobuf payload handed to the
        // parent class.
        return "application/octet-stream";
    }
}
