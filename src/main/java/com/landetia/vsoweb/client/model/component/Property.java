package com.landetia.vsoweb.client.model.component;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * A property of a module. A key may start with a view context prefix "@@code:"; the user value is not stored here but
 * comes from the preferences.
 */
@Entity
public class Property {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long propertyId;
    private String propertyKey;
    private String defaultValue;
    @ManyToOne
    private Module module;
    @Transient
    private String userValue;

    /**
     * A plain copy of this property without its link to the module; the id is copied only when withIds is true.
     */
    public Property asClientObject(boolean withIds) {
        final Property copy = new Property();
        if (withIds) {
            copy.propertyId = propertyId;
        }
        copy.propertyKey = propertyKey;
        copy.defaultValue = defaultValue;
        copy.userValue = userValue;
        return copy;
    }

    /**
     * The key without a leading view context prefix: "@@north:color" gives "color".
     */
    public String extractFundamentalKey() {
        return propertyKey.startsWith("@@") ? propertyKey.substring(propertyKey.indexOf(':') + 1) : propertyKey;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }

    public String getPropertyKey() {
        return propertyKey;
    }

    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public String getUserValue() {
        return userValue;
    }

    public void setUserValue(String userValue) {
        this.userValue = userValue;
    }
}
