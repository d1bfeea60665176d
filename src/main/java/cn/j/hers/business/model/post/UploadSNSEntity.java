/*
 * Upload response: an error code and message plus the returned URL lists.
 */
package cn.j.hers.business.model.post;

public class UploadSNSEntity {

    public int errcode;
    public String errMessage;
    public UploadUrlEntity data;
}
