/*
 * Holds paging and sorting values for a list request. Without input it asks for page 1 with 10
 * rows and no sort.
 */
package io.v.nutz.modules.models;

import org.nutz.lang.Strings;

/**
 * 分页参数: pageNumber, pageSize, sort (排序字段), order (asc 或 desc)
 */
public class PageForm {
    private Integer pageNumber = 1;
    private int pageSize = 10;
    private String sort;
    private String order;

    public void defaultSortAsc(String field) {
        // Fills in the field with ascending order only when no sort was given, so a caller's own
        // sort and order are kept. A sort of only spaces counts as blank and is replaced.
        if (Strings.isBlank(sort)) {
            sort = field;
            order = "asc";
        }
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getSort() {
        return sort;
    }

    public String getOrder() {
        return order;
    }
}
