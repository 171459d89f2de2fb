package com.obsalia.merge.fashion.romance.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in through MainActivity, with Firebase Auth. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void loginAndLogoutByGoogle() {
        MainActivity activity = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication()).get();
        Recorder recorder = new Recorder();
        activity.loginByGoogle(recorder);
        AppHarness.idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);
        // The id token is asked for the project's own web client id.
        String token = signIn.intent.getStringExtra("standin.signin.idToken");
        String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains(activity.getString(R.string.default_web_client_id)));

        activity.onActivityResult(signIn.requestCode, Activity.RESULT_OK, signIn.intent);
        AppHarness.idle();
        assertEquals(List.of("login"), recorder.calls);
        assertFalse(activity.getFirebaseUserId().isEmpty());
        assertEquals("Stand-in Player", activity.getFirebaseUserName());
        assertEquals("player@example.com", activity.getGoogleEmail());
        assertEquals("Stand-in Player", activity.getGoogleDisplayName());

        activity.logoutByGoogle(recorder);
        AppHarness.idle();
        assertEquals(List.of("login", "logout"), recorder.calls);
        assertEquals("", activity.getFirebaseUserId());
        assertEquals("", activity.getFirebaseUserName());
        assertEquals("", activity.getGoogleEmail());
        assertEquals("", activity.getGoogleDisplayName());
    }

    @Test
    public void canceledSignInReportsErrorAndOtherRequestsAreIgnored() {
        MainActivity activity = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication()).get();
        Recorder recorder = new Recorder();
        activity.loginByGoogle(recorder);
        AppHarness.idle();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;

        activity.onActivityResult(42, Activity.RESULT_OK, signIn);
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertEquals(1, recorder.calls.size());
        assertTrue(recorder.calls.get(0), recorder.calls.get(0).startsWith("loginError:")
                && recorder.calls.get(0).contains("ApiException"));
        assertEquals("", activity.getFirebaseUserId());
    }

    private static final class Recorder implements LoginListener, LogoutListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onLogin() { calls.add("login"); }
        @Override public void onLoginError(String msg) { calls.add("loginError:" + msg); }
        @Override public void onLogout() { calls.add("logout"); }
        @Override public void onLogoutError(String error) { calls.add("logoutError:" + error); }
    }
}
