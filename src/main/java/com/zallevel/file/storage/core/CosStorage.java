/*
 * Wraps the Tencent Cloud COS Java SDK to upload, download, delete and presign objects, configured
 * once from Properties keys prefixed "cos.". Every operation builds a fresh COSClient through
 * createCOSClient and shuts it down in a finally block, so no client is shared across calls.
 * Overloads without a bucket argument use the configured cos.bucketName bucket. putObject and
 * getObject form a pair: values are converted with fastjson and then Java-serialized, and on read
 * only the class names in STORED_OBJECT_CLASSES are accepted back. getCosStsConfig exposes the
 * same settings as a map for requesting temporary upload credentials.
 */
package com.zallevel.file.storage.core;

import com.alibaba.fastjson.JSON;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.http.HttpMethodName;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectInputStream;
import com.qcloud.cos.model.GeneratePresignedUrlRequest;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.model.PutObjectResult;
import com.qcloud.cos.model.ResponseHeaderOverrides;
import com.qcloud.cos.region.Region;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * COS(腾讯云)存储
 */
public class CosStorage {
    /**
     * putObject 写入的是 JSON.toJSON 的结果，读取时只接受这些类型
     */
    private static final Set<String> STORED_OBJECT_CLASSES = new HashSet<String>(Arrays.asList(
            "com.alibaba.fastjson.JSON",
            "com.alibaba.fastjson.JSONObject",
            "com.alibaba.fastjson.JSONArray",
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.ArrayList",
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Character",
            "java.lang.Byte",
            "java.lang.Short",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double",
            "java.math.BigInteger",
            "java.math.BigDecimal",
            "[B",
            "java.util.Date",
            "java.sql.Date",
            "java.sql.Time",
            "java.sql.Timestamp"
    ));

    /**
     * Credentials and region are read as-is; a missing property leaves null, which is handed
     * straight to BasicCOSCredentials and Region.
     */
    private String secretId;
    private String secretKey;
    private String regionName;
    private String globalBucketName;
    /**
     * Lifetime of presigned download URLs in milliseconds, added to the current time in
     * getDownloadUrl; 1800 * 1000 is 30 minutes.
     */
    private Long outTime = 1800 * 1000L;
    /**
     * Request scheme for every client; https unless cos.httpProtocol is exactly "http".
     */
    private HttpProtocol httpProtocol = HttpProtocol.https;

    /**
     * Temporary-credential lifetime in seconds, used only through getCosStsConfig; 1800 seconds is
     * also 30 minutes.
     */
    private int durationSeconds = 1800;

    public CosStorage(Properties props) {
        this.secretId = props.getProperty("cos.secretId");
        this.secretKey = props.getProperty("cos.secretKey");
        this.regionName = props.getProperty("cos.regionName");
        this.globalBucketName = props.getProperty("cos.bucketName");
        String time = props.getProperty("cos.timeout");
        String httpProtocolStr = props.getProperty("cos.httpProtocol");
        if (StringUtils.isNotBlank(time)) {
            // cos.timeout is taken as milliseconds, so "600000" gives ten-minute URLs; a
            // non-numeric value throws NumberFormatException out of the constructor.
            this.outTime = Long.valueOf(time);
        }
        // The comparison is case-sensitive: "http" switches to plain HTTP, while "HTTP", "https"
        // or any other text keeps the https default.
        if (StringUtils.isNotBlank(httpProtocolStr) && HttpProtocol.http.name().equals(httpProtocolStr)) {
            this.httpProtocol = HttpProtocol.http;
        }
        String ds = props.getProperty("cos.durationSeconds");
        if (StringUtils.isNotBlank(ds)) {
            // Parsed like cos.timeout; a non-integer value throws NumberFormatException from the
            // constructor.
            this.durationSeconds = Integer.valueOf(ds);
        }
    }

    /**
     * 每次创建新的客户端，调用方用完后负责 shutdown
     */
    public synchronized COSClient createCOSClient() {
        // 1 初始化用户身份信息(secretId, secretKey)
        COSCredentials cred = new BasicCOSCredentials(secretId, secretKey);
        // 2 设置bucket的区域
        ClientConfig clientConfig = new ClientConfig(new Region(regionName));
        //设置请求协议
        clientConfig.setHttpProtocol(httpProtocol);
        // 3 生成cos客户端
        return new COSClient(cred, clientConfig);
    }

    /**
     * 获取下载文件
     *
     * @param key
     * @return
     */
    public String getDownloadUrl(String key) {
        // Single-key overloads like this one fill in globalBucketName from cos.bucketName and
        // otherwise behave like their bucket-taking versions.
        return getDownloadUrl(globalBucketName, key);
    }

    /**
     * 文件上传
     *
     * @param path
     * @param key
     * @param filename
     * @return
     */
    public String uploadCos(String path, String key, String filename) {
        return uploadCos(globalBucketName, path, key, filename);
    }

    /**
     * 上传文件
     *
     * @param data
     * @param key
     * @return
     * @throws IOException
     */
    public PutObjectResult putObject(Object data, String key) throws IOException {
        return putObject(globalBucketName, data, key);
    }

    /**
     * 获取存储文件对象
     *
     * @param key
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object getObject(String key) throws IOException, ClassNotFoundException {
        return getObject(globalBucketName, key);
    }

    /**
     * @param bucketName
     * @param key
     * @return
     */
    public String getDownloadUrl(String bucketName, String key) {
        // A null filename skips the Content-Disposition override, so no response header is
        // replaced.
        return getDownloadUrl(bucketName, key, null);
    }

    /**
     * 获取下载文件
     *
     * @param bucketName
     * @param key
     * @param filename
     * @return
     */
    public String getDownloadUrl(String bucketName, String key, String filename) {
        COSClient cosclient = null;
        try {
            cosclient = createCOSClient();
            GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, key, HttpMethodName.GET);
            // Blank names also skip the override; with filename "report.pdf" the signed URL asks
            // COS to answer with Content-Disposition "filename=report.pdf".
            if (StringUtils.isNotBlank(filename)) {
                //覆盖下载时的响应头
                ResponseHeaderOverrides responseHeaders = new ResponseHeaderOverrides();
                //设置返回头部中的Content-Disposition
                String responseContentDisposition = "filename=" + filename;
                responseHeaders.setContentDisposition(responseContentDisposition);
                req.setResponseHeaders(responseHeaders);
            }
            //设置URL过期时间
            Date expirationDate = new Date(System.currentTimeMillis() + outTime);
            req.setExpiration(expirationDate);
            // The URL carries its own signature and expiry, so it remains usable after the client
            // is shut down below.
            URL downloadUrl = cosclient.generatePresignedUrl(req);
            return downloadUrl.toString();
        } finally {
            if (cosclient != null) {
                cosclient.shutdown();
            }
        }
    }

    /**
     * 获取下载文件且重命名附件名称
     *
     * @param key
     * @param filename
     * @return
     */
    public String getDownloadUrlSetFilename(String key, String filename) {
        return getDownloadUrl(globalBucketName, key, filename);
    }

    /**
     * 文件上传
     *
     * @param bucketName
     * @param path
     * @param key
     * @param filename
     * @return
     */
    public String uploadCos(String bucketName, String path, String key, String filename) {
        // The file is not checked here; a missing or unreadable path surfaces from putObject and
        // is wrapped in the RuntimeException below.
        File file = new File(path);
        // 3 生成cos客户端
        COSClient cosclient = null;
        try {
            cosclient = createCOSClient();
            // 4 上传文件
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, key, file);
            cosclient.putObject(putObjectRequest);
            // The returned value is a presigned GET URL built with a second short-lived client and
            // expiring after outTime, not a result of the upload itself.
            return getDownloadUrl(bucketName, key, filename);
        } catch (Exception e) {
            // Every failure, checked or not, reaches the caller as a RuntimeException carrying the
            // original cause.
            throw new RuntimeException("上传文件时出现异常", e);
        } finally {
            if (cosclient != null) {
                cosclient.shutdown();
            }
        }
    }

    /**
     * Uploads only to the configured bucket, declaring the given content type and a content length
     * taken from the stream.
     */
    public void uploadInputStream(String key, InputStream byteArrayInputStream, String contentType) {
        // 3 生成cos客户端
        COSClient cosclient = null;
        try {
            cosclient = createCOSClient();
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType(contentType);
            // Content length is whatever available() reports at this moment; for a fresh
            // ByteArrayInputStream over a 1024-byte array that is 1024.
            metadata.setContentLength(byteArrayInputStream.available());

            PutObjectRequest putObjectRequest = new PutObjectRequest(globalBucketName, key, byteArrayInputStream, metadata);
            cosclient.putObject(putObjectRequest);
        } catch (Exception e) {
            throw new RuntimeException("上传文件时出现异常", e);
        } finally {
            if (cosclient != null) {
                cosclient.shutdown();
            }
        }
    }

    /**
     * 上传文件
     *
     * @param bucketName
     * @return
     * @throws IOException
     */
    public PutObjectResult putObject(String bucketName, Object data, String key) throws IOException {
        // 3 生成cos客户端
        COSClient cosclient = null;
        PutObjectResult putObjectResult;
        try {
            cosclient = createCOSClient();
            ByteArrayOutputStream bytOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(bytOut);
            // fastjson first turns the data into JSON-model objects (JSONObject, JSONArray, boxed
            // values) and that result is Java-serialized, which is why getObject only needs to
            // accept those classes.
            objOut.writeObject(JSON.toJSON(data));
            byte[] datas = bytOut.toByteArray();
            ByteArrayInputStream bsis = new ByteArrayInputStream(datas);
            ObjectMetadata objectMetadata = new ObjectMetadata();
            // Length is the exact serialized byte count of the in-memory array being sent.
            objectMetadata.setContentLength(datas.length);
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, key, bsis, objectMetadata);
            putObjectResult = cosclient.putObject(putObjectRequest);
        } catch (Exception e) {
            throw new RuntimeException("上传文件时出现异常", e);
        } finally {
            if (cosclient != null) {
                cosclient.shutdown();
            }
        }
        // Reached only after a successful put; any failure has already left through the
        // RuntimeException above.
        return putObjectResult;
    }

    /**
     * 获取存储文件对象
     *
     * @param bucketName
     * @param key
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object getObject(String bucketName, String key) throws IOException,
            ClassNotFoundException {
        GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, key);
        // The client is created outside the try, but once the try is entered the finally below
        // still shuts it down.
        COSClient cosclient = createCOSClient();
        COSObjectInputStream cosInput = null;
        ObjectInputStream objIn = null;
        try {
            COSObject cosObject = cosclient.getObject(getObjectRequest);
            cosInput = cosObject.getObjectContent();
            objIn = new ObjectInputStream(cosInput) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // resolveClass runs for every class descriptor in the stream, including nested
                    // values, so one disallowed class anywhere aborts the read with
                    // InvalidClassException before that class is loaded.
                    if (!STORED_OBJECT_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class for stored object");
                    }
                    return super.resolveClass(desc);
                }
            };
            // Returns the form putObject stored, typically a JSONObject or JSONArray rather than
            // the caller's original type.
            return objIn.readObject();
        } finally {
            // Cleanup shuts down the client, then closes the COS content stream and the wrapping
            // object stream; each is null-checked because either may never have been created.
            if (cosclient != null) {
                cosclient.shutdown();
            }
            if (null != cosInput) {
                cosInput.close();
            }
            if (null != objIn) {
                objIn.close();
            }
        }
    }

    /**
     * 下载文件
     *
     * @param objectName
     * @param absolutePath
     */
    public void download(String objectName, String absolutePath) {
        download(globalBucketName, objectName, absolutePath);
    }

    /**
     * 下载文件
     *
     * @param bucketName
     * @param objectName
     * @param absolutePath
     */
    public void download(String bucketName, String objectName, String absolutePath) {
        COSClient cosClient = createCOSClient();

        try {
            // The SDK streams the object straight into the file at absolutePath; no content passes
            // through this class.
            cosClient.getObject(new GetObjectRequest(bucketName, objectName), Paths.get(absolutePath).toFile());
        } finally {
            cosClient.shutdown();
        }
    }


    /**
     * 下载文件
     *
     * @param key
     * @param outputStream
     */
    public void getOutputStreamObject(String key, OutputStream outputStream) {
        COSClient cosClient = createCOSClient();
        try {
            // The COS content stream is closed by writeFromInputToOutput; outputStream is written
            // but left open for the caller.
            InputStream inputStream = cosClient.getObject(new GetObjectRequest(globalBucketName, key)).getObjectContent();
            writeFromInputToOutput(outputStream, inputStream);
        } finally {
            cosClient.shutdown();
        }
    }

    /**
     * 从输入流读取然后写到输出流
     *
     * @param output
     * @param input
     */
    public static void writeFromInputToOutput(final OutputStream output, final InputStream input) {
        // An IOException ends the copy and reaches the caller as a RuntimeException with the cause
        // attached, so a partial copy is never taken as complete.
        try {
            final int bufSize = 4096; // 4K
            final byte[] buffer = new byte[bufSize];
            // Copies in 4 KB chunks until read returns -1 at end of stream; a 10,000-byte object
            // takes reads of 4096, 4096 and 1808 bytes.
            for (int bytesRead = -1; (bytesRead = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException ioe) {
            throw new RuntimeException("读写文件流时出现异常", ioe);
        } finally {
            if (input != null) {
                try {
                    // A failure while closing the input is ignored, so it cannot replace the
                    // outcome of the copy.
                    input.close();
                } catch (IOException ioe) {

                }
            }
        }
    }

    /**
     * Builds the settings map passed to the STS credential request; the TreeMap keeps keys sorted
     * and holds String, Integer and String[] values.
     */
    public TreeMap<String, Object> getCosStsConfig() {
        TreeMap<String, Object> config = new TreeMap<String, Object>();

        // 腾讯云账户secretId
        config.put("secretId", secretId);

        // 腾讯云账户secretKey
        config.put("secretKey", secretKey);

        // 密钥有效期，单位秒
        config.put("durationSeconds", durationSeconds);

        // 设置一个默认的存储桶bucket，注意创建的cos存储桶必须跟请求临时密钥的bucket在一个地域，否则上传会提示无权限的错误
        config.put("bucket", globalBucketName);

        // 地域
        config.put("region", regionName);

        // "*" leaves the temporary credentials not narrowed to any key prefix within the bucket.
        config.put("allowPrefix", "*");

        // 密钥的权限列表。简单上传和分片需要以下的接口
        String[] allowActions = new String[]{
                // 简单上传
                "name/cos:PutObject",
                "name/cos:PostObject",
                // 分片上传
                "name/cos:InitiateMultipartUpload",
                "name/cos:ListMultipartUploads",
                "name/cos:ListParts",
                "name/cos:UploadPart",
                "name/cos:CompleteMultipartUpload"
        };
        // Only upload actions, simple and multipart, are granted; downloads and deletes are not
        // among them.
        config.put("allowActions", allowActions);
        return config;
    }

    /**
     * Takes an explicit bucket; no overload here falls back to globalBucketName.
     */
    public void deleteObject(String bucketName, String objectName) {
        COSClient cosClient = createCOSClient();
        try {
            cosClient.deleteObject(bucketName, objectName);
        } finally {
            cosClient.shutdown();
        }
    }
}
