/*
 * Tests the signed-in /file_server actions as one user created in @BeforeAll. It covers image
 * shrinking on upload, office-to-PDF preview, deletion, error messages and download names, and
 * checks that upload and delete each leave a sys_log row. upload returns the sys_file id that the
 * other actions take.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.http.HttpResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;

class FileServerTest extends AppTest {
    static String sid;

    @BeforeAll
    static void signIn() {
        sid = signIn("files" + R);
    }

    static String upload(File file) {
        // Every upload sends source 2 and reads the new id from data.id.
        return (String) json(post("/file_server/uploadFile", sid).form("file", file).form("source", 2), "data.id");
    }

    /** Waits for the log row that SLogService writes off the request thread. */
    static boolean logged(String tag, String param) throws Exception {
        // SLogService inserts off the request thread, so this polls up to 50 times at 100 ms,
        // about five seconds. It succeeds only when exactly one row matches for this run's user.
        for (int i = 0; i < 50; i++) {
            if (dao.count("sys_log", Cnd.where("tag", "=", tag).and("param", "=", param).and("loginname", "=", "files" + R)) == 1) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void uploadShrinksLargeImagesAndIsLogged() throws Exception {
        File png = new File(dir, "big.png");
        // A blank 2000 by 1800 PNG; after upload the stored copy is expected to be 1000 pixels
        // wide.
        ImageIO.write(new BufferedImage(2000, 1800, BufferedImage.TYPE_INT_RGB), "png", png);
        String id = upload(png);
        // The sys_file row keeps the original file name.
        assertEquals("big.png", dao.fetch("sys_file", Cnd.where("id", "=", id)).getString("filename"));
        byte[] stored = get("/file_server/download?id=" + id, sid).execute().bodyBytes();
        assertEquals(1000, ImageIO.read(new ByteArrayInputStream(stored)).getWidth());
        assertTrue(logged("上传文件", "big.png"));
    }

    @Test
    void previewConvertsOfficeFilesToPdfAndStreamsOtherFiles() throws Exception {
        // A .doc test resource must preview as a PDF, while a plain text file is streamed back
        // unchanged.
        File doc = new File(getClass().getResource("/note.doc").toURI());
        assertTrue(get("/file_server/fileStreamPreview?id=" + upload(doc), sid).execute().body().startsWith("%PDF"));
        assertEquals("plain", get("/file_server/fileStreamPreview?id=" + upload(file("a.txt", "plain")), sid).execute().body());
    }

    @Test
    void deleteRemovesTheFileAndIsLogged() throws Exception {
        String id = upload(file("del.txt", "to delete"));
        assertEquals("删除成功", json(post("/file_server/deleteFile?id=" + id, sid), "msg"));
        // After deletion, download returns an empty body.
        assertEquals("", get("/file_server/download?id=" + id, sid).execute().body());
        assertTrue(logged("删除文件", id));
    }

    @Test
    void errorAnswers() throws Exception {
        // A multipart part named anything other than "file" counts as no file.
        assertEquals("文件不能为空", json(post("/file_server/uploadFile", sid).form("other", file("o.txt", "o")), "msg"));
        assertEquals("文件id不能为空", json(post("/file_server/deleteFile", sid), "msg"));
        // An unknown id gets its own message, distinct from a missing id.
        assertEquals("文件不存在", json(post("/file_server/deleteFile?id=none" + R, sid), "msg"));
    }

    @Test
    void downloadNamesTheAttachment() throws Exception {
        String id = upload(file("stored.txt", "content"));
        // A filename parameter overrides the stored name in Content-Disposition; without it, the
        // stored filename is used.
        HttpResponse named = get("/file_server/download?filename=given.txt&id=" + id, sid).execute();
        assertEquals("attachment;filename=given.txt", named.header("Content-Disposition"));
        assertEquals("content", named.body());
        HttpResponse unnamed = get("/file_server/download?id=" + id, sid).execute();
        assertEquals("attachment;filename=stored.txt", unnamed.header("Content-Disposition"));
    }
}
