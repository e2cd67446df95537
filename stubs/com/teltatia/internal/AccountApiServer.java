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
 * STAND-IN for the account API server, which is not rebuilt here: an HTTP server on 127.0.0.1.
 * createUser {"email"} answers {"result": user}, the user of that email, made on first call with a
 * new objectId, both pro flags false (unpaid) and referralCount 0; updateUser {"userId", ...}
 * stores every field it is sent in that user. The app reaches it through the system property
 * "narrate.api.url" = url().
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

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String function = exchange.getRequestURI().getPath().replace("/1/functions/", ""); //$NON-NLS-1$ //$NON-NLS-2$
        JSONObject user = null;
        try {
            JSONObject sent = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("account API: " + function + " " + sent); //$NON-NLS-1$ //$NON-NLS-2$
            if (function.equals("createUser")) { //$NON-NLS-1$
                user = createUser(sent.getString("email")); //$NON-NLS-1$
            } else if (function.equals("updateUser") && (user = users.get(sent.optString("userId"))) != null) { //$NON-NLS-1$ //$NON-NLS-2$
                for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    user.put(key, sent.get(key));
                }
            }
        } catch (JSONException e) {
            user = null;
        }
        byte[] answer = (user == null ? "{}" : "{\"result\": " + user + "}").getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        exchange.sendResponseHeaders(user == null ? 400 : 200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private JSONObject createUser(String email) throws JSONException {
        for (JSONObject user : users.values()) {
            if (email.equals(user.optString("email"))) { //$NON-NLS-1$
                return user;
            }
        }
        JSONObject user = new JSONObject().put("objectId", UUID.randomUUID().toString().substring(0, 10)) //$NON-NLS-1$
                .put("email", email).put("narrateProGooglePlay", false).put("narrateProOverride", false).put("referralCount", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        users.put(user.getString("objectId"), user); //$NON-NLS-1$
        return user;
    }
}
