/*
 * Builds the whole multipart body in memory from MultipartRequestParams when Volley asks for it:
 * text fields first, then files, each part opened by the boundary line and closed by CRLF, then a
 * final closing boundary. getBodyContentType announces the same BOUNDARY the body uses, so the two
 * must stay in step. The reply is decoded as UTF-8 and handed to the listener on delivery.
 */
package com.zenrotro.xtravel.model;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Map;

/**
 * A POST sending {@link MultipartRequestParams} as multipart/form-data; the reply is read as
 * UTF-8 text.
 */
public class MultipartRequest extends Request<String> {

    /**
     * Must not occur inside any field value or file content, or the server would split the body at
     * that point.
     */
    private static final String BOUNDARY = "----XTravelBoundary7MA4YWxkTrZu0gW";

    private final Response.Listener<String> listener;
    private final MultipartRequestParams params;

    public MultipartRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                            MultipartRequestParams params) {
        // The listener is not passed to super; deliverResponse calls it.
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() {
        // Every file is read fully into this buffer, so memory use grows with the total size of
        // all files.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The params keep insertion order, so the parts go out in the order they were put.
            for (Map.Entry<String, String> entry : params.getStrings().entrySet()) {
                write(body, "--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                // A null value becomes an empty part rather than the text "null".
                write(body, entry.getValue() == null ? "" : entry.getValue());
                write(body, "\r\n");
            }
            for (Map.Entry<String, File> entry : params.getFiles().entrySet()) {
                File file = entry.getValue();
                // Guessed from the file name's extension; an unknown extension falls back to
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                write(body, "--" + BOUNDARY + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
                        + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n");
                // A missing or unreadable file throws here and leaves getBody as an
                // IllegalStateException.
                FileInputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                write(body, "\r\n");
            }
            // The closing delimiter is the boundary followed by "--".
            write(body, "--" + BOUNDARY + "--\r\n");
        } catch (IOException e) {
            throw new IllegalStateException("cannot build the multipart body", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            text = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}

