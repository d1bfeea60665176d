// Stand-in for the Qiniu happy-dns library: the system's own resolver, and the DNS servers the system uses.
package com.qiniu.android.dns.b;

import com.qiniu.android.dns.d_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class a_2 implements d_2 {
    /** The system resolver. */
    public static a_2 c() {
        return new a_2();
    }

    @Override
    public String[] a(String host) throws IOException {
        try {
            InetAddress[] all = InetAddress.getAllByName(host);
            String[] ips = new String[all.length];
            for (int n = 0; n < all.length; n++) ips[n] = all[n].getHostAddress();
            return ips;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /** DNS servers from the system properties net.dns1 / net.dns2; null when there are none. */
    public static InetAddress[] b() {
        List<InetAddress> out = new ArrayList<>();
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            for (String key : new String[] {"net.dns1", "net.dns2"}) {
                String v = (String) get.invoke(null, key);
                if (v != null && !v.isEmpty()) out.add(InetAddress.getByName(v));
            }
        } catch (Exception e) {
            return null;
        }
        return out.isEmpty() ? null : out.toArray(new InetAddress[0]);
    }

    /** DNS servers named in /etc/resolv.conf; null when there are none. */
    public static InetAddress[] a() {
        File conf = new File("/etc/resolv.conf");
        if (!conf.canRead()) return null;
        List<InetAddress> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(conf))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 2 && parts[0].equals("nameserver")) out.add(InetAddress.getByName(parts[1]));
            }
        } catch (IOException e) {
            return null;
        }
        return out.isEmpty() ? null : out.toArray(new InetAddress[0]);
    }
}
