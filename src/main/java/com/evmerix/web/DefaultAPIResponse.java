/*
 * Holds an API reply's message and error code as public fields.
 */
package com.evmerix.web;

public class DefaultAPIResponse {
    public String message;
    public String errorCode;
}
