/*
 * Stand-in for the platform's sign-in session data: the signed-in user, the application, organization and view context
 * of the session, and the permissions granted, checked with Shiro's wildcard permissions.
 */
package com.landetia.platform.auth.resource;

import java.util.List;

import org.apache.shiro.authz.permission.WildcardPermission;

public class SessionUserData {

    private final String username;
    private final String applicationCode;
    private final String organizationCode;
    private final String viewContextCode;
    private final boolean authenticated;
    private final List<String> permissions;

    public SessionUserData(String username, String applicationCode, String organizationCode, String viewContextCode, boolean authenticated,
            String... permissions) {
        this.username = username;
        this.applicationCode = applicationCode;
        this.organizationCode = organizationCode;
        this.viewContextCode = viewContextCode;
        this.authenticated = authenticated;
        this.permissions = List.of(permissions);
    }

    /**
     * Whether a granted permission implies the one that the parts, joined with ':', make.
     */
    public boolean isPermitted(String... parts) {
        final WildcardPermission required = new WildcardPermission(String.join(":", parts));
        for (String permission : permissions) {
            if (new WildcardPermission(permission).implies(required)) {
                return true;
            }
        }
        return false;
    }

    public String getUsername() {
        return username;
    }

    public String getApplicationCode() {
        return applicationCode;
    }

    public String getOrganizationCode() {
        return organizationCode;
    }

    public String getViewContextCode() {
        return viewContextCode;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
