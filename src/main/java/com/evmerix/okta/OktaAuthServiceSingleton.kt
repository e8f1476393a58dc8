/*
 * Holds one shared OktaAuthService; reading it before assignment throws.
 */
package com.evmerix.okta

object OktaAuthServiceSingleton {
    lateinit var authService: OktaAuthService


}
