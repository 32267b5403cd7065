// Stand-in for the device's passkey provider (the platform's credential service or Google Play
// services), which cannot be had here. Credential Manager finds it by the class name in a service's
// androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data (see Host). It keeps an EC P-256 key pair
// per passkey for the life of the process, answers WebAuthn registration and authentication
// responses computed from each request, and signs as an authenticator does.
package it.syvovel.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class PasskeyProvider implements CredentialProvider {

  /** A passkey as the provider keeps it. */
  private static final class Passkey {
    final String id;
    final String rpId;
    final String userHandle;
    final KeyPair keyPair;
    int counter;

    Passkey(String id, String rpId, String userHandle, KeyPair keyPair) {
      this.id = id;
      this.rpId = rpId;
      this.userHandle = userHandle;
      this.keyPair = keyPair;
    }
  }

  private static final List<Passkey> KEPT = new ArrayList<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Context context;

  public PasskeyProvider(Context context) {
    this.context = context;
  }

  @Override
  public boolean isAvailableOnDevice() {
    // Always true, whereas the platform and Play services providers report whether they can serve
    // on the device.
    return true;
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    // No user prompt, and excludeCredentials and pubKeyCredParams are not read: every request gets
    // a new P-256 key even when a real provider would refuse. cancellationSignal is ignored too.
    try {
      JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      byte[] rawId = new byte[16];
      RANDOM.nextBytes(rawId);
      Passkey passkey = new Passkey(base64Url(rawId), options.getJSONObject("rp").getString("id"),
          options.getJSONObject("user").getString("id"), generator.generateKeyPair());
      synchronized (KEPT) {
        KEPT.add(passkey);
      }

      // This registration response carries no attestationObject or authenticatorData, both of
      // which a real provider's response includes.
      JSONObject response = new JSONObject()
          .put("clientDataJSON", base64Url(clientData("webauthn.create", options, request.getOrigin())))
          .put("publicKey", base64Url(passkey.keyPair.getPublic().getEncoded()))
          .put("publicKeyAlgorithm", -7);
      String json = credential(passkey, response).toString();
      executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
    } catch (JSONException | GeneralSecurityException e) {
      executor.execute(() -> callback.onError(new CreateCredentialUnknownException(e.getMessage())));
    }
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellationSignal, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    try {
      // Answers with the first kept passkey that matches, without letting the user choose or
      // verify, although the flags below claim user verification.
      for (CredentialOption option : request.getCredentialOptions()) {
        if (!(option instanceof GetPublicKeyCredentialOption)) {
          continue;
        }
        JSONObject options = new JSONObject(((GetPublicKeyCredentialOption) option).getRequestJson());
        Passkey passkey = find(options);
        if (passkey == null) {
          continue;
        }
        byte[] clientData = clientData("webauthn.get", options, request.getOrigin());
        int counter;
        synchronized (KEPT) {
          counter = ++passkey.counter;
        }
        byte[] authenticatorData = ByteBuffer.allocate(37)
            .put(sha256(passkey.rpId.getBytes(StandardCharsets.UTF_8)))
            .put((byte) 0x05) // user present, user verified
            .putInt(counter)
            .array();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(passkey.keyPair.getPrivate());
        signer.update(authenticatorData);
        signer.update(sha256(clientData));

        JSONObject response = new JSONObject()
            .put("clientDataJSON", base64Url(clientData))
            .put("authenticatorData", base64Url(authenticatorData))
            .put("signature", base64Url(signer.sign()))
            .put("userHandle", passkey.userHandle);
        String json = credential(passkey, response).toString();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
        return;
      }
      executor.execute(() -> callback.onError(new NoCredentialException()));
    } catch (JSONException | GeneralSecurityException e) {
      executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
    }
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
      Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    executor.execute(() -> callback.onResult(null));
  }

  // The kept passkey for options.rpId, restricted to options.allowCredentials when given.
  private static Passkey find(JSONObject options) throws JSONException {
    String rpId = options.getString("rpId");
    JSONArray allow = options.optJSONArray("allowCredentials");
    Set<String> allowed = new HashSet<>();
    for (int i = 0; allow != null && i < allow.length(); i++) {
      allowed.add(allow.getJSONObject(i).getString("id"));
    }
    synchronized (KEPT) {
      for (Passkey passkey : KEPT) {
        if (passkey.rpId.equals(rpId) && (allowed.isEmpty() || allowed.contains(passkey.id))) {
          return passkey;
        }
      }
    }
    return null;
  }

  private byte[] clientData(String type, JSONObject options, String requestOrigin)
      throws JSONException, GeneralSecurityException {
    return new JSONObject()
        .put("type", type)
        .put("challenge", options.getString("challenge"))
        .put("origin", requestOrigin != null ? requestOrigin : appOrigin())
        .toString().getBytes(StandardCharsets.UTF_8);
  }

  // A native app's WebAuthn origin: the hash of the calling app's signing certificate.
  private String appOrigin() throws GeneralSecurityException {
    try {
      android.content.pm.Signature[] signatures = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      return "android:apk-key-hash:" + base64Url(sha256(signatures[0].toByteArray()));
    } catch (PackageManager.NameNotFoundException e) {
      throw new GeneralSecurityException(e);
    }
  }

  private static JSONObject credential(Passkey passkey, JSONObject response) throws JSONException {
    return new JSONObject()
        .put("id", passkey.id)
        .put("rawId", passkey.id)
        .put("type", "public-key")
        .put("response", response);
  }

  private static byte[] sha256(byte[] data) throws GeneralSecurityException {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  private static String base64Url(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }
}
