/*
 * Turns the host of a whitelisted URL into an IP address through a Qiniu DnsManager built from an
 * HTTP DNS resolver and the system resolver. The single instance is created lazily by getInstance
 * and dropped by release. Static flags gate every lookup: while enabled is false, resolve returns
 * null and resolveAsync reports failure. resolve queries on the caller's thread and returns the
 * host with the first address. resolveAsync runs a ResolveTask on an executor and posts the
 * callback to the main thread.
 */
package cn.j.guang.library.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.android.dns.NetworkReceiver;
import com.qiniu.android.dns.NetworkInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类HostResolver作用：域名解析
 *
 */
public class HostResolver {
  /**构造方法私有，外部无法进行构造*/
  private HostResolver() {
    /**以下是七牛云的配置代码，具体配置信息需要根据提供的配置信息进行设置*/
    com.qiniu.android.dns.IResolver[] ds = new com.qiniu.android.dns.IResolver[] {
      new com.qiniu.android.dns.http.DnspodEnterprise("YOUR_APP_ID", "YOUR_SECRET_KEY"),
      com.qiniu.android.dns.local.AndroidDnsServer.defaultResolver()
    };
    // Hands the new manager to the library's NetworkReceiver; each new instance after release
    // registers its own manager again.
    resolver = new com.qiniu.android.dns.DnsManager(NetworkInfo.normal, ds);
    NetworkReceiver.setDnsManager(resolver);
  }

  private static HostResolver instance;
  /**
   * Bound to the main looper so that ResolveTask delivers its callbacks on the UI thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());
  private final String tag = getClass().getSimpleName();
  private com.qiniu.android.dns.DnsManager resolver;
  private ExecutorService executor;
  /**
   * Both flags are static and start false. Until setEnabled(true) is called, resolve returns
   * null and resolveAsync calls onFailure. preferred is only stored and read here.
   */
  private static boolean preferred;
  private static boolean enabled;
  private static boolean debugMode;
  private static boolean secureMode;
  /**域名的白名单*/
  private static ArrayList<String> hostWhitelist = new ArrayList<>();
  static {
    // isTargetHost compares these entries as substrings of the whole URL string, not against the
    // parsed host.
    hostWhitelist.add("bbs.example");
    hostWhitelist.add("mobileapi.example");
    hostWhitelist.add("www.example");
    hostWhitelist.add("bbspre.example");
    hostWhitelist.add("mobileapipre.example");
    hostWhitelist.add("bbstest.example");
    hostWhitelist.add("mobileapitest.example");
  }

  /**以下的方法都是方便域名设置配置的方法*/

  private ExecutorService getExecutor() {
    // A pool of 3 threads is built on first use; it is only used when resolveAsync receives no
    // executor.
    if (executor == null) {
      executor = Executors.newFixedThreadPool(3);
    }
    return executor;
  }

  /**获取解析是否优先*/
  public static boolean isPreferred() {
    return preferred;
  }

  /**设置解析是否优先*/
  public static void setPreferred(boolean p) {
    preferred = p;
  }

  /**设置解析是否可用*/
  public static void setEnabled(boolean e) {
    enabled = e;
  }

  /**获取解析是否可用*/
  public static boolean isEnabled() {
    return enabled;
  }

  /**设置调试模式*/
  public static void setDebugMode(boolean d) {
    debugMode = d;
  }

  /**设置安全模式*/
  public static void setSecureMode(boolean s) {
    secureMode = s;
  }

  /**获取鞥自己*/
  public static HostResolver getInstance() {
    // After release, the next call builds a fresh instance with a new DnsManager.
    if (instance == null) {
      instance = new HostResolver();
    }
    return instance;
  }

  /**释放自己（目的是为下次获取自己做准备）*/
  public static void release() {
    if(instance != null) {
      instance = null;
    }
  }

  /**判断是否是配置需要的域名（然后返回获取到的域名）*/
  private String extractTargetHost(String url) {
    if (TextUtils.isEmpty(url)) {
      Log.i(tag, "url is empty.");
      return null;
    }
    if (isTargetHost(url)) {
      String domin = extractHost(url);
      if (TextUtils.isEmpty(domin) || isIpAddress(domin)) {
        Log.i(tag, "domin not found.");
        return null;
      }
      return domin;
    } else {
      Log.i(tag, "not target domin.");
    }
    return null;
  }

  /**是否符合配置的信息*/
  private boolean isTargetHost(String url) {
    for (String target : hostWhitelist) {
      if (url.contains(target)) {
        return true;
      }
    }
    return false;
  }

  /**获取配置的域名、IP地址*/
  public String[] resolve(String url) {
    // Only the first address returned by the query is used; any further addresses are dropped.
    if (enabled) {
      String host = extractTargetHost(url);
      if (host == null) {
        Log.i(tag, "not target domin.");
        return null;
      }
      String[] addresses = null;
      String h;
      String ip;
      try {
        // Catching Throwable turns every query failure into a null result, which the next check
        // returns as null.
        addresses = resolver.query(host);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      if (addresses == null || addresses.length == 0) {
        return null;
      }
      h = host;
      ip = addresses[0];
      String[] dnsResultArray = {h, ip};
      return dnsResultArray;
    } else {
      return null;
    }
  }

  /**获取ip（异步）*/
  public void resolveAsync(String url, final DnsCallback callback, ExecutorService executor) {
    // In the failure cases below, onFailure runs directly on the calling thread rather than being
    // posted to the main thread.
    if (enabled) {
      String host = extractTargetHost(url);
      if(host == null){
        if (callback != null) {
          callback.onFailure();
        }
        return;
      }
      ResolveTask task = new ResolveTask(host, callback, mainHandler);
      // An executor passed by the caller takes priority over the internal pool.
      if (executor != null) {
        executor.submit(task);
      } else {
        getExecutor().submit(task);
      }
    } else if (callback != null) {
      callback.onFailure();
    }
  }

  /**域名解析返回内容监听*/
  public interface DnsCallback {
    /**
     * 
     * <p>
     * 描述: 成功
     * <p>
     * 
     * @param host
     *          域名
     * @param ip
     *          ip地址
     * @param elapsed
     *          花费时间
     */
    void onSuccess(String host, String ip, long elapsed);

    /***
     * 
     * 
     * <p>
     * 描述: 失败. 或没有配置（此方法可能在非UI线程中调用）
     * <p>
     */
    void onFailure();
  }

  /**判断是否是ip*/
  private boolean isIpAddress(String domin) {
    // One octet from 0 to 255: "25x" up to 255, "2[0-4]x", any three digits starting with 0 or 1
    // (so "010" passes), or one or two digits without a leading zero.
    final String num = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)";
    return domin.matches("^" + num + "\\." + num + "\\." + num + "\\." + num + "$");
  }

  /**获取域名*/
  private String extractHost(String url) {
    try {
      return new URL(url).getHost();
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**处理获取dns的方法*/
  private class ResolveTask implements Runnable {

    private DnsCallback callback;
    private String host;
    private Handler handler;
    /**
     * result and elapsed are fields so that the runnables posted to the handler can still read
     * them after run has returned.
     */
    private String[] result = null;
    private long elapsed = 0;

    private ResolveTask(String host, DnsCallback callback, Handler handler) {
      this.host = host;
      this.callback = callback;
      this.handler = handler;
    }

    @Override
    public void run() {
      long start;
      try {
        start = System.currentTimeMillis();
        result = resolver.query(host);
        // elapsed is set only when the query returns without throwing; otherwise it stays 0 and
        // result stays null, which leads to the failure branch.
        elapsed = System.currentTimeMillis() - start;
      } catch (Throwable e) {
        e.printStackTrace();
      }
      if (result == null || result.length == 0) {
        if (callback != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onFailure();
            }
          });
        }
        Log.e(tag, "dns error");
        return;
      } else {
        if (callback != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (result == null || result.length == 0) {
                callback.onFailure();
              } else {
                callback.onSuccess(host, result[0], elapsed);
              }
            }
          });
        }
      }

    }
  }
}
