/*
 * Callbacks through which OktaAuthService reports sign-in, sign-out, cancellation, errors and
 * user-profile loading results.
 */
package com.evmerix.okta

interface AuthServiceCallback {
    fun onSuccessLogin()
    fun onSuccessLogout()
    fun onCancel()
    fun onError(msg: String?, exception: Exception?)
    fun onUserProfileLoaded()
    fun onUserProfileError(msg: String?, exception: Exception?)

}
