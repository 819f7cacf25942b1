/*
 * Stand-in for the collection servers, on 127.0.0.1: it decodes and keeps each request by path.
 * The event-visualizer path keeps pairing sessions.
 */
package com.briravik.stubs;

import com.briravik.android.eventdef.EVRequest;
import com.briravik.android.eventdef.EVResponse;
import com.briravik.android.internal.EventProtos;
import com.briravik.android.internal.UserMigrationProtos;
import com.briravik.android.internal.UserPropertiesProtos;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public class CollectionServer {

    // Answered to every request while not 200, so that a test can make sends fail.
    public volatile int status = 200;
    private final Map<String, List<Object>> received = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public CollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // Paths: /track, /identify, /add_user_properties, /telemetry and /ev.
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    // What a path received, once it holds count messages or after ten seconds.
    public List<Object> await(String path, int count) throws InterruptedException {
        List<Object> messages = received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
        for (int i = 0; i < 200 && messages.size() < count; i++) {
            Thread.sleep(50);
        }
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int code = status;
        try (InputStream body = exchange.getRequestBody()) {
            Object message;
            switch (path) {
                case "/track":
                    message = EventProtos.EventBatch.parseFrom(body);
                    break;
                case "/identify":
                    message = UserMigrationProtos.UserMigration.parseFrom(body);
                    break;
                case "/add_user_properties":
                    message = UserPropertiesProtos.UserProperties.parseFrom(body);
                    break;
                case "/telemetry":
                    message = new Scanner(new GZIPInputStream(body), "UTF-8")
                            .useDelimiter("\\A").next();
                    break;
                case "/ev":
                    EVRequest request = EVRequest.parseFrom(body);
                    message = request;
                    answer = answer(request).toByteArray();
                    break;
                default:
                    message = null;
                    code = 404;
            }
            if (code == 200) {
                await(path, 0).add(message);
            }
        } catch (IOException | InterruptedException e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private EVResponse answer(EVRequest request) {
        String session = request.getSessionId();
        if (request.hasStart()) {
            session = UUID.randomUUID().toString();
            sessions.add(session);
        } else if (request.hasStop()) {
            sessions.remove(session);
        }
        return EVResponse.newBuilder().setSessionId(session)
                .setPaired(sessions.contains(session)).build();
    }
}
