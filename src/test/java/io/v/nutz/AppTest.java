/*
 * Shared base for HTTP-level tests. The first @BeforeAll to run boots the application on a daemon
 * thread, polls until it answers, and then keeps the container's Dao in a static field that later
 * test classes reuse. Helpers insert a user with roles and sign in, capture the sid session
 * cookie, run parameterized SQL, write temporary files, attach a session to requests, and read one
 * value from a JSON reply by path.
 */
package io.v.nutz;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.nutz.boot.AppContext;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;

/**
 * Starts the program once, as its main does, and calls it over HTTP on localhost.
 */
public abstract class AppTest {
    static final String BASE = "http://127.0.0.1:8080";
    /** Makes the rows of one run unique. */
    static final String R = Long.toString(System.nanoTime(), 36);
    static Dao dao;
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        // A non-null dao means the application has already started. Because the field is static,
        // every test class after the first skips booting.
        if (dao != null) return;
        dir = Files.createTempDirectory("security-test").toFile();
        // Turns off Hutool's global cookie store so that a request carries a session only when
        // session() adds one.
        HttpRequest.closeCookie();
        Thread main = new Thread(() -> MainLauncher.main(new String[0]));
        // A daemon thread lets the JVM exit after the tests while the server is still running.
        main.setDaemon(true);
        main.start();
        // Polls up to 240 times at 500 ms, about two minutes in all. The loop ends as soon as one
        // request succeeds and the Dao is fetched.
        for (int i = 0; i < 240 && dao == null; i++) {
            Thread.sleep(500);
            try {
                HttpRequest.get(BASE + "/platform/Common/getUnit").execute();
                dao = AppContext.getDefault().getIoc().get(Dao.class);
            } catch (Exception notYet) {
            }
        }
    }

    /** Inserts a user whose password is "secret" (hashed as the README says), with the given role codes, and signs in. */
    static String signIn(String loginname, String... roles) {
        // The login name doubles as id, username and salt, so the stored hash is SHA-256 of the
        // login name followed by "secret", the form that SysUserRealm checks.
        sql("insert into sys_user(id, loginname, username, salt, password) values(@u, @u, @u, @u, SHA2(CONCAT(@u, 'secret'), 256))", loginname, null);
        for (String role : roles) {
            // A role's code doubles as its id. insert ignore lets several users share a role that
            // already exists.
            sql("insert ignore into sys_role(id, code) values(@r, @r)", null, role);
            sql("insert into sys_user_role(userid, roleid) values(@u, @r)", loginname, role);
        }
        return login(loginname, "secret");
    }

    /** The session id that signing in set, or null. */
    static String login(String loginname, String password) {
        HttpResponse response = HttpRequest.post(BASE + "/user/login").form("username", loginname).form("password", password).execute();
        for (String cookie : response.headerList("Set-Cookie")) {
            // For a header such as "sid=abc; Path=/" this returns "abc".
            if (cookie.startsWith("sid=")) return cookie.substring(4, cookie.indexOf(';'));
        }
        return null;
    }

    static void sql(String sql, String u, String r) {
        dao.execute(Sqls.create(sql).setParam("u", u).setParam("r", r));
    }

    static File file(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    static HttpRequest get(String path, String sid) {
        return session(HttpRequest.get(BASE + path), sid);
    }

    static HttpRequest post(String path, String sid) {
        return session(HttpRequest.post(BASE + path), sid);
    }

    private static HttpRequest session(HttpRequest request, String sid) {
        // A null sid sends the request with no session.
        return sid == null ? request : request.cookie("sid=" + sid);
    }

    static Object json(HttpRequest request, String path) {
        return JSONUtil.getByPath(JSONUtil.parse(request.execute().body()), path);
    }
}
