/*
 * Lists of picture and voice URLs, held as plain public fields.
 */
package cn.j.hers.business.model.post;

import java.util.List;

public class UploadUrlEntity {

    public List<String> picList;
    public List<String> voices;
}
