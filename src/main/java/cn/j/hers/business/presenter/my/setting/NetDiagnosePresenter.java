/*
 * Runs a network diagnosis on a background thread and streams text and progress to a
 * NetDiagnoseView. It logs the network type, the local IP, up to two DNS servers and the stored
 * location. It then pings every host in the list, and finally resolves and pings the first two
 * hosts through HostResolver. Each view update is posted to the main looper and dropped once
 * cancel has cleared the view. Any exception ends the run with a single error message.
 */
package cn.j.hers.business.presenter.my.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.j.monitor.AppMonitor;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.presenter.my.setting.view.NetDiagnoseView;
import cn.j.guang.library.net.PingUtils;
import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.net.PingResult;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * 网络诊断
 *
 */

public class NetDiagnosePresenter {

	/**
	 * Order matters: the HTTPDNS pass reads only indexes 0 and 1.
	 */
	private ArrayList<String> hosts = new ArrayList<String>();
	/**
	 * Bound to the main looper so the posted view calls run on the UI thread.
	 */
	private Handler handler;
	private NetDiagnoseView view;

	/**
	 * Clearing the view first makes any update that is still queued do nothing; interrupt only
	 * signals the thread, which does not check for it.
	 */
	public void cancel() {
		view = null;
		diagnoseThread.interrupt();
	}

	public NetDiagnosePresenter(NetDiagnoseView view) {
		this.view = view;

		hosts.add("bbs.app.example");
		hosts.add("mobileapi.app.example");
		hosts.add("www.app.example");
		hosts.add("image.app.example");
		hosts.add("static1.app.example");
		hosts.add("static2.app.example");
		hosts.add("up.qiniu.com");
		hosts.add("upload.qiniu.com");
		hosts.add("pili-publish.live.app.example");
		hosts.add("pili-live-rtmp.live.app.example");
		hosts.add("pili-live-hdl.live.app.example");
		hosts.add("pili-live-hls.live.app.example");
		hosts.add("pili-media.live.app.example");

		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 开始诊断
	 */
	public void start() {
		// The thread object is created once with the presenter, so a second call to start throws
		// IllegalThreadStateException.
		diagnoseThread.start();
	}

	/**
	 * 诊断
	 */
	private Thread diagnoseThread = new Thread() {
		@Override
		public void run() {
			try {
				super.run();

				StringBuilder sb = new StringBuilder();

				Context context = JcnBizApplication.getAppContext();
				String net = NetworkUtils.getNetworkName(NetworkUtils.getNetworkType(context));
				sb.append("net = ").append(net).append("\n");

				String localIp = null;

				// A custom IP is stored as an integer in text form and turned into dotted form; if
				// parsing fails, the raw text is kept and shown as it is.
				String customIp = AppMonitor.getInstance().getConfig().getLocalIp();
				if (!TextUtils.isEmpty(customIp)) {
					try {
						customIp = NetworkUtils.intToIp(Integer.parseInt(customIp));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if (!TextUtils.isEmpty(customIp)) {
					localIp = customIp;
				} else {
					localIp = NetworkUtils.getLocalIp();
				}
				sb.append("local IP address ").append(localIp).append("\n");

				// The reflection lookup is tried first, and the command lookup only when it
				// returns null.
				InetAddress[] dnsServers = com.qiniu.android.dns.local.AndroidDnsServer.getByReflection();
				if (dnsServers == null) {
					dnsServers = com.qiniu.android.dns.local.AndroidDnsServer.getByCommand();
				}
				if (dnsServers != null) {
					if (dnsServers.length > 0 && dnsServers[0] != null) {
						sb.append("[net.dns1]:[").append(dnsServers[0].getHostAddress()).append("]\n");
					}
					if (dnsServers.length > 1 && dnsServers[1] != null) {
						sb.append("[net.dns2]:[").append(dnsServers[1].getHostAddress()).append("]\n");
					}
				}

				String lon = PrefUtils.get("Location_Longitude", "");
				String lat = PrefUtils.get("Location_Latitude", "");
				sb.append(lon + ", " + lat).append("\n");
				appendLog(sb.toString());

				updateProgress(0.1f);

				appendLog("\nPING>>>>>>>>>>>>>>>>>>>>\n");
				float p = 0;
				// Progress uses the index before each ping, so with the 13 hosts the posted values
				// run from 0.1 to 0.1 + 0.8 × 12/13 ≈ 0.838.
				for (int i = 0; i < hosts.size(); i++) {
					p = (float) i / hosts.size();
					PingResult pingResult = PingUtils.ping(hosts.get(i));
					if (pingResult != null) {
						appendLog(pingResult.toString() + "\n");
					}
					updateProgress(0.1f + 0.8f * p);
				}

				appendLog("\nPING(HTTPDNS)>>>>>>>>>>\n");
				int i = 0;
				float k = 0;
				// k is 0 and then 0.5, so this pass posts 0.8 and 0.9, and 1.0 follows after the
				// loop.
				for (i = 0; i < 2; i++) {
					k = (float) i / 2;
					String host = hosts.get(i);
					// A non-null result holds the resolved host at index 0 and the IP at index 1;
					// the ping runs on the IP but is logged under that host.
					String[] result = HostResolver.getInstance().resolve("http://" + host);
					if (result != null) {
						String customHost = result[0];
						String ip = result[1];
						PingResult pingResult = PingUtils.ping(ip);
						if (pingResult != null) {
							pingResult.host = customHost;
							appendLog(pingResult.toString() + "\n");
						}
					} else {
						appendLog("HTTPDNS " + host + " failed\n");
					}
					updateProgress(0.8f + 0.2f * k);
				}

				updateProgress(1.0f);
			} catch (Exception e) {
				String errMsg = e.getMessage();
				if (TextUtils.isEmpty(errMsg)) {
					errMsg = JcnBizApplication.getAppContext().getString(ResourceIds.StringIds.setting_net_stats_fail);
				}
				showError(errMsg);
			}
		}

	};

	/**
	 * This helper, showError and appendLog may be called from the worker thread; each checks the
	 * view on the UI thread when it runs.
	 */
	private void updateProgress(final float progress) {
		handler.post(new Runnable() {
			public void run() {
				if (view != null) {
					view.updateProgress(progress);
				}
			}
		});
	}

	private void showError(final String errMsg) {
		handler.post(new Runnable() {
			public void run() {
				if (view != null) {
					view.showError(errMsg);
				}
			}
		});
	}

	private void appendLog(final String log) {
		handler.post(new Runnable() {
			public void run() {
				if (view != null) {
					view.appendLog(log);
				}
			}
		});
	}
}
