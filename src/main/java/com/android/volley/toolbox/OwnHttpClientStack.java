/*
 * Hands every request except DELETE to the inherited HttpClientStack path. For a DELETE it builds
 * an entity-carrying request by hand, copying headers, body, content type and timeouts from the
 * Volley request. It then executes that request on the shared mClient.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * HttpClientStack that sends a DELETE together with its body (Volley's own stack drops the body of a DELETE).
 */
public class OwnHttpClientStack extends HttpClientStack {

    public OwnHttpClientStack(HttpClient client) {
        super(client);
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Every other method, including DELETE-style variants Volley defines separately, goes
        // through the parent's request building unchanged.
        if (request.getMethod() != Request.Method.DELETE) {
            return super.performRequest(request, additionalHeaders);
        }
        // An anonymous HttpEntityEnclosingRequestBase reporting "DELETE" is used because it is the
        // request base that accepts an entity.
        HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        delete.setURI(URI.create(request.getUrl()));
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            delete.setHeader(header.getKey(), header.getValue());
        }
        // Request headers are applied after the additional headers, so setHeader lets a request
        // header replace an additional header with the same name.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            delete.setHeader(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // A null body sends the DELETE with no entity and no Content-Type from the request.
        if (body != null) {
            ByteArrayEntity entity = new ByteArrayEntity(body);
            entity.setContentType(request.getBodyContentType());
            delete.setEntity(entity);
        }
        // The parent's hook runs before the timeouts are set, so the timeout values below take
        // precedence over anything it sets on the same params.
        onPrepareRequest(delete);
        // The connection timeout is 5000 ms for every DELETE, while the read timeout comes from
        // the request itself.
        HttpConnectionParams.setConnectionTimeout(delete.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(delete.getParams(), request.getTimeoutMs());
        return mClient.execute(delete);
    }
}
