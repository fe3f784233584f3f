/*
 * Shiro realm that authenticates by login name against sys_user and authorizes by role codes
 * joined from sys_user_role and sys_role. Authentication loads the user row and gives Shiro the
 * stored hash and salt. The SHA-256 matcher from the constructor then hashes the submitted
 * password with that salt and compares the two. The whole Sys_user becomes the principal, and
 * authorization later casts it back to read its id.
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.sys.models.Sys_user;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 按 sys_user 的 loginname 登录, 密码为 SHA-256(salt + 明文) 的十六进制; 角色为 sys_role.code
 */
@IocBean
public class SysUserRealm extends AuthorizingRealm {
    @Inject
    private Dao dao;

    public SysUserRealm() {
        // By default this matcher uses one iteration and hex-encoded stored hashes, and it digests
        // the salt ahead of the password. That matches a stored value computed as SHA2(salt +
        // password) in hex.
        super(new HashedCredentialsMatcher("SHA-256"));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            // An unknown login name fails here, before any password check.
            throw new UnknownAccountException(loginname);
        }
        // The Sys_user object itself is the principal, so ShiroUtil.getPrincipalProperty can read
        // its fields by name.
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        Sql sql = Sqls.queryString("select r.code from sys_role r join sys_user_role ur on ur.roleid = r.id where ur.userid = @userid");
        sql.params().set("userid", user.getId());
        // Each returned code becomes one role name that hasRole checks. Codes that repeat collapse
        // into one entry in the set.
        return new SimpleAuthorizationInfo(new HashSet<>(Arrays.asList(dao.execute(sql).getObject(String[].class))));
    }
}
