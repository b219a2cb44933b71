package com.zallevel.file.storage.core;

import com.tencent.cloud.CosStsClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Static facade over the single CosStorage held by StorageFactory. Every call creates and shuts
 * down its own COS client.
 */
public class StorageTemplate {

    private static CosStorage getCosStorage() {
        return StorageFactory.getInstance().getCosStorage();
    }

    private static String replaceUrl(String url){
        if(StringUtils.isNotBlank(url)){
            // Drops everything from the first "?", removing signature and expiry: "x?q" becomes
            // "x". A non-blank URL without "?" makes indexOf return -1 and substring throw. Null
            // or blank input comes back unchanged.
            url=url.substring(0,url.indexOf("?"));
        }
        return url;
    }

    /**
     * 上传文件
     *
     * @param file
     * @param key
     * @return
     */
    public static String uploadReturnUrl(File file, String key) {
        return getCosStorage().uploadCos(file.getPath(), key, file.getName());
    }

    /**
     * 上传文件,返回无签名的路径（不过期）
     *
     * @param file
     * @param key
     * @return
     */
    public static String uploadReturnUrlReplace(File file, String key) {
        // With the signature removed, access depends only on the bucket's own permissions, not on
        // outTime.
        return replaceUrl(getCosStorage().uploadCos(file.getPath(), key, file.getName()));
    }

    /**
     * 上传文件
     *
     * @param file
     * @param key
     * @return
     */
    public static String uploadReturnKey(File file, String key) {
        // The signed URL produced by the upload is discarded. The key is returned exactly as
        // given.
        getCosStorage().uploadCos(file.getPath(), key, file.getName());
        return key;
    }

    /**
     * 获取文件路径
     *
     * @param key
     * @return
     */
    public static String getDownloadUrl(String key) {
        return getCosStorage().getDownloadUrl(key);
    }


    /**
     * 获取文件无签名的路径（不过期）
     *
     * @param key
     * @return
     */
    public static String getDownloadUrlReplace(String key) {
        // Signs a URL and then strips it, so the result has no expiry.
        return replaceUrl(getCosStorage().getDownloadUrl(key));
    }

    /**
     * 获取点击文件后，下载时设置的文件名的路径
     *
     * @param key
     * @param filename
     * @return
     */
    public static String getFileNameUrl(String key, String filename) {
        return getCosStorage().getDownloadUrlSetFilename(key, filename);
    }


    /**
     * 获取点击文件后，下载时设置的文件名无签名的路径（不过期）
     *
     * @param key
     * @param filename
     * @return
     */
    public static String getFileNameUrlReplace(String key, String filename) {
        return replaceUrl(getCosStorage().getDownloadUrlSetFilename(key, filename));
    }

    /**
     * 上传文件流
     * @param key
     * @param byteArrayInputStream
     * @param contentType
     */
    public static void uploadInputStream(String key,InputStream byteArrayInputStream,String contentType) {
        // Always uploads into the default bucket from cos.bucketName.
        getCosStorage().uploadInputStream(key, byteArrayInputStream,contentType);
    }


    /**
     * 上传
     * @param data
     * @param key
     * @throws IOException
     */
    public static void upload(Object data, String key) throws IOException {
        // Stores data as a serialized JSON tree; read it back only through getObject.
        getCosStorage().putObject(data, key);
    }

    /**
     * 获取
     * @param key
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object getObject(String key) throws IOException, ClassNotFoundException {
        return getCosStorage().getObject(key);
    }

    /**
     * 上传文件
     *
     * @param bucketName
     * @param file
     * @param key
     * @return
     */
    public static String uploadReturnUrl(String bucketName, File file, String key) {
        return getCosStorage().uploadCos(bucketName, file.getPath(), key, file.getName());
    }

    /**
     * 上传文件,返回无签名的路径（不过期）
     *
     * @param bucketName
     * @param file
     * @param key
     * @return
     */
    public static String uploadReturnUrlReplace(String bucketName, File file, String key) {
        return replaceUrl(getCosStorage().uploadCos(bucketName, file.getPath(), key, file.getName()));
    }

    /**
     * 上传文件
     *
     * @param bucketName
     * @param file
     * @param key
     * @return
     */
    public static String uploadReturnKey(String bucketName, File file, String key) {
        getCosStorage().uploadCos(bucketName, file.getPath(), key, file.getName());
        return key;
    }

    /**
     * 获取文件路径
     *
     * @param bucketName
     * @param key
     * @return
     */
    public static String getDownloadUrl(String bucketName, String key) {
        return getCosStorage().getDownloadUrl(bucketName, key);
    }


    /**
     * 获取文件无签名的路径（不过期）
     *
     * @param bucketName
     * @param key
     * @return
     */
    public static String getDownloadUrlReplace(String bucketName, String key) {
        return replaceUrl(getCosStorage().getDownloadUrl(bucketName, key));
    }

    /**
     * 上传
     *
     * @param bucketName
     * @param data
     * @param key
     * @throws IOException
     */
    public static void upload(String bucketName, Object data, String key) throws IOException {
        getCosStorage().putObject(bucketName, data, key);
    }

    /**
     * 获取
     *
     * @param bucketName
     * @param key
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public static Object getObject(String bucketName, String key) throws IOException, ClassNotFoundException {
        return getCosStorage().getObject(bucketName, key);
    }

    /**
     * 下载文件
     *
     * @param key
     * @param absolutePath
     */
    public static void download(String key, String absolutePath) {
        getCosStorage().download(key, absolutePath);
    }

    /**
     * 下载文件
     * @param bucketName
     * @param key
     * @param absolutePath
     */
    public static void download(String bucketName, String key, String absolutePath) {
        getCosStorage().download(bucketName,key, absolutePath);
    }

    /**
     * 下载文件
     *
     * @param key
     * @param outputStream
     */
    public static void getOutputStreamObject(String key, OutputStream outputStream) {
        getCosStorage().getOutputStreamObject(key, outputStream);
    }

    /**
     * 获取临时签名
     *
     * @return
     * @throws IOException
     */
    public static JSONObject getTempSecret() throws IOException {
        // Sends the permanent account keys to the STS service. The returned JSON holds temporary
        // upload-only credentials valid for durationSeconds.
        return CosStsClient.getCredential( getCosStorage().getCosStsConfig());
    }

    /**
     * Deletes any key in the given bucket; nothing restricts it to images.
     */
    public static void deletePic(String bucketName,String key){
        getCosStorage().deleteObject(bucketName,key);
    }
}
