/*
 * Drives the Passkey Capacitor plugin end to end under Robolectric. Each test launches the app
 * through Host, posts plugin calls into the bridge as the web side would, and polls the WebView
 * for the answer the bridge evaluates back. The answers come from the stubs' PasskeyProvider,
 * which keeps its passkeys in a static list. Each test therefore uses its own site names, so a
 * passkey left by another test can't match by rp id. The tests check that create makes a fresh
 * credential carrying the request's challenge, that get returns a signature verifying under the
 * key create returned, and the errors for a missing requestJson or an unknown site.
 */
package it.syvovel.passkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import it.syvovel.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PasskeyPluginTest {

  /**
   * Static, so callback ids keep rising across tests; call matches answers by id, so an answer
   * left from an earlier call is never taken for the current one.
   */
  private static int lastCallbackId;
  private WebView webView;

  @Before
  public void launch() throws Exception {
    // Each test gets a fresh activity, and with it the bridge whose WebView call posts into and
    // reads from.
    webView = ((com.getcapacitor.BridgeActivity) Host.launch()).getBridge().getWebView();
  }

  @Test
  public void createAnswersWithANewPasskeyForTheRequestsChallenge() throws Exception {
    // Same site, two distinct challenges: the differing ids show that each create makes a new
    // passkey instead of handing back the one already kept for the site.
    JSONObject first = response(call("create", creationOptions("create.example", "Y2hhbGxlbmdlLTE")));
    JSONObject second = response(call("create", creationOptions("create.example", "Y2hhbGxlbmdlLTI")));

    // clientDataJSON is base64url-encoded JSON, and its challenge must echo the request's
    // challenge string unchanged.
    JSONObject clientData = decodeJson(first.getJSONObject("response").getString("clientDataJSON"));
    assertEquals("webauthn.create", clientData.getString("type"));
    assertEquals("Y2hhbGxlbmdlLTE", clientData.getString("challenge"));
    assertNotEquals(first.getString("id"), second.getString("id"));
  }

  @Test
  public void getSignsForEachSiteWithThePasskeyThatCreateMadeThere() throws Exception {
    // With two sites in turn, the second get must pick its own site's passkey, because the
    // provider filters by rpId and allowCredentials.
    for (String site : new String[] {"one.example", "two.example"}) {
      JSONObject created = response(call("create", creationOptions(site, "cmVnaXN0ZXI")));
      // The challenge is the site name base64url-encoded, so the two gets carry different
      // challenges. allowCredentials names only the passkey just created.
      JSONObject requestOptions = new JSONObject().put("rpId", site)
          .put("challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(site.getBytes(StandardCharsets.UTF_8)))
          .put("allowCredentials", new JSONArray().put(new JSONObject().put("type", "public-key").put("id", created.getString("id"))));
      JSONObject got = response(call("get", new JSONObject().put("requestJson", requestOptions.toString())));

      assertEquals(created.getString("id"), got.getString("id"));
      JSONObject response = got.getJSONObject("response");
      byte[] clientDataJson = decode(response.getString("clientDataJSON"));
      JSONObject clientData = new JSONObject(new String(clientDataJson, StandardCharsets.UTF_8));
      assertEquals("webauthn.get", clientData.getString("type"));
      assertEquals(requestOptions.getString("challenge"), clientData.getString("challenge"));
      byte[] authenticatorData = decode(response.getString("authenticatorData"));

      // publicKey holds the X.509 SubjectPublicKeyInfo encoding that the provider takes from
      // getEncoded, so X509EncodedKeySpec rebuilds the EC key from it.
      PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(decode(created.getJSONObject("response").getString("publicKey"))));
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(publicKey);
      // The signed data is authenticatorData followed by the SHA-256 of clientDataJSON, the order
      // the provider signs in. Swapping these two updates would make verify return false.
      verifier.update(authenticatorData);
      verifier.update(sha256(clientDataJson));
      assertTrue(verifier.verify(decode(response.getString("signature"))));
    }
  }

  @Test
  public void callsRejectWithoutRequestJsonOrWithoutAPasskeyForTheSite() throws Exception {
    for (String method : new String[] {"create", "get"}) {
      JSONObject answer = call(method, new JSONObject());
      assertFalse(answer.getBoolean("success"));
      assertEquals("requestJson mancante", answer.getJSONObject("error").getString("message"));
    }

    // No passkey was ever created for nopasskey.example, so the provider answers
    // NoCredentialException. The test expects that exception's type string as both the error code
    // and the message.
    JSONObject requestOptions = new JSONObject().put("challenge", "Y2hhbGxlbmdl").put("rpId", "nopasskey.example");
    JSONObject error = call("get", new JSONObject().put("requestJson", requestOptions.toString())).getJSONObject("error");
    assertEquals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", error.getString("code"));
    assertEquals("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", error.getString("message"));
  }

  /**
   * Builds minimal creation options with ES256 (COSE -7) as the only algorithm. The plugin takes
   * them as a JSON string under requestJson, not as a nested object.
   */
  private static JSONObject creationOptions(String site, String challenge) throws Exception {
    JSONObject options = new JSONObject()
        .put("challenge", challenge)
        .put("rp", new JSONObject().put("id", site).put("name", site))
        .put("user", new JSONObject().put("id", "dXNlci0x").put("name", "user@" + site).put("displayName", "User"))
        .put("pubKeyCredParams", new JSONArray().put(new JSONObject().put("type", "public-key").put("alg", -7)));
    return new JSONObject().put("requestJson", options.toString());
  }

  // Does the web side's part as Capacitor's JS does: posts the call to the bridge's message handler,
  // then reads the answer that the bridge evaluates in the WebView.
  private JSONObject call(String method, JSONObject options) throws Exception {
    // Pre-increment, so the first call in the class uses id "1".
    String callbackId = String.valueOf(++lastCallbackId);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", callbackId).put("pluginId", "Passkey").put("methodName", method).put("options", options)
        .toString());
    String prefix = "window.Capacitor.fromNative(";
    // Up to 500 rounds of running every looper's queued work and then sleeping 10 ms, which gives
    // the provider's executor and the bridge roughly five seconds to answer before the call fails.
    for (int i = 0; i < 500; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        shadowOf(looper).idle();
      }
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        // Strips the prefix and the closing parenthesis, so "window.Capacitor.fromNative({...})"
        // leaves just "{...}" to parse.
        JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        // A script answering another callback is skipped and polling goes on.
        if (answer.getString("callbackId").equals(callbackId)) {
          return answer;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to Passkey." + method);
  }

  private static JSONObject response(JSONObject answer) throws Exception {
    // The whole answer is the assertion message, so a failed call shows the plugin's error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // responseJson arrives as a string inside data and must be parsed a second time.
    return new JSONObject(answer.getJSONObject("data").getString("responseJson"));
  }

  private static JSONObject decodeJson(String base64Url) throws Exception {
    return new JSONObject(new String(decode(base64Url), StandardCharsets.UTF_8));
  }

  /**
   * The URL decoder accepts input without padding, which matches the provider's unpadded encoding.
   */
  private static byte[] decode(String base64Url) {
    return Base64.getUrlDecoder().decode(base64Url);
  }

  private static byte[] sha256(byte[] data) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }
}
