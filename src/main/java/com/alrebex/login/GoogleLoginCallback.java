/*
 * Receives the sign-in outcome: a Google account ID, or a message.
 */
package com.alrebex.login;

public interface GoogleLoginCallback {
    public void onGoogleLoginSuccess(String googleID);
    public void onGoogleLoginFailure(String error);
    public void onGoogleLoginCanceled(String reason);
}
