/*
 * Start of the app under Robolectric, the host that stands in for a device: main runs this class
 * with JUnit, which starts the real MainActivity and then plays the page's part, one stdin line at
 * a time:
 *   <channel> <text>   posts text on that channel and prints every reply
 *   back true|false    presses system back, the page letting 'zoofolio:back' through or not
 *   resume             pauses and resumes the activity
 *   cancel             the next activity the app starts is left without finishing
 * After each line it prints the state the jobs change. An activity the app starts is answered as
 * the user would: the create-document picker gets a file in the folder named on the command line.
 */
package com.oblelia.seeker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import com.oblelia.seeker.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    private static final String FOLDER = "oblelia.host.folder";
    private static final long REPLY_WAIT_MS = 40_000;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File folder;
    private boolean cancelNext;

    public static void main(String[] args) {
        System.setProperty(FOLDER, args.length > 0 ? args[0] : ".");
        Result result = new JUnitCore().run(HostLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        folder = new File(System.getProperty(FOLDER, "."));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
        System.out.println("loaded " + webView.getUrl() + ", channels " + WebMessageHost.channels(webView));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split(" ", 2);
            String text = parts.length > 1 ? parts[1] : "";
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
                default:
                    exchange(webView, parts[0], text);
            }
            settle();
            System.out.println("state: immersive=" + immersive() + " finishing=" + activity.isFinishing());
        }
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Posts one message, answers what the app starts, and prints replies until the first one. */
    private void exchange(WebView webView, String channel, String text) {
        List<String> replies = WebMessageHost.post(webView, channel, text);
        if (replies == null) {
            System.out.println(channel + ": no such channel");
            return;
        }
        long deadline = System.currentTimeMillis() + REPLY_WAIT_MS;
        while (replies.isEmpty() && System.currentTimeMillis() < deadline) {
            settle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) answer(started.intent);
            else if (replies.isEmpty()) pause();
        }
        settle();
        if (replies.isEmpty()) System.out.println(channel + ": no reply");
        for (String reply : replies) System.out.println(channel + " replied: " + reply);
    }

    private void answer(Intent intent) {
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

    private boolean immersive() {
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
