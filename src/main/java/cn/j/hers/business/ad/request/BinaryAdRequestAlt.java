/*
 * Follows the same pattern as AdProtoRequest for a different pair of messages. A Catalog.Book goes
 * out as the body through ProtobufRequest, and the reply is parsed as a Catalog.Section and cached
 * according to the response headers.
 */
package cn.j.hers.business.ad.request;

import app.catalog.Catalog;
import cn.j.hers.business.request.ProtobufRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class BinaryAdRequestAlt extends ProtobufRequest<Catalog.Section> {


    public BinaryAdRequestAlt(String url, Catalog.Book reqBook,
        Response.Listener<Catalog.Section> responseListener,
        Response.ErrorListener errorListener) {
        super(url, reqBook, responseListener, errorListener);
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
    protected Response<Catalog.Section> parseProtobuf(NetworkResponse response, Cache.Entry cacheEntry)
        throws Exception {
        // A body that is not a valid Catalog.Section makes parseFrom throw, and the exception
        // leaves this method through its throws clause.
        Catalog.Section bookResp = Catalog.Section.parseFrom(response.data);
        return Response.success(bookResp, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        // Declares the request body as raw bytes, matching the protobuf payload handed to the
        // parent class.
        return "application/octet-stream";
    }
}
