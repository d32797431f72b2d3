/*
 * Exercises the app's wallet bridge end to end: each test installs StandInWallet packages through
 * host.line, posts JSON requests on the zoofolioWallet channel, and lets the host answer the
 * chooser and start the wallet, which serves the session with a real Ed25519 key. Successes are
 * checked against that key, by Base58 address and by verifying signatures with the JDK; refusals
 * are checked by their error code.
 */
package com.oblelia.seeker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.oblelia.seeker.host.StandInWallet;
import com.oblelia.seeker.host.WebMessageHost;
import com.solana.mobilewalletadapter.common.util.Base58;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SeekerWalletBridgeTest extends HostedApp {
    private static final String ALPHA = "com.example.alpha";
    private static final byte[] MESSAGE = "Sign in to Oblelia".getBytes(StandardCharsets.UTF_8);

    @Test
    public void connectAuthorizesTheOneWallet() throws Exception {
        connect(install(ALPHA + " Alpha"));
    }

    @Test
    public void restoreAnswersTheStoredAddress() throws Exception {
        install(ALPHA + " Alpha");
        // With no stored authorization, restore answers a null result rather than an error.
        assertEquals(JSONObject.NULL, request("restore").get("result"));
        String address = connect();
        assertEquals(address, request("restore").getJSONObject("result").getString("address"));
    }

    @Test
    public void disconnectDropsTheAuthorization() throws Exception {
        install(ALPHA + " Alpha");
        connect();
        // The following restore shows that disconnect also clears the stored address.
        assertEquals(JSONObject.NULL, request("disconnect").get("result"));
        assertEquals(JSONObject.NULL, request("restore").get("result"));
    }

    @Test
    public void signMessageIsSignedByTheAccount() throws Exception {
        StandInWallet alpha = install(ALPHA + " Alpha");
        assertTrue(verifies(alpha, MESSAGE, signMessage(connect(), MESSAGE).getJSONObject("result")));
    }

    @Test
    public void sendSignsTheTransactionMessage() throws Exception {
        StandInWallet alpha = install(ALPHA + " Alpha");
        byte[] transaction = transaction(alpha.publicKey);
        JSONObject reply = send(connect(), transaction);
        // Bytes 65 onward are the message: one count byte plus one 64-byte slot, the same offset
        // StandInWallet computes as 1 + 64 * transaction[0].
        assertTrue(verifies(alpha, Arrays.copyOfRange(transaction, 65, transaction.length), reply.getJSONObject("result")));
    }

    @Test
    public void chooserLaunchesThePickedWallet() throws Exception {
        install(ALPHA + " Alpha");
        StandInWallet beta = install("com.example.beta Beta legacy");
        // The host cancels the next chooser, so connect ends before any wallet opens.
        host.line("cancel");
        assertEquals("WALLET_CANCELLED", request("connect").getString("code"));
        // The next chooser picks item 1, which the assertion below shows is Beta.
        host.line("choose 1");
        String address = connect();
        assertEquals(Base58.encode(beta.publicKey), address);
        // A legacy wallet reauthorizes the stored token.
        assertTrue(verifies(beta, MESSAGE, signMessage(address, MESSAGE).getJSONObject("result")));
    }

    @Test
    public void walletsThatCannotServeAreReported() throws Exception {
        assertEquals("WALLET_UNAVAILABLE", request("connect").getString("code"));
        install("com.example.devnet Devnet solana:devnet");
        // This wallet holds only solana:devnet and refuses authorize with -7, which is reported as
        // WALLET_CHAIN.
        assertEquals("WALLET_CHAIN", request("connect").getString("code"));
    }

    @Test
    public void userCancelsInTheWallet() throws Exception {
        String address = connect(install(ALPHA + " Alpha"));
        // The wallet refuses the next sign_messages with -3.
        host.line("decline sign_messages");
        assertEquals("WALLET_CANCELLED", signMessage(address, MESSAGE).getString("code"));
        // This time the wallet activity is left without finishing.
        host.line("cancel");
        assertEquals("WALLET_CANCELLED", signMessage(address, MESSAGE).getString("code"));
        // Neither kind of cancel drops the stored authorization.
        assertEquals(address, request("restore").getJSONObject("result").getString("address"));
    }

    @Test
    public void oneRequestAtATimeWhileInFront() throws Exception {
        install(ALPHA + " Alpha");
        // While paused, requests that need the wallet are refused at once with this message, yet
        // restore still answers.
        host.controller.pause();
        JSONObject away = request("connect");
        assertEquals("WALLET_BUSY", away.getString("code"));
        assertEquals("Return to Oblelia to continue with your wallet.", away.getString("message"));
        assertEquals(JSONObject.NULL, request("restore").get("result"));
        host.controller.resume();

        // Posted directly, so the host never drives this connect and it stays pending; the restore
        // behind it is refused, and its reply is read without settling.
        WebMessageHost.post(host.webView, "zoofolioWallet", "{\"id\":\"1\",\"method\":\"connect\"}");
        List<String> busy = WebMessageHost.post(host.webView, "zoofolioWallet", "{\"id\":\"2\",\"method\":\"restore\"}");
        assertEquals("WALLET_BUSY", new JSONObject(busy.get(0)).getString("code"));
    }

    @Test
    public void badRequestsAreRefusedBeforeTheWalletOpens() throws Exception {
        StandInWallet alpha = install(ALPHA + " Alpha");
        // Signing before any connect is refused for lack of an authorization, even with the
        // wallet's own key.
        assertEquals("WALLET_AUTHORIZATION", signMessage(Base58.encode(alpha.publicKey), MESSAGE).getString("code"));
        String address = connect(alpha);
        assertEquals("WALLET_FAILED", request("sign").getString("code"));
        assertEquals("WALLET_FAILED", request("signMessage").getString("code"));
        assertEquals("WALLET_MESSAGE", request("signMessage", "address", address, "message", "not*base64").getString("code"));
        assertEquals("WALLET_MESSAGE", signMessage(address, new byte[1025]).getString("code"));

        byte[] signed = transaction(alpha.publicKey);
        // A nonzero byte in the one signature slot marks the transaction as already signed.
        signed[1] = 9;
        byte[] twoSigners = transaction(alpha.publicKey);
        // The header now asks for two required signers while only the fee payer is listed.
        twoSigners[65] = 2;
        // The first copy, cut to 133 bytes, loses its final instruction-count byte.
        for (byte[] transaction : new byte[][] { Arrays.copyOf(transaction(alpha.publicKey), 133), signed, twoSigners }) {
            assertEquals("WALLET_TRANSACTION", send(address, transaction).getString("code"));
        }
    }

    @Test
    public void anotherAccountIsRefused() throws Exception {
        StandInWallet alpha = install(ALPHA + " Alpha");
        String address = connect(alpha);
        byte[] other = new byte[32];
        // An address other than the connected account, and a transaction whose fee payer is
        // another key, are both refused as an account change.
        assertEquals("WALLET_ACCOUNT_CHANGED", signMessage(Base58.encode(other), MESSAGE).getString("code"));
        assertEquals("WALLET_ACCOUNT_CHANGED", send(address, transaction(other)).getString("code"));

        // The same installation now holds another account, and no longer knows the stored token.
        long installedAt = host.activity.getPackageManager().getPackageInfo(ALPHA, 0).firstInstallTime;
        // Reinstalling the package with its original first install time gives a new key pair and
        // no known tokens; the app then refuses the stored address and drops the authorization, so
        // restore answers null.
        host.wallets.put(ALPHA, StandInWallet.install(host.activity.getPackageManager(), ALPHA, "Alpha", installedAt, false, "solana:mainnet"));
        assertEquals("WALLET_ACCOUNT_CHANGED", signMessage(address, MESSAGE).getString("code"));
        assertEquals(JSONObject.NULL, request("restore").get("result"));
    }

    @Test
    public void rejectedStoredTokenIsRetriedWithoutIt() throws Exception {
        StandInWallet alpha = install(ALPHA + " Alpha");
        String address = connect(alpha);
        File file = new File(host.activity.getNoBackupFilesDir(), "wallet-authorization.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Replacing the stored token makes the wallet's reauthorize refuse it with -1 on the next
        // request.
        Files.write(file.toPath(), stored.put("token", "expired").toString().getBytes(StandardCharsets.UTF_8));

        // A verified signature and a different stored token afterwards show the app authorized
        // again without the rejected token.
        assertTrue(verifies(alpha, MESSAGE, signMessage(address, MESSAGE).getJSONObject("result")));
        stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertNotEquals("expired", stored.getString("token"));
    }

    private StandInWallet install(String line) throws Exception {
        host.line("install " + line);
        // Wallets are keyed by package name, which is the first word of the install line.
        return host.wallets.get(line.split(" ")[0]);
    }

    private String connect() throws Exception {
        return request("connect").getJSONObject("result").getString("address");
    }

    private String connect(StandInWallet wallet) throws Exception {
        String address = connect();
        // The app answers the address in Base58, although the wallet reports it in base64.
        assertEquals(Base58.encode(wallet.publicKey), address);
        return address;
    }

    private JSONObject signMessage(String address, byte[] message) throws Exception {
        return request("signMessage", "address", address, "message", Base64.encodeToString(message, Base64.NO_WRAP));
    }

    private JSONObject send(String address, byte[] transaction) throws Exception {
        return request("send", "address", address, "transaction", Base64.encodeToString(transaction, Base64.NO_WRAP));
    }

    /** Posts {id, method, fields...} on the wallet channel and returns its one reply. */
    private JSONObject request(String method, String... fields) throws Exception {
        // The fixed id 7 has to come back in the reply; the fields are taken as name/value pairs.
        JSONObject request = new JSONObject().put("id", "7").put("method", method);
        for (int i = 0; i < fields.length; i += 2) request.put(fields[i], fields[i + 1]);
        List<String> replies = host.line("zoofolioWallet " + request);
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals("7", reply.getString("id"));
        return reply;
    }

    /** An unsigned legacy transaction: one required signer, the fee payer, a blockhash, no instructions. */
    private static byte[] transaction(byte[] feePayer) {
        // Layout: byte 0 is the signature count, bytes 1 to 64 an empty signature slot, byte 65
        // the required signers, bytes 66 and 67 the read-only counts, byte 68 the account count,
        // bytes 69 to 100 the fee payer, bytes 101 to 132 the blockhash, and byte 133 a zero
        // instruction count.
        byte[] transaction = new byte[134];
        transaction[0] = 1;
        transaction[65] = 1;
        transaction[68] = 1;
        System.arraycopy(feePayer, 0, transaction, 69, 32);
        Arrays.fill(transaction, 101, 133, (byte) 7);
        return transaction;
    }

    private static boolean verifies(StandInWallet wallet, byte[] data, JSONObject result) throws Exception {
        byte[] prefix = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };
        // The fixed 12-byte prefix followed by the 32 raw key bytes gives the 44-byte X.509 form
        // that the JDK key factory takes, the reverse of how StandInWallet cut the raw key from
        // the end of that form.
        byte[] encoded = Arrays.copyOf(prefix, 44);
        System.arraycopy(wallet.publicKey, 0, encoded, 12, 32);
        Signature signature = Signature.getInstance("Ed25519");
        signature.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
        signature.update(data);
        // The app returns the signature Base58-encoded.
        return signature.verify(Base58.decode(result.getString("signature")));
    }
}
