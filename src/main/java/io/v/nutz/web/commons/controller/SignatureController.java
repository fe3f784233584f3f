/*
 * Holds a signature image as base64 in Redis for ten minutes, under a key tied to the logged-in
 * user, and renders the page that produces it.
 */
package io.v.nutz.web.commons.controller;

import cn.wizzer.framework.base.Result;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/signature")
public class SignatureController {
    @Inject
    private RedisService redisService;

    /**
     * 跳转到签章界面
     */
    @At("")
    @Ok("re")
    @RequiresAuthentication
    public String signature() {
        return "beetl:/platform/common/signature.html";
    }

    // 将签名的 base64 暂存到 redis，有效期 600 秒
    @At
    @Ok("json")
    @RequiresAuthentication
    public Object doSub(String prefix, String id, String base64) {
        // Posting again with the same prefix and id overwrites the value and restarts the
        // 600-second timer.
        redisService.setex(key(prefix, id), 600, base64);
        return Result.success();
    }

    @At
    @Ok("json")
    @RequiresAuthentication
    public Object getBase64(String prefix, String id) {
        // After expiry, or before any doSub for this key, there is no stored value to return.
        return redisService.get(key(prefix, id));
    }

    // 键归属当前登录用户
    private String key(String prefix, String id) {
        // Because the user id is part of the key, the same prefix and id from different users do
        // not clash.
        return "signature:" + ShiroUtil.getPrincipalProperty("id") + ":" + prefix + ":" + id;
    }

}
