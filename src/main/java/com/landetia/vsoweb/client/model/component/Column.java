package com.landetia.vsoweb.client.model.component;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A column of a page. COLUMN is an SQL keyword, so the table has its own name.
 */
@Entity
@Table(name = "DESKTOP_COLUMN")
public class Column {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long columnId;
    @ManyToOne
    private Page page;
    private int width;

    /**
     * A plain copy of this column without its link to the page; the id is copied only when withIds is true.
     */
    public Column asClientObject(boolean withIds) {
        final Column copy = new Column();
        if (withIds) {
            copy.columnId = columnId;
        }
        copy.width = width;
        return copy;
    }

    public Long getColumnId() {
        return columnId;
    }

    public void setColumnId(Long columnId) {
        this.columnId = columnId;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
