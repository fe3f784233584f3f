/*
 * Entity for table sys_user that is read at sign-in: login name, display name, password hash and
 * salt. It has getters only, and its id has no generated value.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;

import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user")
public class Sys_user implements Serializable {
    private static final long serialVersionUID = 1L;
    @Name
    private String id;
    private String loginname;
    private String username;
    // 密码的 SHA-256 散列(十六进制), 由 salt + 明文计算
    private String password;
    /**
     * Per-user salt that is hashed in front of the password. SysUserRealm passes it to Shiro as
     * bytes.
     */
    private String salt;

    public String getId() {
        return id;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }
}
