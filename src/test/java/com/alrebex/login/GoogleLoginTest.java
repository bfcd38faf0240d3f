/*
 * Drives the GoogleLogin plug-in the way a Unity game would, under Robolectric, and checks its
 * Initialize return codes, the callbacks Login produces and the fragment it attaches. Each test
 * starts from setUp, which clears the plug-in's static state, creates an activity and publishes it
 * through UnityPlayer.currentActivity. Sign-in results are fed back with LoginExample.answer,
 * which answers the started sign-in screen and idles the main looper so posted work runs before
 * the assertions.
 */
package com.alrebex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.torlavik.king.tycoon.transport.simulator.BuildConfig;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    private Activity game;
    private GoogleLogin login;
    /**
     * JUnit 4 builds a new test object for every test, so each test starts with an empty calls
     * list.
     */
    private final LoginExample.Callback callback = new LoginExample.Callback();

    /** A fresh plug-in, no clients, no stored sign-in: the statics outlive a test. */
    @Before
    public void setUp() throws Exception {
        // The field is private, so reflection is needed; set(null, null) works only because the
        // field is static.
        Field instance = GoogleLogin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GoogleLogin.mGoogleApiClient = null;
        GoogleLogin.mGoogleSignInClient = null;
        game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
        zbn.zbc(game).zbd();
        login = GoogleLogin.getInstance();
    }

    /**
     * Robolectric removes the intent from the activity's queue and returns null when nothing was
     * started, so a second call never sees the same screen twice.
     */
    private IntentForResult screen() {
        return shadowOf(game).getNextStartedActivityForResult();
    }

    /**
     * Leaves the callback holding exactly one success call and, through answer with status 0, a
     * recorded account for the next Initialize to find.
     */
    private void signIn(String accountId) {
        assertEquals(0, login.Initialize("client"));
        login.Login(callback);
        LoginExample.answer(game, screen().intent, 0, accountId, "player@example.com");
    }

    @Test
    public void initializeReturnsItsCodes() {
        // The codes mean: -1 for an empty client id, -2 when no Unity activity is set, and 0 once
        // the clients are built; no one is signed in yet, so the account id is empty.
        assertEquals(-1, login.Initialize(""));
        UnityPlayer.currentActivity = null;
        assertEquals(-2, login.Initialize("client"));
        UnityPlayer.currentActivity = game;
        assertEquals(0, login.Initialize("client"));
        assertNotNull(GoogleLogin.mGoogleApiClient);
        assertEquals("", login.getAccountId());
    }

    @Test
    public void loginWithoutUnityActivityFails() {
        UnityPlayer.currentActivity = null;
        login.Login(callback);
        assertEquals(Arrays.asList("onGoogleLoginFailure(GoogleSignIn Unity player activity is null!)"), callback.calls);
    }

    @Test
    public void loginAttachesFragmentAndStartsSignInScreen() {
        login.Initialize("client");
        login.Login(callback);
        // Login adds the plug-in itself as a fragment under the tag "CMLogin", which is how it
        // receives the screen's onActivityResult.
        assertSame(login, game.getFragmentManager().findFragmentByTag("CMLogin"));
        IntentForResult screen = screen();
        assertEquals(5420830, screen.requestCode);
        assertEquals("com.google.android.gms.auth.NO_IMPL", screen.intent.getAction());
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void loginBuildsClientsFromStoredIdWhenInitializeHadNoActivity() {
        // Initialize still keeps the client id when it returns -2, and Login later builds the
        // clients from it; the test reads it back from the "config" extra of the started screen.
        UnityPlayer.currentActivity = null;
        assertEquals(-2, login.Initialize("stored-client"));
        UnityPlayer.currentActivity = game;
        login.Login(callback);
        SignInConfiguration config = screen().intent.getBundleExtra("config").getParcelable("config");
        assertEquals("stored-client", config.zba().getServerClientId());
    }

    @Test
    public void earlierSignInSucceedsAtOnceWithoutScreen() {
        signIn("42");
        callback.calls.clear();
        assertEquals(0, login.Initialize("client"));
        assertEquals("42", login.getAccountId());
        login.Login(callback);
        assertEquals(Arrays.asList("onGoogleLoginSuccess(42)"), callback.calls);
        assertNull(screen());
    }

    @Test
    public void expiredSignInShowsScreen() {
        // The argument that answer sets one hour ahead is set to the current second here, so Login
        // treats the account as expired and starts the screen instead of succeeding.
        GoogleSignInAccount expired = GoogleSignInAccount.zaa("42", null, null, null, null, null, null,
                GoogleSignInAccount.zaa.currentTimeMillis() / 1000, "42", new HashSet<>());
        zbn.zbc(game).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, expired);
        login.Initialize("client");
        login.Login(callback);
        assertNotNull(screen());
        assertTrue(callback.calls.isEmpty());
    }

    @Test
    public void signedInAccountSucceedsAndRemovesFragment() {
        signIn("7");
        assertEquals(Arrays.asList("onGoogleLoginSuccess(7)"), callback.calls);
        assertEquals("7", login.getAccountId());
        assertNull(game.getFragmentManager().findFragmentByTag("CMLogin"));
    }

    @Test
    public void cancelAndFailureStatuses() {
        login.Initialize("client");
        // Each round needs a fresh Login to attach the fragment and start a screen; every non-zero
        // answer must detach the fragment again.
        for (int status : new int[] {16, 12501, 10, 8}) {
            login.Login(callback);
            LoginExample.answer(game, screen().intent, status, null, null);
            assertNull(game.getFragmentManager().findFragmentByTag("CMLogin"));
        }
        assertEquals("onGoogleLoginCanceled(Google login cancel statusCode=16)", callback.calls.get(0));
        assertEquals("onGoogleLoginCanceled(Google login cancel statusCode=12501)", callback.calls.get(1));
        assertEquals("onGoogleLoginCanceled(Google login cancel statusCode=10)", callback.calls.get(2));
        // Only the start of the failure message is fixed, because the rest is not asserted.
        assertTrue(callback.calls.get(3).startsWith("onGoogleLoginFailure(Google sign-in failed"));
        assertEquals(4, callback.calls.size());
    }

    @Test
    public void otherRequestCodeCallsNothing() {
        login.Initialize("client");
        login.Login(callback);
        // Request code 1 differs from the one Login used, so nothing is called and the fragment
        // stays attached.
        login.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(callback.calls.isEmpty());
        assertSame(login, game.getFragmentManager().findFragmentByTag("CMLogin"));
    }

    @Test
    public void logOutClearsSignInAndFailsWithoutPlayServices() {
        signIn("42");
        login.Initialize("client");
        // LogOut reports false here, yet the stored account is cleared, so Login starts the screen
        // again and a new Initialize still finds no account.
        assertFalse(login.LogOut());
        assertEquals("", login.getAccountId());
        login.Login(callback);
        assertNotNull(screen());
        login.Initialize("client");
        assertEquals("", login.getAccountId());
    }

    @Test
    public void constantsKeepTheirValues() {
        assertEquals(1309, BuildConfig.VERSION_CODE);
        assertEquals(0x7f0801f3, com.torlavik.king.tycoon.transport.simulator.androidlib.R.drawable.ic_train_default);
    }
}
