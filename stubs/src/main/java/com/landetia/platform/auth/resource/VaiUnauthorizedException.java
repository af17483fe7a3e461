/*
 * Stand-in for the platform's exception for a call that the signed-in user is not permitted.
 */
package com.landetia.platform.auth.resource;

public class VaiUnauthorizedException extends Exception {

    public VaiUnauthorizedException() {
    }

    public VaiUnauthorizedException(String message) {
        super(message);
    }
}
