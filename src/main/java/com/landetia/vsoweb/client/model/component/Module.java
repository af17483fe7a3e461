package com.landetia.vsoweb.client.model.component;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A module on a page, with its properties. Preferences are keyed by the module's name.
 */
@Entity
public class Module {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long moduleId;
    private String moduleName;
    @ManyToOne
    private Page page;
    @OneToMany(mappedBy = "module", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Property> properties = new ArrayList<>();

    /**
     * A plain copy of this module and its properties, without its link to the page; ids are copied only when withIds
     * is true.
     */
    public Module asClientObject(boolean withIds) {
        final Module copy = new Module();
        if (withIds) {
            copy.moduleId = moduleId;
        }
        copy.moduleName = moduleName;
        for (Property property : properties) {
            copy.addProperty(property.asClientObject(withIds));
        }
        return copy;
    }

    /**
     * Merges the module that a client sent into this one; what the client no longer has is added to deletedEntities.
     * A property of another view context was never shown to the client and stays as it is.
     */
    public void applyChanges(Module client, List<Object> deletedEntities, String viewContextPrefix) {
        moduleName = client.getModuleName();
        ModelSupport.applyChanges(properties, client.getProperties(), Property::getPropertyId,
                property -> property.getPropertyKey().startsWith("@@") && !property.getPropertyKey().startsWith(viewContextPrefix),
                (property, clientProperty) -> {
                    property.setPropertyKey(clientProperty.getPropertyKey());
                    property.setDefaultValue(clientProperty.getDefaultValue());
                },
                clientProperty -> addProperty(clientProperty.asClientObject(false)), deletedEntities);
    }

    public void addProperty(Property property) {
        property.setModule(this);
        properties.add(property);
    }

    public Property getProperty(String propertyKey) {
        for (Property property : properties) {
            if (propertyKey.equals(property.getPropertyKey())) {
                return property;
            }
        }
        return null;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public List<Property> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Module[" + moduleId + ", " + moduleName + ']';
    }
}
