/*
 * Stand-in for the Mobile Wallet Adapter client library, which no registry serves: a JSON-RPC 2.0
 * client over the association socket, one JSON object per line. Each call's future completes with
 * the response's result, or fails with JsonRpc20RemoteException for an error response, or with an
 * IOException once the wallet has closed the session.
 */
package com.solana.mobilewalletadapter.clientlib.protocol;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes each call as one JSON line with a fresh id, and a daemon reader thread completes the
 * future with that id from each response line. Once the stream ends or a line fails to parse,
 * ended is set and every pending call fails with an IOException, as does any call made afterwards.
 */
public class JsonRpc20Client {
    private final BufferedReader in;
    private final Writer out;
    private final Map<Integer, CompletableFuture<Object>> calls = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile boolean ended;

    protected JsonRpc20Client(Socket socket) throws IOException {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(this::read, "json-rpc-reader");
        reader.setDaemon(true);
        reader.start();
    }

    protected CompletableFuture<Object> methodCall(String method, JSONObject params) {
        CompletableFuture<Object> call = new CompletableFuture<>();
        int id = nextId.getAndIncrement();
        calls.put(id, call);
        try {
            String request = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method)
                    .put("params", params).toString();
            synchronized (out) {
                out.write(request + "\n");
                out.flush();
            }
        } catch (IOException | JSONException exception) {
            calls.remove(id);
            call.completeExceptionally(exception);
        }
        if (ended) failAll();
        return call;
    }

    private void read() {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject response = new JSONObject(line);
                CompletableFuture<Object> call = calls.remove(response.getInt("id"));
                if (call == null) continue;
                JSONObject error = response.optJSONObject("error");
                if (error != null) call.completeExceptionally(new JsonRpc20RemoteException(error.getInt("code"), error.optString("message")));
                else call.complete(response.opt("result"));
            }
        } catch (IOException | JSONException ignored) {
            // A broken or garbled session ends every open call below.
        }
        ended = true;
        failAll();
    }

    private void failAll() {
        for (Integer id : calls.keySet()) {
            CompletableFuture<Object> call = calls.remove(id);
            if (call != null) call.completeExceptionally(new IOException("The wallet closed the session"));
        }
    }

    public static class JsonRpc20RemoteException extends Exception {
        public final int code;

        public JsonRpc20RemoteException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
