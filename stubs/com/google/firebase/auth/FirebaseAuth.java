// Stand-in for Firebase Auth (com.google.firebase.auth): signs in with a Google credential by
// reading the account from its id token (no server); the user is kept until signOut.
package com.google.firebase.auth;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Sign-in decodes the token payload with no check and makes the uid locally, as the first 28 hex
 * digits of a UUID named from the sub, where Firebase verifies tokens on its servers and assigns
 * uids itself.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject claims;
        try {
            String[] parts = credential.idToken.split("\\.");
            claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed.", e));
        }
        String sub = claims.optString("sub");
        String uid = UUID.nameUUIDFromBytes(("google.com:" + sub).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
        FirebaseUser user = new FirebaseUser(uid, claims.optString("name", null), claims.optString("email", null));
        synchronized (this) {
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult() {
        });
    }
}
