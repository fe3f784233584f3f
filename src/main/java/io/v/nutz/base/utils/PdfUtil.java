/*
 * Static entry point for PDF conversion from code outside the IoC container. It looks up the
 * FileServerController bean from the default application context and hands the work to it.
 */
package io.v.nutz.base.utils;

import io.v.nutz.web.commons.controller.FileServerController;

import java.io.File;
import java.io.IOException;

import org.nutz.boot.AppContext;

public class PdfUtil {

    /**
     * 经 LibreOffice 把文件转换为 PDF, 与 FileServerController 共用同一转换
     */
    public static void convert(File source, File target) throws IOException {
        AppContext.getDefault().getIoc().get(FileServerController.class).convert(source, target);
    }
}
