/*
 * Declares the desktop operations: assigning and reading an application's desktop, reading the
 * signed-in context's desktop raw or with preferences, saving and deleting desktops, pages and
 * modules, copying a page and tracking the selected page. Every method may throw
 * VaiUnauthorizedException; the saves, deletes and the copy may also throw BusinessLogicException.
 */
package com.landetia.wx.desktop.service;

import com.landetia.platform.auth.resource.VaiUnauthorizedException;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.common.shared.exceptions.BusinessLogicException;

import java.util.List;

/**
 * The configurable desktop of each application: pages and subpages with columns and modules, and module properties
 * whose values users and organizations may set as preferences.
 */
public interface DesktopService {

    Desktop getApplicationDesktop(String applicationCode) throws VaiUnauthorizedException;

    Desktop setApplicationDesktop(String applicationCode, Desktop desktop) throws VaiUnauthorizedException;

    /**
     * withIds chooses whether the returned desktop keeps its database ids.
     */
    Desktop getRawContextDesktop(boolean withIds) throws VaiUnauthorizedException;

    Desktop getContextDesktop() throws VaiUnauthorizedException;

    Desktop saveOrUpdate(Desktop desktop) throws VaiUnauthorizedException, BusinessLogicException;

    void delete(Desktop clientDesktop) throws VaiUnauthorizedException, BusinessLogicException;

    List<Page> findAllPages() throws VaiUnauthorizedException;

    List<Module> findAllModules() throws VaiUnauthorizedException;

    List<Property> findAllProperties() throws VaiUnauthorizedException;

    Page saveOrUpdate(Page page) throws VaiUnauthorizedException, BusinessLogicException;

    Boolean delete(Page page) throws VaiUnauthorizedException, BusinessLogicException;

    /**
     * copyPageName becomes the name of the copy.
     */
    Page copyPage(Long pageId, String copyPageName) throws VaiUnauthorizedException, BusinessLogicException;

    Module saveOrUpdate(Module module) throws VaiUnauthorizedException, BusinessLogicException;

    void changeSelectedPage(Long prevPageId, Long newPageId) throws VaiUnauthorizedException;

    Long getSelectedPageId() throws VaiUnauthorizedException;
}
