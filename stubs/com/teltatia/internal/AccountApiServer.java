package com.teltatia.internal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the account API server, which is not rebuilt here: a small HTTP server on
 * 127.0.0.1 that answers the two functions the app calls. createUser ({"email"}) answers
 * {"result": user} for the user of that email, made on first call with a new objectId, both pro
 * flags false (unpaid) and referralCount 0; updateUser ({"userId", ...}) stores every field it is
 * sent in that user. Point the app at it with the system property "narrate.api.url" = url().
 */
public class AccountApiServer {

    /** The users it holds, by objectId. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private final HttpServer server;

    public AccountApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
        server.createContext("/1/functions/", this::handle); //$NON-NLS-1$
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("account API: " + exchange.getRequestURI() + " " + sent); //$NON-NLS-1$ //$NON-NLS-2$
            JSONObject user;
            if (exchange.getRequestURI().getPath().endsWith("/createUser")) { //$NON-NLS-1$
                user = createUser(sent.getString("email")); //$NON-NLS-1$
            } else if (exchange.getRequestURI().getPath().endsWith("/updateUser") && users.containsKey(sent.optString("userId"))) { //$NON-NLS-1$ //$NON-NLS-2$
                user = users.get(sent.getString("userId")); //$NON-NLS-1$
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.put(key, sent.get(key));
                }
            } else {
                throw new JSONException("unknown function or user"); //$NON-NLS-1$
            }
            answer = new JSONObject().put("result", user).toString(); //$NON-NLS-1$
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\": \"" + e.getMessage() + "\"}"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JSONObject createUser(String email) throws JSONException {
        for (JSONObject user : users.values()) {
            if (email.equals(user.optString("email"))) { //$NON-NLS-1$
                return user;
            }
        }
        JSONObject user = new JSONObject().put("objectId", UUID.randomUUID().toString().substring(0, 10)) //$NON-NLS-1$
                .put("email", email) //$NON-NLS-1$
                .put("narrateProGooglePlay", false) //$NON-NLS-1$
                .put("narrateProOverride", false) //$NON-NLS-1$
                .put("referralCount", 0); //$NON-NLS-1$
        users.put(user.getString("objectId"), user); //$NON-NLS-1$
        return user;
    }
}
