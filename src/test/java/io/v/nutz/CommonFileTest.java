/*
 * Exercises the anonymous /platform Common file actions: single and multiple upload, download by
 * path, deletion, refusal of paths that climb out of the save folder, PDF preview with caching,
 * and templates served from the classpath. An empty response body is what the tests expect
 * whenever nothing may be served.
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonFileTest extends AppTest {

    static String upload(String text) throws Exception {
        // Posts a.txt with the given text and returns the filepath field of the JSON reply.
        return (String) json(post("/platform/Common/uploadFile", null).form("file", file("a.txt", text)), "filepath");
    }

    static String downLoadTemp(String path) {
        return get("/platform/Common/downLoadTemp?fileName=a.txt&path=" + path, null).execute().body();
    }

    @Test
    void uploadOneAndSeveralThenDownload() throws Exception {
        String path = upload("one " + R);
        // The stored name is a word-character id plus the original extension, under /upload.
        assertTrue(path.matches("/upload/\\w+\\.txt"), path);
        assertEquals("one " + R, downLoadTemp(path));
        List<Map> files = JSONUtil.parseArray(post("/platform/Common/uploadFiles", null)
                .form("files", file("b.txt", "b"), file("c.csv", "c")).execute().body()).toList(Map.class);
        // Index 1 is the second file sent, so the reply is expected to keep upload order.
        assertEquals("c.csv", files.get(1).get("filename"));
        assertEquals("c", get("/platform/base/Common/download?filename=c.csv&filepath=" + files.get(1).get("filepath"), null).execute().body());
    }

    @Test
    void deleteRemovesTheFile() throws Exception {
        String path = upload("gone");
        post("/platform/Common/deleteFile?filepath=" + path, null).execute();
        assertEquals("", downLoadTemp(path));
    }

    @Test
    void pathsOutsideTheSaveFolderGetNothing() throws Exception {
        String path = upload("kept");
        // For /upload/abc.txt this builds /upload/../abc.txt, which resolves outside the upload
        // folder.
        String outside = "/upload/../" + path.substring("/upload/".length());
        assertEquals("", downLoadTemp(outside));
        assertEquals("", get("/platform/base/Common/download?filename=a&filepath=" + outside, null).execute().body());
        post("/platform/Common/deleteFile?filepath=" + outside, null).execute();
        // The refused delete must leave the real file readable.
        assertEquals("kept", downLoadTemp(path));
    }

    @Test
    void previewConvertsToPdfAndCachesIt() throws Exception {
        String path = upload("preview me");
        // The characters from index 8, just after "/upload/", up to the dot form the file id.
        String id = path.substring(8, path.indexOf('.'));
        assertTrue(get("/platform/base/Common/preview?fileid=" + id + "&filepath=" + path, null).execute().body().startsWith("%PDF"));
        // Preview is expected to leave id.pdf beside the source, where it can be downloaded.
        String cached = "/upload/" + id + ".pdf";
        assertTrue(downLoadTemp(cached).startsWith("%PDF"));
        // A path that already names a PDF still previews as a PDF, even with an unrelated fileid.
        assertTrue(get("/platform/base/Common/preview?fileid=x&filepath=" + cached, null).execute().body().startsWith("%PDF"));
    }

    @Test
    void downloadTemplateServesTheClasspathFile() {
        assertEquals("name,unit\n", get("/platform/basics/downloadTemplate?filePath=/users.csv&fileName=users.csv", null).execute().body());
        // A ../ path that leaves the template folder gets an empty body.
        assertEquals("", get("/platform/basics/downloadTemplate?filePath=../schema.sql&fileName=schema.sql", null).execute().body());
    }
}
