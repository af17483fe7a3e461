/*
 * Holds one node of a page tree: a page hangs on a desktop or on a parent page and owns its
 * ordered subpages, its columns and its modules, all cascaded and removed as orphans when dropped
 * from their lists. asClientObject builds a detached deep copy for the client, and applyChanges
 * merges such a copy back in three passes through ModelSupport.applyChanges, recursing into
 * matched subpages and modules. reinitModuleNames and getPageBiggestOrderNumber serve copying a
 * page.
 */
package com.landetia.vsoweb.client.model.component;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

/**
 * A page of a desktop, or a subpage of a page, with its subpages, columns and modules.
 */
@Entity
public class Page {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long pageId;
    private String pageName;
    /**
     * Sort key among siblings; the desktop and the parent page read their lists ordered by it.
     */
    private int orderIndex;
    private boolean selected;
    @ManyToOne
    private Desktop desktop;
    @ManyToOne
    private Page parentPage;
    /**
     * Dropping a page from this list deletes its row on flush, together with everything cascaded
     * under it.
     */
    @OneToMany(mappedBy = "parentPage", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderIndex")
    private List<Page> pages = new ArrayList<>();
    @OneToMany(mappedBy = "page", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Column> columns = new ArrayList<>();
    @OneToMany(mappedBy = "page", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<Module> modules = new ArrayList<>();

    /**
     * A plain copy of this page and everything on it, without its link to the desktop or parent page; ids are copied
     * only when withIds is true.
     */
    public Page asClientObject(boolean withIds) {
        final Page copy = new Page();
        if (withIds) {
            // Without ids, Hibernate treats the copy and all its children as new entities.
            copy.pageId = pageId;
        }
        copy.pageName = pageName;
        copy.orderIndex = orderIndex;
        copy.selected = selected;
        for (Page page : pages) {
            // Children go in through the add methods, so their back-links point at the copy and
            // not at this page.
            copy.addPage(page.asClientObject(withIds));
        }
        for (Column column : columns) {
            copy.addColumn(column.asClientObject(withIds));
        }
        for (Module module : modules) {
            copy.addModule(module.asClientObject(withIds));
        }
        return copy;
    }

    /**
     * Merges the page that a client sent into this one; what the client no longer has is added to deletedEntities.
     */
    public void applyChanges(Page client, List<Object> deletedEntities, String viewContextPrefix) {
        pageName = client.getPageName();
        orderIndex = client.getOrderIndex();
        selected = client.isSelected();
        // A dropped subpage is never kept (page -> false) and lands in deletedEntities; a client
        // subpage whose id is null, or not among this page's subpages, is added as a fresh copy
        // without ids.
        ModelSupport.applyChanges(pages, client.getPages(), Page::getPageId, page -> false,
                (page, clientPage) -> page.applyChanges(clientPage, deletedEntities, viewContextPrefix),
                clientPage -> addPage(clientPage.asClientObject(false)), deletedEntities);
        // Of a matched column, only the width is taken from the client.
        ModelSupport.applyChanges(columns, client.getColumns(), Column::getColumnId, column -> false,
                (column, clientColumn) -> column.setWidth(clientColumn.getWidth()),
                clientColumn -> addColumn(clientColumn.asClientObject(false)), deletedEntities);
        // viewContextPrefix reaches Module.applyChanges, which keeps the properties of other view
        // contexts that the client never saw.
        ModelSupport.applyChanges(modules, client.getModules(), Module::getModuleId, module -> false,
                (module, clientModule) -> module.applyChanges(clientModule, deletedEntities, viewContextPrefix),
                clientModule -> addModule(clientModule.asClientObject(false)), deletedEntities);
    }

    /**
     * Gives every module on this page and its subpages a name that no other module has, so that a copied page does not
     * share the original's preferences, which are keyed by module name.
     */
    public void reinitModuleNames() {
        for (Module module : modules) {
            // For example radar becomes radar-<random UUID>; each call appends another suffix.
            module.setModuleName(module.getModuleName() + '-' + UUID.randomUUID());
        }
        for (Page page : pages) {
            page.reinitModuleNames();
        }
    }

    public void addPage(Page page) {
        // The back-link is set because parentPage is the owning side whose foreign key Hibernate
        // writes.
        page.setParentPage(this);
        pages.add(page);
    }

    private void addColumn(Column column) {
        column.setPage(this);
        columns.add(column);
    }

    private void addModule(Module module) {
        module.setPage(this);
        modules.add(module);
    }

    /**
     * Searches only direct subpages and returns the first with that name, or null; a null pageName
     * throws NullPointerException.
     */
    public Page findPage(String pageName) {
        return ModelSupport.findPage(pages, pageName);
    }

    public int getPageBiggestOrderNumber() {
        // Largest orderIndex among direct subpages, 0 when there are none: subpages at 1 and 3
        // give 3.
        return ModelSupport.getPageBiggestOrderNumber(pages);
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Desktop getDesktop() {
        return desktop;
    }

    public void setDesktop(Desktop desktop) {
        this.desktop = desktop;
    }

    public Page getParentPage() {
        return parentPage;
    }

    public void setParentPage(Page parentPage) {
        this.parentPage = parentPage;
    }

    public List<Page> getPages() {
        return pages;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<Module> getModules() {
        return modules;
    }

    @Override
    public String toString() {
        return "Page[" + pageId + ", " + pageName + ']';
    }
}
