/*
 * Serves files kept on an FTP store. Uploads land there under a random name, with a sys_file row
 * recording the original name, and preview, download and delete look that row up by either its id
 * or its stored path. Preview picks headers by extension and streams images, PDFs and other files
 * straight from FTP. Office documents are first turned into PDF: they are downloaded to a temp
 * file and converted through an OpenOffice service over a socket. Uploaded images are shrunk by a
 * divisor from calculateSize and re-encoded, falling back to the raw upload on any error. Upload
 * and delete build a Sys_log for the current Shiro user and hand it to SLogService asynchronously.
 */
package io.v.nutz.web.commons.controller;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.StreamOpenOfficeDocumentConverter;

import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_log;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.SLogService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.FilenameUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.IocException;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileCopyUtils;

/** 文件上传下载控制层
 */
@IocBean
@At("/file_server")
public class FileServerController {
	private static final Logger log = LoggerFactory.getLogger(FileServerController.class);

	/**
	 * Configuration source; convert reads the OpenOffice host from its v.ip key.
	 */
	@Inject
	private PropertiesProxy conf;

	/**
	 * 压缩算法
	 *
	 * @param srcWidth
	 * @param srcHeight
	 * @return
	 */
	private static int calculateSize(int srcWidth, int srcHeight) {
		// 偶数
		srcWidth = (srcWidth % 2 == 1) ? srcWidth + 1 : srcWidth;
		// Odd sides are bumped up by one, so a 1001x700 image is treated as 1002x700 before the
		// ratio is taken.
		srcHeight = (srcHeight % 2 == 1) ? srcHeight + 1 : srcHeight;
		int longSide = Math.max(srcWidth, srcHeight);
		int shortSide = Math.min(srcWidth, srcHeight);
		// scale is the short side over the long side, at most 1, and it picks one of the three
		// bands below.
		float scale = ((float) shortSide / longSide);
		// 1：1 - 1：0.5625宽；
		if (scale <= 1 && scale > 0.5625) {
			// Near-square band: 3000x2000 has scale 0.667 and a long side under 4990, so the
			// divisor is 2 and saveFile shrinks the image to 1500x1000.
			if (longSide < 1664) {
				return 1;
			} else if (longSide < 4990) {
				return 2;
			} else if (longSide > 4990 && longSide < 10240) {
				return 4;
			} else {
				return longSide / 1280;
			}
		}
		else if (scale <= 0.5625 && scale > 0.5) {
			// Ratios just above 1:2, e.g. 1920x1000 (scale 0.52), give long side / 1280 = 1, with
			// 1 as the floor for long sides under 1280.
			return longSide / 1280 == 0 ? 1 : longSide / 1280;
		}
		// 其他
		else {
			// longSide / (1280 / scale) equals the short side / 1280, so 9000x1000 gives
			// ceil(0.78) = 1 and keeps its size.
			return (int) Math.ceil(longSide / (1280.0 / scale));
		}
	}

	/**
	 * Upper-cased extensions that preview serves as images and that saveFile tries to compress.
	 */
	private static final List<String> IMGTYPES = new ArrayList() {{
		add("JPG");
		add("JPEG");
		add("PNG");
		add("BMP");
		add("SVG");
	}};
	/**
	 * Upper-cased extensions that preview converts to PDF before sending.
	 */
	private static final List<String> OFFICETYPES = new ArrayList() {{
		add("DOC");
		add("DOCX");
		add("XLS");
		add("XLSX");
		add("PPT");
	}};
	private static final String PDFTYPE = "PDF";

	@Inject
	private Dao dao;

	@Inject
	private FtpService ftpService;

	@Inject
	private SLogService sLogService;

	/**
	 * 把文件的字节流写进响应体
	 *
	 * @param id      文件id
	 * @param response 响应
	 */
	@At("/fileStreamPreview")
	@Ok("void")
	@RequiresAuthentication
	public void fileStreamPreview(String id, HttpServletResponse response)  {
		// The id parameter matches either the record's id or its stored FTP path, so callers may
		// pass either one.
		org.nutz.dao.entity.Record sys_file = dao.fetch("sys_file", Cnd.where("id", "=", id).or("filepath", "=", id));
		if (sys_file != null) {
			try {
				String fullFileName = sys_file.getString("filename");
				String filepath = sys_file.getString("filepath");
				// The type is decided by the original filename's extension, upper-cased to match
				// the lists.
				String suffix = FileUtil.extName(fullFileName).toUpperCase();
				String prefix = FileUtil.getPrefix(fullFileName);
				if (IMGTYPES.contains(suffix)) {
					response.setContentType("image/jpg");
					// UTF-8 bytes re-read as ISO-8859-1, so the container writes the raw UTF-8
					// bytes of the name into the header.
					response.setHeader("Content-Disposition", "attachment;filename=" + new String(fullFileName.getBytes("utf-8"), "ISO8859-1"));
					ftpService.download(filepath, response.getOutputStream());
				} else if (PDFTYPE.equals(suffix)) {
					response.setHeader("Content-Disposition", "attachment;filename=" + new String(fullFileName.getBytes("utf-8"), "ISO8859-1"));
					response.setContentType("application/pdf");
					ftpService.download(filepath, response.getOutputStream());
				} else if (OFFICETYPES.contains(suffix)) {
					// Office files are offered under the original base name with a .pdf extension.
					response.setHeader("Content-Disposition", "attachment;filename=" + new String((prefix + ".pdf").getBytes("utf-8"), "ISO8859-1"));
					response.setContentType("application/pdf");
					String pdfPath = generatePDF(filepath, id + ".pdf");
					FileCopyUtils.copy(new FileInputStream(pdfPath), response.getOutputStream());
					// The temp PDF is removed only after its bytes have been copied into the
					// response.
					Files.delete(Path.of(pdfPath));
				} else {
					// Any other type is sent as-is with no content type set.
					response.setHeader("Content-Disposition", "attachment;filename=" + new String(fullFileName.getBytes("utf-8"), "ISO8859-1"));
					ftpService.download(filepath, response.getOutputStream());
				}
			} catch (IOException e) {
				log.error("View document exception, document id is [{}]", id, e);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 下载到本地临时文件并转换为 PDF，返回 PDF 临时文件路径，失败时返回 null
	private String generatePDF(String sourcePath, String targetPath)  {
		// Both temp paths are declared outside the try so the catch can remove whichever was
		// already created.
		Path localSourcePath = null;
		Path localPdfPath = null;
		try {
			String extName = FileUtil.extName(sourcePath);
			// The temp copy keeps the source extension, which the converter uses to tell the input
			// format.
			localSourcePath = Files.createTempFile(null, "." + extName);
			FileOutputStream localOutputStream = new FileOutputStream(localSourcePath.toFile());
			ftpService.download(sourcePath, localOutputStream);
			localPdfPath = Files.createTempFile(null, ".pdf");
			convert(localSourcePath.toFile(), localPdfPath.toFile());
			// The downloaded source is dropped after conversion; the PDF is left for the caller to
			// stream and delete.
			Files.deleteIfExists(localSourcePath);
			return localPdfPath.toString();
		} catch (Exception e) {
			e.printStackTrace();
			if (localSourcePath != null) localSourcePath.toFile().delete();
			if (localPdfPath != null) localPdfPath.toFile().delete();
		}
		// Any failure yields null after the cleanup above.
		return null;
	}
	
	public void convert(File sourceFile, File targetFile) throws IOException {
		try {
			// Null files, or a source that exists but is empty, raise NullPointerException, which
			// reaches the caller because only IocException is caught below.
			if (sourceFile == null || targetFile == null) {
				throw new NullPointerException();
			}
			if (sourceFile.exists() && sourceFile.length() == 0) {
				throw new NullPointerException();
			}
			String localIp = StrUtil.blankToDefault(conf.get("v.ip"), "127.0.0.1");
			OpenOfficeConnection connection = new SocketOpenOfficeConnection(localIp, 8100);
			connection.connect();
			try {
				StreamOpenOfficeDocumentConverter converter = new StreamOpenOfficeDocumentConverter(connection);
				converter.convert(sourceFile, targetFile);
			} finally {
				// Disconnect runs even when conversion throws, so each call opens and closes its
				// own connection.
				connection.disconnect();
			}
		} catch (IocException e) {
			log.info(e.getMessage(), e);
		}
	}

	/**
	 * 上传文件
	 *
	 * @param file    形参需要为 TempFile，而不是流
	 * @param source
	 * @param request
	 */
	@At
	@POST
	@AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
	@RequiresAuthentication
	@Ok("json")
	public Object uploadFile(TempFile file, Integer source, HttpServletRequest request) {
		// An empty upload is rejected before the principal is read or a log is built.
		if (Lang.isEmpty(file)) {
			return Result.error("文件不能为空");
		}
		// The log is filled before saving, so both the success and failure paths record the user,
		// IP and submitted file name.
		Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
		Sys_log sysLog = new Sys_log();
		sysLog.setType("info");
		sysLog.setTag("上传文件");
		sysLog.setSrc(this.getClass().getName() + "#" + "uploadFile");
		sysLog.setIp(Lang.getIP(request));
		sysLog.setCreatedBy(user.getId());
		sysLog.setUsername(user.getUsername());
		sysLog.setLoginname(user.getLoginname());
		sysLog.setParam(file.getSubmittedFileName());
		try {
			Sys_file sysFile = saveFile(file, source);
			sysLog.setMsg("上传成功");
			sysLog.setResult(Json.toJson(sysFile));
			return Result.success(sysFile);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			sysLog.setMsg("上传失败");
			sysLog.setResult(e.getMessage());
			return Result.error("上传失败");
		} finally {
			// The finally block sends the log exactly once, whichever branch returns.
			sLogService.async(sysLog);
		}
	}

	@At
	@POST
	@RequiresAuthentication
	@Ok("json")
	public Object deleteFile(String id, HttpServletRequest request) {
		if (StrUtil.isBlank(id)) {
			return Result.error("文件id不能为空");
		}
		Sys_file sysFile = dao.fetch(Sys_file.class, Cnd.where("id", "=", id).or("filepath", "=", id));
		if (Lang.isEmpty(sysFile)) {
			return Result.error("文件不存在");
		}
		// Only the FTP delete result decides the response, and the log carries the same outcome.
		boolean delete = ftpService.delete(sysFile.getFilepath());
		Sys_user user = (Sys_user) ShiroUtil.getPrincipal();
		Sys_log sysLog = new Sys_log();
		sysLog.setType("info");
		sysLog.setTag("删除文件");
		sysLog.setSrc(this.getClass().getName() + "#" + "deleteFile");
		sysLog.setIp(Lang.getIP(request));
		sysLog.setCreatedBy(user.getId());
		sysLog.setUsername(user.getUsername());
		sysLog.setLoginname(user.getLoginname());
		sysLog.setParam(id);
		if (delete) {
			sysLog.setResult("删除成功");
			sLogService.async(sysLog);
			return Result.success("删除成功");
		}
		sysLog.setResult("删除失败");
		sLogService.async(sysLog);
		return Result.error("删除失败");
	}

	private Sys_file saveFile(TempFile file, Integer source) throws Exception {
		boolean uploadRes;
		// A random id plus the submitted extension forms the stored FTP name, so uploads with the
		// same original name get distinct stored names.
		String fileID = R.UU64();
		String fileSuffixName = FilenameUtils.getExtension(file.getSubmittedFileName());
		String generatedFilePath = fileID + "." + fileSuffixName;
		InputStream is;
		if (IMGTYPES.contains(fileSuffixName.toUpperCase())) {
			try {
				// 压缩图片，失败时上传原文件
				BufferedImage bufferedImage = ImageIO.read(file.getFile());
				// The divisor from calculateSize divides both sides, and the image is re-encoded
				// at quality 0.6.
				int size = calculateSize(bufferedImage.getWidth(), bufferedImage.getHeight());
				BufferedImage asBufferedImage = Thumbnails.of(bufferedImage).outputFormat("jpg").size(bufferedImage.getWidth() / size, bufferedImage.getHeight() / size).outputQuality(0.6f).asBufferedImage();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				ImageIO.write(asBufferedImage, fileSuffixName, output);
				is = new ByteArrayInputStream(output.toByteArray());
				uploadRes = ftpService.upload("/", generatedFilePath, is);
			} catch (Exception e) {
				// Any error while reading or shrinking, such as ImageIO.read returning null for an
				// unreadable image, falls back to uploading the original bytes.
				uploadRes = ftpService.upload("/", generatedFilePath, file.getInputStream());
			}
		} else {
			uploadRes = ftpService.upload("/", generatedFilePath, file.getInputStream());
		}
		// The sys_file row is inserted only after a successful upload; a failed upload throws, and
		// uploadFile turns that into an error result.
		if (uploadRes) {
			Sys_file sys_file = new Sys_file();
			sys_file.setFilename(file.getSubmittedFileName());
			sys_file.setFilepath(generatedFilePath);
			sys_file.setSource(source);
			dao.insert(sys_file);
			return sys_file;
		}
		throw new RuntimeException("上传文件失败");
	}

	@At
	@Ok("void")
	@RequiresAuthentication
	public void download(String id, String filename, HttpServletResponse response) {
		try {
			// Looked up by id or stored path, the same as preview and delete.
			Sys_file sysFile = dao.fetch(Sys_file.class, Cnd.where("id", "=", id).or("filepath", "=", id));
			if (null == sysFile) {
				log.error("下载文件不存在:id={}", id);
				return;
			}
			// A blank filename parameter falls back to the stored original name.
			if (StrUtil.isBlank(filename)) {
				filename = sysFile.getFilename();
			}
			String filepath = sysFile.getFilepath();
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment;filename=" + new String(filename.getBytes("utf-8"), "ISO8859-1"));
			// Errors are only logged, so the response keeps whatever was written before the
			// failure.
			ftpService.download(filepath, response.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
	}

}
