/*
 * Caches sample lines per event kind and, once the count reaches Config.packageSize, wraps them
 * into a gzipped report handed to UploadManager. upload appends the subclass's body to the cache
 * file for getDir, reads the running count from that file's name, and renames the file either to
 * the prefix name or to a name holding the new count. sendReport then builds a header and a data
 * array, writes the gzip file into the API's upload directory, and queues a CacheFileTask for it.
 * Subclasses supply the body, directory, prefix, type and URL.
 */
package cn.j.b.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.j.monitor.AppMonitor;
import cn.j.monitor.Config;
import cn.j.monitor.util.CacheFiles;
import cn.j.monitor.util.FileIo;
import cn.j.monitor.util.FileNameParser;
import cn.j.guang.library.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadTask implements Runnable {
    public static String separator = "";

    @Override
    public void run() {
        upload();
    }

    public void upload() {
        String body = buildBody();
        // A null or empty body, as a subclass returns on failure, leaves the cache file and its
        // count untouched.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        // 缓存文件
        File file = CacheFiles.getCacheFile(getDir());
        FileIo.append(file, body);
        Logger.log(getType() + "" + body);
        // The count after this append is the number in the file name plus one; with a package size
        // of 10, a file named with 9 yields 10 and triggers a report.
        int count = FileNameParser.parseInt(file.getName().split(separator)[1]) + 1;
        if (count >= Config.packageSize) {
            // 一个包采样结束，重命名为上报包文件并上报
            File newf = new File(file.getParentFile().getAbsolutePath() + File.separator + getPrefix());
            // appendData reads the packaged lines through CacheFiles.getCacheFile(getPrefix()), so
            // this rename comes before sendReport.
            file.renameTo(newf);
            sendReport();
        } else {
            // 采样未结束，更新采样计数
            File newf = new File(file.getParentFile().getAbsolutePath() + File.separator + getDir() + separator + count);
            // The new count is kept only in the file name, so the next upload call continues from
            // it.
            file.renameTo(newf);
        }
    }

    /**
     * 上报
     */
    public void sendReport() {
        JSONObject params = new JSONObject();
        addHeader(params);
        appendData(params);
        String compressed = compressToFile(params.toString());
        if (!TextUtils.isEmpty(compressed)) {
            File file = new File(compressed);
            //上传
            CacheFileTask cacheFileTask = new CacheFileTask(file, FileNameParser.parseLong(file.getName()));
            UploadManager.getInstance().execute(cacheFileTask, getUploadUrl());
        }
    }

    /**
     * 压缩文件
     */
    public String compressToFile(String params) {
        // 压缩内容
        GZIPOutputStream gzipos = null;
        try {
            // The current time in milliseconds names the file, and CacheFileTask parses it back as
            // the start time for its age checks.
            String name = System.currentTimeMillis() + "";
            File parent = CacheFiles.getUploadDir(getUploadUrl());
            File compressedFile = new File(parent, name);
            FileOutputStream fos = new FileOutputStream(compressedFile);
            gzipos = new GZIPOutputStream(fos);
            gzipos.write(params.getBytes());
            Logger.log(compressedFile.length() + "" + compressedFile.getAbsolutePath());
            Logger.log(params + "");
            return compressedFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing finishes the gzip data and closes the file stream; the path returned in the
            // try block is still what the caller receives.
            if (gzipos != null) {
                try {
                    gzipos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public JSONObject appendData(JSONObject params) {
        try {
            File playerDataFile = CacheFiles.getCacheFile(getPrefix());
            BufferedReader reader = new BufferedReader(new FileReader(playerDataFile));
            JSONArray data = new JSONArray();
            String str = null;
            JSONObject json = null, prev = null;
            // The first line is stored in full and parsed a second time as prev, a separate
            // object. Each later line passes through mergeUnique, so only the fields that differ
            // from the running prev remain; for example, a line repeating the previous network
            // type drops key 2.
            while ((str = reader.readLine()) != null) {
                json = parseJson(str);
                if (prev == null) {
                    prev = parseJson(str);
                } else {
                    mergeUnique(prev, json);
                }
                data.put(json);
            }
            reader.close();//close流
            params.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 去重，每个字段如果相等则删除
     */
    public JSONObject mergeUnique(JSONObject dest, JSONObject src) {
        if (src != null) {
            // j is fixed before any removal, so keys 1 through the original field count are all
            // checked; ten fields check keys 1 to 10.
            for (int i = 1, j = src.length() + 1; i < j; i++) {
                boolean equal = false;
                String key = "" + i;
                if (key != null && key.equals("")) {
                    equal = (int) (src.optDouble(key) * 10000) == (int) (dest.optDouble(key) * 10000);
                } else if (key != null && key.equals("")) {
                    equal = (int) (src.optDouble(key) * 10000) == (int) (dest.optDouble(key) * 10000);
                } else {
                    // A key counts as equal only when src has a value and it equals dest's. Equal
                    // keys are removed from src, and other keys are copied into dest so dest
                    // tracks the latest value of each key.
                    equal = src.opt(key) != null && src.opt(key).equals(dest.opt(key));
                }
                if (equal) {
                    src.remove(key);
                } else {
                    try {
                        dest.putOpt(key, src.opt(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return src;
    }

    public JSONObject parseJson(String src) {
        JSONObject json = null;
        try {
            json = new JSONObject(src);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject addHeader(JSONObject params) {
        try {
            JSONObject header = new JSONObject();
            // The header is attached before it is filled, so fields added later still appear in
            // params; an exception midway leaves a partial header.
            params.put("header", header);
            header.put("", getType());
            header.put("", Build.BRAND);
            header.put("", Build.MODEL);
            header.put("", "android");
            header.put("", Build.VERSION.RELEASE);
            header.put("", AppMonitor.getInstance().getUploadClient().getAppId());
            header.put("", getPackageInfo(AppMonitor.getContext()).versionName);
            header.put("", AppMonitor.getInstance().getUploadClient().getChannel());
            Logger.log(header.toString() + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 获取PackageManager信息
     */
    private PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * 获取上传URL
     */
    public abstract String getUploadUrl();

    /**
     * 获取缓存目录名
     */
    public abstract String getDir();

    /**
     * 获取缓存文件名前缀
     */
    public abstract String getPrefix();

    /**
     * 获取上报类型
     */
    public abstract String getType();

    /**
     * 构造内容
     */
    public abstract String buildBody();
}
