/*
 * Beetl template function that turns a key, passed as its first argument, into a configuration
 * value. Five fixed keys read fields of Globals directly, and any other key is looked up in
 * Globals.MyConfig.
 */
package io.v.nutz.web.commons.ext.beetl;

import io.v.nutz.web.commons.base.Globals;

import org.beetl.core.Context;
import org.beetl.core.Function;
import org.nutz.lang.Strings;

public class GetSysConfig implements Function {
    @Override
    public Object call(Object[] objects, Context context) {
        // The call expects at least one argument, and that argument must be a String. An empty
        // argument array or a non-String value throws here.
        String parm = (String) objects[0];
        Object result = "";
        // Strings.sNull maps null to an empty string so the switch does not fail. A null key then
        // reaches the default branch, which passes the original null to MyConfig.get.
        switch (Strings.sNull(parm)) {
            case "AppName":
                result = Globals.AppName;
                break;
            case "AppShortName":
                result = Globals.AppShortName;
                break;
            case "AppDomain":
                result = Globals.AppDomain;
                break;
            case "AppFileDomain":
                result = Globals.AppFileDomain;
                break;
            case "AppUploadBase":
                result = Globals.AppUploadBase;
                break;
            default:
                result = Globals.MyConfig.get(parm);
                break;
        }
        return result;
    }
}
