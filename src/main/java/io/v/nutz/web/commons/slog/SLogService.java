/*
 * Bean that writes Sys_log rows through the injected Dao.
 */
package io.v.nutz.web.commons.slog;

import io.v.nutz.sys.models.Sys_log;

import java.util.concurrent.CompletableFuture;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SLogService {
    @Inject
    private Dao dao;

    /**
     * 在请求线程之外写入日志
     */
    public void async(Sys_log sysLog) {
        // runAsync runs the insert on the common fork-join pool and the future is discarded. The
        // caller never sees insert failures, and the row may appear after the request has
        // returned.
        CompletableFuture.runAsync(() -> dao.insert(sysLog));
    }
}
