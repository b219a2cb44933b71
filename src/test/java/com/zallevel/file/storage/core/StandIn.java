package com.zallevel.file.storage.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Starts stubs/CosStandIn.java once for the test JVM, as the README does, and fills the
 * settings that StorageFactory reads on its first use.
 */
final class StandIn {

    static final String REGION = "ap-guangzhou";

    static final String BUCKET = "examplebucket-1250000000";

    static final String OTHER_BUCKET = "otherbucket-1250000000";

    private static Process process;

    private StandIn() {
    }

    static synchronized void start() throws IOException {
        if (process != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/CosStandIn.java")
                .redirectError(new File("target/standin.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // It prints one line once its port answers, or ends at once when it can't listen.
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
            throw new IOException("the stand-in did not start (is port 443 taken?), see target/standin.log");
        }
        Properties props = StorageFactory.getProperties();
        props.setProperty("cos.secretId", "test-secret-id");
        props.setProperty("cos.secretKey", "test-secret-key");
        props.setProperty("cos.regionName", REGION);
        props.setProperty("cos.bucketName", BUCKET);
        props.setProperty("cos.durationSeconds", "900");
    }
}
