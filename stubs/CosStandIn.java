/*
 * Stand-in for the object store and the credentials service, for the tests and the example only:
 * not the real servers. One JDK-only HTTPS server on the loopback address, port 443, with the key
 * pair in stubs/standin.p12; callers reach it through stubs/hosts. Requests for
 * sts.tencentcloudapi.com get fresh random temporary keys, nothing is checked; every other host is
 * a bucket (the Host's first label) whose objects, keyed by the path, are kept in memory.
 * Signatures are not checked. Start it from the project root: java stubs/CosStandIn.java
 */

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CosStandIn {

    private static final String STS_HOST = "sts.tencentcloudapi.com";

    private static final char[] PASSWORD = "standin".toCharArray();

    private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();

    private static final Map<String, String> CONTENT_TYPES = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        System.out.println("stand-in listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
            String target = requestLine[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = form(question < 0 ? "" : target.substring(question + 1));
            if (STS_HOST.equals(host)) {
                credentials(out, form(new String(body, StandardCharsets.UTF_8)));
            } else {
                // Buckets are told apart by the host's first label alone, so one bucket name in
                // two regions shares objects here. Keys are the raw path as sent, still
                // percent-encoded, while the object store decodes the key.
                object(out, requestLine[0], host.split("\\.")[0] + path, query, headers, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void object(OutputStream out, String method, String name, Map<String, String> query,
                               Map<String, String> headers, byte[] body) throws Exception {
        Map<String, String> answer = new LinkedHashMap<>();
        if ("PUT".equals(method)) {
            BODIES.put(name, body);
            CONTENT_TYPES.put(name, headers.getOrDefault("content-type", "application/octet-stream"));
            answer.put("ETag", "\"" + md5(body) + "\"");
            respond(out, "200 OK", answer, new byte[0]);
        } else if ("DELETE".equals(method)) {
            BODIES.remove(name);
            CONTENT_TYPES.remove(name);
            respond(out, "204 No Content", answer, new byte[0]);
        } else if (!BODIES.containsKey(name)) {
            answer.put("Content-Type", "application/xml");
            String error = "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message>"
                    + "<Resource>" + name + "</Resource></Error>";
            respond(out, "404 Not Found", answer, error.getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] stored = BODIES.get(name);
            answer.put("Content-Type", CONTENT_TYPES.get(name));
            answer.put("ETag", "\"" + md5(stored) + "\"");
            if (query.containsKey("response-content-disposition")) {
                answer.put("Content-Disposition", query.get("response-content-disposition"));
            }
            respond(out, "200 OK", answer, stored);
        }
    }

    private static void credentials(OutputStream out, Map<String, String> request) throws IOException {
        long expiredTime = Instant.now().getEpochSecond() + Long.parseLong(request.getOrDefault("DurationSeconds", "1800"));
        String json = "{\"Response\":{\"Credentials\":{\"TmpSecretId\":\"" + random(18) + "\",\"TmpSecretKey\":\""
                + random(16) + "\",\"Token\":\"" + random(32) + "\"},\"ExpiredTime\":" + expiredTime
                + ",\"Expiration\":\"" + Instant.ofEpochSecond(expiredTime) + "\",\"RequestId\":\"" + random(8) + "\"}}";
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("Content-Type", "application/json");
        respond(out, "200 OK", answer, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, String status, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed in the middle of a request");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String md5(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return hex(value);
    }

    private static String hex(byte[] value) {
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
