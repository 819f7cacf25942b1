/*
 * Sends one protobuf message over HTTP and parses the reply, blocking the calling thread. Each
 * call opens and disconnects its own connection, and every failure, whether I/O or HTTP status,
 * comes out as a HeapException.
 */
package com.briravik.android.internal;

import com.briravik.__shaded__.com.google.protobuf.MessageLite;
import com.briravik.__shaded__.com.google.protobuf.Parser;
import com.briravik.android.core.HeapException;
import com.briravik.android.core.ProtobufRequestSender;
import com.briravik.android.core.TLSEnabler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SyncProtobufSender<Req extends MessageLite, Resp>
        implements ProtobufRequestSender<Req, Resp> {

    private final URL url;
    private final int connectTimeout;
    private final int readTimeout;

    // -1 for either timeout keeps the connection's default.
    public SyncProtobufSender(URL url, int connectTimeout, int readTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public Resp send(Req request, Parser<Resp> responseParser) throws HeapException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if (connectTimeout != -1) {
                connection.setConnectTimeout(connectTimeout);
            }
            if (readTimeout != -1) {
                connection.setReadTimeout(readTimeout);
            }
            TLSEnabler.get().enableTLSv12ForConnection(connection);
            // Enabling output makes HttpURLConnection send a POST with the serialized message as
            // its body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            // Closing the stream before asking for the status finishes the request body.
            try (OutputStream os = connection.getOutputStream()) {
                request.writeTo(os);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 500, becomes a HeapException that callers can
            // treat as a failed send.
            if (code < 200 || code > 299) {
                throw new HeapException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return responseParser.parseFrom(in);
            }
        } catch (IOException e) {
            // InvalidProtocolBufferException from parsing is also an IOException, so a bad reply
            // is wrapped here as well.
            throw new HeapException(e);
        } finally {
            if (connection != null) {
                // Runs on success and on every failure once the connection exists.
                connection.disconnect();
            }
        }
    }
}
