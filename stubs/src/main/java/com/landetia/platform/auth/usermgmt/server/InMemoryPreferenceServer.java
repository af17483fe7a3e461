/*
 * Stand-in for the platform's user-management server, which stores the users' and organizations' preferences: keeps
 * them in memory, each with the application of the session that stored it. Organization preferences are written by
 * that server's own administration; storeOrganizationPreference does it here.
 */
package com.landetia.platform.auth.usermgmt.server;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiUnknownAccountException;
import com.landetia.platform.auth.security.service.client.SessionUserDataService;
import com.landetia.platform.auth.usermgmt.api.resource.Preference;
import com.landetia.platform.auth.usermgmt.api.service.OrganizationPreferenceService;
import com.landetia.platform.auth.usermgmt.api.service.PreferenceService;
import com.landetia.platform.auth.usermgmt.api.service.UserPreferenceService;
import com.landetia.wx.rest.GenericResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPreferenceServer implements PreferenceService, UserPreferenceService, OrganizationPreferenceService {

    private static final class StoredPreference {
        private final String owner;
        private final String applicationCode;
        private final String code;
        private final String value;

        private StoredPreference(String owner, String applicationCode, String code, String value) {
            this.owner = owner;
            this.applicationCode = applicationCode;
            this.code = code;
            this.value = value;
        }
    }

    private final SessionUserDataService sessionUserDataService;
    private final List<StoredPreference> userPreferences = new ArrayList<>();
    private final List<StoredPreference> organizationPreferences = new ArrayList<>();

    @Autowired
    public InMemoryPreferenceServer(SessionUserDataService sessionUserDataService) {
        this.sessionUserDataService = sessionUserDataService;
    }

    @Override
    public GenericResponse<Void> persistPreference(Preference preference) {
        return forSignedInUser(user -> {
            store(userPreferences, new StoredPreference(user.getUsername(), user.getApplicationCode(), preference.getCode(), preference.getValue()));
            return ok(null);
        });
    }

    @Override
    public GenericResponse<Void> deletePreference(String code) {
        return forSignedInUser(user -> {
            userPreferences.removeIf(p -> p.owner.equals(user.getUsername()) && p.code.equals(code));
            return ok(null);
        });
    }

    @Override
    public GenericResponse<Preference> findPreference(String code) {
        return forSignedInUser(user -> {
            final List<Preference> found = find(userPreferences, user.getUsername(), code::equals);
            return found.isEmpty() ? new GenericResponse<>(404, null, "Preference " + code + " not found") : ok(found.get(0));
        });
    }

    @Override
    public GenericResponse<Void> deletePreferencesThatContains(String applicationCode, String part) {
        final Predicate<StoredPreference> matches = p -> p.applicationCode.equals(applicationCode) && p.code.contains(part);
        userPreferences.removeIf(matches);
        organizationPreferences.removeIf(matches);
        return ok(null);
    }

    @Override
    public GenericResponse<Void> deletePreferenceForAllUsers(String applicationCode, String code) {
        userPreferences.removeIf(p -> p.applicationCode.equals(applicationCode) && p.code.equals(code));
        return ok(null);
    }

    @Override
    public GenericResponse<List<Preference>> findUserPreferences(String username, String prefix) {
        return ok(find(userPreferences, username, code -> code.startsWith(prefix)));
    }

    @Override
    public GenericResponse<List<Preference>> findOrganizationPreferences(String organizationCode, String prefix) {
        return ok(find(organizationPreferences, organizationCode, code -> code.startsWith(prefix)));
    }

    /**
     * What the user-management server's administration does: stores a preference of an organization in an application.
     */
    public void storeOrganizationPreference(String applicationCode, String organizationCode, Preference preference) {
        store(organizationPreferences, new StoredPreference(organizationCode, applicationCode, preference.getCode(), preference.getValue()));
    }

    private <T> GenericResponse<T> forSignedInUser(Function<SessionUserData, GenericResponse<T>> userCall) {
        try {
            return userCall.apply(sessionUserDataService.getSessionUserData());
        } catch (VaiUnknownAccountException e) {
            return new GenericResponse<>(401, null, e.getMessage());
        }
    }

    private static void store(List<StoredPreference> preferences, StoredPreference preference) {
        preferences.removeIf(p -> p.owner.equals(preference.owner) && p.code.equals(preference.code));
        preferences.add(preference);
    }

    private static List<Preference> find(List<StoredPreference> preferences, String owner, Predicate<String> code) {
        return preferences.stream().filter(p -> p.owner.equals(owner) && code.test(p.code)).map(p -> new Preference(p.code, p.value))
                .collect(Collectors.toList());
    }

    private static <T> GenericResponse<T> ok(T entity) {
        return new GenericResponse<>(200, entity, "OK");
    }
}
