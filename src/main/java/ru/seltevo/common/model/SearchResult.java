package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат поиска по страницам: записи страницы, страница (с общим числом записей),
 * период и сортировка запроса.
 */
public class SearchResult<T> {

    private List<T> list = new ArrayList<>();
    private Page page = new Page();
    private Period period;
    private String[] sort;

    public SearchResult() {
    }

    public SearchResult( Page page, String[] sort ) {
        // Goes through setPage so a null page becomes the default.
        setPage( page );
        this.sort = sort;
    }

    public List<T> getList() {
        return list;
    }

    public void setList( List<T> list ) {
        // Stored as given. Unlike setPage, null is not replaced.
        this.list = list;
    }

    public Page getPage() {
        return page;
    }

    /**
     * null - страница по умолчанию: первая, все записи.
     */
    public void setPage( Page page ) {
        this.page = page != null ? page : new Page();
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod( Period period ) {
        this.period = period;
    }

    public String[] getSort() {
        return sort;
    }

    public void setSort( String[] sort ) {
        this.sort = sort;
    }
}
