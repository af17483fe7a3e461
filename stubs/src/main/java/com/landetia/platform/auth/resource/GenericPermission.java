/*
 * Stand-in for the platform's permission names: the parts of the permissions that the desktop service checks.
 */
package com.landetia.platform.auth.resource;

public enum GenericPermission {
    APPLICATION, APP_DESKTOP, ORG_PREFERENCE, ADMIN, READ
}
