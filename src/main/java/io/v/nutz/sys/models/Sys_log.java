/*
 * Entity for table sys_log that holds one logged action: type, tag, source, client IP, the acting
 * user's id, name and login name, a parameter, a message and a result. It has setters only, so
 * instances are filled and then inserted, for example through SLogService.async. The id comes from
 * uuid() before insert.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_log")
public class Sys_log implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;
    private String type;
    /**
     * FileServerTest finds rows by tag, param and loginname, for example tag 上传文件 with param
     * big.png after an upload.
     */
    private String tag;
    private String src;
    private String ip;
    private String createdBy;
    private String username;
    private String loginname;
    private String param;
    private String msg;
    private String result;

    public void setType(String type) {
        this.type = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
