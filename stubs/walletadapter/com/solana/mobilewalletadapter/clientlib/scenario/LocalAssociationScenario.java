/*
 * Stand-in for the Mobile Wallet Adapter client library, which no registry serves: local
 * association over a loopback TCP port. The wallet that the association intent reaches connects to
 * the port and opens with one line, {"association": <token>, "version": "v1" or "legacy"}; after
 * that the socket carries the JSON-RPC session of MobileWalletAdapterClient.
 */
package com.solana.mobilewalletadapter.clientlib.scenario;

import android.util.Base64;

import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.common.protocol.SessionProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class LocalAssociationScenario {
    private final int timeoutMs;
    private final ServerSocket server;
    private final Session session = new Session();
    private final CompletableFuture<MobileWalletAdapterClient> started = new CompletableFuture<>();
    private volatile Socket socket;

    public LocalAssociationScenario(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        try {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        } catch (IOException exception) {
            throw new IllegalStateException("No loopback port for the association", exception);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public Session getSession() {
        return session;
    }

    /** Waits for the wallet on its own thread; fails at the timeout or when closed first. */
    public Future<MobileWalletAdapterClient> start() {
        Thread thread = new Thread(() -> {
            try {
                server.setSoTimeout(timeoutMs);
                Socket accepted = server.accept();
                socket = accepted;
                JSONObject hello = new JSONObject(readLine(accepted.getInputStream()));
                if (!session.associationToken.equals(hello.getString("association"))) {
                    throw new IOException("The wallet answered another association");
                }
                session.properties = new SessionProperties("legacy".equals(hello.optString("version"))
                        ? SessionProperties.ProtocolVersion.LEGACY : SessionProperties.ProtocolVersion.V1);
                if (!started.complete(new MobileWalletAdapterClient(accepted))) accepted.close();
            } catch (Exception exception) {
                // Failed with its own cause first: close() would otherwise fail it as closed.
                started.completeExceptionally(exception);
                close();
            }
        }, "local-association");
        thread.setDaemon(true);
        thread.start();
        return started;
    }

    public Future<Void> close() {
        started.completeExceptionally(new IOException("The association was closed"));
        try {
            server.close();
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Reads the hello byte by byte, so nothing of the session after it is buffered here. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) throw new IOException("The wallet left before associating");
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public static final class Session {
        private final String associationToken;
        private volatile SessionProperties properties;

        Session() {
            byte[] token = new byte[32];
            new SecureRandom().nextBytes(token);
            associationToken = Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }

        public String getAssociationToken() {
            return associationToken;
        }

        /** Null until the wallet has connected back and named its protocol version. */
        public SessionProperties getSessionProperties() {
            return properties;
        }
    }
}
