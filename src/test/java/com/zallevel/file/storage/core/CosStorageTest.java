/*
 * Checks the rules that CosStorage and StorageTemplate keep, against the server that StandIn
 * starts once for the class. Tests that vary a setting build a fresh CosStorage from a copy of the
 * factory's shared settings, so the shared Properties stay as StandIn left them for the other
 * tests. The remaining tests go through StorageTemplate and the factory's instance. Signed URLs
 * are judged by reading their q-sign-time window back out of the URL.
 */
package com.zallevel.file.storage.core;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules that the jobs rest on: settings, the temporary keys' grant, what getObject reads
 * back, and the error and copy paths.
 */
public class CosStorageTest {

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    /**
     * Copies every shared setting first, so the new storage still has credentials, region and
     * bucket, and then overrides one of them.
     */
    private static CosStorage storage(String name, String value) {
        Properties props = new Properties();
        props.putAll(StorageFactory.getProperties());
        props.setProperty(name, value);
        return new CosStorage(props);
    }

    /**
     * The URL carries the validity window percent-encoded as q-sign-time=start;end, where %3D is =
     * and %3B is ;. The method returns end minus start in seconds, so 1000;1600 gives 600.
     */
    private static long signedSeconds(String url) {
        Matcher signTime = Pattern.compile("q-sign-time%3D(\\d+)%3B(\\d+)").matcher(url);
        assertTrue(url, signTime.find());
        return Long.parseLong(signTime.group(2)) - Long.parseLong(signTime.group(1));
    }

    @Test
    public void cosTimeoutSetsTheLifeOfSignedUrls() {
        // cos.timeout is read as milliseconds, so 600000 gives a 600-second window, and a blank
        // value falls back to 1800 seconds, each checked with one second of slack.
        assertEquals(600, signedSeconds(storage("cos.timeout", "600000").getDownloadUrl("a.txt")), 1);
        assertEquals(1800, signedSeconds(storage("cos.timeout", " ").getDownloadUrl("a.txt")), 1);
        try {
            // The value is parsed when the CosStorage is constructed, so 10min fails there with
            // NumberFormatException before any URL is made.
            storage("cos.timeout", "10min");
            fail("a non-numeric cos.timeout was taken");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void onlyLowercaseHttpSwitchesUrlsToHttp() {
        assertTrue(storage("cos.httpProtocol", "http").getDownloadUrl("a.txt").startsWith("http://"));
        // The comparison is case-sensitive, so the uppercase value still yields https.
        assertTrue(storage("cos.httpProtocol", "HTTP").getDownloadUrl("a.txt").startsWith("https://"));
    }

    @Test
    public void temporaryKeysMayOnlyUpload() {
        // Reads the allowActions array from the configuration used to request temporary keys. The
        // grant must include PutObject and no action whose name contains Get, Head, Delete, Copy
        // or Acl.
        String[] actions = (String[]) StorageFactory.getInstance().getCosStorage().getCosStsConfig().get("allowActions");
        assertTrue(Arrays.asList(actions).contains("name/cos:PutObject"));
        for (String action : actions) {
            assertFalse(action, action.matches(".*(Get|Head|Delete|Copy|Acl).*"));
        }
    }

    @Test
    public void getObjectRefusesClassesOffItsAllowList() throws Exception {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        sorted.put("k", "v");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(sorted);
        // The TreeMap is stored as raw serialized bytes through uploadInputStream rather than
        // upload, so that getObject meets a class it must refuse; the InvalidClassException then
        // names that class.
        StorageTemplate.uploadInputStream("rules/treemap", new ByteArrayInputStream(bytes.toByteArray()),
                "application/octet-stream");
        try {
            StorageTemplate.getObject("rules/treemap");
            fail("a TreeMap was read back");
        } catch (InvalidClassException e) {
            assertEquals("java.util.TreeMap", e.classname);
        }
    }

    @Test
    public void getObjectReadsBackBigDecimal() throws Exception {
        StorageTemplate.upload(new BigDecimal("1.25"), "rules/decimal");
        assertEquals(new BigDecimal("1.25"), StorageTemplate.getObject("rules/decimal"));
    }

    @Test
    public void uploadingAMissingFileThrowsWithTheCause() {
        try {
            StorageTemplate.uploadReturnKey(new File("no/such/file.txt"), "rules/missing");
            fail("a missing file was uploaded");
        } catch (RuntimeException e) {
            // The thrown exception must carry the underlying failure as its cause rather than hide
            // it.
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void writeFromInputToOutputCopiesEveryBufferAndClosesTheInput() {
        // Three 4096-byte blocks plus a 17-byte tail, so a copy that drops a short last read would
        // fail. The fixed seed makes the data repeatable.
        byte[] data = new byte[3 * 4096 + 17];
        new Random(7).nextBytes(data);
        final boolean[] closed = {false};
        // close is overridden only to record the call, which proves that the copy closes its
        // input.
        ByteArrayInputStream input = new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CosStorage.writeFromInputToOutput(output, input);
        assertArrayEquals(data, output.toByteArray());
        assertTrue(closed[0]);
    }
}
