/*
 * Stand-in for the platform's sign-in session client: holds the user that the calling application signed in.
 */
package com.landetia.platform.auth.security.service.client;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiUnknownAccountException;

import org.springframework.stereotype.Component;

@Component
public class SessionUserDataService {

    private SessionUserData sessionUserData;

    public SessionUserData getSessionUserData() throws VaiUnknownAccountException {
        if (sessionUserData == null) {
            throw new VaiUnknownAccountException("Nobody is signed in");
        }
        return sessionUserData;
    }

    /**
     * Signs the user in; null signs the session's user out.
     */
    public void setSessionUserData(SessionUserData sessionUserData) {
        this.sessionUserData = sessionUserData;
    }
}
