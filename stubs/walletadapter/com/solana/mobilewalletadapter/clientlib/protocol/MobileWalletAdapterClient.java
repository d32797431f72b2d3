/*
 * Stand-in for the Mobile Wallet Adapter client library, which no registry serves: the wallet
 * methods as JSON-RPC 2.0 requests, byte arrays as Base64. sign_messages answers each payload as
 * the message followed by its 64-byte signatures, which are split off here.
 */
package com.solana.mobilewalletadapter.clientlib.protocol;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each wallet method into a JSON-RPC request whose params come from name/value pairs,
 * leaving out nulls, with byte arrays as Base64 without line breaks, and maps the result object
 * onto the result classes in a thenApply stage. A missing field or wrong type there fails the
 * returned future with a CompletionException around the cause, while the same failure while
 * building params is thrown straight to the caller. sign_messages payloads are split by the sent
 * message lengths: a 10-byte message answered with 138 bytes gives the 10-byte message and two
 * 64-byte signatures, and a payload with no sent message at its index counts as all message.
 */
public class MobileWalletAdapterClient extends JsonRpc20Client {
    public MobileWalletAdapterClient(Socket socket) throws IOException {
        super(socket);
    }

    public Future<AuthorizationResult> authorize(Uri identityUri, Uri iconUri, String identityName, String cluster) {
        return authorization(call("authorize", identity(identityUri, iconUri, identityName), "cluster", cluster));
    }

    public Future<AuthorizationResult> authorize(Uri identityUri, Uri iconUri, String identityName, String chain,
            String authToken, String[] features, byte[][] addresses, JSONObject signInPayload) {
        return authorization(call("authorize", identity(identityUri, iconUri, identityName), "chain", chain, "auth_token", authToken,
                "features", features == null ? null : new JSONArray(Arrays.asList(features)),
                "addresses", encode(addresses), "sign_in_payload", signInPayload));
    }

    public Future<AuthorizationResult> reauthorize(Uri identityUri, Uri iconUri, String identityName, String authToken) {
        return authorization(call("reauthorize", identity(identityUri, iconUri, identityName), "auth_token", authToken));
    }

    public Future<Object> deauthorize(String authToken) {
        return call("deauthorize", null, "auth_token", authToken);
    }

    public Future<SignMessagesResult> signMessagesDetached(byte[][] messages, byte[][] addresses) {
        return call("sign_messages", null, "payloads", encode(messages), "addresses", encode(addresses))
                .thenApply(result -> parse(() -> new SignMessagesResult(messages, (JSONObject) result)));
    }

    public Future<SignAndSendTransactionsResult> signAndSendTransactions(byte[][] transactions, Integer minContextSlot,
            String commitment, Boolean skipPreflight, Integer maxRetries, Boolean waitForCommitmentToSendNextTransaction) {
        JSONObject options = parse(() -> new JSONObject().putOpt("min_context_slot", minContextSlot)
                .putOpt("commitment", commitment).putOpt("skip_preflight", skipPreflight)
                .putOpt("max_retries", maxRetries)
                .putOpt("wait_for_commitment_to_send_next_transaction", waitForCommitmentToSendNextTransaction));
        return call("sign_and_send_transactions", null, "payloads", encode(transactions), "options", options)
                .thenApply(result -> parse(() -> new SignAndSendTransactionsResult((JSONObject) result)));
    }

    /** Sends params built from name, value pairs; null values are left out. */
    private CompletableFuture<Object> call(String method, JSONObject identity, Object... pairs) {
        JSONObject params = parse(() -> {
            JSONObject json = new JSONObject().putOpt("identity", identity);
            for (int i = 0; i < pairs.length; i += 2) json.putOpt((String) pairs[i], pairs[i + 1]);
            return json;
        });
        return methodCall(method, params);
    }

    private static CompletableFuture<AuthorizationResult> authorization(CompletableFuture<Object> call) {
        return call.thenApply(result -> parse(() -> new AuthorizationResult((JSONObject) result)));
    }

    private static JSONObject identity(Uri uri, Uri icon, String name) {
        return parse(() -> new JSONObject().putOpt("uri", uri == null ? null : uri.toString())
                .putOpt("icon", icon == null ? null : icon.toString()).putOpt("name", name));
    }

    private static JSONArray encode(byte[][] values) {
        if (values == null) return null;
        JSONArray array = new JSONArray();
        for (byte[] value : values) array.put(Base64.encodeToString(value, Base64.NO_WRAP));
        return array;
    }

    private static byte[][] decode(JSONArray array) throws JSONException {
        byte[][] values = new byte[array.length()][];
        for (int i = 0; i < values.length; i++) values[i] = Base64.decode(array.getString(i), Base64.NO_WRAP);
        return values;
    }

    private interface JsonBuilder<T> {
        T build() throws JSONException;
    }

    /** A malformed result fails the call's future with the JSONException. */
    private static <T> T parse(JsonBuilder<T> builder) {
        try {
            return builder.build();
        } catch (JSONException | ClassCastException exception) {
            throw new CompletionException(exception);
        }
    }

    public static class AuthorizationResult {
        public final String authToken;
        public final AuthorizedAccount[] accounts;

        AuthorizationResult(JSONObject json) throws JSONException {
            authToken = json.getString("auth_token");
            JSONArray list = json.getJSONArray("accounts");
            accounts = new AuthorizedAccount[list.length()];
            for (int i = 0; i < accounts.length; i++) {
                JSONObject account = list.getJSONObject(i);
                JSONArray chains = account.optJSONArray("chains");
                String[] names = chains == null ? null : new String[chains.length()];
                for (int j = 0; names != null && j < names.length; j++) names[j] = chains.getString(j);
                accounts[i] = new AuthorizedAccount(Base64.decode(account.getString("address"), Base64.NO_WRAP), names);
            }
        }

        public static class AuthorizedAccount {
            public final byte[] publicKey;
            public final String[] chains;

            AuthorizedAccount(byte[] publicKey, String[] chains) {
                this.publicKey = publicKey;
                this.chains = chains;
            }
        }
    }

    public static class SignMessagesResult {
        public final SignedMessage[] messages;

        SignMessagesResult(byte[][] sent, JSONObject json) throws JSONException {
            byte[][] payloads = decode(json.getJSONArray("signed_payloads"));
            messages = new SignedMessage[payloads.length];
            for (int i = 0; i < payloads.length; i++) {
                int length = i < sent.length ? sent[i].length : payloads[i].length;
                int count = Math.max(0, payloads[i].length - length) / 64;
                byte[][] signatures = new byte[count][];
                for (int j = 0; j < count; j++) {
                    signatures[j] = Arrays.copyOfRange(payloads[i], length + 64 * j, length + 64 * (j + 1));
                }
                messages[i] = new SignedMessage(Arrays.copyOf(payloads[i], Math.min(length, payloads[i].length)), signatures);
            }
        }

        public static class SignedMessage {
            public final byte[] message;
            public final byte[][] signatures;

            SignedMessage(byte[] message, byte[][] signatures) {
                this.message = message;
                this.signatures = signatures;
            }
        }
    }

    public static class SignAndSendTransactionsResult {
        public final byte[][] signatures;

        SignAndSendTransactionsResult(JSONObject json) throws JSONException {
            signatures = decode(json.getJSONArray("signatures"));
        }
    }
}
