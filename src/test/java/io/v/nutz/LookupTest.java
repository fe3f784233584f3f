/*
 * Tests the /platform lookup actions against rows inserted with run-unique ids. It covers user
 * search by key with unit name, paged or not; the unions visible to a role; units of a union or of
 * level two; and the user page query with filters, sorting and paging. ids lists each row's id in
 * reply order, so the assertions check ordering as well.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;

class LookupTest extends AppTest {

    static void unit(String id, int level, String unionid) {
        // Each unit is named "unit " plus its id, so the dwname in a reply can be checked.
        dao.insert("sys_unit", Chain.make("id", id).add("name", "unit " + id).add("unitlevel", level).add("unionid", unionid));
    }

    static List<Object> ids(Object rows) {
        return ((JSONArray) rows).stream().map(row -> ((JSONObject) row).get("id")).toList();
    }

    @Test
    void selectUserByKeyWithUnitNamePagedOrNot() {
        String key = R + "sel";
        unit("su" + R, 3, null);
        // The key appears in the first user's loginname and the second user's username, so the
        // search must cover both columns. Only the first user has a unit.
        dao.insert("sys_user", Chain.make("id", "s1" + R).add("loginname", key + 1).add("username", "x").add("unitid", "su" + R));
        dao.insert("sys_user", Chain.make("id", "s2" + R).add("loginname", "s2" + R).add("username", "y" + key));
        // Without pageSize, data is a plain array; with pageSize, data holds list and totalCount.
        assertEquals(List.of("s1" + R, "s2" + R), ids(json(get("/platform/Common/selectUser?key=" + key, null), "data")));
        // key + 1 appends "1", which matches only s1, whose unit name comes back as dwname.
        assertEquals("unit su" + R, json(get("/platform/Common/selectUser?key=" + key + 1, null), "data[0].dwname"));
        assertEquals(1, ((JSONArray) json(get("/platform/Common/selectUser?pageSize=1&key=" + key, null), "data.list")).size());
        // pageSize 1 returns one row but still counts both matches.
        assertEquals(2, json(get("/platform/Common/selectUser?pageSize=1&key=" + key, null), "data.totalCount"));
    }

    @Test
    void getUnionByRole() {
        dao.insert("sys_union", Chain.make("id", "n1" + R));
        dao.insert("sys_union", Chain.make("id", "n2" + R));
        // A sysadmin user sees every union, including both inserted here.
        List<Object> all = ids(json(get("/platform/Common/getUnion", signIn("admin" + R, "sysadmin")), "data"));
        assertTrue(all.containsAll(List.of("n1" + R, "n2" + R)));
        // A user who holds the role with this fixed id and code H04 sees only the union recorded
        // on that user-role row, here n2.
        String fghAdmin = "5d342e614e9a48288d50154bcdcc75d3";
        sql("insert ignore into sys_role(id, code) values(@r, 'H04')", null, fghAdmin);
        dao.insert("sys_user_role", Chain.make("userid", "fgh" + R).add("roleid", fghAdmin).add("unionid", "n2" + R));
        assertEquals(List.of("n2" + R), ids(json(get("/platform/Common/getUnion", signIn("fgh" + R)), "data")));
        // A user with no roles sees no unions.
        assertEquals(List.of(), ids(json(get("/platform/Common/getUnion", signIn("nobody" + R)), "data")));
    }

    @Test
    void getUnitOfAUnionOrOfLevelTwo() {
        unit("u2" + R, 2, "n" + R);
        unit("u3" + R, 3, "n" + R);
        // With a unionid, every unit of that union is returned whatever its level; without one,
        // only level-two units are returned.
        assertEquals(List.of("u2" + R, "u3" + R), ids(json(get("/platform/Common/getUnit?unionid=n" + R, null), "data")));
        List<Object> levelTwo = ids(json(get("/platform/Common/getUnit", null), "data"));
        assertTrue(levelTwo.contains("u2" + R));
        assertFalse(levelTwo.contains("u3" + R));
    }

    @Test
    void userPageDataFiltersSortsAndPages() {
        String sid = signIn("pager" + R);
        dao.insert("user", Chain.make("id", "a" + R).add("unitid", "2").add("unionid", R).add("member", 1));
        dao.insert("user", Chain.make("id", "b" + R).add("unitid", "1").add("unionid", R).add("member", 0).add("welfareMember", 1));
        dao.insert("user", Chain.make("id", "c" + R).add("unitid", "3").add("unionid", R).add("member", 1).add("welfareMember", 0));
        String query = "/platform/common/user/userPageData?unionId=" + R;
        // With no sort given, b (unitid 1) is expected before a (unitid 2). Page size 2 drops c,
        // while totalCount still counts all 3 rows.
        assertEquals(List.of("b" + R, "a" + R), ids(json(get(query + "&pageSize=2", sid), "list")));
        assertEquals(3, json(get(query + "&pageSize=2", sid), "totalCount"));
        // member=true keeps a and c, the two rows with member 1, and sort=unitid with desc puts c
        // (3) ahead of a (2).
        assertEquals(List.of("c" + R, "a" + R), ids(json(get(query + "&member=true&sort=unitid&order=desc", sid), "list")));
        // sqlCnd=1 is expected to return a and c, the member-1 rows, and to drop b.
        assertEquals(List.of("a" + R, "c" + R), ids(json(get(query + "&sqlCnd=1", sid), "list")));
        // unitId=2 narrows the result to row a.
        assertEquals(List.of("a" + R), ids(json(get(query + "&unitId=2", sid), "list")));
    }
}
