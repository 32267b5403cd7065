// Host-side setup standing in for what a device has and Robolectric lacks: the current WebView
// package, the app's signing certificate (every installed app has one), and the device's passkey
// provider reached the way Credential Manager reaches one (framework credential service absent, the
// provider named in a service's meta-data). Then it launches the app's launcher activity as the
// device's launcher would.
package it.syvovel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;

public final class Host {

  private Host() {
  }

  public static Activity launch() throws ClassNotFoundException {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);

    Context context = RuntimeEnvironment.getApplication();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends Activity> activityClass =
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

    ServiceInfo provider = new ServiceInfo();
    provider.packageName = context.getPackageName();
    provider.name = PasskeyProvider.class.getName();
    provider.applicationInfo = context.getApplicationInfo();
    provider.metaData = new Bundle();
    provider.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyProvider.class.getName());
    shadowOf(context.getPackageManager()).addOrUpdateService(provider);
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
        new Signature[] {new Signature("cafe0123")};
    return activity;
  }
}
