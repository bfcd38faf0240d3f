/*
 * Connects Google Sign-In to the current Unity player activity, using one fragment with no view to
 * launch the sign-in screen and receive its result. Initialize builds the shared static clients
 * from the client ID and caches any last signed-in account. Login reuses that account if it is
 * unexpired, or else adds the fragment and starts the sign-in intent. onActivityResult reports the
 * outcome to the callback that Login stored, then removes the fragment. LogOut clears the cached
 * account and signs out through the shared client.
 */
package com.alrebex.login;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public final class GoogleLogin extends Fragment
{
	private static final String TAG = "GoogleLogin";
	/**
	 * Created lazily by getInstance; this same object is the fragment that is added before each
	 * sign-in and removed after it.
	 */
	private static GoogleLogin instance = null;
	/**
	 * Static and shared: Initialize replaces these clients, and Login creates them if they are
	 * still null.
	 */
	public static GoogleApiClient mGoogleApiClient;
	public static GoogleSignInClient mGoogleSignInClient;
	private GoogleLoginCallback callback = null;
	private GoogleSignInAccount account = null;
	/**
	 * onActivityResult compares against this value to pick out the sign-in result from other
	 * activity results.
	 */
	private static final int RC_SIGN_IN = 5420830;
	/**
	 * Kept so that Login can rebuild the sign-in options when the clients were never built.
	 */
	private String clientID = "";
	public static GoogleLogin getInstance() {
		if (instance == null) {
			instance = new GoogleLogin();
		}

		return instance;
	}
	
	/**
	 * Returns an empty string when there is no account cached from Initialize or a completed
	 * sign-in.
	 */
	public String getAccountId() {
		if (this.account != null) {
			return this.account.getId();
		}
		else {
			return "";
		}
	}

	/**
	 * Returns 0 on success, -1 for an empty client ID or any thrown exception, -2 when there is no
	 * Unity activity, and -3 when there is no application context. The client ID is stored before
	 * the activity checks, so it is kept even when -2 or -3 is returned.
	 */
	public int Initialize(String clientID) {
		try {
			if (TextUtils.isEmpty(clientID)) {
				Log.e(TAG, "requestIdToken is empty ");
				return -1;
			}
			this.clientID = clientID;
			Activity unityActivity = UnityPlayer.currentActivity;
			if (unityActivity == null) {
				Log.e(TAG, "Unity player activity is null ");
				return -2;
			}
			Context unityContext = unityActivity.getApplicationContext();
			if (unityContext == null) {
				Log.e(TAG, "Unity player context is null ");
				return -3;
			}			
		
	        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestProfile()
					.requestScopes(new Scope("profile"))
					.requestIdToken(clientID)
					.requestServerAuthCode(clientID)
	                .build();
	        // The previous client is disconnected before it is replaced, so calling Initialize
	        // again leaves only one connected client.
	        if (mGoogleApiClient != null) {
	        	mGoogleApiClient.disconnect();
	        }
	        mGoogleApiClient = new GoogleApiClient.Builder(unityContext).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
			mGoogleApiClient.connect();

	        mGoogleSignInClient = GoogleSignIn.getClient(unityContext ,gso);

	        // May be null; Login uses a cached account to skip the sign-in screen.
	        this.account = GoogleSignIn.getLastSignedInAccount(unityContext);

			return 0;		
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "GoogleSignIn.initialize error " + e);
			return -1;
		}
	}

	public void Login(final GoogleLoginCallback callback) {
		try {
			// Stored first, so every failure path below and the later onActivityResult can report
			// to it.
			this.callback = callback;

			Activity unityActivity = UnityPlayer.currentActivity;
			if (unityActivity == null) {
				Log.e(TAG, "Unity player activity is null ");
				this.callback.onGoogleLoginFailure("GoogleSignIn Unity player activity is null!");
				return;
			}
			Context unityContext = unityActivity.getApplicationContext();
			if (unityContext == null) {
				Log.e(TAG, "Unity player context is null ");
				this.callback.onGoogleLoginFailure("GoogleSignIn Unity player context is null!");
				return;
			}
			if (mGoogleApiClient == null || mGoogleSignInClient == null) {
				// Unlike the options in Initialize, these options also request the email address.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestProfile()
						.requestScopes(new Scope("profile"))
						.requestIdToken(this.clientID)
						.requestServerAuthCode(this.clientID)
						.requestEmail().build();
		        mGoogleApiClient = new GoogleApiClient.Builder(unityContext)
		        .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
				mGoogleApiClient.connect();

		        mGoogleSignInClient = GoogleSignIn.getClient(unityContext ,gso);
			}

			// An unexpired cached account succeeds immediately, without showing any UI.
			if (this.account != null && !this.account.isExpired()) {
				//Already logged in
				callback.onGoogleLoginSuccess(this.account.getId());
				return ;
			}

			showLoginFragment();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "logIn error " + e);
			this.callback.onGoogleLoginFailure("Error in GoogleSignIn.logIn: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "GoogleLogin.onActivityResult: " + requestCode + " " + resultCode);

		// Results with any other request code are only passed on to super.
		if (requestCode == RC_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
	        try {
	            // getResult throws ApiException when sign-in failed; the catch below sorts that
	            // into cancel or failure.
	            this.account = task.getResult(ApiException.class);
				Log.d(TAG, "GoogleSignIn.onActivityResult  googleID:" + account.getId() + "email: " + account.getEmail());
				if (this.callback != null) {
					this.callback.onGoogleLoginSuccess(account.getId());
				}
	        } catch (ApiException e) {
	        	// Status codes 16, 12501 and 10 are reported as a cancel
	        	if (e.getStatusCode() == CommonStatusCodes.CANCELED || e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED || e.getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR)
	            {
					if (this.callback != null) {
						this.callback.onGoogleLoginCanceled("Google login cancel statusCode=" + e.getStatusCode());
					}
	            }
	            else
				{
	            	Log.w(TAG, "GoogleLogin.onActivityResult onActivityResult ApiException", e);
					if (this.callback != null) {
						this.callback.onGoogleLoginFailure("Google sign-in failed with ApiException=" + e.getStatus() + " caused by " + e.getMessage());
					}
				}
	        }
			finally {
				try {
					// The fragment is removed whatever the outcome. commitAllowingStateLoss lets
					// the removal go through even after the activity has saved its state.
					UnityPlayer.currentActivity.getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				}
				catch (Exception e) {
			        e.printStackTrace();
					Log.e(TAG, "onActivityResult error " + e);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* Private methods */
	private void showLoginFragment() {
		Activity unityActivity = UnityPlayer.currentActivity;
		if (unityActivity == null) {
			Log.e(TAG, "Unity player activity is null ");
            if (this.callback != null) {
                this.callback.onGoogleLoginFailure("GoogleSignIn Unity player activity is null!");
            }
			return;
		}

		// This needs mGoogleSignInClient to be non-null, which Login makes sure of before it calls
		// here.
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();

        FragmentTransaction fragmentTransaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        fragmentTransaction.add(this, "CMLogin");
        fragmentTransaction.commit();
		// On the UI thread, the pending add is executed first so that the fragment is attached
		// before startActivityForResult is called; a detached fragment cannot start an activity.
		unityActivity.runOnUiThread(() -> {
			UnityPlayer.currentActivity.getFragmentManager().executePendingTransactions();
			startActivityForResult(signInIntent, RC_SIGN_IN);
			
		});
	}

	public boolean LogOut() {          
		// The account is cleared before the sign-out attempt, so it stays cleared even when the
		// method returns false.
		this.account = null;
		try {
			Auth.GoogleSignInApi.signOut(mGoogleApiClient);
		}
		catch (Exception e) {
	        Log.e(TAG, "Logout failed: " + e);
			return false;
		}
		return true;
	}
}
