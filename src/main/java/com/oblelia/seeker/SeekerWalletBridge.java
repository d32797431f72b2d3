/*
 * Connects a web page in the WebView to Solana wallet apps through Mobile Wallet Adapter local
 * association. JSON requests arrive on a web message channel and are checked in receive. Each one
 * is then either answered from the stored authorization or handed to a wallet activity, whose
 * protocol session runs on a single worker thread. The UI thread owns pending, launched and the
 * reply path, the worker returns its outcome through runOnUiThread, and only one request may be
 * open at a time. The last authorization is kept in a file tied to the wallet package's first
 * install time, so later requests can reauthorize without choosing a wallet again.
 */
package com.oblelia.seeker;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.solana.mobilewalletadapter.clientlib.protocol.JsonRpc20Client;
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationIntentCreator;
import com.solana.mobilewalletadapter.clientlib.scenario.LocalAssociationScenario;
import com.solana.mobilewalletadapter.common.protocol.SessionProperties;
import com.solana.mobilewalletadapter.common.util.Base58;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class SeekerWalletBridge {
    private static final String CHANNEL = "zoofolioWallet";
    private static final String APP_ORIGIN = "https://localhost";
    private static final String CHAIN = "solana:mainnet";
    /**
     * Timeout in milliseconds given to every LocalAssociationScenario this class creates.
     */
    private static final int CLIENT_TIMEOUT_MS = 120_000;
    /**
     * Remote error code that classify maps to WALLET_CHAIN.
     */
    private static final int ERROR_CHAIN_NOT_SUPPORTED = -7;
    /**
     * Identity URI sent to the wallet in every authorize and reauthorize call.
     */
    private static final Uri WALLET_IDENTITY = Uri.parse("https://app.example");

    private final MainActivity activity;
    private final WebView webView;
    private final ActivityResultLauncher<Intent> walletLauncher;
    /**
     * One thread runs each protocol session in turn, and shutdownNow in close interrupts a session
     * that is still waiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the persisted Session as JSON. AtomicFile keeps the previous contents if a write
     * fails.
     */
    private final AtomicFile authorizationFile;
    /**
     * Request that has been accepted but not yet answered. While it is set, receive rejects every
     * new request with WALLET_BUSY.
     */
    private Request pending;
    /**
     * Request whose wallet activity was started and whose activity result has not arrived yet.
     */
    private Request launched;
    private AlertDialog walletChooser;
    /**
     * Volatile because the worker thread reads it so that it stops before touching the wallet or
     * the file after close.
     */
    private volatile boolean closed;

    SeekerWalletBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        authorizationFile = new AtomicFile(new File(activity.getNoBackupFilesDir(), "wallet-authorization.json"));
        // Registered in the constructor because androidx only allows result registration before
        // the activity reaches STARTED.
        walletLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Request r = launched;
                    launched = null;
                    // RESULT_CANCELED arrives when the user leaves the wallet without finishing.
                    // The flag makes the worker treat the session as cancelled.
                    if (r != null && result.getResultCode() == android.app.Activity.RESULT_CANCELED) {
                        r.walletClosed = true;
                        // Closing the scenario before association makes the pending start future
                        // fail at once, instead of waiting out its 35 second limit.
                        if (!r.associated && r.scenario != null) r.scenario.close();
                    }
                });
        // Without web message listener support no requests are received, and reply posts nothing.
        if (webView == null || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(webView, CHANNEL, Collections.singleton(APP_ORIGIN), (view, message, origin, mainFrame, reply) -> {
            // Messages from subframes, from other origins or with binary payloads are dropped
            // without a reply.
            if (closed || !mainFrame || !APP_ORIGIN.equals(origin.toString()) || message.getType() != WebMessageCompat.TYPE_STRING) return;
            receive(message.getData(), reply);
        });
    }

    void close() {
        closed = true;
        if (walletChooser != null) walletChooser.dismiss();
        if (pending != null && pending.scenario != null) pending.scenario.close();
        walletLauncher.unregister();
        worker.shutdownNow();
        if (webView == null || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.removeWebMessageListener(webView, CHANNEL);
    }

    private void receive(String data, JavaScriptReplyProxy reply) {
        // Null or oversized payloads are dropped silently. The same goes for ids over 80
        // characters below, because there is no accepted request to reply to.
        if (data == null || data.length() > 2500) return;
        Request request = null;
        try {
            JSONObject json = new JSONObject(data);
            request = new Request(json.getString("id"), json.getString("method"), reply);
            if (request.id.length() > 80) return;
            if (pending != null) throw new WalletFailure("WALLET_BUSY", "A wallet request is already open.");
            // restore is exempt because it never opens the wallet. Every other method needs the
            // activity in front and no wallet activity still outstanding, so the result launcher
            // can deliver.
            if (!"restore".equals(request.method) && (launched != null
                    || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
                throw new WalletFailure("WALLET_BUSY", "Return to Oblelia to continue with your wallet.");
            }
            // Read for every method, so a stale or unreadable file is deleted even on connect.
            Session session = readSession();
            switch (request.method) {
                case "connect": chooseWallet(request); break;
                // Answers {"result": null} when nothing is stored, otherwise {"result":
                // {"address": ...}}.
                case "restore": reply(request, session == null ? JSONObject.NULL : object("address", session.address), null); break;
                case "disconnect":
                    // The file is removed first, so the page is disconnected locally even if the
                    // wallet cannot be reached. The wallet is opened only to deauthorize a stored
                    // token.
                    authorizationFile.delete();
                    if (session == null) reply(request, JSONObject.NULL, null);
                    else launch(request, session.wallet, session, null);
                    break;
                case "signMessage": {
                    String address = json.getString("address");
                    if (session == null) throw new WalletFailure("WALLET_AUTHORIZATION", "Connect your wallet first.");
                    // The page must name the stored address; otherwise the request is refused
                    // before any wallet opens.
                    if (!session.address.equals(address)) throw accountChanged();
                    request.message = readMessage(json.getString("message"));
                    launch(request, session.wallet, session, null);
                    break;
                }
                case "send": {
                    String address = json.getString("address");
                    if (session == null) throw new WalletFailure("WALLET_AUTHORIZATION", "Connect your wallet first.");
                    if (!session.address.equals(address)) throw accountChanged();
                    byte[] transaction = readTransaction(json.getString("transaction"), address);
                    launch(request, session.wallet, session, transaction);
                    break;
                }
                default: throw new WalletFailure("WALLET_FAILED", "Unknown wallet request.");
            }
        } catch (JSONException exception) {
            if (request != null) reply(request, null, new WalletFailure("WALLET_FAILED", "Invalid wallet request."));
        } catch (WalletFailure failure) {
            if (request != null) reply(request, null, failure);
        }
    }

    private void chooseWallet(Request request) throws WalletFailure {
        // This scenario only supplies a port and session for a sample association intent used by
        // the package query. It is never started and is closed in finally.
        LocalAssociationScenario scenario = new LocalAssociationScenario(CLIENT_TIMEOUT_MS);
        try {
            PackageManager packageManager = activity.getPackageManager();
            List<ResolveInfo> candidates = packageManager.queryIntentActivities(
                    LocalAssociationIntentCreator.createAssociationIntent(null, scenario.getPort(), scenario.getSession()),
                    PackageManager.MATCH_DEFAULT_ONLY);
            // Keeps the first matching activity per package in query order, so a wallet exposing
            // several handlers appears once in the chooser.
            Map<String, ResolveInfo> unique = new LinkedHashMap<>();
            for (ResolveInfo candidate : candidates) {
                if (!unique.containsKey(candidate.activityInfo.packageName)) unique.put(candidate.activityInfo.packageName, candidate);
            }
            List<ResolveInfo> wallets = new ArrayList<>(unique.values());
            if (wallets.isEmpty()) {
                throw new WalletFailure("WALLET_UNAVAILABLE", "Install a compatible Solana wallet to connect.");
            }
            if (wallets.size() == 1) {
                launch(request, component(wallets.get(0)), null, null);
                return;
            }
            CharSequence[] labels = new CharSequence[wallets.size()];
            for (int i = 0; i < wallets.size(); i++) labels[i] = wallets.get(i).loadLabel(packageManager);
            // Marking the request pending while the dialog is up makes receive reject other
            // requests until an item is chosen or the dialog is cancelled.
            pending = request;
            walletChooser = new AlertDialog.Builder(activity)
                    .setTitle("Connect a Solana wallet")
                    .setItems(labels, (dialog, which) -> launch(request, component(wallets.get(which)), null, null))
                    .setOnCancelListener(dialog -> reply(request, null, cancelled()))
                    .show();
        } finally {
            scenario.close();
        }
    }

    private static ComponentName component(ResolveInfo info) {
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Starts the chosen wallet with a fresh association intent, then runs the session on the
     * worker and replies on the UI thread. session is null for connect, and transaction is
     * non-null only for send.
     */
    private void launch(Request request, ComponentName wallet, Session session, byte[] transaction) {
        pending = request;
        LocalAssociationScenario scenario = new LocalAssociationScenario(CLIENT_TIMEOUT_MS);
        request.scenario = scenario;
        try {
            Intent intent = LocalAssociationIntentCreator.createAssociationIntent(null, scenario.getPort(), scenario.getSession());
            // Set before launching so the activity result callback can find the request and mark
            // it cancelled.
            launched = request;
            walletLauncher.launch(intent.setComponent(wallet));
        } catch (ActivityNotFoundException | SecurityException exception) {
            launched = null;
            scenario.close();
            // disconnect counts as done even when the wallet cannot start, because the stored
            // authorization is already deleted.
            if ("disconnect".equals(request.method)) reply(request, JSONObject.NULL, null);
            else reply(request, null, new WalletFailure("WALLET_UNAVAILABLE",
                    "This Solana wallet is unavailable. Reconnect to choose another."));
            return;
        }
        worker.execute(() -> {
            Object result = null;
            WalletFailure failure = null;
            try {
                // Waits up to 35 seconds for the wallet to connect back. A cancel in the result
                // callback closes the scenario and ends this wait early.
                MobileWalletAdapterClient client = scenario.start().get(35, TimeUnit.SECONDS);
                request.associated = true;
                // Checked after association, so a wallet the user closed, or a bridge closed
                // meanwhile, never receives authorize calls.
                if (closed || request.walletClosed) throw cancelled();
                result = execute(request, client, wallet, session, transaction);
            } catch (Exception exception) {
                // Any failure during disconnect still reports success, since the local
                // authorization is gone either way.
                if ("disconnect".equals(request.method)) result = JSONObject.NULL;
                else failure = classify(request, exception);
            } finally {
                // The close wait is bounded so a stuck close cannot hold the single worker thread.
                try { scenario.close().get(3, TimeUnit.SECONDS); } catch (Exception ignored) {}
            }
            Object finalResult = result;
            WalletFailure finalFailure = failure;
            // Routed through the UI thread because pending and the reply proxy are used there.
            activity.runOnUiThread(() -> reply(request, finalResult, finalFailure));
        });
    }

    /**
     * Runs the protocol calls for one request on the worker thread. It returns the JSON value for
     * the page, or throws for classify to map.
     */
    private Object execute(Request request, MobileWalletAdapterClient client, ComponentName wallet,
            Session session, byte[] transaction) throws Exception {
        if ("disconnect".equals(request.method)) {
            // disconnect is only launched with a stored session, so session and its token are
            // present here.
            client.deauthorize(session.token).get();
            return JSONObject.NULL;
        }

        // The negotiated protocol version decides between the legacy calls and the chain-based
        // authorize call.
        SessionProperties.ProtocolVersion version = request.scenario.getSession().getSessionProperties().protocolVersion;
        MobileWalletAdapterClient.AuthorizationResult result;
        if (session == null) {
            result = authorize(client, version, null, null);
        } else {
            byte[] currentAccount = Base58.decode(session.address);
            try {
                // The stored token is reused and the stored account is passed as a hint, so the
                // wallet can keep the same account.
                result = authorize(client, version, session.token, currentAccount);
            } catch (ExecutionException exception) {
                // -1: the stored token was rejected, so authorize again without it
                if (remoteCode(exception.getCause()) != -1) throw exception;
                authorizationFile.delete();
                // Retries without the rejected token but keeps the account hint. The file is
                // deleted first, so a later failure leaves no stale token.
                result = authorize(client, version, null, currentAccount);
            }
        }
        String address;
        try {
            address = authorizedAddress(result, session == null ? null : session.address);
        } catch (WalletFailure failure) {
            // A stored session whose account is no longer returned is dropped, so the next connect
            // starts clean.
            if (session != null) authorizationFile.delete();
            throw failure;
        }
        if (closed || request.walletClosed) throw cancelled();
        // Saved before any signing, so the token from this authorization survives even if signing
        // fails or is rejected.
        writeSession(wallet, address, result.authToken);
        if ("signMessage".equals(request.method)) {
            if (closed || request.walletClosed) throw cancelled();
            MobileWalletAdapterClient.SignMessagesResult signed = client.signMessagesDetached(
                    new byte[][] { request.message }, new byte[][] { Base58.decode(address) }).get();
            // Only exactly one message carrying exactly one signature is accepted. Any other shape
            // leaves signature null and fails below.
            byte[] signature = null;
            if (signed != null && signed.messages != null && signed.messages.length == 1
                    && signed.messages[0] != null && signed.messages[0].signatures != null
                    && signed.messages[0].signatures.length == 1) {
                signature = signed.messages[0].signatures[0];
            }
            if (signature == null || signature.length != 64) {
                throw new WalletFailure("WALLET_FAILED", "The wallet did not return a valid signature.");
            }
            return object("signature", Base58.encode(signature));
        }
        if (transaction == null) return object("address", address);
        if (closed || request.walletClosed) throw cancelled();
        // From here a failure may come after the wallet already submitted, so classify reports
        // WALLET_SEND_UNCERTAIN instead of a plain failure.
        request.sending = true;
        byte[][] signatures = client.signAndSendTransactions(
                new byte[][] { transaction }, null, null, false, null, null).get().signatures;
        // Any result other than one 64-byte signature is reported as uncertain, because the send
        // may still have happened.
        if (signatures.length == 1 && signatures[0].length == 64) {
            return object("signature", Base58.encode(signatures[0]));
        }
        throw new WalletFailure("WALLET_SEND_UNCERTAIN",
                "The wallet did not return a valid signature. Check wallet activity before retrying.");
    }

    /**
     * Legacy wallets take a cluster name and use reauthorize for a stored token, without the
     * account hint. Newer wallets take the chain, the optional token and the optional account hint
     * in one authorize call.
     */
    private static MobileWalletAdapterClient.AuthorizationResult authorize(MobileWalletAdapterClient client,
            SessionProperties.ProtocolVersion version, String token, byte[] account) throws Exception {
        if (version == SessionProperties.ProtocolVersion.LEGACY) {
            return token == null
                    ? client.authorize(WALLET_IDENTITY, null, "Oblelia", "mainnet-beta").get()
                    : client.reauthorize(WALLET_IDENTITY, null, "Oblelia", token).get();
        }
        return client.authorize(WALLET_IDENTITY, null, "Oblelia",
                CHAIN, token, null, account == null ? null : new byte[][] { account }, null).get();
    }

    /**
     * Returns the Base58 form of the first account with a 32-byte key whose chains, if listed,
     * include solana:mainnet. With expected set, only that address qualifies, and missing it
     * throws accountChanged. With expected null, finding none is reported as WALLET_CHAIN.
     */
    private static String authorizedAddress(MobileWalletAdapterClient.AuthorizationResult result, String expected)
            throws WalletFailure {
        for (MobileWalletAdapterClient.AuthorizationResult.AuthorizedAccount account : result.accounts) {
            if (account.publicKey.length != 32) continue;
            // Accounts that list no chains are accepted.
            if (account.chains != null && !Arrays.asList(account.chains).contains(CHAIN)) continue;
            String value = Base58.encode(account.publicKey);
            if (expected == null || expected.equals(value)) return value;
        }
        if (expected != null) throw accountChanged();
        throw new WalletFailure("WALLET_CHAIN", "Choose a Solana mainnet account.");
    }

    /**
     * Returns the stored authorization only if the file parses and the wallet package's current
     * first install time equals the saved one, so a removed or reinstalled wallet invalidates it.
     * Any other outcome, including a missing file, deletes the file and returns null.
     */
    private Session readSession() {
        try {
            JSONObject json = new JSONObject(new String(authorizationFile.readFully(), StandardCharsets.UTF_8));
            ComponentName wallet = ComponentName.unflattenFromString(json.getString("wallet"));
            if (wallet != null && json.getLong("installedAt") == installedAt(wallet)) {
                return new Session(wallet, json.getString("address"), json.getString("token"));
            }
        } catch (IOException | JSONException | PackageManager.NameNotFoundException ignored) {}
        authorizationFile.delete();
        return null;
    }

    /**
     * Saves the wallet component, install time, address and token together. On an IO error,
     * failWrite discards the partial write and the exception reaches classify.
     */
    private void writeSession(ComponentName wallet, String address, String token) throws Exception {
        JSONObject json = object("wallet", wallet.flattenToString());
        json.put("installedAt", installedAt(wallet));
        json.put("address", address);
        json.put("token", token);
        FileOutputStream output = authorizationFile.startWrite();
        try {
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            authorizationFile.finishWrite(output);
        } catch (IOException exception) {
            authorizationFile.failWrite(output);
            throw exception;
        }
    }

    /**
     * firstInstallTime changes when a package is uninstalled and installed again, which ties a
     * saved session to one installation.
     */
    private long installedAt(ComponentName wallet) throws PackageManager.NameNotFoundException {
        return activity.getPackageManager().getPackageInfo(wallet.getPackageName(), 0).firstInstallTime;
    }

    /**
     * The message must decode as Base64 without line wraps to between 1 and 1024 bytes.
     */
    private static byte[] readMessage(String value) throws WalletFailure {
        byte[] message;
        try {
            message = Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            throw new WalletFailure("WALLET_MESSAGE", "Invalid message payload.");
        }
        if (message.length < 1 || message.length > 1024) {
            throw new WalletFailure("WALLET_MESSAGE", "Invalid message payload.");
        }
        return message;
    }

    /**
     * Checks the wire format of an unsigned transaction paid from fromAddress. 134 is the smallest
     * legacy layout: 1 signature count + 64 signature bytes + 3 header bytes + 1 account count +
     * 32-byte key + 32-byte blockhash + 1 instruction count. 1232 is the Solana transaction size
     * limit.
     */
    private static byte[] readTransaction(String encoded, String fromAddress) throws WalletFailure {
        byte[] bytes;
        try {
            bytes = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (IllegalArgumentException exception) {
            throw new WalletFailure("WALLET_TRANSACTION", "Invalid transaction encoding.");
        }
        if (bytes.length < 134 || bytes.length > 1232 || bytes[0] != 1) {
            throw new WalletFailure("WALLET_TRANSACTION", "Invalid Solana transaction.");
        }
        for (int i = 1; i < 65; i++) {
            if (bytes[i] != 0) throw new WalletFailure("WALLET_TRANSACTION", "Expected an unsigned transaction.");
        }
        // A 0x80 byte marks a version 0 message, whose header starts one byte later at 66. A
        // legacy header starts at 65.
        int cursor = bytes[65] == (byte) 0x80 ? 66 : 65;
        // The header's first byte is the required signer count and must be 1. The byte three later
        // is the account count; as a signed byte it passes only for values 1 to 127.
        if (bytes[cursor] != 1 || bytes[cursor + 3] <= 0) {
            throw new WalletFailure("WALLET_TRANSACTION", "Expected a single Solana wallet signer.");
        }
        // The first account key follows the count byte and is the fee payer. For a legacy message
        // that is bytes 69 to 100.
        byte[] feePayer = Arrays.copyOfRange(bytes, cursor + 4, cursor + 36);
        if (!Base58.encode(feePayer).equals(fromAddress)) throw accountChanged();
        return bytes;
    }

    /**
     * Unwraps ExecutionException, then maps failures in a fixed order: an existing WalletFailure,
     * -3, -7, -1, -2, an in-flight send, a user-closed wallet, and otherwise a generic failure.
     * Because sending is checked before walletClosed, a wallet closed mid-send is reported as
     * uncertain rather than cancelled.
     */
    private static WalletFailure classify(Request request, Exception exception) {
        Throwable cause = exception instanceof ExecutionException ? exception.getCause() : exception;
        if (cause instanceof WalletFailure) return (WalletFailure) cause;
        int code = remoteCode(cause);
        if (code == -3) return cancelled();
        if (code == ERROR_CHAIN_NOT_SUPPORTED) {
            return new WalletFailure("WALLET_CHAIN", "This wallet does not support Solana mainnet.");
        }
        if (code == -1) {
            return new WalletFailure("WALLET_AUTHORIZATION",
                    "Wallet authorization was declined or expired. Reconnect and try again.");
        }
        if (code == -2) {
            return "signMessage".equals(request.method)
                    ? new WalletFailure("WALLET_MESSAGE", "The wallet rejected the message.")
                    : new WalletFailure("WALLET_TRANSACTION", "The wallet rejected the transaction.");
        }
        if (request.sending) {
            return new WalletFailure("WALLET_SEND_UNCERTAIN",
                    "The wallet did not confirm submission. Check wallet activity before retrying.");
        }
        if (request.walletClosed) return cancelled();
        return new WalletFailure("WALLET_FAILED", "Could not communicate with the wallet. Try connecting again.");
    }

    /**
     * Non-remote exceptions yield 0, which matches none of the codes classify checks.
     */
    private static int remoteCode(Throwable throwable) {
        return throwable instanceof JsonRpc20Client.JsonRpc20RemoteException
                ? ((JsonRpc20Client.JsonRpc20RemoteException) throwable).code : 0;
    }

    private static WalletFailure accountChanged() {
        return new WalletFailure("WALLET_ACCOUNT_CHANGED",
                "The transaction requires the connected wallet account. Reconnect your wallet and review again.");
    }

    private static WalletFailure cancelled() {
        return new WalletFailure("WALLET_CANCELLED", "Wallet request cancelled.");
    }

    /**
     * Posts {"id", "result"} on success or {"id", "code", "message"} on failure to the frame that
     * asked. pending is cleared only when it is this request, and even after close, but nothing is
     * posted once closed.
     */
    private void reply(Request request, Object result, WalletFailure failure) {
        if (request == pending) pending = null;
        if (closed) return;
        JSONObject message = object("id", request.id);
        try {
            if (failure == null) message.put("result", result);
            else {
                message.put("code", failure.code);
                message.put("message", failure.getMessage());
            }
        } catch (JSONException exception) {
            // The names are fixed strings and the values are strings, JSON objects or NULL, so put
            // is not expected to throw here.
            throw new AssertionError(exception);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            request.reply.postMessage(message.toString());
        }
    }

    /**
     * Builds a one-field object. Every caller passes a literal name, so the JSONException branch
     * is not expected to run.
     */
    private static JSONObject object(String name, String value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * One page request and its session state. associated and walletClosed are volatile because the
     * UI-thread result callback and the worker each write one and read the other.
     */
    private static final class Request {
        final String id;
        final String method;
        final JavaScriptReplyProxy reply;
        LocalAssociationScenario scenario;
        byte[] message;
        boolean sending;
        volatile boolean associated;
        volatile boolean walletClosed;

        Request(String id, String method, JavaScriptReplyProxy reply) {
            this.id = id;
            this.method = method;
            this.reply = reply;
        }
    }

    /**
     * The stored authorization: the wallet component to relaunch, the connected Base58 address and
     * the wallet's auth token.
     */
    private static final class Session {
        final ComponentName wallet;
        final String address;
        final String token;

        Session(ComponentName wallet, String address, String token) {
            this.wallet = wallet;
            this.address = address;
            this.token = token;
        }
    }

    /**
     * The code field reaches the page as "code" and the exception message as "message".
     */
    private static final class WalletFailure extends Exception {
        final String code;

        WalletFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
