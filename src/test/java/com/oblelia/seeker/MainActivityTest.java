/*
 * Drives the real MainActivity, started before each test, through host.line and checks what the
 * page and the system see: the registered plugins and channels, how system back is routed, the
 * immersive display mode, and saving a photo through the document picker. host.line returns the
 * replies to a posted message, so each call is checked by its one reply.
 */
package com.oblelia.seeker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.WindowInsets;

import com.oblelia.seeker.host.WebMessageHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class MainActivityTest extends HostedApp {
    @Test
    public void startRegistersPluginsAndTheWalletAndLoadsThePage() {
        assertNotNull(host.activity.getBridge().getPlugin("ParkDisplay"));
        assertNotNull(host.activity.getBridge().getPlugin("ParkPhotos"));
        assertTrue(WebMessageHost.channels(host.webView).containsAll(
                Set.of("zoofolioParkDisplay", "zoofolioParkPhotos", "zoofolioWallet")));
        assertEquals("https://localhost", host.webView.getUrl());
    }

    @Test
    public void backGoesToThePageThenHistoryThenTheDefault() throws Exception {
        host.line("back false");
        assertEquals(0, shadowOf(host.webView).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());

        shadowOf(host.webView).setCanGoBack(true);
        // With history available the press pops it; the invocation count is cumulative over the
        // test, so it reads 1 here.
        host.line("back true");
        assertEquals(1, shadowOf(host.webView).getGoBackInvocations());
        assertFalse(host.activity.isFinishing());

        shadowOf(host.webView).setCanGoBack(false);
        // With no history left, the default back finishes the activity, so this step has to come
        // last.
        host.line("back true");
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void displayModeIsSetAndReappliedOnResume() throws Exception {
        // host.immersive holds only when both bar types are hidden and the window no longer fits
        // system windows.
        assertEquals(List.of("ok"), host.line("zoofolioParkDisplay immersive"));
        assertTrue(host.immersive());
        // The system shows the bars while the app is away; resuming hides them again.
        host.activity.getWindow().getInsetsController()
                .show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        host.line("resume");
        assertTrue(host.immersive());

        // The capitalised mode is refused, and the previous mode stays in place.
        assertEquals(List.of("invalid"), host.line("zoofolioParkDisplay Immersive"));
        assertTrue(host.immersive());
        assertEquals(List.of("ok"), host.line("zoofolioParkDisplay normal"));
        assertFalse(host.immersive());
    }

    @Test
    public void savedPhotoLandsInThePickedDocument() throws Exception {
        byte[] jpeg = jpeg();
        // The host answers the create-document picker with a file named by the intent's title
        // inside the temporary folder, so the read below also checks that title.
        assertEquals(List.of("saved"), host.line("zoofolioParkPhotos " + Base64.encodeToString(jpeg, Base64.NO_WRAP)));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(folder.getRoot(), "oblelia-park-photo.jpg").toPath()));
    }

    @Test
    public void photoErrorsReachThePage() throws Exception {
        String photo = Base64.encodeToString(jpeg(), Base64.NO_WRAP);
        // cancel leaves the next started activity, here the picker, without finishing.
        host.line("cancel");
        assertEquals(List.of("cancelled"), host.line("zoofolioParkPhotos " + photo));

        // Not a JPEG, malformed base64, and longer than 5 MiB once decoded.
        assertEquals(List.of("invalid"), host.line("zoofolioParkPhotos " + Base64.encodeToString(new byte[] { 1, 2, 3, 4, 5 }, Base64.NO_WRAP)));
        assertEquals(List.of("invalid"), host.line("zoofolioParkPhotos not*base64"));
        assertEquals(List.of("invalid"), host.line("zoofolioParkPhotos " + "A".repeat(6990509)));

        // Robolectric now throws ActivityNotFoundException for an intent that nothing resolves,
        // which the app reports as unsupported.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals(List.of("unsupported"), host.line("zoofolioParkPhotos " + photo));

        // A second photo while the first is still being decoded.
        WebMessageHost.post(host.webView, "zoofolioParkPhotos", photo);
        assertEquals(List.of("busy"), WebMessageHost.post(host.webView, "zoofolioParkPhotos", photo));
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
