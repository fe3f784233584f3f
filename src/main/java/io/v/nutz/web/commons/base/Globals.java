/*
 * Static holder of configuration that init copies from a PropertiesProxy: six named settings plus
 * a map of every setting.
 */
package io.v.nutz.web.commons.base;

import java.util.HashMap;
import java.util.Map;

import org.nutz.ioc.impl.PropertiesProxy;

/**
 * 系统全局配置, 启动时从配置文件加载一次
 */
public class Globals {
    public static String FILE_SAVE_PATH;
    public static String AppName;
    public static String AppShortName;
    public static String AppDomain;
    public static String AppFileDomain;
    public static String AppUploadBase;
    /**
     * The map is shared and never cleared, so it keeps keys from earlier init calls unless a later
     * call overwrites them.
     */
    public static Map<String, String> MyConfig = new HashMap<>();

    public static void init(PropertiesProxy conf) {
        MyConfig.putAll(conf.toMap());
        FILE_SAVE_PATH = conf.get("FILE_SAVE_PATH");
        AppName = conf.get("AppName");
        AppShortName = conf.get("AppShortName");
        AppDomain = conf.get("AppDomain");
        AppFileDomain = conf.get("AppFileDomain");
        AppUploadBase = conf.get("AppUploadBase");
    }
}
