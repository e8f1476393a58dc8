/*
 * Wraps the Okta web sign-in client. setupWithContext builds the client from a raw JSON config and
 * a custom preference storage, then registers a result callback that maps sign-in outcomes onto an
 * AuthServiceCallback. A successful authorization records the ID token and starts getUserProfile.
 * That call sends the access token to the user-info endpoint through Retrofit and saves the parsed
 * RLMUserInfo into Realm. logout revokes the tokens and the browser session, then wipes in-memory
 * state and each stored preference key; refresh renews the tokens and reloads the profile.
 * setupWithContext has to run first, since the other methods act through the client it creates.
 */
package com.evmerix.okta

import android.app.Activity
import android.content.Context

import com.evmerix.R
import com.evmerix.core.AppConstants
import com.evmerix.ds.realm.RLMUserInfo
import com.evmerix.web.serializers.UserInfoSerializer
import com.evmerix.web.services.APIOktaUserInfoService
import com.google.gson.GsonBuilder
import com.okta.oidc.AuthorizationStatus
import com.okta.oidc.OIDCConfig
import com.okta.oidc.Okta
import com.okta.oidc.RequestCallback
import com.okta.oidc.ResultCallback
import com.okta.oidc.Tokens
import com.okta.oidc.clients.BaseAuth
import com.okta.oidc.clients.web.WebAuthClient
import com.okta.oidc.util.AuthorizationException

import io.realm.Realm

import java.lang.reflect.Type

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OktaAuthService {
    private var applicationContext: Context? = null
    /**
     * Token storage handed to the Okta client; clearPreferences deletes its keys on logout.
     */
    private var sharedPreferences: CustomSharedPreferenceStorage? = null
    private var listener: AuthServiceCallback? = null
    private var client: WebAuthClient? = null
    private var userInfoService: APIOktaUserInfoService?= null
    private var retrofit: Retrofit? = null
    /**
     * Realm instance opened when the service is constructed; a Realm instance is confined to the
     * thread that opened it, and getUserProfile writes through this one.
     */
    private val mDb = Realm.getDefaultInstance()

    /**
     * Set on authorization and by loadIDToken, and nulled on logout; getUserProfile reads its own
     * copy from the session instead of this field.
     */
    private var idToken: String? = null

    //Okta user info
    private var userProfile: RLMUserInfo ? = null

    //Setup act's context, okta config, storage, okta client, and register okta callback
    fun setupWithContext(context: Context, activity: Activity, callback: AuthServiceCallback) {
        // The result callback below calls the callback parameter directly, while logout, refresh
        // and profile loading go through listener; after setup both refer to the same object, and
        // calling setup again replaces both.
        listener = callback
        applicationContext = context

        //Setup okta config (client id, discovery uri, all that jazz)
        val config = OIDCConfig.Builder()
            .withJsonFile(context, R.raw.okta_app_auth_config)
            .create()

        //Set up storage for shared prefs
        sharedPreferences= CustomSharedPreferenceStorage(context, null)

        //Set up okta client
        client = Okta.WebAuthBuilder()
            .withConfig(config)
            .withContext(context)
            .withStorage(sharedPreferences!!)   //pass in storage object
            .setCacheMode(false)
            .setRequireHardwareBackedKeyStore(false)
            .create()

        //Callback to deal with success, cancel, logout, etc
        val apiResultCallback =
            object : ResultCallback<AuthorizationStatus, AuthorizationException> {
                override fun onSuccess(result: AuthorizationStatus) {
                    when (result) {
                        AuthorizationStatus.AUTHORIZED -> {
                            this@OktaAuthService.idToken = client?.sessionClient?.tokens?.idToken

                            // getUserProfile only enqueues the request, so onSuccessLogin fires
                            // before onUserProfileLoaded or onUserProfileError.
                            getUserProfile()
                            callback.onSuccessLogin()
                        }

                        AuthorizationStatus.SIGNED_OUT -> {
                            callback.onSuccessLogout()
                        }

                        AuthorizationStatus.CANCELED -> {
                            callback.onCancel()
                        }
                        else -> {}
                    }
                }

                override fun onCancel() {
                    callback.onCancel()
                }

                override fun onError(error: String?, exception: AuthorizationException?) {
                    AppConstants.longInfo ("revokeToken error" + exception)

                    callback.onError(error, exception)
                }
            }

        //Register callback with client
        client?.registerCallback(apiResultCallback, activity)
    }


    /**
     * Deletes each key through the storage wrapper and logs the key set before and after; with no
     * storage set up, the loop runs over an empty set.
     */
    private fun clearPreferences () {
        AppConstants.longInfo ("sharedPreferences" + sharedPreferences?.preferences?.all?.keys )

        for (key in sharedPreferences?.preferences?.all?.keys ?: emptySet<String>()) {
            sharedPreferences?.delete(key)
        }

        AppConstants.longInfo ("sharedPreferences2" + sharedPreferences?.preferences?.all?.keys )

    }

    /**
     * Gson parses the given type with the given adapter; getUserProfile uses this so that
     * RLMUserInfo responses go through UserInfoSerializer.
     */
    private fun createGsonConverter(type: Type, typeAdapter: Any): Converter.Factory {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeAdapter(type, typeAdapter)
        val gson = gsonBuilder.create()

        return GsonConverterFactory.create(gson)
    }

    /*
     * getUserProfile calls the userInfo endpoint to get the User profile
     * of the logged-in user
     */
    fun getUserProfile() {

        // A new Retrofit instance and service are built on every call, including each successful
        // refresh.
        retrofit = Retrofit.Builder()
            .baseUrl("https://sso-tenant.example/")
            .addConverterFactory(
                createGsonConverter(
                    RLMUserInfo::class.java,
                    UserInfoSerializer()
                )
            )
            .build()
        userInfoService = retrofit!!.create(APIOktaUserInfoService::class.java)

        var accessToken = client?.sessionClient?.tokens?.accessToken
        var idToken =  client?.sessionClient?.tokens?.idToken


         // Without both an access token and an ID token in the session, nothing is sent and no
         // listener method is called.
         if (retrofit!=null && userInfoService != null && accessToken !=null && idToken != null) {
             userInfoService!!.getUserInfoWithToken("Bearer $accessToken")
                 .enqueue(object : Callback<RLMUserInfo> {
                    override fun onFailure(call: Call<RLMUserInfo>, t: Throwable) {
                        listener?.onUserProfileError(t.message, null)
                        AppConstants.longInfo("failed to load user profile " + t.message)
                    }

                    override fun onResponse(call: Call<RLMUserInfo>, response: Response<RLMUserInfo>) {
                        val result = response.body()
                        // The session's ID token is attached to the profile before it is stored,
                        // so the Realm record carries it.
                        result?.idToken = idToken
                        // Retrofit gives a null body for non-2xx responses, and that case is
                        // reported as a profile error.
                        if (result != null) {
                            userProfile = result
                            // The profile is written inside a Realm transaction before the
                            // listener is told it loaded.
                            mDb.executeTransaction {
                                it.insertOrUpdate(result)
                            }
                            listener?.onUserProfileLoaded()
                        } else {
                            listener?.onUserProfileError("Failed to load user profile", null)
                        }
                    }
                })
        }
    }

    fun getUserType():String? {
        return null
    }

    fun isAuthenticated():Boolean {
        // Returns false when setup has not run.
        return client?.sessionClient?.isAuthenticated ?: false
    }

    fun loadIDToken() {
        try {
            this.idToken = client?.sessionClient?.tokens?.idToken
        } catch (exception: Exception) {
            // A failed read of the session tokens is only logged, and the cached ID token keeps
            // its previous value.
            AppConstants.longInfo ("revokeToken error" + exception )
        }
    }

    /**
     * Does nothing if setupWithContext has not run; the outcome arrives through the registered
     * result callback.
     */
    fun login(activity: Activity) {
        client?.signIn(activity, null)
    }

    fun logout(activity: Activity) {
        // Requests both token removal and session sign-out; client must already exist, so
        // setupWithContext has to run first.
        client!!.signOut(activity, BaseAuth.REMOVE_TOKENS or BaseAuth.SIGN_OUT_SESSION,
            object : RequestCallback<Int, AuthorizationException> {

                override fun onSuccess(result: Int) {
                    // Local state is cleared before the listener is notified, so onSuccessLogout
                    // sees no token, profile or stored preferences.
                    this@OktaAuthService.idToken = null
                    userProfile = null
                    client?.sessionClient?.clear()
                    clearPreferences()
                    listener?.onSuccessLogout()
                }

                override fun onError(error: String, exception: AuthorizationException?) {
                    // A failed sign-out goes to onError and leaves the token, profile and
                    // preferences in place.
                    listener?.onError(error, exception)
                }

        })
    }

    /**
     * New tokens trigger a profile reload; a refresh failure is reported through
     * onUserProfileError rather than onError.
     */
    fun refresh() {
        client?.sessionClient
            ?.refreshToken(object :
                RequestCallback<Tokens, AuthorizationException> {
                override fun onSuccess(result: Tokens) {
                    getUserProfile()
                }

                override fun onError(error: String, exception: AuthorizationException?) {
                    listener?.onUserProfileError(error, exception)
                }
            })

    }

    fun userID():String? {
        // Null until a profile has loaded, and null again after logout.
        return (userProfile?.userID)
    }

}
