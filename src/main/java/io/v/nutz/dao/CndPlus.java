/*
 * Extends the Nutz condition builder with fluent helpers that apply a PageForm's sort and skip
 * blank filters. Each helper returns this, so calls can be chained.
 */
package io.v.nutz.dao;

import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

public class CndPlus extends Cnd {
    private static final long serialVersionUID = 1L;

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 按分页参数排序
     */
    public CndPlus and(PageForm pageForm) {
        if (Strings.isNotBlank(pageForm.getSort())) {
            // A blank order falls back to asc, so sort=name with no order sorts by name ascending.
            orderBy(pageForm.getSort(), Strings.sBlank(pageForm.getOrder(), "asc"));
        }
        return this;
    }

    /**
     * 值为空时不加此条件
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        // A value whose toString is blank, such as "" or "  ", adds no condition, exactly as null
        // does.
        if (value != null && Strings.isNotBlank(value.toString())) {
            and(name, op, value);
        }
        return this;
    }
}
