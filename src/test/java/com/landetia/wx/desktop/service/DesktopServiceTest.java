/*
 * Starts the real Spring context once for all tests and takes from it the service, the session
 * user data service and an in-memory preference server. Each test gets a fresh application code
 * from a counter, so rows and preferences left by earlier tests in the shared database never
 * collide with its own. Helpers sign users in with permission strings, build pages and modules,
 * save a standard desktop as admin and store user values through module saves; the tests then
 * check the returned objects, the find-all lists and the stored preferences.
 */
package com.landetia.wx.desktop.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiUnauthorizedException;
import com.landetia.platform.auth.resource.VaiUnknownAccountException;
import com.landetia.platform.auth.security.service.client.SessionUserDataService;
import com.landetia.platform.auth.usermgmt.api.resource.Preference;
import com.landetia.platform.auth.usermgmt.server.InMemoryPreferenceServer;
import com.landetia.vsoweb.DesktopConfig;
import com.landetia.vsoweb.client.model.component.Column;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.common.shared.exceptions.BusinessLogicException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the desktop service as the configuration joins it, on H2; each test has an application of its own.
 */
class DesktopServiceTest {

    /**
     * Static so the count runs across all tests of the class: the first test gets APP1, the second
     * APP2.
     */
    private static final AtomicInteger APPLICATIONS = new AtomicInteger();
    /**
     * Shared by every test and closed once after the last.
     */
    private static AnnotationConfigApplicationContext context;
    private static DesktopService service;
    private static SessionUserDataService session;
    private static InMemoryPreferenceServer preferenceServer;
    /**
     * Set before each test; permissions and preference codes are built from it.
     */
    private String app;

    @BeforeAll
    static void start() {
        // Builds every bean the component scan finds, with the database named in
        // desktop.properties on the test classpath.
        context = new AnnotationConfigApplicationContext(DesktopConfig.class);
        service = context.getBean(DesktopService.class);
        session = context.getBean(SessionUserDataService.class);
        // Lets tests seed and read preferences directly, next to what the service stores.
        preferenceServer = context.getBean(InMemoryPreferenceServer.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void newApplication() {
        app = "APP" + APPLICATIONS.incrementAndGet();
    }

    private void signIn(String username, String viewContextCode, String... permissions) {
        // Each sign-in replaces the session user data, always in organization ORG; later service
        // calls act as this user.
        session.setSessionUserData(new SessionUserData(username, app, "ORG", viewContextCode, true, permissions));
    }

    private void admin(String viewContextCode) {
        // Permission scoped to the current app, e.g. APP_DESKTOP:ADMIN:##APP3; the tests expect it
        // to allow saving, deleting and copying.
        signIn("admin", viewContextCode, "APP_DESKTOP:ADMIN:##" + app);
    }

    private void user(String viewContextCode) {
        // Read-only permission for the current app; the permissions test expects saves and copies
        // to fail with it.
        signIn("user", viewContextCode, "APP_DESKTOP:READ:##" + app);
    }

    /**
     * The page has no id, so errorPaths expects the service to reject saving or deleting it on its
     * own.
     */
    private static Page page(String pageName, int orderIndex) {
        final Page page = new Page();
        page.setPageName(pageName);
        page.setOrderIndex(orderIndex);
        return page;
    }

    /**
     * Reads key and default pairs: module("radar", "color", "red", "size", "10") gives properties
     * color=red and size=10; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Module module(String moduleName, String... keysAndDefaults) {
        final Module module = new Module();
        module.setModuleName(moduleName);
        for (int i = 0; i < keysAndDefaults.length; i += 2) {
            final Property property = new Property();
            property.setPropertyKey(keysAndDefaults[i]);
            property.setDefaultValue(keysAndDefaults[i + 1]);
            module.addProperty(property);
        }
        return module;
    }

    /**
     * Home (a column, module radar with color and size, subpage Sub with module sub) and News, saved by an admin.
     */
    private Desktop savedDesktop(String viewContextCode, String colorKey) throws Exception {
        final Page home = page("Home", 1);
        // Added straight to the lists because Page.addColumn and addModule are private, so these
        // back-links to the page are not set here.
        home.getColumns().add(new Column());
        home.getModules().add(module("radar", colorKey, "red", "size", "10"));
        // Sub has orderIndex 1 under Home, so a copy of Sub later gets 2.
        final Page sub = page("Sub", 1);
        sub.getModules().add(module("sub", "color", "blue"));
        home.addPage(sub);
        final Desktop desktop = new Desktop();
        desktop.addPage(home);
        desktop.addPage(page("News", 2));
        // The admin signs in just before the save, in the given view context.
        admin(viewContextCode);
        // The returned desktop carries the new ids and is reused by the tests as the client object
        // for later calls.
        return service.saveOrUpdate(desktop);
    }

    private Desktop savedDesktop() throws Exception {
        return savedDesktop(null, "color");
    }

    private static Module radar(Desktop desktop) {
        // The radar module, first module of Home, since pages come back ordered by orderIndex.
        return desktop.getPages().get(0).getModules().get(0);
    }

    private List<String> userPreferenceCodes() {
        // Codes of the preferences stored for user "user" under ##APPn.
        return preferenceServer.findUserPreferences("user", "##" + app).getEntity().stream().map(Preference::getCode).collect(Collectors.toList());
    }

    private void storeUserValue(Module module, String key, String value) throws Exception {
        user(null);
        // Mutates the module passed in, so callers that want to keep a module whole pass an
        // asClientObject copy.
        module.getProperties().removeIf(p -> !p.getPropertyKey().equals(key));
        // A key the module lacks, such as zoom, becomes a new property without id or default.
        if (module.getProperties().isEmpty()) {
            module.addProperty(new Property());
            module.getProperties().get(0).setPropertyKey(key);
        }
        module.getProperties().get(0).setUserValue(value);
        // Saved as the plain user signed in above, so the value is stored as a user preference.
        service.saveOrUpdate(module);
    }

    // One test a job

    @Test
    void superAdminAssignsADesktopToAnApplicationOnce() throws Exception {
        // Application-wide ADMIN permission without an app suffix, used as super admin.
        signIn("root", null, "APP_DESKTOP:ADMIN");
        final Desktop desktop = new Desktop();
        desktop.addPage(page("Home", 1));
        final Desktop assigned = service.setApplicationDesktop(app, desktop);

        final Desktop read = service.getApplicationDesktop(app);
        assertEquals(assigned.getDesktopId(), read.getDesktopId());
        assertEquals("Home", read.getPages().get(0).getPageName());
        // A second assignment to the same application is refused.
        assertThrows(VaiUnauthorizedException.class, () -> service.setApplicationDesktop(app, desktop));
    }

    @Test
    void adminSavesTheDesktopAndThenItsChanges() throws Exception {
        final Desktop saved = savedDesktop();
        final Page home = saved.getPages().get(0);
        assertNotNull(saved.getDesktopId());
        assertNotNull(home.getColumns().get(0).getColumnId());
        assertNotNull(home.getPages().get(0).getModules().get(0).getModuleId());
        assertNotNull(radar(saved).getProperty("size").getPropertyId());

        // Takes News out of the client's list and keeps its id to check later that it was deleted.
        final Long newsId = saved.getPages().remove(1).getPageId();
        final Long sizeId = radar(saved).getProperty("size").getPropertyId();
        home.getColumns().clear();
        home.getPages().get(0).getModules().clear();
        radar(saved).getProperties().remove(radar(saved).getProperty("size"));
        radar(saved).getProperty("color").setDefaultValue("green");
        // Sport has no id, so it must be inserted as a new page.
        saved.addPage(page("Sport", 3));
        final Desktop changed = service.saveOrUpdate(saved);

        assertEquals(List.of("Home", "Sport"), changed.getPages().stream().map(Page::getPageName).collect(Collectors.toList()));
        assertNotNull(changed.getPages().get(1).getPageId());
        assertTrue(changed.getPages().get(0).getColumns().isEmpty());
        assertTrue(changed.getPages().get(0).getPages().get(0).getModules().isEmpty());
        assertEquals(1, radar(changed).getProperties().size());
        assertEquals("green", radar(changed).getProperty("color").getDefaultValue());
        // findAllPages spans every application, so the check looks for News by its id.
        assertFalse(service.findAllPages().stream().anyMatch(p -> p.getPageId().equals(newsId)));
        assertFalse(service.findAllProperties().stream().anyMatch(p -> p.getPropertyId().equals(sizeId)));
    }

    @Test
    void userGetsTheContextDesktopWithSelectionAndPreferences() throws Exception {
        // The radar color key carries the V view context prefix.
        final Desktop saved = savedDesktop("V", "@@V:color");
        // An organization default for size in context V, which the user should see in place of 10.
        preferenceServer.storeOrganizationPreference(app, "ORG", new Preference("##" + app + ":$$ORG:@@V:radar:size", "20"));
        signIn("user", "V", "APP_DESKTOP:READ:##" + app);
        final Module radar = radar(service.getContextDesktop());
        // In context V the prefix is stripped, so the user sees plain color first.
        assertEquals("color", radar.getProperties().get(0).getPropertyKey());
        radar.getProperty("color").setUserValue("blue");
        service.saveOrUpdate(radar);
        // A null previous page is accepted.
        service.changeSelectedPage(null, saved.getPages().get(1).getPageId());

        final Desktop desktop = service.getContextDesktop();
        assertFalse(desktop.getPages().get(0).isSelected());
        assertTrue(desktop.getPages().get(1).isSelected());
        assertEquals("blue", radar(desktop).getProperty("color").getUserValue());
        // The organization preference overrides the stored default of 10.
        assertEquals("20", radar(desktop).getProperty("size").getDefaultValue());
    }

    @Test
    void rawContextDesktopWithAndWithoutIds() throws Exception {
        final Desktop saved = savedDesktop();
        user(null);
        // With ids, the raw desktop matches the saved one page by page.
        assertEquals(saved.getPages().get(1).getPageId(), service.getRawContextDesktop(true).getPages().get(1).getPageId());
        final Desktop withoutIds = service.getRawContextDesktop(false);
        assertNull(withoutIds.getDesktopId());
        // Without ids, nested properties lose theirs too.
        assertNull(radar(withoutIds).getProperties().get(0).getPropertyId());
    }

    @Test
    void deletingTheDesktopRemovesItAndItsPreferences() throws Exception {
        final Desktop saved = savedDesktop();
        storeUserValue(radar(saved), "color", "blue");
        // Exactly one user preference, the blue color.
        assertEquals(1, userPreferenceCodes().size());

        admin(null);
        service.delete(saved);
        assertNull(service.getRawContextDesktop(true));
        // Deleting the desktop also drops its user preferences.
        assertTrue(userPreferenceCodes().isEmpty());
    }

    @Test
    void findAllListsWhatWasSaved() throws Exception {
        final Desktop saved = savedDesktop();
        user(null);
        final Long subId = saved.getPages().get(0).getPages().get(0).getPageId();
        assertTrue(service.findAllPages().stream().anyMatch(p -> p.getPageId().equals(subId)));
        // radar(saved) reads the id from the test's saved copy.
        assertTrue(service.findAllModules().stream().anyMatch(m -> m.getModuleId().equals(radar(saved).getModuleId())));
        final Long sizeId = radar(saved).getProperty("size").getPropertyId();
        assertTrue(service.findAllProperties().stream().anyMatch(p -> p.getPropertyId().equals(sizeId)));
    }

    @Test
    void adminRenamesAPageAndDropsItsModule() throws Exception {
        final Page home = savedDesktop().getPages().get(0);
        home.setPageName("Start");
        home.getModules().clear();
        // A single saved page can be sent back alone; its dropped module is deleted.
        final Page changed = service.saveOrUpdate(home);
        assertEquals("Start", changed.getPageName());
        assertTrue(changed.getModules().isEmpty());
        assertEquals("Start", service.getRawContextDesktop(false).getPages().get(0).getPageName());
    }

    @Test
    void deletingAPageRemovesItsSubpagesAndTheirPreferences() throws Exception {
        final Desktop saved = savedDesktop();
        final Page home = saved.getPages().get(0);
        storeUserValue(home.getPages().get(0).getModules().get(0), "color", "green");

        admin(null);
        assertTrue(service.delete(home));
        // Read from the test's own copy of Home, which still lists Sub.
        final Long subId = home.getPages().get(0).getPageId();
        // Home and its subpage Sub are both gone.
        assertFalse(service.findAllPages().stream().anyMatch(p -> p.getPageId().equals(subId) || p.getPageId().equals(home.getPageId())));
        // Only News is left at the top level.
        assertEquals(1, service.getRawContextDesktop(true).getPages().size());
        // The user value stored on Sub's module went with it.
        assertTrue(userPreferenceCodes().isEmpty());
    }

    @Test
    void copyingATopLevelPageAndASubpage() throws Exception {
        final Page home = savedDesktop().getPages().get(0);
        final Page copy = service.copyPage(home.getPageId(), "Home 2");
        assertNotNull(copy.getPageId());
        assertEquals("Home 2", copy.getPageName());
        // Home and News have orderIndex 1 and 2, so the copy gets 2 + 1 = 3.
        assertEquals(3, copy.getOrderIndex());
        // Module names are made unique so the copy shares no preferences with Home.
        assertNotEquals("radar", copy.getModules().get(0).getModuleName());
        // Nested children of the copy get fresh ids of their own.
        assertNotNull(copy.getPages().get(0).getModules().get(0).getProperties().get(0).getPropertyId());

        final Page subCopy = service.copyPage(home.getPages().get(0).getPageId(), "Sub 2");
        // Sub is Home's only subpage, at 1, so its copy gets 2.
        assertEquals(2, subCopy.getOrderIndex());
        assertTrue(subCopy.getModules().get(0).getModuleName().startsWith("sub-"));
        // The subpage copy stays under Home and adds nothing at the top level.
        assertEquals(3, service.getRawContextDesktop(false).getPages().size());
        assertEquals(2, service.getRawContextDesktop(false).getPages().get(0).getPages().size());
    }

    @Test
    void adminChangesAModuleAndAUserStoresItsValues() throws Exception {
        final Module radar = radar(savedDesktop());
        radar.getProperties().remove(radar.getProperty("size"));
        radar.getProperty("color").setDefaultValue("white");
        final Module changed = service.saveOrUpdate(radar);
        assertEquals(1, changed.getProperties().size());
        assertEquals("white", changed.getProperty("color").getDefaultValue());

        // Copies keep changed intact, since storeUserValue strips the properties of what it is
        // given.
        storeUserValue(changed.asClientObject(true), "color", "blue");
        storeUserValue(changed.asClientObject(true), "zoom", "2");
        Module shown = radar(service.getContextDesktop());
        assertEquals("blue", shown.getProperty("color").getUserValue());
        assertEquals("2", shown.getProperty("zoom").getUserValue());
        // zoom exists only as a user value, with no default behind it.
        assertNull(shown.getProperty("zoom").getDefaultValue());

        // A null user value clears color but leaves zoom.
        storeUserValue(changed.asClientObject(true), "color", null);
        shown = radar(service.getContextDesktop());
        assertNull(shown.getProperty("color").getUserValue());
        assertEquals("2", shown.getProperty("zoom").getUserValue());
    }

    @Test
    void selectingAPage() throws Exception {
        final Desktop saved = savedDesktop();
        final Long newsId = saved.getPages().get(1).getPageId();
        // Still signed in as the admin from savedDesktop.
        service.changeSelectedPage(null, newsId);
        assertEquals(newsId, service.getSelectedPageId());
        final Desktop raw = service.getRawContextDesktop(true);
        assertFalse(raw.getPages().get(0).isSelected());
        assertTrue(raw.getPages().get(1).isSelected());
    }

    // The rules

    @Test
    void permissions() throws Exception {
        final Desktop saved = savedDesktop();
        // With no session user, the service throws VaiUnknownAccountException rather than
        // VaiUnauthorizedException.
        session.setSessionUserData(null);
        assertThrows(VaiUnknownAccountException.class, () -> service.getContextDesktop());

        user(null);
        assertThrows(VaiUnauthorizedException.class, () -> service.saveOrUpdate(saved));
        assertThrows(VaiUnauthorizedException.class, () -> service.copyPage(saved.getPages().get(0).getPageId(), "Copy"));

        final String ownApp = app;
        // Changing app makes admin() grant ADMIN on another application only.
        app = "OTHER" + ownApp;
        admin(null);
        assertThrows(VaiUnauthorizedException.class, () -> service.getApplicationDesktop(ownApp));
        // An admin of another application gets BusinessLogicException for this desktop's page,
        // module and delete.
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(saved.getPages().get(0)));
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(radar(saved)));
        assertThrows(BusinessLogicException.class, () -> service.delete(saved));

        // APPLICATION:ADMIN reaches every application's desktop.
        signIn("root", null, "APPLICATION:ADMIN");
        saved.getPages().get(0).setPageName("Start");
        assertEquals("Start", service.saveOrUpdate(saved.getPages().get(0)).getPageName());
        assertEquals(saved.getDesktopId(), service.getApplicationDesktop(ownApp).getDesktopId());
    }

    @Test
    void viewContexts() throws Exception {
        // The admin saves color under the south context only.
        savedDesktop(null, "@@south:color");
        admin("north");
        final Desktop north = service.getContextDesktop();
        // In context north, the south color is hidden and size shows with its prefix stripped.
        assertEquals(List.of("size"), radar(north).getProperties().stream().map(Property::getPropertyKey).collect(Collectors.toList()));
        radar(north).getProperty("size").setDefaultValue("12");
        // Saved from north, size is stored as @@north:size, as the checks below show.
        assertEquals("12", radar(service.saveOrUpdate(north)).getProperty("size").getDefaultValue());

        admin(null);
        final Module all = radar(service.getContextDesktop());
        // Module.applyChanges kept the south property that north never saw.
        assertEquals("red", all.getProperty("@@south:color").getDefaultValue());
        assertEquals("12", all.getProperty("@@north:size").getDefaultValue());
    }

    @Test
    void preferencePrecedence() throws Exception {
        final Desktop saved = savedDesktop();
        // Organization preference codes for radar, built like ##APPn:$$ORG:radar:color.
        final String prefix = "##" + app + ":$$ORG:radar:";
        preferenceServer.storeOrganizationPreference(app, "ORG", new Preference(prefix + "color", "orange"));
        preferenceServer.storeOrganizationPreference(app, "ORG", new Preference(prefix + "size", "20"));
        storeUserValue(radar(saved), "color", "blue");

        Module radar = radar(service.getContextDesktop());
        assertEquals("blue", radar.getProperty("color").getUserValue());
        // The organization value replaces the stored default red; the user value stays apart.
        assertEquals("orange", radar.getProperty("color").getDefaultValue());
        assertEquals("20", radar.getProperty("size").getDefaultValue());

        signIn("user", null, "APP_DESKTOP:READ:##" + app, "ORG_PREFERENCE:ADMIN:$$ORG");
        radar = radar(service.getContextDesktop());
        assertEquals("blue", radar.getProperty("color").getUserValue());
        // With ORG_PREFERENCE:ADMIN the user keeps their own value but sees the stored default 10,
        // not the organization's 20.
        assertEquals("10", radar.getProperty("size").getDefaultValue());

        signIn("user", null, "APP_DESKTOP:ADMIN:##" + app);
        radar = radar(service.getContextDesktop());
        // An APP_DESKTOP admin sees no user value and the stored default red.
        assertNull(radar.getProperty("color").getUserValue());
        assertEquals("red", radar.getProperty("color").getDefaultValue());
    }

    @Test
    void errorPaths() throws Exception {
        final Desktop saved = savedDesktop();
        // Objects without ids are rejected on saves, deletes and copies.
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(page("New", 3)));
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(module("new")));
        assertThrows(BusinessLogicException.class, () -> service.delete(page("New", 3)));
        assertThrows(BusinessLogicException.class, () -> service.delete(new Desktop()));
        assertThrows(BusinessLogicException.class, () -> service.copyPage(null, "Copy"));
        // None of the failed calls touched the saved desktop.
        assertNotNull(service.getRawContextDesktop(true));

        user(null);
        // A selectedPage preference whose value is not a page id.
        preferenceServer.persistPreference(new Preference("##" + app + ":$$ORG:selectedPage", "news"));
        // The service answers null for it instead of failing.
        assertNull(service.getSelectedPageId());
        assertFalse(service.getContextDesktop().getPages().get(1).isSelected());
        // The context desktop is still served.
        assertEquals(saved.getDesktopId(), service.getContextDesktop().getDesktopId());
    }
}
