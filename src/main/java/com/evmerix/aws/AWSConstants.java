/*
 * Fixed configuration read by the auth and transfer services: the Cognito app client, web domain,
 * user pool and identity pool, the app redirect, and the S3 bucket and its region.
 */
package com.evmerix.aws;

public class AWSConstants {
    public static final String COGNITO_CLIENT_ID = "YOUR_COGNITO_CLIENT_ID";
    public static final String COGNITO_CLIENT_SECRET = "YOUR_COGNITO_CLIENT_SECRET";
    public static final String COGNITO_WEB_DOMAIN = "sampleapp.auth.example";
    public static final String COGNITO_USER_POOL_ID = "YOUR_USER_POOL_ID";
    /**
     * Used as both the sign-in and sign-out redirect; AWSAuthService compares only its host
     * against incoming URIs.
     */
    public static final String COGNITO_APP_REDIRECT = "sampleapp://";
    /**
     * AWSAuthService looks for this text in a failure message to detect that no activity could
     * handle the sign-in intent.
     */
    public static final String SIGN_IN_REDIRECT = "https://samplegroup.auth.example/";

    public static final String APP_ACCESS_TOKEN = "access_token";
    public static final String APP_ID_TOKEN = "us-app_id_token-1";

    public static final String COGNITO_IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";

    // Region of AWS User Pools and Federated Identities
    public static final String COGNITO_IDENTITY_POOL_REGION = "us-east-1";

    /**
     * Passed to TransferUtility as its default bucket.
     */
    public static final String S3_BUCKET_NAME = "/dc-docs/sample-brand";

    // Region of S3 Bucket
    public static final String S3_BUCKET_REGION = "us-east-1";
}
