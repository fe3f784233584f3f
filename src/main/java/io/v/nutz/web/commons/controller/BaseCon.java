/*
 * Streams files from FTP storage to the HTTP response, either as a download or as an inline PDF
 * preview, once isInSaveFolder confirms the path lies under Globals.FILE_SAVE_PATH. For a non-PDF,
 * preview reuses a converted copy named after fileid on FTP, or converts the original with PdfUtil
 * and uploads the result as that copy.
 */
package io.v.nutz.web.commons.controller;

import io.v.nutz.base.utils.PdfUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/base/Common")
public class BaseCon {
	private static final Log log = Logs.get();
	@Inject private FtpService ftpService;

	/**
	 * Normalizing with "/" turns a path that climbs above its root with ".." into null, which is
	 * refused; with base /data/files, /data/files/a.pdf passes but /data/files/../x and the bare
	 * base do not.
	 */
	private static boolean isInSaveFolder(String path) {
		if (path == null) return false;
		String normalized = FilenameUtils.normalize(path, true);
		String base = FilenameUtils.normalizeNoEndSeparator(Globals.FILE_SAVE_PATH, true);
		return normalized != null && base != null && normalized.startsWith(base + "/");
	}
	
	@At
	@Ok("void")
	public void download(String filepath,String filename ,HttpServletResponse response) {
		try {
			if (!isInSaveFolder(filepath)) return;
			response.setContentType("application/octet-stream");
			// The UTF-8 bytes are re-read as ISO-8859-1 so each byte becomes one header character.
			response.setHeader("Content-Disposition","attachment;filename="+new String(filename.getBytes("utf-8"), "ISO8859-1"));
			ftpService.download(filepath, response.getOutputStream());
		} catch (Exception e) {
			log.error(e);
		}
	}
	@At
	@Ok("void")
	public void preview(String filepath,String fileid,HttpServletResponse response) {
		File out = null;
		File in = null;
		try {
			if (!isInSaveFolder(filepath)) return;
			response.setContentType("application/pdf");
			// Everything from the last dot: a path with no dot makes substring(-1) throw, which is
			// logged, and ".PDF" goes to conversion.
			String suffix = filepath.substring(filepath.lastIndexOf("."));
			if(suffix.equals(".pdf")) {
				//直接输出到外部
				ftpService.download(filepath, response.getOutputStream());
			}else {
				String newFilePath = Globals.FILE_SAVE_PATH+"/"+fileid+".pdf";
				// If fileid contains a separator, getName drops its folders and the comparison
				// fails.
				if (!isInSaveFolder(newFilePath) || !FilenameUtils.getName(fileid+".pdf").equals(fileid+".pdf")) return;
				out = new File(R.UU32()+".pdf");
				FileOutputStream stream = new FileOutputStream(out);
				// An empty local file after this download means no converted copy exists yet.
				ftpService.download(newFilePath, stream);
				//如果存在 输出到外部
				if(out.length()>0) {
					FileInputStream fileInputStream = new FileInputStream(out);
					IOUtils.copy(fileInputStream, response.getOutputStream());
					fileInputStream.close();
				}else {
					//先删除
					if(out!=null&&out.exists()) out.delete();
					out = new File(R.UU32()+suffix);
					FileOutputStream fileOutputStream = new FileOutputStream(out);
					ftpService.download(filepath, fileOutputStream);
					fileOutputStream.close();
					in = new File(fileid+".pdf");
					//转换
					PdfUtil.convert(out, in);
					//传到FTP
					ftpService.upload(Globals.FILE_SAVE_PATH, in.getName(), new FileInputStream(in));
					FileInputStream inputStream = new FileInputStream(in);
					IOUtils.copy(inputStream, response.getOutputStream());
					inputStream.close();
				}
			}
			
		} catch (Exception e) {
			log.error(e);
		} finally {
			// Runs on success, early return and failure alike.
			if(out!=null&&out.exists()) out.delete();
			if(in!=null&&in.exists()) in.delete();
		}
		
	}
}
