// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): entry points. The result of
// a sign-in is the sign-in intent itself (its extras carry the account); a null or foreign result
// intent means the user canceled.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(GoogleSignInClient.EXTRA_ID_TOKEN)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "sign-in canceled")));
        }
        String idToken = data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN);
        return Tasks.forResult(new GoogleSignInAccount(idToken == null || idToken.isEmpty() ? null : idToken));
    }
}
