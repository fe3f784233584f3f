/*
 * Service bean over the dao that runs a caller-built SQL query and returns one page of map rows.
 * The page is chosen by a PageForm.
 */
package io.v.nutz.member.service;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.modules.models.PageForm;

import org.nutz.dao.Dao;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class MemberService extends BaseService {

    public MemberService(Dao dao) {
        super(dao);
    }

    public Pagination list(PageForm pageForm, Sql sql) {
        // Only page number and size are taken from the form, so any ordering must already be
        // written into sql.
        return listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
