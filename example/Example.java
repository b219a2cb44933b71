/*
 * An example caller of the library: uses each job once on a local file. Run it as the README
 * says, against the stand-in in stubs/.
 */

import com.zallevel.file.storage.core.StorageFactory;
import com.zallevel.file.storage.core.StorageTemplate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Example {

    /**
     * Takes exactly one argument, the path of a local file; any other count prints the usage line
     * and exits with status 2.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <local file>");
            System.exit(2);
        }
        // Loaded before the first StorageTemplate call: the tests fill the same shared Properties
        // first as well, because the factory reads them on its first use.
        try (InputStream settings = new FileInputStream("example/storage.properties")) {
            StorageFactory.getProperties().load(settings);
        }
        File file = new File(args[0]);
        // The key is example/ plus the local file's name, so report.txt is stored as
        // example/report.txt.
        String key = "example/" + file.getName();
        System.out.println("signed URL:   " + StorageTemplate.uploadReturnUrl(file, key));
        System.out.println("unsigned URL: " + StorageTemplate.getDownloadUrlReplace(key));
        // The second argument is the name a browser saves the download under; the tests show it
        // returned as Content-Disposition filename=.
        System.out.println("named URL:    " + StorageTemplate.getFileNameUrl(key, "copy-of-" + file.getName()));

        byte[] text = "hello from the example".getBytes(StandardCharsets.UTF_8);
        StorageTemplate.uploadInputStream("example/hello.txt", new ByteArrayInputStream(text), "text/plain");
        System.out.println("text URL:     " + StorageTemplate.getDownloadUrl("example/hello.txt"));

        Map<String, Object> record = new LinkedHashMap<>();
        record.put("file", file.getName());
        record.put("size", file.length());
        StorageTemplate.upload(record, "example/record");
        System.out.println("stored map:   " + StorageTemplate.getObject("example/record"));

        // The download lands in a fresh temporary file removed when the JVM exits; its length
        // should equal that of the uploaded file.
        File copy = File.createTempFile("example-", "-" + file.getName());
        copy.deleteOnExit();
        StorageTemplate.download(key, copy.getAbsolutePath());
        System.out.println("downloaded:   " + copy.length() + " bytes");

        System.out.println("temporary keys: " + StorageTemplate.getTempSecret());

        // deletePic needs the bucket, so it is read from cos.bucketName, the bucket the other
        // calls used by default. Only the uploaded file's key is removed; hello.txt and the record
        // stay.
        StorageTemplate.deletePic(StorageFactory.getProperties().getProperty("cos.bucketName"), key);
        System.out.println("deleted:      " + key);
    }
}
