package it.syvovel.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.getcapacitor.Bridge;
import com.google.firebase.FirebaseApp;

import it.syvovel.passkey.PasskeyPlugin;
import it.syvovel.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startBuildsTheBridgeWithPasskeyLoadsTheAppAndStartsFirebase() throws Exception {
    // The cast holds only while MainActivity is the manifest's launcher activity, because
    // Host.launch builds whatever activity that is.
    MainActivity activity = (MainActivity) Host.launch();

    Bridge bridge = activity.getBridge();
    assertTrue(bridge.getPlugin("Passkey").getInstance() instanceof PasskeyPlugin);
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    assertEquals("Security", activity.getString(R.string.app_name));
    assertEquals(activity.getString(R.string.google_app_id),
        FirebaseApp.getInstance().getOptions().getApplicationId());
    assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(
        log -> log.type == Log.WARN && log.msg.contains("WEB_AUTHENTICATION non disponibile")));
  }
}
