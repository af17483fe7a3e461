/*
 * Stand-in for the user-management server's client API for the signed-in user's preferences and their clean-up.
 */
package com.landetia.platform.auth.usermgmt.api.service;

import com.landetia.platform.auth.usermgmt.api.resource.Preference;
import com.landetia.wx.rest.GenericResponse;

public interface PreferenceService {

    GenericResponse<Void> persistPreference(Preference preference);

    GenericResponse<Void> deletePreference(String code);

    GenericResponse<Void> deletePreferencesThatContains(String applicationCode, String part);

    GenericResponse<Void> deletePreferenceForAllUsers(String applicationCode, String code);

    GenericResponse<Preference> findPreference(String code);
}
