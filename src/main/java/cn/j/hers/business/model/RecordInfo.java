package cn.j.hers.business.model;

/**
 * 视频 抠图 下载文件 实体
 */
public class RecordInfo extends BaseEntity {
    public String recordNetUrl;            //视频网络地址
    public String localPath;            //视频下载的本地地址
    public long length;            //视频时间
}
