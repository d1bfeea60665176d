/*
 * Registers three connectivity receivers on the application instance and unregisters them
 * together. registerAll creates each receiver, stores it in a field and then registers it, and
 * unregisterAll later reads those fields, so both must run on the same instance. Each registration
 * and each unregistration sits in its own try block, so a failure in one is printed and does not
 * stop the others.
 */
package cn.j.hers.business.util;

import android.content.IntentFilter;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.obrovel.business.service.NetStateReceiver;

import com.qiniu.android.dns.NetworkReceiver;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;

public class BusinessStarter {

    private NetworkStatusReceiver statusReceiver;
    private NetworkReceiver qiniuReceiver;
    private NetStateReceiver netStateReceiver;

    /**
     * Registers NetworkStatusReceiver, then NetworkReceiver, then NetStateReceiver. Calling this
     * again creates and registers new receivers, and the fields keep only the newest.
     */
    public void registerAll() {
        registerMiPushReceiver();
        registerQiniuReceiver();
        registerNetStateReceiver();
    }

    private void registerQiniuReceiver() {
        try {
            qiniuReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter();
            // Besides connectivity changes, NetworkReceiver also hears USER_PRESENT, which is sent
            // when the user unlocks the device.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.intent.action.USER_PRESENT");
            JcnBizApplication.getInstance().registerReceiver(qiniuReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerNetStateReceiver() {
        try {
            netStateReceiver = new NetStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            JcnBizApplication.getInstance().registerReceiver(netStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerMiPushReceiver() {
        try {
            statusReceiver = new NetworkStatusReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            JcnBizApplication.getInstance().registerReceiver(statusReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterAll() {
        // A null field means that receiver was never created, so it is skipped. A receiver whose
        // registration threw is still non-null; any error from unregistering it is caught.
        if (statusReceiver != null) {
            try {
                JcnBizApplication.getInstance().unregisterReceiver(statusReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (qiniuReceiver != null) {
            try {
                JcnBizApplication.getInstance().unregisterReceiver(qiniuReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (netStateReceiver != null) {
            try {
                JcnBizApplication.getInstance().unregisterReceiver(netStateReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

};
