/*
 * Stands in for the web application that calls the desktop service: it starts the service, signs users in and
 * prints what a user's desktop shows.
 */
package com.landetia.example;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.security.service.client.SessionUserDataService;
import com.landetia.vsoweb.DesktopConfig;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.desktop.service.DesktopService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class DesktopExample {

    private DesktopExample() {
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(DesktopConfig.class)) {
            final DesktopService desktopService = context.getBean(DesktopService.class);
            final SessionUserDataService session = context.getBean(SessionUserDataService.class);

            session.setSessionUserData(new SessionUserData("admin", "DEMO", "ACME", null, true, "APP_DESKTOP:ADMIN:##DEMO"));
            final Module weather = new Module();
            weather.setModuleName("weather");
            weather.addProperty(property("city", "Oslo"));
            weather.addProperty(property("unit", "celsius"));
            final Desktop desktop = new Desktop();
            desktop.addPage(page("Home", 1));
            desktop.addPage(page("News", 2));
            desktop.getPages().get(0).getModules().add(weather);
            final Desktop saved = desktopService.saveOrUpdate(desktop);

            session.setSessionUserData(new SessionUserData("anna", "DEMO", "ACME", null, true, "APP_DESKTOP:READ:##DEMO"));
            final Module userModule = saved.getPages().get(0).getModules().get(0);
            userModule.getProperty("city").setUserValue("Bergen");
            desktopService.saveOrUpdate(userModule);
            desktopService.changeSelectedPage(null, saved.getPages().get(1).getPageId());

            for (Page page : desktopService.getContextDesktop().getPages()) {
                System.out.println("Page " + page.getPageName() + (page.isSelected() ? " (selected)" : ""));
                for (Module module : page.getModules()) {
                    System.out.println("  Module " + module.getModuleName());
                    for (Property property : module.getProperties()) {
                        System.out.println("    " + property.getPropertyKey() + ": default " + property.getDefaultValue() + ", user " + property.getUserValue());
                    }
                }
            }
        }
    }

    private static Page page(String pageName, int orderIndex) {
        final Page page = new Page();
        page.setPageName(pageName);
        page.setOrderIndex(orderIndex);
        return page;
    }

    private static Property property(String propertyKey, String defaultValue) {
        final Property property = new Property();
        property.setPropertyKey(propertyKey);
        property.setDefaultValue(defaultValue);
        return property;
    }
}
