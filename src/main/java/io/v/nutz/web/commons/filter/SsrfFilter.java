/*
 * Action filter that scans every request parameter value and answers 403 on the first one that
 * starts with a listed non-HTTP URL scheme. It also offers a static helper that tests for an http
 * or https prefix.
 */
package io.v.nutz.web.commons.filter;

import java.util.List;

import org.nutz.mvc.ActionContext;
import org.nutz.mvc.ActionFilter;
import org.nutz.mvc.View;
import org.nutz.mvc.view.HttpStatusView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsrfFilter implements ActionFilter {
    private static final Logger log = LoggerFactory.getLogger(SsrfFilter.class);
    //禁止请求一些特殊的URL
    private final static List<String> errorPrefixes = List.of("file://","ftp://","dict://","gopher://");

    @Override
    public View match(ActionContext actionContext) {
        for (String[] values : actionContext.getRequest().getParameterMap().values()) {
            for (String value : values) {
                String lower = value.toLowerCase();
                if (errorPrefixes.stream().anyMatch(lower::startsWith)) {
                    log.warn("refused {}: {}", actionContext.getPath(), value);
                    return new HttpStatusView(403);
                }
            }
        }
        // Returning null lets the action run.
        return null;
    }
    public static boolean isHttp(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
