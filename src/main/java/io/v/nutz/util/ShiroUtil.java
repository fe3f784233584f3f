/*
 * Static helpers over the current Shiro subject: its principal, one property of that principal
 * read reflectively, and a role check.
 */
package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    public static Object getPrincipal() {
        return SecurityUtils.getSubject().getPrincipal();
    }

    /**
     * 当前登录用户的某个属性, 未登录时为 null
     */
    public static Object getPrincipalProperty(String property) {
        Object principal = getPrincipal();
        // Mirror reads the named field from the principal. For example, "loginname" on a Sys_user
        // principal gives its login name.
        return principal == null ? null : Mirror.me(principal).getValue(principal, property);
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }
}
