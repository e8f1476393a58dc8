/*
 * Callback contract for AWSAuthService outcomes, with a text reason on failure.
 */
package com.evmerix.aws;

public abstract class AWSCognitoAuthServiceListener {
    protected abstract void onSuccess();
    protected abstract void onFailure(String reason);
}
