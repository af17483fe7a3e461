/*
 * Stand-in for the user-management server's client API for reading a user's preferences.
 */
package com.landetia.platform.auth.usermgmt.api.service;

import com.landetia.platform.auth.usermgmt.api.resource.Preference;
import com.landetia.wx.rest.GenericResponse;

import java.util.List;

public interface UserPreferenceService {

    GenericResponse<List<Preference>> findUserPreferences(String username, String prefix);
}
