/*
 * Action filter that answers 403 when a request's Referer header does not begin with the
 * application domain. The setting csrf.check can turn the check off.
 */
package io.v.nutz.web.commons.filter;

import io.v.nutz.web.commons.base.Globals;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.ActionContext;
import org.nutz.mvc.ActionFilter;
import org.nutz.mvc.View;
import org.nutz.mvc.view.HttpStatusView;

@IocBean
public class CsrfFilter implements ActionFilter {

    /**
     * Defaults to true, so only an explicit false in the configuration disables the check.
     */
    @Inject("java:$conf.getBoolean('csrf.check', true)")
    protected Boolean check;

    /**
     * 正好对应了我们资源的公网域名
     */
    protected String appDomain = Globals.AppDomain;

    @Override
    public View match(ActionContext actionContext) {
        String referer = actionContext.getRequest().getHeader("Referer");
        // A request with no Referer header is let through. Only a plain prefix comparison is made.
        if (!Boolean.FALSE.equals(check) && referer != null && !referer.startsWith(appDomain)) {
            return new HttpStatusView(403);
        }
        return null;
    }

}
