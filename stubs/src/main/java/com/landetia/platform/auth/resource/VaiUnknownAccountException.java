/*
 * Stand-in for the platform's exception for a call without a signed-in user.
 */
package com.landetia.platform.auth.resource;

public class VaiUnknownAccountException extends VaiUnauthorizedException {

    public VaiUnknownAccountException(String message) {
        super(message);
    }
}
