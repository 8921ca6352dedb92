/*
 * Paging parameters sent with a query and returned with the total record count filled in by the
 * server. JAXB maps them directly from the fields.
 */
package ru.seltevo.common.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Страница выборки: номер страницы (с 1), размер страницы (0 - все записи) и общее число записей,
 * которое заполняет сервер.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class Page {

    /**
     * Starts at 1, so a default-built Page asks for the first page.
     */
    private int pageIndex = 1;
    private int pageSize;
    private int recordCount;

    public Page() {
    }

    public Page( int pageIndex, int pageSize ) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize( int pageSize ) {
        this.pageSize = pageSize;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Returns this so that a record count can be set in the middle of a chained expression.
     */
    public Page setRecordCount( int recordCount ) {
        this.recordCount = recordCount;
        return this;
    }
}
