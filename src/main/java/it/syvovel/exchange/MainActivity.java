/*
 * Starts the Capacitor bridge activity with the passkey plugin registered, initializes Firebase,
 * then enables WebAuthn for the app in the bridge's WebView when the installed WebView reports
 * that feature, and otherwise only logs a warning.
 */
package it.syvovel.exchange;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;

import it.syvovel.passkey.PasskeyPlugin;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugin custom Android
    registerPlugin(PasskeyPlugin.class);

    // Runs after registerPlugin so the bridge it builds includes the plugin, and before
    // getBridge().getWebView() below, which needs that bridge.
    super.onCreate(savedInstanceState);
    FirebaseApp.initializeApp(this);

    // Abilita WebAuthn (Passkey) nella WebView quando androidx.webkit lo supporta.
    WebView webView = this.getBridge().getWebView();
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
      WebSettingsCompat.setWebAuthenticationSupport(webView.getSettings(), WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
    } else {
      Log.w("MainActivity", "WebView non supporta WebAuthn (androidx.webkit.WebViewFeature.WEB_AUTHENTICATION non disponibile su questo dispositivo)");
    }
  }
}
