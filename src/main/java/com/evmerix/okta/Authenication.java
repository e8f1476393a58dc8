package com.evmerix.okta;

/**
 * Holds the one OktaAuthService the app shares; oktaAuthService stays null until it is set.
 */
public class Authenication {

    private static Authenication instance;

    public OktaAuthService oktaAuthService;

    public static synchronized Authenication getInstance() {
        if (instance == null) {
            instance = new Authenication();
        }
        return instance;
    }
}
