/*
 * Checked exception carrying only a message; callers must declare or catch it.
 */
package com.landetia.wx.common.shared.exceptions;

public class BusinessLogicException extends Exception {

    public BusinessLogicException(String message) {
        super(message);
    }
}
