/*
 * Reads and writes the desktop entity tree through the session bound to the caller's transaction,
 * so each method must run inside one. Lookups by id return null when nothing matches, stores flush
 * at once, and each delete of a child first unlinks it from its parent's list before deleting it.
 */
package com.landetia.vsoweb.dao;

import com.landetia.vsoweb.client.model.component.Column;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Stores the desktops with their pages, columns, modules and properties, in the current transaction's session.
 */
@Repository
public class DesktopDao {

    private final SessionFactory sessionFactory;

    @Autowired
    public DesktopDao(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * getCurrentSession needs a transaction-bound session; outside one Hibernate throws instead of
     * opening a session.
     */
    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    public Desktop findDesktopByApplicationCode(String applicationCode) {
        // uniqueResult gives null when no desktop matches and throws when two share the
        // application code.
        return session().createQuery("from Desktop where applicationCode = :applicationCode", Desktop.class)
                .setParameter("applicationCode", applicationCode).uniqueResult();
    }

    public Desktop findDesktopById(Long desktopId) {
        return session().get(Desktop.class, desktopId);
    }

    public Page findPageById(Long pageId) {
        return session().get(Page.class, pageId);
    }

    public Module findModuleById(Long moduleId) {
        return session().get(Module.class, moduleId);
    }

    public List<Page> findAllPages() {
        // Unfiltered, so it lists the pages of every application's desktop.
        return session().createQuery("from Page", Page.class).list();
    }

    public List<Module> findAllModules() {
        return session().createQuery("from Module", Module.class).list();
    }

    public List<Property> findAllProperties() {
        return session().createQuery("from Property", Property.class).list();
    }

    public Desktop saveOrUpdate(Desktop desktop) {
        return store(desktop);
    }

    public Page saveOrUpdate(Page page) {
        return store(page);
    }

    public Module saveOrUpdate(Module module) {
        return store(module);
    }

    public Property saveOrUpdate(Property property) {
        return store(property);
    }

    /**
     * Saves or updates the object with all that cascades from it and flushes, so that the ids are on them at once.
     */
    private <T> T store(T entity) {
        session().saveOrUpdate(entity);
        // Flushing sends the pending inserts, updates and orphan deletes now, so failures surface
        // here and generated ids are set on the returned graph.
        session().flush();
        return entity;
    }

    public void delete(Desktop desktop) {
        session().delete(desktop);
    }

    public void delete(Page page) {
        // Unlinking from both possible owners keeps the owner's cascading list from saving the
        // page again on flush.
        if (page.getDesktop() != null) {
            page.getDesktop().getPages().remove(page);
        }
        if (page.getParentPage() != null) {
            page.getParentPage().getPages().remove(page);
        }
        session().delete(page);
    }

    public void delete(Column column) {
        // The column must be attached to a page; one without throws NullPointerException here.
        column.getPage().getColumns().remove(column);
        session().delete(column);
    }

    public void delete(Module module) {
        module.getPage().getModules().remove(module);
        session().delete(module);
    }

    public void delete(Property property) {
        property.getModule().getProperties().remove(property);
        session().delete(property);
    }
}
