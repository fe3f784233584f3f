/*
 * Common platform endpoints: user search over sys_user joined to sys_unit, union and unit lists
 * filtered by the caller's roles, and FTP-backed upload, download and delete of files under
 * Globals.FILE_SAVE_PATH. Uploads store each file under a random id and return the path that the
 * download and delete endpoints then accept, provided it passes isInSaveFolder. Query endpoints
 * wrap their data in Result and turn any exception into Result.error().
 */
package io.v.nutz.web.commons.controller;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@At("/platform/Common")
@Ok("json:full")
public class CommonController {

    @Inject
    private BaseService baseService;
    @Inject
    private RedisService redisService;
    @Inject
    private FtpService ftpService;

    /**
     * Accepts only paths that still start with the save folder plus "/" after ".." segments are
     * resolved.
     */
    private static boolean isInSaveFolder(String path) {
        if (path == null) return false;
        String normalized = FilenameUtils.normalize(path, true);
        String base = FilenameUtils.normalizeNoEndSeparator(Globals.FILE_SAVE_PATH, true);
        return normalized != null && base != null && normalized.startsWith(base + "/");
    }

    @At
    public Object selectUser(@Param("key") String key, @Param("pageSize") Integer pageSize) {
        try {
            Cnd cnd = Cnd.NEW();
            // $condition is replaced by the Cnd set below, so with no key the query returns every
            // user.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.loginname,\n" +
                    "\tu.username,\n" +
                    "\tu.sex,\n" +
                    "\tu.mobile,\n" +
                    "\tu.birthday,\n" +
                    "\tu.position zw,\n" +
                    "\tu.jobTitle zc,\n" +
                    "\tn.NAME AS dwname,\n" +
                    "\tu.schoolTime,\n" +
                    "\tu.registeredResidence\n" +
                    "FROM\n" +
                    "\tsys_user u\n" +
                    "\tLEFT JOIN sys_unit n ON n.id = u.unitid\n" +
                    "$condition\n");
            // Matches key anywhere in the login name or the user name.
            if (Strings.isNotBlank(key)) {
                cnd.and(Cnd.exps("u.loginname", "like", "%" + key + "%")
                        .or("u.username", "like", "%" + key + "%"));
            }
            sql.setCondition(cnd);
            // Without pageSize every row is returned; with it only the first page of pageSize
            // rows.
            if (null == pageSize) {
                return Result.success().addData(baseService.listMap(
                        sql));
            }
            return Result.success().addData(baseService.listPageMap(
                    1, pageSize, sql));
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * Role id that, held by the current user in sys_user_role, selects which unions an H04 user
     * may see.
     */
    private static String FGH_ADMIN_ROLE_ID = "5d342e614e9a48288d50154bcdcc75d3";

    @At
    public Object getUnion() {
        try {
            Cnd cnd = Cnd.NEW();
            List<org.nutz.dao.entity.Record> unionList;
            // sysadmin or A06 see all unions, H04 only unions where they hold FGH_ADMIN_ROLE_ID,
            // and anyone else gets an empty list rather than an error.
            if (ShiroUtil.hasRole("sysadmin") || ShiroUtil.hasRole("A06")) {
                unionList = baseService.dao().query("sys_union", cnd);
            } else if (ShiroUtil.hasRole("H04")) {
                cnd.and(new Static("id in (select unionid from sys_user_role " +
                        "where roleid = '" + FGH_ADMIN_ROLE_ID + "' " +
                        "and userid = '" + ShiroUtil.getPrincipalProperty("id") + "')"));
                unionList = baseService.dao().query("sys_union", cnd);
            } else {
                unionList = new ArrayList<>();
            }
            return Result.success().addData(unionList);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    public Object getUnit(String unionid) {
        try {
            // A blank unionid lists the level-2 units instead of the units of one union.
            if (Strings.isBlank(unionid)) {
                return Result.success().addData(baseService.dao().query("sys_unit",
                        Cnd.where("unitlevel", "=", 2)));
            } else {
                List<org.nutz.dao.entity.Record> unitList = baseService.dao().query("sys_unit",
                        Cnd.where("unionid", "=", unionid));
                return Result.success().addData(unitList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Ok("void")
    public void downLoadTemp(String fileName, String path, HttpServletResponse response) throws IOException {
        if (!isInSaveFolder(path)) return;
        response.addHeader("Content-Type", "application/octet-stream");
        // Both filename parameters carry the UTF-8 bytes re-read as ISO-8859-1, one character per
        // byte.
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1") + "\";filename*=UTF-8''" + new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));
        ftpService.download(path, response.getOutputStream());
    }

    @At
    @POST
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @ViReturn
    public Object uploadFiles(TempFile... files) throws IOException {
        List<Map> result = new ArrayList<>();
        // One map per file in submission order; if one upload throws, earlier files stay on FTP
        // and no list is returned.
        for(TempFile file: files){
            result.add(saveFile(file));
        }
        return result;
    }

    @At
    @POST
    @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"})
    @ViReturn
    public Object uploadFile(TempFile file) throws IOException {
        return saveFile(file);
    }

    @At
    @POST
    public void deleteFile(String filepath){
        // Paths outside the save folder are ignored without any response.
        if (!isInSaveFolder(filepath)) return;
        ftpService.delete(filepath);
    }

    private Map saveFile(TempFile file) throws IOException{
        // The stored name is the random id plus the original extension, so "report.docx" becomes
        // "<id>.docx" and a name with no extension becomes "<id>." as getExtension returns "".
        final String rid = R.UU32();
        final String suffixName = FilenameUtils.getExtension(file.getSubmittedFileName());
        ftpService.upload(Globals.FILE_SAVE_PATH,
                rid + "." + suffixName,
                file.getInputStream());
        // Anonymous HashMap subclass filled by an instance initializer; filename keeps the
        // submitted name for display, while filepath and id refer to the stored copy.
        return new HashMap() {
            {
                put("filename", file.getSubmittedFileName());
                put("filepath", Globals.FILE_SAVE_PATH + "/" + rid + "." + suffixName);
                put("id", rid);
            }
        };
    }
}
