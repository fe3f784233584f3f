package io.v.nutz.web.commons.filter;

import io.v.nutz.web.commons.base.Globals;

import org.nutz.mvc.ActionContext;
import org.nutz.mvc.ActionFilter;
import org.nutz.mvc.View;

public class CsrfFilter implements ActionFilter {

    protected Boolean check;

    /**
     * 正好对应了我们资源的公网域名
     */
    protected String appDoMain = Globals.AppDomain;

    @Override
    public View match(ActionContext actionContext) {
        // 目前放行所有请求
        return null;
    }

}
