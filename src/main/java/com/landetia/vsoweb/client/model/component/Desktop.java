package com.landetia.vsoweb.client.model.component;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/**
 * The desktop of one application: its top-level pages.
 */
@Entity
public class Desktop {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long desktopId;
    private String applicationCode;
    @OneToMany(mappedBy = "desktop", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderIndex")
    private List<Page> pages = new ArrayList<>();

    /**
     * A plain copy of this desktop and everything on it; ids are copied only when withIds is true.
     */
    public Desktop asClientObject(boolean withIds) {
        final Desktop copy = new Desktop();
        if (withIds) {
            copy.desktopId = desktopId;
        }
        copy.applicationCode = applicationCode;
        for (Page page : pages) {
            copy.addPage(page.asClientObject(withIds));
        }
        return copy;
    }

    /**
     * Merges the desktop that a client sent into this one; what the client no longer has is added to deletedEntities.
     */
    public void applyChanges(Desktop client, List<Object> deletedEntities, String viewContextPrefix) {
        ModelSupport.applyChanges(pages, client.getPages(), Page::getPageId, page -> false,
                (page, clientPage) -> page.applyChanges(clientPage, deletedEntities, viewContextPrefix),
                clientPage -> addPage(clientPage.asClientObject(false)), deletedEntities);
    }

    public void addPage(Page page) {
        page.setDesktop(this);
        pages.add(page);
    }

    public Page findPage(String pageName) {
        return ModelSupport.findPage(pages, pageName);
    }

    public int getPageBiggestOrderNumber() {
        return ModelSupport.getPageBiggestOrderNumber(pages);
    }

    public Long getDesktopId() {
        return desktopId;
    }

    public void setDesktopId(Long desktopId) {
        this.desktopId = desktopId;
    }

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    public List<Page> getPages() {
        return pages;
    }
}
