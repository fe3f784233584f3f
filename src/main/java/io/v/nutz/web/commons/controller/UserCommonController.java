/*
 * Returns one page of user rows filtered by unit, union, member status and welfare membership,
 * with unitid as the default ascending sort. The filters are gathered into one CndPlus and spliced
 * into the SQL before MemberService runs it.
 */
package io.v.nutz.web.commons.controller;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.member.MemberMode;
import io.v.nutz.member.service.MemberService;
import io.v.nutz.modules.models.PageForm;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@At("/platform/common/user")
@IocBean
@Ok("json")
@RequiresAuthentication
public class UserCommonController {

    @Inject
    private MemberService memberService;

    @At
    @ViReturn
    public Object userPageData(PageForm pageForm, String unitId, String unionId, Boolean member, String sqlCnd) {
        // $condition is replaced by the CndPlus built below through setCondition.
        Sql sql = Sqls.create(
                "SELECT * FROM user $condition\n"
        );
        CndPlus cnd = CndPlus.create();
        pageForm.defaultSortAsc("unitid");
        // 分页信息处理
        cnd.and(pageForm);
        cnd.andExcludeEmpty("unitid", "=", unitId);
        cnd.andExcludeEmpty("unionid", "=", unionId);
        // A null or false member flag adds no filter; true keeps only rows with the normal member
        // code.
        if (member != null && member) {
            cnd.and("member", "=", MemberMode.NORMAL.getCode());
        }
        // Only the exact string "1" adds this group, which matches rows where welfareMember is
        // null or 0.
        if ("1".equals(sqlCnd)) {
            cnd.and(Cnd.exps("welfareMember", "is", null).or("welfareMember", "=", 0));
        }
        sql.setCondition(cnd);
        // The page form goes along with the SQL so that MemberService can apply paging to the
        // query.
        return memberService.list(pageForm, sql);
    }

}
