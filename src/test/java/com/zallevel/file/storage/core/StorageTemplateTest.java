/*
 * Runs each StorageTemplate job end to end against the server started by StandIn, then fetches the
 * returned URLs with plain HttpURLConnection and compares the bytes with CONTENT. Because StandIn
 * fills the shared settings, jobs use BUCKET unless a test passes OTHER_BUCKET explicitly. Local
 * files live in a per-test TemporaryFolder and object keys sit under jobs/, each test using its
 * own keys. Failure paths check the CosServiceException status code and that a failed read leaves
 * no client connection-monitor thread running.
 */
package com.zallevel.file.storage.core;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.http.IdleConnectionMonitorThread;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One test a job, through StorageTemplate as a caller calls it, against stubs/CosStandIn.java.
 */
public class StorageTemplateTest {

    /**
     * Mixes multi-byte UTF-8 characters with ASCII and newlines, so any text decoding or line-wise
     * copying in a job would change the bytes and fail the comparisons.
     */
    private static final byte[] CONTENT = "第一行\nsecond line\n".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Creates a new file on each call, deleted along with the folder after the test; newFile
     * throws if the name was already used within the same test.
     */
    private File localFile(String name) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), CONTENT);
        return file;
    }

    /**
     * Fails unless the answer is 200, so callers can read the body straight away; a missing key
     * shows up here as a 404.
     */
    private static HttpURLConnection fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    /**
     * Reuses the library's copy routine, which CosStorageTest shows closes the input, so the
     * connection stream is closed afterwards.
     */
    private static byte[] body(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CosStorage.writeFromInputToOutput(bytes, connection.getInputStream());
        return bytes.toByteArray();
    }

    @Test
    public void uploadReturnUrlGivesSignedUrlThatServesTheFileUnderItsName() throws Exception {
        File file = localFile("report.txt");
        HttpURLConnection connection = fetch(StorageTemplate.uploadReturnUrl(file, "jobs/report.txt"));
        assertArrayEquals(CONTENT, body(connection));
        // The server echoes the response-content-disposition query parameter as this header, so
        // this proves the signed URL asks for filename= with the local file's name.
        assertEquals("filename=report.txt", connection.getHeaderField("Content-Disposition"));

        String other = StorageTemplate.uploadReturnUrl(StandIn.OTHER_BUCKET, file, "jobs/other.txt");
        // The overload that takes a bucket must put that bucket in the host name instead of the
        // configured one.
        assertTrue(other, other.startsWith("https://" + StandIn.OTHER_BUCKET + ".cos."));
        assertArrayEquals(CONTENT, body(fetch(other)));
    }

    @Test
    public void uploadReturnUrlReplaceGivesUrlWithoutSignature() throws Exception {
        String url = StorageTemplate.uploadReturnUrlReplace(localFile("plain.txt"), "jobs/plain.txt");
        // The unsigned form is the scheme, the bucket, cos., the region, myqcloud.com and the key,
        // with no query string.
        assertEquals("https://" + StandIn.BUCKET + ".cos." + StandIn.REGION + ".myqcloud.com/jobs/plain.txt", url);
        assertArrayEquals(CONTENT, body(fetch(url)));
    }

    @Test
    public void uploadReturnKeyStoresTheFileAndDownloadUrlsServeIt() throws Exception {
        String key = StorageTemplate.uploadReturnKey(localFile("key.txt"), "jobs/key.txt");
        assertEquals("jobs/key.txt", key);
        String signed = StorageTemplate.getDownloadUrl(key);
        // The signed URL carries its signature after ?sign=, while the Replace variant is fetched
        // unsigned; the server checks no signatures, so both fetches succeed here.
        assertTrue(signed, signed.contains("?sign="));
        assertArrayEquals(CONTENT, body(fetch(signed)));
        assertArrayEquals(CONTENT, body(fetch(StorageTemplate.getDownloadUrlReplace(key))));
    }

    @Test
    public void getFileNameUrlNamesTheSavedFile() throws Exception {
        StorageTemplate.uploadReturnKey(localFile("named.txt"), "jobs/named.txt");
        HttpURLConnection connection = fetch(StorageTemplate.getFileNameUrl("jobs/named.txt", "saved.txt"));
        assertEquals("filename=saved.txt", connection.getHeaderField("Content-Disposition"));
        assertArrayEquals(CONTENT, body(connection));
    }

    @Test
    public void uploadInputStreamStoresBytesAndContentType() throws Exception {
        StorageTemplate.uploadInputStream("jobs/stream.txt", new ByteArrayInputStream(CONTENT), "text/plain");
        HttpURLConnection connection = fetch(StorageTemplate.getDownloadUrl("jobs/stream.txt"));
        // The content type given at upload is kept by the server and returned on download.
        assertEquals("text/plain", connection.getContentType());
        assertArrayEquals(CONTENT, body(connection));
    }

    @Test
    public void uploadedObjectComesBackFromGetObjectAsJson() throws Exception {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", "报告");
        data.put("count", 3);
        data.put("tags", Arrays.asList("a", "b"));
        StorageTemplate.upload(data, "jobs/object");
        // A map stored by upload comes back from getObject as a fastjson JSONObject rather than
        // the HashMap: count returns as the Integer 3 and tags as a JSONArray equal to the list.
        JSONObject back = (JSONObject) StorageTemplate.getObject("jobs/object");
        assertEquals("报告", back.get("name"));
        assertEquals(3, back.get("count"));
        assertEquals(Arrays.asList("a", "b"), (JSONArray) back.get("tags"));

        StorageTemplate.upload(StandIn.OTHER_BUCKET, data, "jobs/object-other");
        // A map written to another bucket and read back from that bucket must equal the one read
        // from the default bucket.
        assertEquals(back, StorageTemplate.getObject(StandIn.OTHER_BUCKET, "jobs/object-other"));

        try {
            StorageTemplate.getObject("jobs/no-such-object");
            fail("a missing object was read");
        } catch (CosServiceException e) {
            // A missing key surfaces as CosServiceException carrying the HTTP status, here 404.
            assertEquals(404, e.getStatusCode());
        }
        // After the failed read, every IdleConnectionMonitorThread must end within five seconds,
        // which shows that the client opened for the read was shut down on the error path too.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof IdleConnectionMonitorThread) {
                thread.join(5000);
                assertFalse("a client was left open", thread.isAlive());
            }
        }
    }

    @Test
    public void downloadWritesTheObjectToFileAndStream() throws Exception {
        StorageTemplate.uploadReturnKey(localFile("download.txt"), "jobs/download.txt");
        File target = new File(folder.getRoot(), "downloaded.txt");
        StorageTemplate.download("jobs/download.txt", target.getAbsolutePath());
        assertArrayEquals(CONTENT, Files.readAllBytes(target.toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StorageTemplate.getOutputStreamObject("jobs/download.txt", out);
        assertArrayEquals(CONTENT, out.toByteArray());

        // The stream is closed before use, so writing to it fails, and the job must throw instead
        // of returning as if the download had finished.
        OutputStream closed = new FileOutputStream(new File(folder.getRoot(), "closed.txt"));
        closed.close();
        try {
            StorageTemplate.getOutputStreamObject("jobs/download.txt", closed);
            fail("a download that could not be written returned as complete");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void getTempSecretGivesTemporaryKeysForDurationSeconds() throws Exception {
        org.json.JSONObject secret = StorageTemplate.getTempSecret();
        org.json.JSONObject credentials = secret.getJSONObject("credentials");
        assertTrue(credentials.getString("tmpSecretId").length() > 0);
        assertTrue(credentials.getString("tmpSecretKey").length() > 0);
        assertTrue(credentials.getString("sessionToken").length() > 0);
        long now = System.currentTimeMillis() / 1000;
        // expiredTime must be the current time plus cos.durationSeconds, which StandIn sets to
        // 900, within five seconds.
        assertEquals(now + 900, secret.getLong("expiredTime"), 5);
    }

    @Test
    public void deletePicRemovesTheObject() throws Exception {
        // upload accepts any object, a String here. deletePic takes the bucket explicitly, and
        // afterwards getObject on the key must give 404.
        StorageTemplate.upload("gone soon", "jobs/deleted");
        StorageTemplate.deletePic(StandIn.BUCKET, "jobs/deleted");
        try {
            StorageTemplate.getObject("jobs/deleted");
            fail("the object is still there");
        } catch (CosServiceException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
