/*
 * Saves a base64 JPEG posted by the page to a document the user chooses. receive checks the size,
 * decodes and validates the image off the main thread, then opens the create-document picker.
 * onPickerResult writes the bytes on a background thread. Each outcome reaches the page as one
 * status string: busy, invalid, unsupported, cancelled, failed or saved. Only one Request is in
 * flight at a time, held in pending. Every asynchronous step compares its request against pending
 * by identity, so results that arrive after completion or destroy are dropped.
 */
package com.oblelia.seeker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

@CapacitorPlugin(name = "ParkPhotos")
public final class ParkPhotosPlugin extends Plugin {
  private static final String APP_ORIGIN = "https://localhost";
  private static final String CHANNEL = "zoofolioParkPhotos";
  private static final String FILE_NAME = "oblelia-park-photo.jpg";
  private static final String MIME_TYPE = "image/jpeg";
  /**
   * Limit on decoded image size: 5 MiB, or 5242880 bytes.
   */
  private static final int MAX_BYTES = 5 * 1024 * 1024;
  /**
   * The base64 length of MAX_BYTES is ceil(5242880 / 3) = 1747627 groups × 4 = 6990508 characters.
   * Any longer string must decode past the cap, so it is rejected before decoding.
   */
  private static final int MAX_BASE64_LENGTH = 6990508;
  private ActivityResultLauncher<Intent> picker;
  private Request pending;

  @Override
  public void load() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      return;
    }
    // The launcher exists only when the listener is being added. handleOnDestroy therefore treats
    // a null picker as having nothing to unregister or remove.
    picker = getBridge().registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      this::onPickerResult
    );
    WebViewCompat.addWebMessageListener(
      getBridge().getWebView(),
      CHANNEL,
      Collections.singleton(APP_ORIGIN),
      (webView, message, origin, isMainFrame, reply) -> {
        if (
          isMainFrame &&
          APP_ORIGIN.equals(origin.toString()) &&
          message.getType() == WebMessageCompat.TYPE_STRING
        ) {
          receive(message.getData(), reply);
        }
      }
    );
  }

  @Override
  protected void handleOnDestroy() {
    // Clearing pending makes any decode or write that finishes later find a mismatch and post
    // nothing.
    pending = null;
    if (picker == null) {
      return;
    }
    picker.unregister();
    picker = null;
    WebViewCompat.removeWebMessageListener(getBridge().getWebView(), CHANNEL);
  }

  private void receive(String base64, JavaScriptReplyProxy reply) {
    // A second save while one is in flight gets "busy" at once instead of being queued.
    if (pending != null) {
      reply.postMessage("busy");
      return;
    }
    if (base64 == null || base64.length() > MAX_BASE64_LENGTH) {
      reply.postMessage("invalid");
      return;
    }
    Request request = new Request(reply);
    pending = request;
    // Decoding up to about seven million characters runs through the plugin's execute, off the
    // main thread.
    execute(() -> {
      byte[] bytes = decodeJpeg(base64);
      getActivity().runOnUiThread(() -> {
        // The decoded bytes are discarded if this request was cleared by destroy in the meantime.
        if (pending != request) {
          return;
        }
        if (bytes == null) {
          complete(request, "invalid");
          return;
        }
        // The bytes stay on the request until the picker returns, because the picker result
        // carries only the chosen URI.
        request.jpeg = bytes;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE)
          .setType(MIME_TYPE)
          .putExtra(Intent.EXTRA_TITLE, FILE_NAME);
        try {
          // If launch throws, for example when no app handles ACTION_CREATE_DOCUMENT, the page
          // gets "unsupported".
          picker.launch(intent);
        } catch (RuntimeException error) {
          complete(request, "unsupported");
        }
      });
    });
  }

  private static byte[] decodeJpeg(String base64) {
    try {
      // Malformed base64 throws IllegalArgumentException, which the catch below turns into null.
      byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
      // Require the JPEG start-of-image and end-of-image markers.
      if (
        bytes.length < 5 || bytes.length > MAX_BYTES ||
        (bytes[0] & 0xff) != 0xff || (bytes[1] & 0xff) != 0xd8 || (bytes[2] & 0xff) != 0xff ||
        (bytes[bytes.length - 2] & 0xff) != 0xff || (bytes[bytes.length - 1] & 0xff) != 0xd9
      ) {
        return null;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      // A bounds-only decode reads the header without allocating pixels. The bytes are kept only
      // if BitmapFactory reports image/jpeg with a positive width and height.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      return MIME_TYPE.equals(options.outMimeType) && options.outWidth > 0 && options.outHeight > 0
        ? bytes
        : null;
    } catch (IllegalArgumentException error) {
      return null;
    }
  }

  private void onPickerResult(ActivityResult result) {
    Request request = pending;
    if (result.getResultCode() == Activity.RESULT_CANCELED) {
      if (request != null) {
        complete(request, "cancelled");
      }
      return;
    }
    Intent intent = result.getData();
    Uri uri = intent == null ? null : intent.getData();
    // A result code other than OK or CANCELED, a missing URI, or a non-content scheme all report
    // "failed".
    if (result.getResultCode() != Activity.RESULT_OK || uri == null || !"content".equals(uri.getScheme())) {
      if (request != null) {
        complete(request, "failed");
      }
      return;
    }
    ContentResolver resolver = getContext().getContentResolver();
    byte[] bytes = request == null ? null : request.jpeg;
    if (bytes == null) {
      return;
    }
    execute(() -> {
      String status = writeDocument(resolver, uri, bytes);
      getActivity().runOnUiThread(() -> complete(request, status));
    });
  }

  private static String writeDocument(ContentResolver resolver, Uri uri, byte[] bytes) {
    // Mode "wt" truncates an existing document, so a shorter image leaves no trailing bytes from
    // the old content.
    try (OutputStream output = resolver.openOutputStream(uri, "wt")) {
      if (output == null) {
        throw new IOException("No output stream");
      }
      output.write(bytes);
      return "saved";
    } catch (IOException | RuntimeException error) {
      return "failed";
    }
  }

  private void complete(Request request, String status) {
    // The identity check means each request posts exactly one status, and stale or repeated calls
    // do nothing.
    if (pending != request) {
      return;
    }
    pending = null;
    // Releases the JPEG buffer once the outcome is known.
    request.jpeg = null;
    request.reply.postMessage(status);
  }

  private static final class Request {
    final JavaScriptReplyProxy reply;
    byte[] jpeg;

    Request(JavaScriptReplyProxy reply) {
      this.reply = reply;
    }
  }
}
