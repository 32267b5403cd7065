/*
 * Exposes two Capacitor calls, create and get, that pass a WebAuthn JSON request string to the
 * Android Credential Manager to register a passkey or sign in with one, and resolve with the
 * response JSON. load sets up the manager and a main-thread executor that both calls use, so it
 * must run before either. Each call ends in one resolve or reject: a reject when requestJson is
 * absent, when the result has an unexpected type or when the Credential Manager reports an error,
 * and otherwise a resolve.
 */
package it.syvovel.passkey;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

@CapacitorPlugin(name = "Passkey")
public class PasskeyPlugin extends Plugin {

    /**
     * Created in load and shared by create and get; it is null until load runs.
     */
    private CredentialManager credentialManager;
    /**
     * Credential Manager callbacks are delivered on this main-thread executor, so each PluginCall
     * is settled on the main thread.
     */
    private Executor mainExecutor;

    @Override
    public void load() {
        credentialManager = CredentialManager.create(getContext());
        mainExecutor = ContextCompat.getMainExecutor(getContext());
    }

    @PluginMethod
    public void create(PluginCall call) {
        String requestJson = call.getString("requestJson");
        // Only null is rejected here; any other string, empty included, goes straight to the
        // request constructor.
        if (requestJson == null) {
            call.reject("requestJson mancante");
            return;
        }

        CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(requestJson);

        // getActivity() lets the system show its credential UI over the app; the null argument is
        // the cancellation signal, so the request cannot be cancelled from here.
        credentialManager.createCredentialAsync(getActivity(), request, null, mainExecutor,
                new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                    @Override
                    public void onResult(CreateCredentialResponse result) {
                        // Any response other than a public-key one rejects, naming the type it
                        // returned.
                        if (!(result instanceof CreatePublicKeyCredentialResponse)) {
                            call.reject("Risposta inattesa dal Credential Manager: " + result.getType());
                            return;
                        }
                        JSObject resolved = new JSObject();
                        resolved.put("responseJson",
                                ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson());
                        call.resolve(resolved);
                    }

                    @Override
                    public void onError(CreateCredentialException e) {
                        // The error type is used as the reject code and, through errorMessage,
                        // also as the message when the exception has none, so JavaScript then sees
                        // the same string in both.
                        call.reject(errorMessage(e.getErrorMessage(), e.getType()), e.getType(), e);
                    }
                });
    }

    @PluginMethod
    public void get(PluginCall call) {
        String requestJson = call.getString("requestJson");
        if (requestJson == null) {
            call.reject("requestJson mancante");
            return;
        }

        // Builds a request with a single public-key option from the caller's JSON, after the same
        // null check that create uses.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetPublicKeyCredentialOption(requestJson))
                .build();

        credentialManager.getCredentialAsync(getActivity(), request, null, mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        Credential credential = result.getCredential();
                        if (!(credential instanceof PublicKeyCredential)) {
                            call.reject("Credenziale inattesa dal Credential Manager: " + credential.getType());
                            return;
                        }
                        JSObject resolved = new JSObject();
                        resolved.put("responseJson", ((PublicKeyCredential) credential).getAuthenticationResponseJson());
                        call.resolve(resolved);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        call.reject(errorMessage(e.getErrorMessage(), e.getType()), e.getType(), e);
                    }
                });
    }

    // Falls back to the exception type when the error carries no message.
    private static String errorMessage(CharSequence errorMessage, String fallback) {
        return errorMessage != null ? errorMessage.toString() : fallback;
    }
}
