/*
 * Hosts the Unity player, keeps its window in immersive fullscreen and offers public methods for
 * platform features. Fullscreen is applied from onCreate, onResume and focus gain. Listeners on
 * the decor view reapply it whenever insets or system UI visibility show the bars again, and three
 * boolean flags stop these paths from re-entering each other. Google sign-in passes an ID token to
 * Firebase Auth and reports through the login and logout listeners stored by the public calls, so
 * initGoogleAuth in onCreate must run before any of them. Other helpers schedule WorkManager
 * notifications (cancelled again on each resume), play haptics, export Unity player prefs as JSON,
 * share files and restart the process.
 */
package com.obsalia.merge.fashion.romance.story;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayerActivity;
import com.bribetec.wssdk.ws;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	private LoginListener mLoginListener;
	private LogoutListener mLogoutListener;
	private FirebaseAuth mAuth;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Request code that onActivityResult matches to recognise the result of the Google sign-in
	 * intent.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1001;
	/**
	 * Compares two equal literals, so this is always false and every fullscreen log call returns
	 * at once.
	 */
	private static final boolean FULLSCREEN_DEBUG_LOG_ENABLED = !TextUtils.equals("release", "release");
	private static final String FULLSCREEN_LOG_TAG = "MainActivityFullscreen";
	/**
	 * Legacy system UI flags used below API R: content is laid out behind both bars, both bars are
	 * hidden, and sticky immersive mode brings them back only briefly after a swipe.
	 */
	private static final int IMMERSIVE_FULLSCREEN_FLAGS =
		View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
		View.SYSTEM_UI_FLAG_FULLSCREEN |
		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	/**
	 * Set while ApplyFullscreen runs, so that an insets or visibility callback fired during the
	 * window changes cannot start a second apply.
	 */
	private boolean mApplyingFullscreen;
	/**
	 * Set while RecoverFullscreenIfNeeded is reapplying, which blocks nested recoveries from the
	 * listeners.
	 */
	private boolean mRecoveringFullscreenFromSystemBars;
	/**
	 * Guards RequestUnityContentRelayout against being re-entered while it asks for insets and
	 * layout.
	 */
	private boolean mRequestingFullscreenRelayout;
	private Handler mUsageHandler = null;
  
	/**
	 * Set by ensureTierVibrator, and only when the device has a vibrator and the API is at least
	 * Q; stays null otherwise.
	 */
	private android.os.Vibrator tierVibrator = null;
	/**
	 * Records that ensureTierVibrator has already run, so a failed lookup is not tried again on
	 * later calls.
	 */
	private boolean tierVibratorResolved = false;
	private android.os.VibrationEffect[] tierEffects = null;
	private Handler vibrateHandler = null;
	/**
	 * One prebuilt Runnable for each tier 0 to 3, so posting a haptic does not allocate a new
	 * task.
	 */
	private final Runnable[] vibrateTierTasks = new Runnable[4];
	/**
	 * Intent extra that recordNotificationClick reads to find which local notification opened the
	 * activity.
	 */
	private static String UNITY_NOTIFICATION_ID = "com.unity.NotificationID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listeners are installed before the first apply so that any bars appearing after this
		// point are caught and hidden again.
		InstallFullscreenVisibilityListener();
		FullScreen("onCreate");
		SetDefaultLanguage();
		// Covers a cold start from a notification tap; a tap while the activity is already running
		// arrives through onNewIntent instead.
		recordNotificationClick(getIntent());

		// Creates mGoogleSignInClient and mAuth. The sign-in, logout and user getters all
		// dereference these, so they fail if called before onCreate.
		initGoogleAuth();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			// getResult below throws ApiException when sign-in failed or was cancelled, and that
			// error goes to the login listener instead of the Firebase step.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// Google Sign In was successful, authenticate with Firebase
				GoogleSignInAccount account = task.getResult(ApiException.class);
				String idToken = account.getIdToken();
				firebaseAuthWithGoogle(idToken);
			} catch (ApiException e) {
				if (mLoginListener != null) mLoginListener.onLoginError(e.toString());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		recordNotificationClick(intent);
	}

	/**
	 * Missing extras read as 0, so only intents carrying a positive notification id produce an
	 * event. The id is wrapped as {"notification_id": id} and handed to ws.INSTANCE.logEvent, and
	 * any failure is swallowed.
	 */
	private void recordNotificationClick(Intent intent) {
		int notificationId = intent.getIntExtra(UNITY_NOTIFICATION_ID, 0);
		if (notificationId <= 0) return;
		try {
			JSONObject parameters = new JSONObject();
			parameters.put("notification_id", notificationId);
			ws.INSTANCE.logEvent("game_app_local_notification_click", parameters.toString());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads the device-wide configuration from the system resources, not this app's, and makes its
	 * first locale the JVM default. An empty locale list leaves the default as it was.
	 */
	private void SetDefaultLanguage() {
		Configuration configuration = Resources.getSystem().getConfiguration();
		if (configuration == null) return;
		LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(configuration);
		if (localeListCompat.size() == 0) return;
		Locale locale = localeListCompat.get(0);
		Locale.setDefault(locale);
	}

	private void FullScreen(String reason) {
		ApplyFullscreen(reason, true);
	}

	/**
	 * The requestLayout argument is false only on the recovery path. That keeps a recovery started
	 * from the insets listener from calling requestApplyInsets, which would dispatch insets to
	 * that listener again.
	 */
	private void ApplyFullscreen(String reason, boolean requestLayout) {
		if (mApplyingFullscreen) {
			LogFullscreenState(reason + ": skipped applying", null, null, null);
			return;
		}
		Window window = getWindow();
		if (window == null) {
			LogFullscreenState(reason + ": skipped no window", null, null, null);
			return;
		}
		View decorView = window.getDecorView();
		if (decorView == null) {
			LogFullscreenState(reason + ": skipped no decor", window, null, null);
			return;
		}
		LogFullscreenState(reason + ": before", window, decorView, null);
		mApplyingFullscreen = true;
		try {
			// From API R the bars are hidden through WindowInsetsController, and the window draws
			// edge to edge behind transparent, non-scrimmed bars. Older APIs, or a missing
			// controller, fall back to the legacy flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				window.setDecorFitsSystemWindows(false);
				window.setStatusBarColor(Color.TRANSPARENT);
				window.setNavigationBarColor(Color.TRANSPARENT);
				window.setNavigationBarContrastEnforced(false);

				WindowInsetsController insetsController = window.getInsetsController();
				if (insetsController != null) {
					// A value of 0 under the LIGHT_NAVIGATION_BARS mask clears that appearance, so
					// the navigation bar uses light icons for a dark background.
					insetsController.setSystemBarsAppearance(
							0,
							WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
					// With this behaviour, a swipe shows the bars only for a moment instead of
					// bringing them back for good.
					insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
					insetsController.hide(WindowInsets.Type.systemBars());
				} else {
					ApplyLegacyFullscreen(window, decorView);
				}
			} else {
				ApplyLegacyFullscreen(window, decorView);
			}
		} finally {
			if (requestLayout) {
				RequestUnityContentRelayout(decorView);
			}
			mApplyingFullscreen = false;
			LogFullscreenState(reason + ": after", window, decorView, null);
		}
	}

	private void ApplyLegacyFullscreen(Window window, View decorView) {
		window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		decorView.setSystemUiVisibility(IMMERSIVE_FULLSCREEN_FLAGS);
	}

	/**
	 * Asks the decor view to recompute insets and layout, then relayouts the Unity player view so
	 * it resizes to the area that is now free of bars.
	 */
	private void RequestUnityContentRelayout(View decorView) {
		if (mRequestingFullscreenRelayout) return;
		mRequestingFullscreenRelayout = true;
		try {
			decorView.requestApplyInsets();
			decorView.requestLayout();
			if (mUnityPlayer != null) mUnityPlayer.requestLayout();
		} finally {
			mRequestingFullscreenRelayout = false;
		}
	}

	private void InstallFullscreenVisibilityListener() {
		Window window = getWindow();
		if (window == null) return;
		View decorView = window.getDecorView();
		if (decorView == null) return;
		LogFullscreenState("install listeners", window, decorView, null);
		// On older APIs this fires when the user swipes the bars in. It passes null insets, so
		// NeedsFullscreenRecovery falls back to checking the system UI flags.
		decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
			LogFullscreenState("systemUiVisibilityChanged visibility=" + visibility, getWindow(), decorView, null);
			RecoverFullscreenIfNeeded("systemUiVisibilityChanged", decorView, null);
		});
		// The insets are returned as received; this listener only watches for visible bars and
		// reapplies fullscreen.
		decorView.setOnApplyWindowInsetsListener((view, insets) -> {
			LogFullscreenState("windowInsetsChanged", getWindow(), view, insets);
			RecoverFullscreenIfNeeded("windowInsetsChanged", view, insets);
			return insets;
		});
	}

	private void RecoverFullscreenIfNeeded(String reason, View decorView, WindowInsets insets) {
		// Returns early when nothing is visible or when an apply or recovery is already running,
		// which stops the window changes made here from looping back through the listeners.
		if (!NeedsFullscreenRecovery(decorView, insets) || mApplyingFullscreen || mRecoveringFullscreenFromSystemBars) return;
		mRecoveringFullscreenFromSystemBars = true;
		try {
			LogFullscreenRecovery(reason, decorView);
			ApplyFullscreen(reason + ": recovering", false);
		} finally {
			mRecoveringFullscreenFromSystemBars = false;
		}
	}

	private void LogFullscreenRecovery(String reason, View decorView) {
		if (!FULLSCREEN_DEBUG_LOG_ENABLED) return;
		Log.i(FULLSCREEN_LOG_TAG, "recovering fullscreen from " + reason
				+ " api=" + Build.VERSION.SDK_INT
				+ " systemUi=" + decorView.getSystemUiVisibility());
	}

	/**
	 * With insets on API R or later, either bar being visible means recovery is needed. Otherwise
	 * both FULLSCREEN (4) and HIDE_NAVIGATION (2) must be set: a visibility of 4 masks to 4, which
	 * is not 6, so it returns true.
	 */
	private boolean NeedsFullscreenRecovery(View decorView, WindowInsets insets) {
		if (decorView == null) return false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
			return insets.isVisible(WindowInsets.Type.navigationBars())
					|| insets.isVisible(WindowInsets.Type.statusBars());
		} else {
			int visibility = decorView.getSystemUiVisibility();
			int requiredFlags = View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			return (visibility & requiredFlags) != requiredFlags;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LogFullscreenState("onWindowFocusChanged hasFocus=" + hasFocus, getWindow(), getWindowDecorView(), null);
		// Only on gaining focus: after a dialog or another window closes, the bars may have been
		// shown again.
		if (hasFocus) {
			FullScreen("onWindowFocusChanged");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		FullScreen("onResume");

		// cancel all notification workers
		WorkManager instance = WorkManager.getInstance(getApplicationContext());
		instance.cancelAllWorkByTag("notification");

		ws.INSTANCE.checkAndRequestNotificationPermission(this, "post_notification", false);
	}

	private View getWindowDecorView() {
		Window window = getWindow();
		if (window == null) return null;
		return window.getDecorView();
	}

	/**
	 * Missing window or decor arguments are filled in from the activity. A missing decor logs a
	 * system UI value of -1, and insets details are added only on API R or later.
	 */
	private void LogFullscreenState(String reason, Window window, View decorView, WindowInsets insets) {
		if (!FULLSCREEN_DEBUG_LOG_ENABLED) return;
		if (window == null) {
			window = getWindow();
		}
		if (decorView == null && window != null) {
			decorView = window.getDecorView();
		}
		View rootView = decorView == null ? null : decorView.getRootView();
		boolean decorFullscreenFlag = window != null && (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
		int systemUiVisibility = decorView == null ? -1 : decorView.getSystemUiVisibility();

		String insetsInfo = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
			insetsInfo = " navVisible=" + insets.isVisible(WindowInsets.Type.navigationBars())
					+ " statusVisible=" + insets.isVisible(WindowInsets.Type.statusBars());
		}

		Log.i(FULLSCREEN_LOG_TAG,
				reason
						+ " api=" + Build.VERSION.SDK_INT
						+ " hasFocus=" + hasWindowFocus()
						+ " fullscreenFlag=" + decorFullscreenFlag
						+ " systemUi=" + systemUiVisibility
						+ insetsInfo
						+ " decor=" + FormatViewSize(decorView)
						+ " root=" + FormatViewSize(rootView)
						+ " unity=" + FormatViewSize(mUnityPlayer));
	}

	/**
	 * Formats a view as laid-out size, then measured size, then padding, for example
	 * "1080x2400/1080x2400 padding=0,0,0,0"; a null view gives "null".
	 */
	private String FormatViewSize(View view) {
		if (view == null) return "null";
		return view.getWidth() + "x" + view.getHeight()
				+ "/" + view.getMeasuredWidth() + "x" + view.getMeasuredHeight()
				+ " padding=" + view.getPaddingLeft() + "," + view.getPaddingTop() + ","
				+ view.getPaddingRight() + "," + view.getPaddingBottom();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The permission result is passed on to ws.INSTANCE after the framework has handled it.
		ws.INSTANCE.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		Log.i("wssdk", "Receive Request Permissions Result");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * The condition compares equal literals and is always false, so this never logs.
	 */
	private void log(String s) {
		if (!TextUtils.equals("release", "release"))
			Log.v("facebook", s);
	}


	/**
	 * Requests review info and then launches the in-app review flow. Neither the failure branch
	 * nor the completion callback reports anything, so the caller cannot tell whether a review
	 * dialog was shown.
	 */
	public void ScoreInApp() {
		ReviewManager manager = ReviewManagerFactory.create(this);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We got the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
				flow.addOnCompleteListener(task2 -> {
					// The flow has finished; the result is ignored.
				});
			} else {
				// There was some problem, continue regardless of the result.
			}
		});
	}

	public void JumpToGPStore() {
		String appPkg = getPackageName();
		try {
			if (!TextUtils.isEmpty(appPkg)) {
				Uri uri = Uri.parse("market://details?id=" + appPkg);
				log("appPkg=" + appPkg);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage("com.android.vending");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				safedk_MainActivity_startActivity_55d38d47368373b570b75a6f3a100274(this, intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void RecordInAppPurchase(String productId, float amount, String currency) {
	}

	public boolean UseTestConfig() {
		return !TextUtils.equals("release", "release");
	}
	public void RecordSend() {
	}
	/**
	 * Parses a JSON object into a map. String values that themselves parse as JSON objects become
	 * nested maps, and others stay strings. For {"a":"{\"b\":1}","c":"x"}, a maps to {b=1} and c
	 * stays "x". Input that is not an object returns null.
	 */
	private Map<String, Object> JsonToMap(String jsonStr){
		JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(jsonStr);
			Iterator<String> iter = jsonObj.keys();
			Map<String, Object> data = new HashMap<>();
			String key;
			Object value;
			Map<String, Object> result;
			while(iter.hasNext()){
			    key = iter.next();
			    value = jsonObj.get(key);
				// string values holding JSON objects are converted recursively
				if(value instanceof String){
					result = JsonToMap((String)value);
					if(result!=null){
						data.put(key, result);
					}
					else{
						data.put(key, value);
					}
				}
				else{
					data.put(key, value);
				}
			}
			return data;
        } 
		catch (JSONException e) {
        }
		return null;
	}

	/**
	 * Reads the named key from the Firebase Remote Config singleton as a string.
	 */
	public String getABTestParam(String key){
		FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
		return remoteConfig.getString(key);
	}
    // Use the Google Mobile Ads User Messaging Platform (UMP) SDK to request consent
    // information.
    private void requestConsent() {
		//GDPR
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // First refreshes consent information. On success it shows the consent form if the UMP SDK
        // decides one is needed, and a callback with no error marks AppLovin consent as given.
        // Load and show errors are only logged.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            MainActivity.this,
                            loadAndShowError -> {
                                // Consent gathering failed.
                                if (loadAndShowError != null) {
                                    Log.w("GDPR", String.format("show consent error %s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                    return;
                                }

								Log.i("GDPR", "consent received");
								// set has user consent to true
								AppLovinPrivacySettings.setHasUserConsent(true, MainActivity.this);
                            }
                    );
                },
                requestConsentError -> {
                    // Consent gathering failed.
                    Log.w("GDPR", String.format("load consent error %s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });
    }

	public void showApplovinDebugger() {
		AppLovinSdk.getInstance(this).showMediationDebugger();
	}

	public boolean isApplovinInitialized() {
		return AppLovinSdk.getInstance(this).isInitialized();
	}

	/**
	 * The listener is stored before the intent starts. The result returns through onActivityResult
	 * and firebaseAuthWithGoogle, and the launch is posted to the UI thread so any thread may call
	 * this.
	 */
	public void loginByGoogle(LoginListener listener) {
		this.mLoginListener = listener;
		runOnUiThread(() -> safedk_MainActivity_startActivityForResult_8b966f5a628dabdea5676155add5bdda(this,
				mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN));
	}

	/**
	 * Firebase is signed out at once. The listener is told only after the asynchronous Google
	 * client sign-out succeeds or fails.
	 */
	public void logoutByGoogle(LogoutListener listener) {
		this.mLogoutListener = listener;
		runOnUiThread(() -> {
			mAuth.signOut();
			mGoogleSignInClient.signOut()
					.addOnSuccessListener(unused -> this.mLogoutListener.onLogout())
					.addOnFailureListener(e -> this.mLogoutListener.onLogoutError(e.toString()));
		});
	}
	private void initGoogleAuth() {
		// The requested ID token uses the default web client id resource; onActivityResult passes
		// that token on to Firebase as a credential.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().requestId().build();
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
		mAuth = FirebaseAuth.getInstance();
	}

	/**
	 * Returns the Firebase uid of the signed-in user, or an empty string when nobody is signed in.
	 */
	public String getFirebaseUserId() {
		FirebaseUser currentUser = mAuth.getCurrentUser();
		if (currentUser != null) {
			return currentUser.getUid();
		}
		return "";
	}

	public String getFirebaseUserName() {
		FirebaseUser currentUser = mAuth.getCurrentUser();
		if (currentUser != null) {
			return currentUser.getDisplayName();
		}
		return "";
	}

	/**
	 * Walks the provider entries in order and returns the first non-empty email. The result is
	 * empty when the user is signed out or no provider has an email.
	 */
	public String getGoogleEmail() {
		FirebaseUser currentUser = mAuth.getCurrentUser();
		if (currentUser != null) {
			for (UserInfo userInfo : currentUser.getProviderData()) {
				String providerEmail = userInfo.getEmail();
				if (!TextUtils.isEmpty(providerEmail)) {
					return providerEmail;
				}
			}
		}
		return "";
	}

	public String getGoogleDisplayName() {
		FirebaseUser currentUser = mAuth.getCurrentUser();
		if (currentUser != null) {
			for (UserInfo userInfo : currentUser.getProviderData()) {
				String providerName = userInfo.getDisplayName();
				if (!TextUtils.isEmpty(providerName)) {
					return providerName;
				}
			}
		}
		return "";
	}

	private void firebaseAuthWithGoogle(String idToken) {
		AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
		// Passing the activity ties the listener to its lifecycle. Every outcome reaches the
		// stored login listener, and a success with no current user is reported as an error.
		mAuth.signInWithCredential(credential).addOnCompleteListener(MainActivity.this, task -> {
			if (mLoginListener != null) {
				if (task.isSuccessful()) {
					// Sign in success, notify the listener
					FirebaseUser user = mAuth.getCurrentUser();
					if (user != null) {
						mLoginListener.onLogin();
					}
					else mLoginListener.onLoginError("null user after auth");
				} else {
					// If sign in fails, report the error to the listener.
					Exception e = task.getException();
					if (e != null) mLoginListener.onLoginError(e.toString());
					else mLoginListener.onLoginError("null exception");
				}
			}
		});
	}

	/**
	 * scheduledTime is in epoch seconds and the delay is measured from now: at now = 1000 and
	 * scheduledTime = 1600 the worker runs after 600 s. Because of KEEP, a pending request with
	 * the same id wins and the new one is dropped.
	 */
	public void scheduleNotificationByWorker(int id, String title, String message, long scheduledTime) {
		WorkManager instance = WorkManager.getInstance(getApplicationContext());
		Map<String, Object> data = new HashMap<>();
		data.put("id", id);
		data.put("title", title);
		data.put("message", message);
		Data inputData = new Data.Builder().putAll(data).build();

		long nowTimestampS = System.currentTimeMillis() / 1000;

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
				.setInputData(inputData)
				.addTag("notification")
				.setInitialDelay(scheduledTime - nowTimestampS, TimeUnit.SECONDS)
				.build();

		instance.enqueueUniqueWork("Notification" + id, ExistingWorkPolicy.KEEP, workRequest);
	}

	/**
	 * Reads the Unity player prefs file named from the package plus ".v2.playerprefs". Keys and
	 * string values are URL-decoded, so "high%20score" becomes "high score". Ints and floats are
	 * copied as they are, and any other stored type is left out of the JSON.
	 */
	public String readPlayerPrefs() {
		SharedPreferences prefs = this.getSharedPreferences(getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

		Map<String, ?> map = prefs.getAll();
		JSONObject json = new JSONObject();

		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = Uri.decode(entry.getKey());
			Object value = entry.getValue();

			try {
				if (value instanceof String) {
					json.put(key, Uri.decode((String) value));
				}
				else if (value instanceof Integer) {
					json.put(key, ((Integer) value).intValue());
				}
				else if (value instanceof Float) {
					json.put(key, ((Float) value).floatValue());
				}
			} catch (JSONException ignored) {
			}
		}

		return json.toString();
	}

	/**
	 * Starts the activity in a fresh task that replaces the current one, then finishes and kills
	 * this process, so the game starts again in a new process.
	 */
	public void restartGame() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		safedk_MainActivity_startActivity_55d38d47368373b570b75a6f3a100274(this, intent);

		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Plays a predefined click (0), tick (1) or heavy click (2) on API Q or later; any other
	 * value, or an older API, does nothing.
	 */
	public void Vibrate(int effect) {
		Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// click, tick, heavy click
			if (effect == 0) vibe.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
			else if (effect == 1) vibe.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK));
			else if (effect == 2) vibe.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
		}
	}
	/**
	 * On API O or later this plays a one-shot effect with the given strength. Older APIs ignore
	 * the amplitude and vibrate only for the duration in milliseconds.
	 */
	public void Vibrate(long duration, int amplitude) {
		Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibe.vibrate(VibrationEffect.createOneShot(duration, amplitude));
		}
		else vibe.vibrate(duration);
	}

	/*
	 * Tiered haptics: tiers 0 and 1 play a tick, tier 2 a click and tier 3 a
	 * heavy click, all as predefined VibrationEffects.
	 *
	 * The Vibrator, effects and handler are resolved lazily on first use.
	 */
	private boolean ensureTierVibrator() {
		// The result is cached: a device below Q, with no vibrator or with a failed setup stays
		// disabled for the life of the activity.
		if (tierVibratorResolved) return tierVibrator != null;
		tierVibratorResolved = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
		try {
			android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (v == null || !v.hasVibrator()) return false;
			tierEffects = new android.os.VibrationEffect[4];
			tierEffects[0] = android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_TICK);
			tierEffects[1] = android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_TICK);
			tierEffects[2] = android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_CLICK);
			tierEffects[3] = android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_HEAVY_CLICK);
			vibrateHandler = new Handler(getMainLooper());
			for (int i = 0; i < 4; i++) {
				final int tier = i;
				vibrateTierTasks[i] = new Runnable() {
					@Override
					public void run() { playTier(tier); }
				};
			}
			tierVibrator = v;
		} catch (Exception e) {
			tierVibrator = null;
		}
		return tierVibrator != null;
	}

	private void playTier(int tier) {
		try {
			tierVibrator.vibrate(tierEffects[tier]);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Tiers outside 0 to 3 are ignored. The effect plays through the main-thread handler, so this
	 * may be called from any thread.
	 */
	public void VibrateTier(int tier) {
		if (tier < 0 || tier > 3) return;
		if (!ensureTierVibrator()) return;
		vibrateHandler.post(vibrateTierTasks[tier]);
	}

	/**
	 * Posts the same tier task twice, the second 5 ms after the first, to give a double pulse.
	 */
	public void VibrateTierDouble(int tier) {
		if (tier < 0 || tier > 3) return;
		if (!ensureTierVibrator()) return;
		vibrateHandler.post(vibrateTierTasks[tier]);
		vibrateHandler.postDelayed(vibrateTierTasks[tier], 5);
	}

	public void testLog(String tag, String message) {
		Log.e(tag, message);
	}
	/**
	 * Returns the free space on the data partition in whole MiB, with the remainder dropped:
	 * 5,368,709,120 bytes gives 5120. Any failure returns -1.
	 */
	public long GetFreeDiskSpace() {
		try {
			File internalStorage = Environment.getDataDirectory();
			StatFs statFs = new StatFs(internalStorage.getPath());
			return statFs.getAvailableBytes() / (1024L * 1024L);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}

	/*
	 * Shares a file via FileProvider and the Android share sheet.
	 */
	public void shareFile(String path, String mimeType) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				Log.e("MainActivity", "shareFile: file not found: " + path);
				return;
			}

			// The authority is the package name plus ".provider". getUriForFile throws when no
			// FileProvider with that authority covers the path, and the catch below logs it.
			Uri uri = FileProvider.getUriForFile(
					this,
					getApplicationContext().getPackageName() + ".provider",
					file);

			Intent intent = new Intent(Intent.ACTION_SEND);
			String type = (mimeType == null || mimeType.isEmpty()) ? "application/octet-stream" : mimeType;
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// Read permission on the content URI is granted to whichever app the user picks in the
			// chooser.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			safedk_MainActivity_startActivity_55d38d47368373b570b75a6f3a100274(this, Intent.createChooser(intent, "Export Database"));
		}
		catch (Throwable e) {
			Log.e("MainActivity", "shareFile failed: " + e.getMessage());
			e.printStackTrace();
		}
	}



	public void trackAdRevenueByAdjust(double amount, String networkName, String adUnitId, String format) {
}
	public String getAdjustCampaign() {
		return null;
	}

	public void recordUsageByType(String type, String param, String data) {
	}

	/**
	 * Logs the call and then starts the activity for a result. A null intent is dropped without
	 * starting anything.
	 */
	public static void safedk_MainActivity_startActivityForResult_8b966f5a628dabdea5676155add5bdda(MainActivity activity, Intent intent, int requestCode) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/obsalia/merge/fashion/romance/story/MainActivity;->startActivityForResult(Landroid/content/Intent;I)V");
		if (intent == null) {return;}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Logs the call and then starts the activity; a null intent is ignored.
	 */
	public static void safedk_MainActivity_startActivity_55d38d47368373b570b75a6f3a100274(MainActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/obsalia/merge/fashion/romance/story/MainActivity;->startActivity(Landroid/content/Intent;)V");
		if (intent == null)
		{return;}
		activity.startActivity(intent);
	}
}
