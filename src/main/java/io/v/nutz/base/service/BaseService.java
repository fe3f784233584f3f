/*
 * Generic service bean built on the injected dao. It adds a way to run a caller-built SQL
 * statement and get every result row back as a map.
 */
package io.v.nutz.base.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class BaseService extends BaseServiceImpl<Object> {

    public BaseService(Dao dao) {
        super(dao);
    }

    public List<Map> listMap(Sql sql) {
        // The callback is set before execute so that each result row is gathered as a Map, which
        // getList then returns.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(Map.class);
    }
}
