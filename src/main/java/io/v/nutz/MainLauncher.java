/*
 * Starts the Nutz Boot application and, as its main module, applies the two filters listed in
 * @Filters to the web actions. It also supplies the upload adaptor bean named fileUpload and fills
 * Globals from the injected configuration in the before phase of server start.
 */
package io.v.nutz;

import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.filter.CsrfFilter;
import io.v.nutz.web.commons.filter.SsrfFilter;

import org.nutz.boot.NbApp;
import org.nutz.boot.tools.NbAppEventListener;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.By;
import org.nutz.mvc.annotation.Filters;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.mvc.upload.UploadingContext;

@IocBean
@Filters({@By(type = SsrfFilter.class), @By(type = CsrfFilter.class, args = "ioc:csrfFilter")})
public class MainLauncher implements NbAppEventListener {
    @Inject
    protected PropertiesProxy conf;

    // @AdaptBy(type = UploadAdaptor.class, args = {"ioc:fileUpload"}) 所用的上传适配器
    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        // Uploads are staged in a security-upload folder under the JVM temp directory. Because
        // singleton is false, each injection gets its own adaptor and context.
        return new UploadAdaptor(new UploadingContext(System.getProperty("java.io.tmpdir") + "/security-upload"));
    }

    // 在 Web 服务启动(过滤器创建)前加载全局配置
    @Override
    public void whenStartServers(NbApp app, EventType et) {
        if (et == EventType.before) {
            Globals.init(conf);
        }
    }

    public static void main(String[] args) {
        // Boots the IoC container and web server with the command-line arguments. whenStartServers
        // is called back during this run.
        new NbApp().setArgs(args).run();
    }
}
