// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): the client. Its sign-in
// intent carries, as extras, the stand-in account that the sign-in hands back as its result. The
// id token is an unsigned JWT-shaped token whose payload holds sub, email, name and aud.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID_TOKEN = "standin.signin.idToken";

    // The stand-in Google account.
    private static final String ACCOUNT_ID = "100000000000000000001";
    private static final String ACCOUNT_EMAIL = "player@example.com";
    private static final String ACCOUNT_NAME = "Stand-in Player";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        // The token holds the account; the options decide what is handed out.
        intent.putExtra(EXTRA_ID_TOKEN, options.serverClientId == null ? "" : idToken());
        return intent;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    private String idToken() {
        try {
            JSONObject payload = new JSONObject()
                    .put("sub", ACCOUNT_ID)
                    .put("name", ACCOUNT_NAME)
                    .put("aud", options.serverClientId);
            if (options.email) {
                payload.put("email", ACCOUNT_EMAIL);
            }
            return encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
