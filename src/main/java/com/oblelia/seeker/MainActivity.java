/*
 * Hosts the Capacitor web app, registers the two park plugins, sends the system back gesture to
 * the page first and switches the system bars between normal and full-screen. A back press
 * dispatches a cancelable 'zoofolio:back' event into the WebView. If the page does not cancel it,
 * WebView history is popped, or the default back behaviour runs when there is no history.
 * ParkDisplayPlugin sets the immersive flag through setParkConnectImmersive, and the flag is
 * applied again on every resume. The wallet bridge is created in load once the WebView view exists
 * and is closed in onDestroy.
 */
package com.oblelia.seeker;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private boolean parkConnectImmersive;
  private SeekerWalletBridge seekerWallet;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate, because the bridge that loads registered plugins is built
    // there.
    registerPlugin(ParkPhotosPlugin.class);
    registerPlugin(ParkDisplayPlugin.class);
    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher().addCallback(
      this,
      new OnBackPressedCallback(true) {
        // Set while a dispatched event's JavaScript result is outstanding, so repeated presses in
        // that window are ignored instead of popping history more than once.
        private boolean pending;

        @Override
        public void handleOnBackPressed() {
          if (pending) {
            return;
          }

          WebView webView = bridge == null ? null : bridge.getWebView();
          if (webView == null) {
            finishBack(null);
            return;
          }

          // The web app may cancel the event to handle back navigation itself.
          pending = true;
          webView.evaluateJavascript(
            "window.dispatchEvent(new Event('zoofolio:back',{cancelable:true}))",
            result -> {
              pending = false;
              // The callback receives the JSON-serialised return value of dispatchEvent, and that
              // is "false" when a listener called preventDefault. The page then handled back
              // itself, so nothing else happens. It is also skipped once the activity is going
              // away.
              if ("false".equals(result) || isFinishing() || isDestroyed()) {
                return;
              }
              finishBack(webView);
            }
          );
        }

        private void finishBack(WebView webView) {
          if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
          }

          // Disabling this callback for one dispatch lets the press fall through to the next
          // handler or the activity default. Re-enabling it afterwards keeps it active for the
          // next press.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    );
  }

  @Override
  protected void load() {
    WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
    // The WebView is looked up here, after the layout exists and before super.load runs.
    seekerWallet = new SeekerWalletBridge(this, webView);
    super.load();
  }

  void setParkConnectImmersive(boolean immersive) {
    parkConnectImmersive = immersive;
    applyParkDisplayMode();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Applied again on resume so the chosen mode is restored when the activity returns to the
    // foreground.
    applyParkDisplayMode();
  }

  private void applyParkDisplayMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = getWindow().getInsetsController();
      int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
      // In immersive mode the content draws behind the system bars, which are then hidden.
      getWindow().setDecorFitsSystemWindows(!parkConnectImmersive);
      if (controller == null) {
        return;
      }
      if (parkConnectImmersive) {
        // Hidden bars reappear briefly when the user swipes from a screen edge.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(bars);
      } else {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        controller.show(bars);
      }
    } else {
      // The API level below 30 uses the legacy visibility flags: layout as if the bars were
      // hidden, hide them, and stay sticky. SYSTEM_UI_FLAG_VISIBLE clears all of these flags.
      getWindow().getDecorView().setSystemUiVisibility(
        parkConnectImmersive
          ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          : View.SYSTEM_UI_FLAG_VISIBLE
      );
    }
  }

  @Override
  public void onDestroy() {
    if (seekerWallet != null) {
      seekerWallet.close();
    }
    super.onDestroy();
  }
}
