/*
 * Singleton that signs users in and out through Cognito's web domain and builds identity-pool
 * credentials from the resulting ID token. getSession and logout first store a listener and then
 * start an asynchronous flow. The result comes back through CognitoAuthenticationCallback, which
 * stores the session, drops any cached credentials provider, and notifies the listener that was
 * stored last. getCredProvider reads the stored session, so it needs a successful sign-in first.
 * onResumeActivity passes a matching redirect URI back to Auth to finish a sign-in.
 */
package com.evmerix.aws;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoauth.Auth;
import com.amazonaws.mobileconnectors.cognitoauth.AuthUserSession;
import com.amazonaws.mobileconnectors.cognitoauth.handlers.AuthHandler;
import com.amazonaws.mobileconnectors.cognitoauth.tokens.IdToken;
import com.amazonaws.mobileconnectors.cognitoauth.util.LocalDataManager;
import com.amazonaws.regions.Regions;
import com.evmerix.core.AppContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AWSAuthService {
    /**
     * Created on the first getInstance call, so every caller shares the same auth object, session
     * and listener.
     */
    private static AWSAuthService instance;
    private Auth auth;
    private AuthUserSession authSession;
    /**
     * Only one listener is held at a time; getSession, logout and updateListener each replace it,
     * and the callback reports to whichever was set last.
     */
    private AWSCognitoAuthServiceListener mListener;
    private Uri appRedirect;
    private Context applicationContext = AppContext.mcontext;
    /**
     * Null until getCredProvider builds it, and set back to null on each new session and on
     * sign-out.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;


    private void backupSession() {
    }

    private void clearBackupSession() {
    }

    public static AWSAuthService getInstance() {
        if (instance == null) {
            instance = new AWSAuthService();
        }
        return instance;
    }

    private AWSAuthService() {
        initCognito();
    }

    /**
     * Rebuilds Auth from AWSConstants with one redirect for both sign-in and sign-out, and keeps
     * the parsed redirect so onResumeActivity can match incoming URIs by host.
     */
    private void initCognito() {
        auth = new Auth.Builder().setAppClientId(AWSConstants.COGNITO_CLIENT_ID).setAppClientSecret(AWSConstants.COGNITO_CLIENT_SECRET).setAppCognitoWebDomain(AWSConstants.COGNITO_WEB_DOMAIN).setApplicationContext(applicationContext)
                .setAuthHandler(new CognitoAuthenticationCallback()).setUserPoolId(AWSConstants.COGNITO_USER_POOL_ID).setSignInRedirect(AWSConstants.COGNITO_APP_REDIRECT).setSignOutRedirect(AWSConstants.COGNITO_APP_REDIRECT).build();

        appRedirect = Uri.parse(AWSConstants.COGNITO_APP_REDIRECT);
    }

    /**
     * authSession is set only in the callback's onSuccess, so this needs a completed sign-in.
     */
    public IdToken getIdToken() {
        return authSession.getIdToken();
    }

    /**
     * Built on the first call after each sign-in and cached. The logins map holds the ID token of
     * that session; a new session or a sign-out drops the provider.
     */
    public CognitoCachingCredentialsProvider getCredProvider() {

        if (credentialsProvider == null) {
            String identityPoolID = AWSConstants.COGNITO_IDENTITY_POOL_ID;
            // The token comes from the stored session, so a successful sign-in must come before
            // the first call.
            String token = AWSAuthService.getInstance().getIdToken().getJWTToken();
            String cognitoEndpoint = "cognito-idp.us-east-1.amazonaws.com/YOUR_USER_POOL_ID";
            credentialsProvider = new
                    CognitoCachingCredentialsProvider(
                    applicationContext,
                    identityPoolID, // Identity pool ID
                    Regions.fromName("us-east-1") // Region
            );

            // The logins map keys the user-pool provider name to the ID token, which the identity
            // pool exchanges for credentials.
            Map<String, String> logins = new HashMap<String, String>();
            logins.put(cognitoEndpoint, token);


            credentialsProvider.setLogins(logins);
        }
        return credentialsProvider;
    }

    public String getUsername() {
        return auth.getUsername();
    }

    /**
     * The outcome is not returned here; it arrives later through CognitoAuthenticationCallback to
     * the listener stored on the line below.
     */
    public void getSession(AWSCognitoAuthServiceListener listener) {
        mListener = listener;
        auth.getSession();
    }

    /**
     * Checks only the locally cached tokens of the current user, without a network call; it is
     * false when there is no current user.
     */
    public boolean isAuthenticated() {
        Auth lAuth = auth.getCurrentUser();
        if (lAuth != null) {
            // Checks the locally cached session of the current user
            HashSet<String> scopes = new HashSet<String>();
            AuthUserSession lLocalSession = LocalDataManager.getCachedSession(AppContext.mcontext,AWSConstants.COGNITO_CLIENT_ID,lAuth.getUsername(), scopes);
            return lLocalSession.isValidForThreshold();
        }

        return false;
    }

    /**
     * A completed sign-out is reported through the callback's onSignout, which reports it as
     * onSuccess to this listener.
     */
    public void logout(AWSCognitoAuthServiceListener listener) {
        mListener = listener;
        auth.signOut();
    }

    /**
     * Pass the URI that reopened the activity; only a URI whose host matches the redirect's host
     * goes to getTokens, which finishes the sign-in through the callback.
     */
    public void onResumeActivity(Uri uri) {
        if (appRedirect.getHost().equals(uri.getHost()))
            auth.getTokens(uri);
    }

    public void setupWithContext(Context applicationContext) {
        this.applicationContext = AppContext.mcontext;
        initCognito();
    }

    public void updateListener(AWSCognitoAuthServiceListener listener) {
        mListener = listener;
    }

    /**
     * Receives every Auth result and forwards it to the current listener, so a listener must be
     * set before any flow starts.
     */
    class CognitoAuthenticationCallback implements AuthHandler {

        @Override
        public void onSuccess(AuthUserSession session) {
            authSession = session;
            // Dropping the provider makes the next getCredProvider call rebuild it with the new
            // session's ID token.
            credentialsProvider = null;
            mListener.onSuccess();
            backupSession();
        }

        @Override
        public void onFailure(Exception e) {
            if (e.getCause() != null) {
                e.getCause().getMessage();
                Log.i("Logout Exeption", "cancelled");
            }
            clearBackupSession();

            // If the message shows that no activity could handle the intent for the sign-in
            // redirect, the listener gets a readable hint; any other failure passes on the
            // exception's text.
            String message = e.getMessage();
            if (message != null && message.contains("No Activity found to handle Intent") && message.contains(AWSConstants.SIGN_IN_REDIRECT))
                mListener.onFailure("Please install Chrome to be able to sign-in");
            else
                mListener.onFailure(e.toString());
        }

        @Override
        public void onSignout() {
            clearBackupSession();
            // The cached credentials are cleared before the provider is dropped, so the next user
            // starts without them.
            if (credentialsProvider != null)
                credentialsProvider.clear();
            credentialsProvider = null;
            mListener.onSuccess();
        }
    }
}
