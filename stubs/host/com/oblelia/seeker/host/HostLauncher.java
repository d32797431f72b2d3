/*
 * Start of the app under Robolectric, the host that stands in for a device: main runs this class
 * with JUnit, which starts the real MainActivity and then plays the page's part, one stdin line at
 * a time:
 *   <channel> <text>   posts text on that channel and prints every reply
 *   back true|false    presses system back, the page letting 'zoofolio:back' through or not
 *   resume             pauses and resumes the activity
 *   cancel             the next activity the app starts is left without finishing, or the next
 *                      wallet chooser cancelled
 *   install <package> <label> [legacy] [<chain>]
 *                      installs a stand-in wallet (solana:mainnet unless a chain is given)
 *   choose <n>         the next wallet chooser picks its item n (else the first)
 *   decline <method>   the installed wallets decline the next request with that method
 * After each line it prints the state the jobs change. An activity the app starts is answered as
 * the user would: the create-document picker gets a file in the folder named on the command line,
 * and a wallet's activity serves the session, then finishes. The tests drive the app the same
 * way, through start and line.
 */
package com.oblelia.seeker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.oblelia.seeker.MainActivity;
import com.solana.mobilewalletadapter.common.util.Base58;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    private static final String FOLDER = "oblelia.host.folder";
    private static final long REPLY_WAIT_MS = 40_000;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public WebView webView;
    private File folder;
    private boolean cancelNext;
    private int choice;
    public final Map<String, StandInWallet> wallets = new HashMap<>();
    /** The wallet activity serving a session, and the intent that started it. */
    private Thread serving;
    private Intent servingIntent;

    public static void main(String[] args) {
        System.setProperty(FOLDER, args.length > 0 ? args[0] : ".");
        Result result = new JUnitCore().run(HostLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException, GeneralSecurityException {
        start(new File(System.getProperty(FOLDER, ".")));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) line(line);
        }
        stop();
    }

    /** Starts the real MainActivity; the create-document picker gets files in folder. */
    public void start(File folder) {
        this.folder = folder;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
        System.out.println("loaded " + webView.getUrl() + ", channels " + WebMessageHost.channels(webView));
    }

    /** Ends the activity unless it is already destroyed. */
    public void stop() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Plays one stdin line and prints the state after it; returns the replies to a posted message. */
    public List<String> line(String line) throws GeneralSecurityException {
        String[] parts = line.trim().split(" ", 2);
        String text = parts.length > 1 ? parts[1] : "";
        List<String> replies = List.of();
        switch (parts[0]) {
            case "back": {
                int popped = shadowOf(webView).getGoBackInvocations();
                boolean letsThrough = Boolean.parseBoolean(text);
                WebMessageHost.pageLetsBackThrough(letsThrough);
                activity.getOnBackPressedDispatcher().onBackPressed();
                settle();
                System.out.println("back: " + (!letsThrough ? "kept by the page"
                        : shadowOf(webView).getGoBackInvocations() > popped ? "history popped"
                        : activity.isFinishing() ? "default back, activity finishing" : "nothing"));
                break;
            }
            case "resume":
                controller.pause().resume();
                break;
            case "cancel":
                cancelNext = true;
                break;
            case "install": {
                String[] words = text.split(" ");
                List<String> flags = Arrays.asList(words).subList(2, words.length);
                String chain = flags.stream().filter(flag -> flag.contains(":")).findFirst().orElse("solana:mainnet");
                StandInWallet wallet = StandInWallet.install(activity.getPackageManager(), words[0], words[1],
                        System.currentTimeMillis(), flags.contains("legacy"), chain);
                wallets.put(words[0], wallet);
                System.out.println("installed " + wallet.label + ", account " + Base58.encode(wallet.publicKey));
                break;
            }
            case "choose":
                choice = Integer.parseInt(text);
                break;
            case "decline":
                for (StandInWallet wallet : wallets.values()) wallet.declines = text;
                break;
            default:
                replies = exchange(parts[0], text);
        }
        settle();
        System.out.println("state: immersive=" + immersive() + " finishing=" + activity.isFinishing());
        return replies;
    }

    /**
     * Posts one message, answers the chooser and what the app starts, and prints replies once the
     * first one has come and a serving wallet has finished.
     */
    private List<String> exchange(String channel, String text) {
        List<String> replies = WebMessageHost.post(webView, channel, text);
        if (replies == null) {
            System.out.println(channel + ": no such channel");
            return List.of();
        }
        long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
        while ((replies.isEmpty() || serving != null) && System.currentTimeMillis() < deadline) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ShadowActivity.IntentForResult started;
            if (dialog instanceof AlertDialog && dialog.isShowing()) choose((AlertDialog) dialog);
            else if ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) answer(started.intent);
            else if (serving != null && !serving.isAlive()) {
                serving = null;
                shadowOf(activity).receiveResult(servingIntent, Activity.RESULT_OK, null);
            } else pause();
        }
        settle();
        if (replies.isEmpty()) System.out.println(channel + ": no reply");
        for (String reply : replies) System.out.println(channel + " replied: " + reply);
        return replies;
    }

    private void choose(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) labels.add(list.getItemAtPosition(i));
        if (cancelNext) {
            cancelNext = false;
            System.out.println("chooser " + labels + " cancelled");
            dialog.cancel();
        } else {
            System.out.println("chooser " + labels + ", chose " + labels.get(choice));
            list.performItemClick(null, choice, choice);
        }
        choice = 0;
    }

    private void answer(Intent intent) {
        StandInWallet wallet = intent.getComponent() == null ? null : wallets.get(intent.getComponent().getPackageName());
        if (!cancelNext && wallet != null) {
            System.out.println(wallet.label + " serves the session");
            servingIntent = intent;
            serving = wallet.serve(intent);
            return;
        }
        if (cancelNext || !Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
            cancelNext = false;
            System.out.println("left " + intent.getAction() + " without finishing");
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        File file = new File(folder, intent.getStringExtra(Intent.EXTRA_TITLE));
        folder.mkdirs();
        Uri document = Uri.parse("content://com.oblelia.seeker.host.documents/" + Uri.encode(file.getName()));
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(document, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        System.out.println("picked " + file);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(document));
    }

    public boolean immersive() {
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        return insets != null && (insets.getRequestedVisibleTypes() & bars) == 0
                && !activity.getWindow().decorFitsSystemWindows();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
