/*
 * Sends a bundled template from the classpath folder "templates" as an attachment, refusing any
 * path that normalizes outside that folder.
 */
package io.v.nutz.web.commons.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/basics")
@IocBean
@Ok("json")
public class BasicsController {
	private static final Log log = Logs.get();
    private final String TEMPLATE_PATH = "templates";

    @At
    @Ok("void")
    public void downloadTemplate(String filePath, String fileName, HttpServletResponse response) throws IOException {
        try {
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            // A leading slash is dropped so "/a.xlsx" maps to "templates/a.xlsx"; "x/../../b"
            // normalizes to "b" and is refused by the prefix check, after the header is already
            // set.
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
            }
            String resource = FilenameUtils.normalize(TEMPLATE_PATH + "/" + filePath, true);
            if (resource == null || !resource.startsWith(TEMPLATE_PATH + "/")) {
                return;
            }
            // A missing resource gives a null stream, so the copy throws and the error is only
            // logged.
            try (InputStream fin = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
                IOUtils.copy(fin, response.getOutputStream());
            }
        } catch (Exception e) {
        	log.error(e);
        }
    }
}
