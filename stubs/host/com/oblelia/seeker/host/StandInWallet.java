/*
 * Stand-in wallet app for the host, not a real wallet. It installs into Robolectric's package
 * manager as its own package, with its label, first install time and an activity that resolves the
 * solana-wallet VIEW intent. Handed the association intent that the app launched, it connects back
 * to the intent's loopback port and serves that session with a real Ed25519 key pair from the JDK:
 * authorize answers its account and a token it issued, reauthorize accepts only such a token (else
 * -1), deauthorize drops one, sign_messages signs each payload and sign_and_send_transactions signs
 * each transaction's message and returns the signature; nothing is sent to any network. The method
 * the user declines answers -3, and a chain other than its own answers -7.
 */
package com.oblelia.seeker.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInWallet {
    public final String label;
    public final ComponentName activity;
    /** The account's Ed25519 public key, 32 raw bytes. */
    public final byte[] publicKey;
    /** The next request with this method is declined by the user; null declines nothing. */
    public volatile String declines;
    private final boolean legacy;
    private final String chain;
    private final KeyPair keys;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private StandInWallet(String packageName, String label, boolean legacy, String chain) throws GeneralSecurityException {
        this.label = label;
        this.legacy = legacy;
        this.chain = chain;
        activity = new ComponentName(packageName, packageName + ".WalletActivity");
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The X.509 form of an Ed25519 key ends with its 32 raw bytes.
        byte[] encoded = keys.getPublic().getEncoded();
        publicKey = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }

    /** legacy wallets open the session as the legacy protocol version; chain is the one it holds. */
    public static StandInWallet install(PackageManager packageManager, String packageName, String label,
            long firstInstallTime, boolean legacy, String chain) throws GeneralSecurityException {
        StandInWallet wallet = new StandInWallet(packageName, label, legacy, chain);
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = wallet.activity.getClassName();
        activity.applicationInfo = application;
        activity.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        info.firstInstallTime = firstInstallTime;
        shadowOf(packageManager).installPackage(info);
        shadowOf(packageManager).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("solana-wallet");
        shadowOf(packageManager).addIntentFilterForActivity(wallet.activity, filter);
        return wallet;
    }

    /** Serves the session the intent names on a thread of its own, which ends with the session. */
    public Thread serve(Intent intent) {
        Uri uri = intent.getData();
        Thread thread = new Thread(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(uri.getQueryParameter("port")))) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(new JSONObject().put("association", uri.getQueryParameter("association"))
                        .put("version", legacy ? "legacy" : "v1") + "\n");
                out.flush();
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject request = new JSONObject(line);
                    JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"));
                    try {
                        response.put("result", answer(request.getString("method"), request.getJSONObject("params")));
                    } catch (Refusal refusal) {
                        response.put("error", new JSONObject().put("code", refusal.code).put("message", refusal.getMessage()));
                    }
                    out.write(response + "\n");
                    out.flush();
                }
            } catch (IOException | JSONException | GeneralSecurityException ignored) {
                // The app closed the session, or it broke: the wallet finishes either way.
            }
        }, "wallet " + label);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private JSONObject answer(String method, JSONObject params) throws Refusal, JSONException, GeneralSecurityException {
        if (method.equals(declines)) {
            declines = null;
            throw new Refusal(-3, "Declined by the user");
        }
        switch (method) {
            case "authorize": {
                String asked = params.has("chain") ? params.getString("chain")
                        : "solana:" + params.getString("cluster").replace("-beta", "");
                if (!chain.equals(asked)) throw new Refusal(-7, "Chain not supported");
                return authorization(params.optString("auth_token", null));
            }
            case "reauthorize":
                return authorization(params.getString("auth_token"));
            case "deauthorize":
                tokens.remove(params.getString("auth_token"));
                return new JSONObject();
            case "sign_messages": {
                JSONArray signed = new JSONArray();
                for (byte[] message : decode(params.getJSONArray("payloads"))) {
                    byte[] payload = Arrays.copyOf(message, message.length + 64);
                    System.arraycopy(sign(message), 0, payload, message.length, 64);
                    signed.put(Base64.getEncoder().encodeToString(payload));
                }
                return new JSONObject().put("signed_payloads", signed);
            }
            case "sign_and_send_transactions": {
                JSONArray signatures = new JSONArray();
                for (byte[] transaction : decode(params.getJSONArray("payloads"))) {
                    // The message follows the signature count and that many 64-byte slots.
                    byte[] message = Arrays.copyOfRange(transaction, 1 + 64 * transaction[0], transaction.length);
                    signatures.put(Base64.getEncoder().encodeToString(sign(message)));
                }
                return new JSONObject().put("signatures", signatures);
            }
            default:
                throw new Refusal(-32601, "Method not found");
        }
    }

    /** A null token issues a new one; any other must be one this wallet issued. */
    private JSONObject authorization(String token) throws Refusal, JSONException {
        if (token == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            token = Base64.getEncoder().encodeToString(random);
            tokens.add(token);
        } else if (!tokens.contains(token)) {
            throw new Refusal(-1, "Authorization not valid");
        }
        JSONObject account = new JSONObject().put("address", Base64.getEncoder().encodeToString(publicKey))
                .put("label", label).put("chains", new JSONArray().put(chain));
        return new JSONObject().put("auth_token", token).put("accounts", new JSONArray().put(account));
    }

    private byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(keys.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static byte[][] decode(JSONArray array) throws JSONException {
        byte[][] values = new byte[array.length()][];
        for (int i = 0; i < values.length; i++) values[i] = Base64.getDecoder().decode(array.getString(i));
        return values;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
