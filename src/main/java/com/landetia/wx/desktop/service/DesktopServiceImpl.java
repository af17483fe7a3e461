/*
 * Serves the configurable desktop tree (desktop, pages, nested pages, modules, properties) for the
 * application in the current session, and guards every public operation with permission checks
 * built from the session user's application, organization and view-context codes. Reads load the
 * stored desktop through DesktopDao, turn it into client objects, mark the selected page and
 * rewrite property keys for the current view context, overlaying organization and user preference
 * values. Admin writes prefix client keys with the view context, merge them into the persisted
 * entity through applyChanges, delete the entities it reports as removed along with their stored
 * preferences, then save and translate the result back. Non-admin module saves store only per-user
 * preference values, keyed by "##" application, "$$" organization and "@@" view-context segments.
 */
package com.landetia.wx.desktop.service;

import com.landetia.platform.auth.resource.GenericPermission;
import com.landetia.platform.auth.resource.SessionUserData;
import com.landetia.platform.auth.resource.VaiUnauthorizedException;
import com.landetia.platform.auth.resource.VaiUnknownAccountException;
import com.landetia.platform.auth.security.service.client.SessionUserDataService;
import com.landetia.platform.auth.usermgmt.api.resource.Preference;
import com.landetia.platform.auth.usermgmt.api.service.OrganizationPreferenceService;
import com.landetia.platform.auth.usermgmt.api.service.PreferenceService;
import com.landetia.platform.auth.usermgmt.api.service.UserPreferenceService;
import com.landetia.platform.auth.util.client.SecurityUtil;
import com.landetia.vsoweb.WxTx;
import com.landetia.vsoweb.client.model.component.Column;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.vsoweb.dao.DesktopDao;
import com.landetia.wx.common.shared.exceptions.BusinessLogicException;
import com.landetia.wx.rest.GenericResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * The Desktop is a configurable component for showing modular content on pages. A Desktop may have more pages, a Page
 * more modules and a Module may have more properties that may be configured by users.
 *
 */
@Component
@WxTx
public class DesktopServiceImpl implements DesktopService {

    private static final Logger logger = Logger.getLogger(DesktopServiceImpl.class.getName());
    /**
     * Last segment of the preference key that stores the selected page id; see
     * getSelectedPagePreferenceKey.
     */
    private static final String SELECTED_PAGE_KEY = "selectedPage";
    private final DesktopDao desktopDao;
    private final SessionUserDataService userSessionService;
    /**
     * Used for the current user's single preference reads and writes and for bulk preference
     * deletes; userPreferenceService and organizationPreferenceService are only used by
     * getContextDesktop to load prefix-filtered lists.
     */
    private final PreferenceService preferenceService;
    private final UserPreferenceService userPreferenceService;
    private final OrganizationPreferenceService organizationPreferenceService;

    @Autowired
    public DesktopServiceImpl(DesktopDao desktopDao, SessionUserDataService userSessionService, PreferenceService preferenceService,
            UserPreferenceService userPreferenceService, OrganizationPreferenceService organizationPreferenceService) {
        this.desktopDao = desktopDao;
        this.userSessionService = userSessionService;
        this.preferenceService = preferenceService;
        this.userPreferenceService = userPreferenceService;
        this.organizationPreferenceService = organizationPreferenceService;
    }

    /**
     * Session values are read fresh on every call rather than cached, so each call reflects the
     * session of the current request.
     */
    protected String getApplicationCode() throws VaiUnknownAccountException {
        return getSessionUserData().getApplicationCode();
    }

    protected String getOrganizationCode() throws VaiUnknownAccountException {
        return getSessionUserData().getOrganizationCode();
    }

    protected String getViewContextCode() throws VaiUnknownAccountException {
        return getSessionUserData().getViewContextCode();
    }

    /**
     * Every session-derived value and permission check in this class goes through this lookup.
     */
    private SessionUserData getSessionUserData() throws VaiUnknownAccountException {
        return userSessionService.getSessionUserData();
    }

    /**
     * Requires an authenticated session as well as the permission; isPermittedNoAuthRequired skips
     * the authentication check and is used only for the read permission in isUserPermitted.
     */
    protected boolean isPermitted(String... permissions) throws VaiUnknownAccountException {
        return getSessionUserData().isAuthenticated() && isPermittedNoAuthRequired(permissions);
    }

    private boolean isPermittedNoAuthRequired(String... permissions) throws VaiUnknownAccountException {
        return getSessionUserData().isPermitted(permissions);
    }

    /**
     * Super admin holds desktop-admin or application-admin permission with no application
     * qualifier, so it applies to every application; it also short-circuits the ownership checks
     * in the is...OfCurrentApplication methods.
     */
    protected boolean isSuperAdminPermitted() throws VaiUnknownAccountException {
        return isPermitted(GenericPermission.APP_DESKTOP.name(), GenericPermission.ADMIN.name())
                ||
                isPermitted(GenericPermission.APPLICATION.name(), GenericPermission.ADMIN.name());
    }

    /**
     * Admin is desktop-admin scoped to the session application, or super admin. For application
     * code "A1" the permission parts are APP_DESKTOP, ADMIN and "##A1".
     */
    protected boolean isAdminPermitted() throws VaiUnknownAccountException {
        return isPermitted(GenericPermission.APP_DESKTOP.name(), GenericPermission.ADMIN.name(), "##" + getApplicationCode())
                ||
                isSuperAdminPermitted();
    }

    /**
     * Scoped to the session organization with a "$$" prefix; only used to decide whether
     * organization preferences are overlaid in getContextDesktop.
     */
    protected boolean isOrgPrefAdminPermitted() throws VaiUnknownAccountException {
        return isPermitted(GenericPermission.ORG_PREFERENCE.name(), GenericPermission.ADMIN.name(), "$$" + getOrganizationCode());
    }

    /**
     * Read permission scoped to the application is accepted without an authenticated session; the
     * admin fallback still requires one.
     */
    protected boolean isUserPermitted() throws VaiUnknownAccountException {
        return isPermittedNoAuthRequired(GenericPermission.APP_DESKTOP.name(), GenericPermission.READ.name(), "##" + getApplicationCode())
                ||
                isAdminPermitted();
    }

    /**
     * Each assert method logs the username with the permission it checked and throws, so callers
     * only continue when the check passed.
     */
    protected void assertSuperAdminPermitted() throws VaiUnauthorizedException {
        if (!isSuperAdminPermitted()) {
            logger.info(getSessionUserData().getUsername() + " does not have permission" + GenericPermission.APP_DESKTOP + ':' + GenericPermission.ADMIN);
            throw new VaiUnauthorizedException();
        }
    }

    protected void assertAdminPermitted() throws VaiUnauthorizedException {
        if (!isAdminPermitted()) {
            logger.info(getSessionUserData().getUsername() + " does not have permission" + GenericPermission.APP_DESKTOP + ':' + GenericPermission.ADMIN + ':'
                    + "##" + getApplicationCode());
            throw new VaiUnauthorizedException();
        }
    }

    protected void assertUserPermitted() throws VaiUnauthorizedException {
        if (!isUserPermitted()) {
            logger.info(getSessionUserData().getUsername() + " does not have permission" + GenericPermission.APP_DESKTOP + ':' + GenericPermission.READ + ':'
                    + "##" + getApplicationCode());
            throw new VaiUnauthorizedException();
        }
    }

    /**
     * All access to the session application's stored desktop goes through the user-level check;
     * returns null when the application has no desktop yet.
     */
    protected Desktop getCurrentApplicationDesktop() throws VaiUnauthorizedException {
        assertUserPermitted();
        return desktopDao.findDesktopByApplicationCode(getApplicationCode());
    }

    /**
     * Ownership is decided by comparing desktop ids, so a stored application desktop with a null
     * id never matches; super admins pass for any desktop.
     */
    private boolean isDesktopOfCurrentApplication(Desktop desktop) throws VaiUnknownAccountException {
        if (isSuperAdminPermitted()) {
            return true;
        }
        final Desktop applicationDesktop = desktopDao.findDesktopByApplicationCode(getApplicationCode());
        return applicationDesktop != null && applicationDesktop.getDesktopId() != null
                && applicationDesktop.getDesktopId().equals(desktop.getDesktopId());
    }

    /**
     * Searches the whole page tree of the application desktop, so nested pages of any depth count
     * as owned.
     */
    private boolean isPageOfCurrentApplication(Long pageId) throws VaiUnknownAccountException {
        if (isSuperAdminPermitted()) {
            return true;
        }
        final Desktop applicationDesktop = desktopDao.findDesktopByApplicationCode(getApplicationCode());
        return applicationDesktop != null && containsPage(applicationDesktop.getPages(), pageId);
    }

    /**
     * A module counts as owned when it sits on any page of the application desktop at any depth.
     */
    private boolean isModuleOfCurrentApplication(Long moduleId) throws VaiUnknownAccountException {
        if (isSuperAdminPermitted()) {
            return true;
        }
        final Desktop applicationDesktop = desktopDao.findDesktopByApplicationCode(getApplicationCode());
        return applicationDesktop != null && containsModule(applicationDesktop.getPages(), moduleId);
    }

    /**
     * Depth-first search; pageId.equals is called, so pageId must be non-null, which every caller
     * checks before reaching here.
     */
    private static boolean containsPage(Iterable<Page> pages, Long pageId) {
        for (Page page : pages) {
            if (pageId.equals(page.getPageId()) || containsPage(page.getPages(), pageId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the modules of each page before descending into its child pages, returning on the
     * first match.
     */
    private static boolean containsModule(Iterable<Page> pages, Long moduleId) {
        for (Page page : pages) {
            for (Module module : page.getModules()) {
                if (moduleId.equals(module.getModuleId())) {
                    return true;
                }
            }
            if (containsModule(page.getPages(), moduleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Super-admin only and may read the desktop of any application, not just the session one; null
     * when that application has none.
     */
    @Override
    public Desktop getApplicationDesktop(String applicationCode) throws VaiUnauthorizedException {
        assertSuperAdminPermitted();

        Desktop desktop = desktopDao.findDesktopByApplicationCode(applicationCode);
        return desktop != null ? desktop.asClientObject(true) : null;
    }

    @Override
    public Desktop setApplicationDesktop(String applicationCode, Desktop desktop) throws VaiUnauthorizedException {
        assertSuperAdminPermitted();

        // An application holds at most one desktop here; a second assignment is refused with
        // VaiUnauthorizedException carrying a message.
        if (desktopDao.findDesktopByApplicationCode(applicationCode) != null) {
            throw new VaiUnauthorizedException("A desktop is already assigned to the application " + applicationCode);
        }

        // The client copy is built with the withIds flag off and stamped with the target
        // application code before it is saved.
        Desktop copy = desktop.asClientObject(false);
        copy.setApplicationCode(applicationCode);

        return desktopDao.saveOrUpdate(copy);
    }

    /**
     * Update the selected page on entire desktop and child pages.
     *
     * @param pageId When null, nothing is updated. Use pageId=0 to invalidate selection.
     * @param desktop
     */
    protected void updateSelectedPageOnDesktop(Long pageId, Desktop desktop) {
        // A null pageId leaves all flags untouched; an id that matches no page, such as 0, clears
        // the flags on top pages and their direct children.
        if (pageId != null) {
            for (Page page : desktop.getPages()) {
                // A top page with a null id is skipped entirely, so neither its own flag nor its
                // children's flags change.
                if (page.getPageId() == null) {
                    logger.warning("Page " + page + " has a null Id");
                } else if (page.getPageId().equals(pageId)) {
                    page.setSelected(true);
                } else {
                    // A top page is marked selected when one of its direct children is the target,
                    // so the path to the selection is flagged. Pages P1 (children C1, C2) and P2
                    // with pageId = C2 give C2 and P1 true, C1 and P2 false.
                    page.setSelected(updateChildPageSelection(pageId, page));
                }
            }
        }
    }

    /**
     * Update the selected page on child pages.
     *
     * @param pageId
     * @param parentPage
     * @return true if one of the child pages is the selected page
     */
    protected boolean updateChildPageSelection(Long pageId, Page parentPage) {
        // Only direct children are visited; grandchildren keep whatever flags they had.
        boolean isInList = false;
        for (Page page : parentPage.getPages()) {
            if (page.getPageId() == null) {
                logger.warning("Page " + page + " has a null Id");
            } else if (page.getPageId().equals(pageId)) {
                isInList = true;
                page.setSelected(true);
            } else {
                page.setSelected(false);
            }
        }

        return isInList;
    }

    protected String getViewContextPrefix() throws VaiUnknownAccountException {
        return getViewContextCode() != null ? "@@" + getViewContextCode() + ":" : "";
    }

    protected String getApplicationPrefix() throws VaiUnknownAccountException {
        return "##" + getApplicationCode() + ":";
    }

    protected String getOrganizationPrefix() throws VaiUnknownAccountException {
        return "$$" + getOrganizationCode() + ":";
    }

    /**
     * Update user property keys and values.
     *
     * @param viewContextPrefix View context prefix
     * @param clientDesktop Desktop to update
     * @param userPreferences List of user prefernces that have been set
     * @param orgPreferences List of organization prefernces that have been set
     */
    protected void updateUserPropertiesForViewContext(String viewContextPrefix, Desktop clientDesktop,
            List<Preference> userPreferences, List<Preference> orgPreferences) throws VaiUnknownAccountException {

        // Visits top pages and their direct children only; pages nested deeper are not translated.
        for (Page page : clientDesktop.getPages()) {
            updateUserPropertiesForViewContext(viewContextPrefix, page, userPreferences, orgPreferences);

            for (Page subpage : page.getPages()) {
                updateUserPropertiesForViewContext(viewContextPrefix, subpage, userPreferences, orgPreferences);
            }
        }
    }

    /**
     * Update user property keys and values.
     *
     *
     * @param viewContextPrefix View context prefix
     * @param page Page to update
     * @param userPreferences List of user prefernces that have been set
     * @param orgPreferences List of organization prefernces that have been set
     */
    protected void updateUserPropertiesForViewContext(String viewContextPrefix, Page page, List<Preference> userPreferences,
            List<Preference> orgPreferences) throws VaiUnknownAccountException {
        for (Module module : page.getModules()) {
            updateUserPropertiesForViewContext(viewContextPrefix, module, userPreferences, orgPreferences);
        }
    }

    /**
     * Update user property keys and values.
     *
     * There is somewhat curious process:<br>
     * <ol>
     * <li> Any property that should not be visible in this application context is removed</li>
     * <li> All keys are translated.</li>
     * </ol>
     *
     * @param viewContextPrefix View context prefix
     * @param module Module to update
     * @param userPreferences List of user prefernces that have been set
     * @param orgPreferences List of organization prefernces that have been set
     */
    protected void updateUserPropertiesForViewContext(String viewContextPrefix, Module module, List<Preference> userPreferences,
            List<Preference> orgPreferences) throws VaiUnknownAccountException {
        // Order matters: dropping other contexts' properties first, then prefixing unprefixed
        // keys, guarantees that every remaining key starts with viewContextPrefix, so the
        // substring below strips exactly that prefix. With "@@V:" and keys "@@W:color",
        // "@@V:size", "title", the first is removed and the result is "size" and "title".
        removeUnrelatedProperties(viewContextPrefix, module);
        assignViewContextPropertyKeys(viewContextPrefix, module);

        for (Property property : module.getProperties()) {
            // Overlays apply only when the user list was loaded: an organization value replaces
            // the default and clears the user value, then a user value, if present, wins. With a
            // null user list, organization preferences are ignored as well.
            if (userPreferences != null) {
                String preferenceCode = getUserPreferenceKey(module, property);
                if (orgPreferences != null) {
                    Preference pref = findPreference(preferenceCode, orgPreferences);
                    if (pref != null) {
                        property.setDefaultValue(pref.getValue());
                        property.setUserValue(null);
                    }
                }

                // User value may not be set
                Preference pref = findPreference(preferenceCode, userPreferences);
                if (pref != null) {
                    property.setUserValue(pref.getValue());
                }
            }

            property.setPropertyKey(property.getPropertyKey().substring(viewContextPrefix.length()));
        }
    }

    /**
     * Linear search by exact code; the first match wins and null means none. Every preference code
     * in the list must be non-null.
     */
    private static Preference findPreference(String preferenceCode, List<Preference> preferences) {
        for (Preference preference : preferences) {
            if (preference.getCode().equals(preferenceCode)) {
                return preference;
            }
        }

        return null;
    }

    /**
     * Remove properties that have different view context prefix.
     *
     * @param viewContextPrefix
     * @param module
     * @throws VaiUnknownAccountException
     */
    private void removeUnrelatedProperties(String viewContextPrefix, Module module) throws VaiUnknownAccountException {
        // Removal goes through the iterator so the property list can be changed while it is
        // walked.
        Iterator<Property> propertyIterator = module.getProperties().iterator();
        while (propertyIterator.hasNext()) {
            Property property = propertyIterator.next();
            // Keys without any "@@" marker are shared by all view contexts and always kept.
            if (property.getPropertyKey().startsWith("@@") && !property.getPropertyKey().startsWith(viewContextPrefix)) {
                propertyIterator.remove();
            }
        }
    }

    /**
     * Prefix the desktop property keys that have no view context prefix yet with the given one.
     *
     * @param viewContextPrefix
     * @param desktop
     * @throws VaiUnknownAccountException
     */
    private void assignViewContextPropertyKeys(String viewContextPrefix, Desktop desktop) throws VaiUnknownAccountException {
        // Like the translation walk, this covers top pages and their direct children only.
        for (Page page : desktop.getPages()) {
            assignViewContextPropertyKeys(viewContextPrefix, page);

            for (Page subpage : page.getPages()) {
                assignViewContextPropertyKeys(viewContextPrefix, subpage);
            }
        }
    }

    /**
     * Prefix the page property keys that have no view context prefix yet with the given one.
     *
     * @param viewContextPrefix
     * @param page
     * @throws VaiUnknownAccountException
     */
    private void assignViewContextPropertyKeys(String viewContextPrefix, Page page) throws VaiUnknownAccountException {
        for (Module module : page.getModules()) {
            assignViewContextPropertyKeys(viewContextPrefix, module);
        }
    }

    /**
     * Prefix the module property keys that have no view context prefix yet with the given one.
     *
     * @param viewContextPrefix
     * @param module
     * @throws VaiUnknownAccountException
     */
    private void assignViewContextPropertyKeys(String viewContextPrefix, Module module) throws VaiUnknownAccountException {
        // Keys already carrying any "@@" prefix are left alone, so applying this twice never
        // doubles the prefix.
        for (Property property : module.getProperties()) {
            if (!property.getPropertyKey().startsWith("@@")) {
                property.setPropertyKey(getPersistedPropertyKey(viewContextPrefix, property));
            }
        }
    }

    /**
     * The desktop is always bound to the session application, whatever application code the client
     * sent.
     */
    protected Desktop saveDesktopForApplication(Desktop desktop) throws VaiUnknownAccountException {
        final Desktop desktopCopy = desktop.asClientObject(false);
        desktopCopy.setApplicationCode(getApplicationCode());
        return desktopDao.saveOrUpdate(desktopCopy);
    }

    @Override
    public Desktop getRawContextDesktop(boolean withIds) throws VaiUnauthorizedException {
        Desktop desktop = getCurrentApplicationDesktop();
        return desktop != null ? desktop.asClientObject(withIds) : null;
    }

    @Override
    public Desktop getContextDesktop() throws VaiUnauthorizedException {
        Desktop desktop = getCurrentApplicationDesktop();
        if (desktop != null) {
            // The selection comes from the user's stored preference and is applied to the client
            // object, not to the entity returned by the DAO.
            Long pageId = getSelectedPageId();
            Desktop clientDesktop = desktop.asClientObject(true);
            updateSelectedPageOnDesktop(pageId, clientDesktop);

            // Load user and organization preferences when necessary
            final boolean usePreferences = !isAdminPermitted();
            final boolean useOrgPreferences = usePreferences && !isOrgPrefAdminPermitted();
            List<Preference> userPreferences = null;
            List<Preference> orgPreferences = null;
            // The same "##A:$$O:@@V:" prefix starts every key built by getUserPreferenceKey, so
            // only preferences of this application, organization and view context are loaded.
            String preferencePrefix = getApplicationPrefix() + getOrganizationPrefix() + getViewContextPrefix();

            if (usePreferences) {
                GenericResponse<List<Preference>> response = userPreferenceService.findUserPreferences(getSessionUserData().getUsername(), preferencePrefix);
                // A failed lookup leaves the list null; a null user list skips the whole overlay
                // in updateUserPropertiesForViewContext.
                if (response.isOk()) {
                    userPreferences = response.getEntity();
                }
            }

            if (useOrgPreferences) {
                GenericResponse<List<Preference>> response = organizationPreferenceService.findOrganizationPreferences(getOrganizationCode(), preferencePrefix);
                if (response.isOk()) {
                    orgPreferences = response.getEntity();
                }
            }

            updateUserPropertiesForViewContext(getViewContextPrefix(), clientDesktop, userPreferences, orgPreferences);

            return clientDesktop;
        } else {
            return null;
        }
    }

    // Desktop
    @Override
    public Desktop saveOrUpdate(Desktop desktop) throws VaiUnauthorizedException, BusinessLogicException {
        // The first save creates the application desktop; later saves merge into the stored one.
        assertAdminPermitted();

        final Desktop currentDesktop = getCurrentApplicationDesktop();
        if (currentDesktop == null) {
            return saveDesktopForApplication(desktop).asClientObject(true);
        } else {
            // Client keys are prefixed before merging so they line up with the
            // view-context-prefixed keys held in the persisted entity.
            assignViewContextPropertyKeys(getViewContextPrefix(), desktop);

            List<Object> deletedEntities = new ArrayList<>();
            // applyChanges fills deletedEntities; modules go through internalDeleteModule so their
            // preferences are removed too, the other three types are deleted directly, and objects
            // of any other type are ignored.
            currentDesktop.applyChanges(desktop, deletedEntities, getViewContextPrefix());
            for (Object o : deletedEntities) {
                if (o instanceof Page) {
                    desktopDao.delete((Page) o);
                } else if (o instanceof Column) {
                    desktopDao.delete((Column) o);
                } else if (o instanceof Module) {
                    internalDeleteModule((Module) o);
                } else if (o instanceof Property) {
                    desktopDao.delete((Property) o);
                }
            }

            // Restamped with the session application so a merge cannot move the desktop to another
            // application.
            currentDesktop.setApplicationCode(getApplicationCode());
            final Desktop clientDesktop = desktopDao.saveOrUpdate(currentDesktop).asClientObject(true);
            // Null preference lists mean only key translation happens, so the admin gets
            // configured values back.
            updateUserPropertiesForViewContext(getViewContextPrefix(), clientDesktop, null, null);
            return clientDesktop;
        }
    }

    @Override
    public void delete(Desktop clientDesktop) throws VaiUnauthorizedException, BusinessLogicException {
        assertAdminPermitted();
        // Only persisted desktops owned by the session application, or any desktop for a super
        // admin, can be deleted.
        if (clientDesktop == null || clientDesktop.getDesktopId() == null) {
            throw new BusinessLogicException("Desktop is null or does not have an id");
        }
        final Desktop persistedDesktop = desktopDao.findDesktopById(clientDesktop.getDesktopId());
        if (persistedDesktop == null || !isDesktopOfCurrentApplication(persistedDesktop)) {
            throw new BusinessLogicException("No desktop to delete found");
        }

        // Preferences of modules on each top page and its direct child pages are removed first; a
        // failure throws BusinessLogicException before the DAO delete, so the desktop stays.
        for (final Page p : persistedDesktop.getPages()) {
            deleteUserPropertyValues(p);
        }

        desktopDao.delete(persistedDesktop);
    }

    // Page
    @Override
    public List<Page> findAllPages() throws VaiUnauthorizedException {
        assertUserPermitted();

        // Each entity from the DAO is converted with ids; unlike getContextDesktop, no key
        // translation or preference overlay is applied.
        final List<Page> pages = desktopDao.findAllPages();
        final List<Page> clientPages = new ArrayList<>();
        for (Page page : pages) {
            clientPages.add(page.asClientObject(true));
        }
        return clientPages;
    }

    // Module
    @Override
    public List<Module> findAllModules() throws VaiUnauthorizedException {
        assertUserPermitted();

        final List<Module> modules = desktopDao.findAllModules();
        final List<Module> clientModules = new ArrayList<>();
        for (Module module : modules) {
            clientModules.add(module.asClientObject(true));
        }
        return clientModules;
    }

    // Property
    @Override
    public List<Property> findAllProperties() throws VaiUnauthorizedException {
        assertUserPermitted();

        final List<Property> properties = desktopDao.findAllProperties();
        final List<Property> clientProperties = new ArrayList<>();
        for (Property property : properties) {
            clientProperties.add(property.asClientObject(true));
        }
        return clientProperties;
    }

    @Override
    public Page saveOrUpdate(Page page) throws VaiUnauthorizedException, BusinessLogicException {
        assertAdminPermitted();

        // Only existing pages can be saved directly; new pages are added by saving the desktop or
        // the parent page.
        if (page.getPageId() == null) {
            throw new BusinessLogicException("PageId is null. Call save desktop or save parent page to add new page.");
        }

        final Page persistedPage = desktopDao.findPageById(page.getPageId());
        // Ownership is checked against the session application unless the caller is a super admin.
        if (persistedPage == null || !isPageOfCurrentApplication(page.getPageId())) {
            throw new BusinessLogicException("Page " + page + " not found");
        }

        assignViewContextPropertyKeys(getViewContextPrefix(), page);

        List<Object> deletedEntities = new ArrayList<>();
        // Same merge and delete dispatch as the desktop save, with the view-context prefix applied
        // to the client page first.
        persistedPage.applyChanges(page, deletedEntities, getViewContextPrefix());
        for (Object o : deletedEntities) {
            if (o instanceof Page) {
                desktopDao.delete((Page) o);
            } else if (o instanceof Column) {
                desktopDao.delete((Column) o);
            } else if (o instanceof Module) {
                internalDeleteModule((Module) o);
            } else if (o instanceof Property) {
                desktopDao.delete((Property) o);
            }
        }

        final Page clientPage = desktopDao.saveOrUpdate(persistedPage).asClientObject(true);
        updateUserPropertiesForViewContext(getViewContextPrefix(), clientPage, null, null);
        return clientPage;
    }

    @Override
    public Boolean delete(Page page) throws VaiUnauthorizedException, BusinessLogicException {
        assertAdminPermitted();

        if (page == null || page.getPageId() == null) {
            throw new BusinessLogicException("Delete page works only with already persisted pages. PageId cannot be null.");
        }
        final Page persistedPage = desktopDao.findPageById(page.getPageId());

        if (persistedPage == null || !isPageOfCurrentApplication(page.getPageId())) {
            throw new BusinessLogicException("Page " + page + " not found");
        }
        // Preferences of the page's modules and its direct child pages' modules are deleted before
        // the page itself.
        deleteUserPropertyValues(persistedPage);

        desktopDao.delete(persistedPage);
        return true;
    }

    @Override
    public Page copyPage(Long pageId, String copyPageName) throws VaiUnauthorizedException, BusinessLogicException {
        assertAdminPermitted();

        if (pageId == null) {
            throw new BusinessLogicException("Copy page works only with already persisted pages. PageId cannot be null.");
        }
        final Page persistedPage = desktopDao.findPageById(pageId);

        if (persistedPage == null || !isPageOfCurrentApplication(pageId)) {
            throw new BusinessLogicException("Page " + pageId + " not found");
        }

        // The copy is built with the withIds flag off so saving adds a new page rather than
        // overwriting the source.
        Page copiedPage = persistedPage.asClientObject(false);
        copiedPage.reinitModuleNames();
        copiedPage.setPageName(copyPageName);
        if (persistedPage.getParentPage() != null) {
            // Placed after the last sibling: when the largest order index under the parent is 4,
            // the copy gets 5.
            copiedPage.setOrderIndex(persistedPage.getParentPage().getPageBiggestOrderNumber() + 1);
            persistedPage.getParentPage().addPage(copiedPage);
            final Page parentPage = desktopDao.saveOrUpdate(persistedPage.getParentPage());
            // The saved copy is located again by its new name so the returned object carries the
            // ids assigned on save.
            copiedPage = parentPage.findPage(copyPageName);
        } else {
            copiedPage.setOrderIndex(persistedPage.getDesktop().getPageBiggestOrderNumber() + 1);
            persistedPage.getDesktop().addPage(copiedPage);
            final Desktop desktop = desktopDao.saveOrUpdate(persistedPage.getDesktop());
            copiedPage = desktop.findPage(copyPageName);
        }
        copiedPage = copiedPage.asClientObject(true);
        updateUserPropertiesForViewContext(getViewContextPrefix(), copiedPage, null, null);
        return copiedPage;
    }

    @Override
    public Module saveOrUpdate(Module module) throws VaiUnauthorizedException, BusinessLogicException {
        // Any reader may save a module: admins change its structure, other users only store their
        // own values.
        assertUserPermitted();

        if (module.getModuleId() == null) {
            throw new BusinessLogicException("ModuleId is null. Call save page to add new module.");
        }

        final Module clientModule;
        // Admins send untranslated keys, so they are prefixed and merged like the page and desktop
        // saves.
        if (isAdminPermitted()) {
            // The current user has desktop admin permissions & module and property keys are not translated
            final Module persistedModule = desktopDao.findModuleById(module.getModuleId());
            if (persistedModule == null || !isModuleOfCurrentApplication(module.getModuleId())) {
                throw new BusinessLogicException("Module " + module + " not found");
            }

            assignViewContextPropertyKeys(getViewContextPrefix(), module);

            List<Object> deletedEntities = new ArrayList<>();
            persistedModule.applyChanges(module, deletedEntities, getViewContextPrefix());
            for (Object o : deletedEntities) {
                // Only removed properties are handled here; their preferences are deleted for all
                // users before the property entity.
                if (o instanceof Property) {
                    final Property p = (Property) o;
                    deleteUserPropertyValue(persistedModule, p);
                    desktopDao.delete(p);
                }
            }

            clientModule = desktopDao.saveOrUpdate(persistedModule).asClientObject(true);
        } else {
            // The current user does not have desktop admin permissions so, store user property values
            clientModule = module;
            // Non-admins never change the stored module; their values become preferences, and the
            // client module is returned after translation.
            saveOrUpdateUserPropertyValues(clientModule);
        }

        // saveOrUpdateUserPropertyValues prefixed every key, so this call strips the prefix again:
        // "size" becomes "@@V:size" and then "size".
        updateUserPropertiesForViewContext(getViewContextPrefix(), clientModule, null, null);
        return clientModule;
    }

    /**
     * Store user property values. Keys need to be translated and persisted module and properties need to be found and
     * persisted.
     */
    protected void saveOrUpdateUserPropertyValues(Module module) throws VaiUnknownAccountException, BusinessLogicException {
        for (final Property property : module.getProperties()) {
            // Plain concatenation, so the key is prefixed even when it already carries one.
            property.setPropertyKey(getPersistedPropertyKey(getViewContextPrefix(), property));

            // A property without an id is matched by its prefixed key on the persisted module and
            // created when missing, so the user value has a property to attach to.
            if (property.getPropertyId() == null) {
                // Check if user property exists
                final Module persistedModule = desktopDao.findModuleById(module.getModuleId());
                if (persistedModule == null || !isModuleOfCurrentApplication(module.getModuleId())) {
                    throw new BusinessLogicException("Module " + module + " not found");
                }

                Property persistedProperty = persistedModule.getProperty(property.getPropertyKey());
                if (persistedProperty == null) {
                    // Create the user property
                    Property newProperty = property.asClientObject(false);
                    // A created property keeps no default value, so a non-admin cannot set
                    // defaults through it.
                    newProperty.setDefaultValue(null); // User cannot change & save default value
                    persistedModule.addProperty(newProperty);
                    persistedProperty = desktopDao.saveOrUpdate(newProperty);
                }

                property.setPropertyId(persistedProperty.getPropertyId());
            }

            // Properties that still have no id are skipped and no preference is written for them.
            if (property.getPropertyId() == null) {
                // The user property value cannot be persisted.
                continue;
            }

            String preferenceCode = getUserPreferenceKey(module, property);

            String propertyValue = property.getUserValue();
            // A non-null user value is stored under the user's preference key; null deletes it,
            // restoring the default or organization value. A failure throws after earlier
            // properties were already written.
            if (propertyValue != null) {
                Preference preference = new Preference();
                preference.setCode(preferenceCode);
                preference.setValue(propertyValue);
                GenericResponse<Void> persistResponse = preferenceService.persistPreference(preference);
                if (!persistResponse.isOk()) {
                    String msg = "Failed persisting the user preference " + preferenceCode + " = " + propertyValue + ": " + persistResponse;
                    logger.warning(msg);
                    throw new BusinessLogicException(msg);
                }
            } else {
                GenericResponse<Void> deleteResponse = preferenceService.deletePreference(preferenceCode);
                if (!deleteResponse.isOk()) {
                    String msg = "Failed deleting the user preference " + preferenceCode + ": " + deleteResponse;
                    logger.warning(msg);
                    throw new BusinessLogicException(msg);
                }
            }
        }
    }

    /**
     * Preferences are removed before the module; if that fails the exception stops the module
     * delete.
     */
    protected void internalDeleteModule(Module module) throws VaiUnknownAccountException, BusinessLogicException {
        deleteUserPropertyValues(module);

        desktopDao.delete(module);
    }

    protected void deleteUserPropertyValues(Module module) throws VaiUnknownAccountException, BusinessLogicException {
        // Deletes preferences of the application whose code contains the module name enclosed in
        // colons, matching the name segment of keys from getUserPreferenceKey.
        GenericResponse<Void> response = preferenceService.deletePreferencesThatContains(getApplicationCode(), ":" + module.getModuleName() + ":");
        if (!response.isOk()) {
            String msg = "Failed deleting user and organization preferences for module " + module.getModuleName() + ": " + response;
            logger.warning(msg);
            throw new BusinessLogicException(msg);
        }
    }

    protected void deleteUserPropertyValue(Module module, Property property) throws VaiUnknownAccountException, BusinessLogicException {
        // Properties without an id were never persisted, so no preference can exist for them.
        if (property.getPropertyId() != null) {
            String preferenceCode = getUserPreferenceKey(module, property);
            GenericResponse<Void> response = preferenceService.deletePreferenceForAllUsers(getApplicationCode(), preferenceCode);
            if (!response.isOk()) {
                String msg = "Failed deleting user preference " + preferenceCode + ": " + response;
                logger.warning(msg);
                throw new BusinessLogicException(msg);
            }
        }
    }

    protected void deleteUserPropertyValues(List<Module> modules) throws VaiUnknownAccountException, BusinessLogicException {
        for (final Module module : modules) {
            deleteUserPropertyValues(module);
        }
    }

    /**
     * Delete user and organization property values for all the modules that belong to this page and for its child pages.
     *
     * @param persistedPage
     * @throws VaiUnknownAccountException
     * @throws BusinessLogicException
     */
    protected void deleteUserPropertyValues(Page persistedPage) throws VaiUnknownAccountException, BusinessLogicException {
        for (final Page sp : persistedPage.getPages()) {
            deleteUserPropertyValues(sp.getModules());
        }
        deleteUserPropertyValues(persistedPage.getModules());
    }

    protected String getUserPreferenceKey(Module module, Property property) throws VaiUnknownAccountException {
        // Built from "##A:$$O:@@V:" plus the module name and the property's fundamental key, so
        // values are separated per application, organization, view context and module.
        return SecurityUtil.buildPreferenceKey(getApplicationPrefix() + getOrganizationPrefix() + getViewContextPrefix() + module.getModuleName(),
                property.extractFundamentalKey());
    }

    protected String getPersistedPropertyKey(String viewContextPrefix, Property property) {
        return viewContextPrefix + property.getPropertyKey();
    }

    /**
     * Store selected page per application and organization.
     *
     * @return preference key
     * @throws VaiUnknownAccountException
     */
    protected String getSelectedPagePreferenceKey() throws VaiUnknownAccountException {
        // Not view-context specific: "##A:$$O:selectedPage" is shared by all view contexts of an
        // application and organization.
        return getApplicationPrefix() + getOrganizationPrefix() + SELECTED_PAGE_KEY;
    }

    public void changeSelectedPage(Long prevPageId, Long newPageId) throws VaiUnauthorizedException {
        assertUserPermitted();

        // A null newPageId changes nothing.
        if (newPageId != null) {
            String preferenceCode = getSelectedPagePreferenceKey();

            // Reuses the stored preference when one exists so its value is updated instead of a
            // second entry being created.
            GenericResponse<Preference> response = preferenceService.findPreference(preferenceCode);
            Preference preference = response.getEntity();
            if (preference == null) {
                preference = new Preference(preferenceCode, newPageId.toString());
            } else {
                preference.setValue(newPageId.toString());
            }

            preferenceService.persistPreference(preference);

            // Admins also write the selection into the stored desktop, so it becomes the flags
            // stored with it.
            if (isAdminPermitted()) {
                final Desktop currentDesktop = getCurrentApplicationDesktop();
                if (currentDesktop != null) {
                    updateSelectedPageOnDesktop(newPageId, currentDesktop);
                    desktopDao.saveOrUpdate(currentDesktop);
                }
            }
        }
    }

    public Long getSelectedPageId() throws VaiUnauthorizedException {
        assertUserPermitted();

        // Stays null when the lookup fails or the value is not a number; a null id leaves the
        // selection flags untouched in getContextDesktop.
        Long pageId = null;
        String preferenceCode = getSelectedPagePreferenceKey();
        GenericResponse<Preference> response = preferenceService.findPreference(preferenceCode);
        if (response.isOk()) {
            try {
                pageId = Long.valueOf(response.getEntity().getValue());
            } catch (NumberFormatException ex) {
                logger.warning("Failed to parse the user selected page \"" + response.getEntity().getValue() + '"');
            }
        } else {
            logger.warning("Failed to find the user selected page: " + response);
        }

        return pageId;
    }
}
