package com.oblelia.seeker;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;

@CapacitorPlugin(name = "ParkDisplay")
public final class ParkDisplayPlugin extends Plugin {
  private static final String APP_ORIGIN = "https://localhost";
  private static final String CHANNEL = "zoofolioParkDisplay";

  @Override
  public void load() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      return;
    }
    WebViewCompat.addWebMessageListener(
      getBridge().getWebView(),
      CHANNEL,
      Collections.singleton(APP_ORIGIN),
      (webView, message, origin, isMainFrame, reply) -> {
        // The listener checks the main frame and the exact origin again, on top of the
        // allowed-origin set. Messages that are not strings get no reply at all.
        if (
          isMainFrame
          && APP_ORIGIN.equals(origin.toString())
          && message.getType() == WebMessageCompat.TYPE_STRING
        ) {
          setDisplay(message.getData(), reply);
        }
      }
    );
  }

  @Override
  protected void handleOnDestroy() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      return;
    }
    WebViewCompat.removeWebMessageListener(getBridge().getWebView(), CHANNEL);
  }

  private void setDisplay(String mode, JavaScriptReplyProxy reply) {
    MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    // Only the exact strings "immersive" and "normal" are accepted. For example, "Immersive" or
    // null data gets "invalid" and leaves the mode unchanged, as does a host activity that is not
    // MainActivity.
    if (activity == null || (!"immersive".equals(mode) && !"normal".equals(mode))) {
      reply.postMessage("invalid");
      return;
    }
    activity.setParkConnectImmersive("immersive".equals(mode));
    reply.postMessage("ok");
  }
}
