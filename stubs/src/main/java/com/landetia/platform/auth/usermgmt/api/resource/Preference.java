/*
 * Stand-in for the user-management server's preference resource: a code and its value.
 */
package com.landetia.platform.auth.usermgmt.api.resource;

public class Preference {

    private String code;
    private String value;

    public Preference() {
    }

    public Preference(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
