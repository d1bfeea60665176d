/*
 * Plain holder for one server-issued upload slot, filled by parseUploadInfo and passed to
 * UploadListener calls.
 */
package cn.j.hers.business.util;

public class UploadInfo {
    public String preId;
    /**
     * 标识用作上传到七牛后保存的文件名
     */
    public String key;
    /**
     * 七牛上传Token
     */
    public String token;
    /**
     * 上传后的最终地址
     */
    public String finalUrl;
    /**
     * 文件类型
     */
    public String mimeType;
}
