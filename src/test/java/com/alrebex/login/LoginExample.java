/*
 * The example: plays the Unity game's part under Robolectric (the Android host), calling the
 * plug-in as a game does and printing each result. Google Play services, the device's sign-in
 * service, is absent here, so this example also answers Google's sign-in screen as that screen
 * would (answer, below): the stand-in for the sign-in service.
 *
 *   mvn -q test -Dtest=LoginExample -DclientId=ID -Daccount=ACCOUNT_ID -Demail=EMAIL
 *   mvn -q test -Dtest=LoginExample -DclientId=ID -Dstatus=12501     (12501 cancels, 8 fails)
 */
package com.alrebex.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    /** Prints each call the plug-in makes, and keeps it. */
    static class Callback implements GoogleLoginCallback {
        final List<String> calls = new ArrayList<>();

        private void print(String call) {
            System.out.println("  callback " + call);
            calls.add(call);
        }
        public void onGoogleLoginSuccess(String googleID) { print("onGoogleLoginSuccess(" + googleID + ")"); }
        public void onGoogleLoginFailure(String error) { print("onGoogleLoginFailure(" + error + ")"); }
        public void onGoogleLoginCanceled(String reason) { print("onGoogleLoginCanceled(" + reason + ")"); }
    }

    /**
     * Answers Google's sign-in screen as it would: with a status code, or with status 0 (success)
     * the account, which the screen also records for the next start; then runs what that posted.
     */
    static void answer(Activity game, Intent screen, int status, String accountId, String email) {
        Intent data = new Intent().putExtra("googleSignInStatus", new Status(status));
        if (status == 0) {
            long expires = GoogleSignInAccount.zaa.currentTimeMillis() / 1000 + 3600;
            GoogleSignInAccount account = GoogleSignInAccount.zaa(accountId, null, email, null, null,
                    null, null, expires, accountId, new HashSet<>());
            SignInConfiguration config = screen.getBundleExtra("config").getParcelable("config");
            zbn.zbc(game).zbe(config.zba(), account);
            data.putExtra("googleSignInAccount", account);
        }
        shadowOf(game).receiveResult(screen, status == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        String clientId = System.getProperty("clientId", "");
        int status = Integer.parseInt(System.getProperty("status", "0"));
        String accountId = System.getProperty("account", "");
        String email = System.getProperty("email", "");

        Activity game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
        GoogleLogin login = GoogleLogin.getInstance();
        Callback callback = new Callback();

        int result = login.Initialize(clientId);
        System.out.println("Initialize(\"" + clientId + "\") = " + result);
        if (result != 0) {
            return;
        }
        System.out.println("getAccountId() = \"" + login.getAccountId() + "\"");
        System.out.println("Login(callback)");
        login.Login(callback);
        IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        System.out.println("  sign-in screen started: " + screen.intent.getComponent().getShortClassName()
                + ", request code " + screen.requestCode);
        System.out.println("  the screen answers " + (status == 0 ? "account " + accountId + " <" + email + ">" : "status " + status));
        answer(game, screen.intent, status, accountId, email);
        System.out.println("getAccountId() = \"" + login.getAccountId() + "\"");

        System.out.println("Initialize(\"" + clientId + "\") = " + login.Initialize(clientId) + "   (the game's next start)");
        System.out.println("getAccountId() = \"" + login.getAccountId() + "\"");
        System.out.println("Login(callback)");
        login.Login(callback);
        System.out.println("  sign-in screen started: " + (shadowOf(game).getNextStartedActivityForResult() != null));
        System.out.println("LogOut() = " + login.LogOut());
        System.out.println("Initialize(\"" + clientId + "\") = " + login.Initialize(clientId));
        System.out.println("getAccountId() = \"" + login.getAccountId() + "\"");
    }
}
