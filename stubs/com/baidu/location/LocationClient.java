// Stand-in for the Baidu location SDK: reads the platform's last known position and hands it to the listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        BDLocation fix = lastKnown();
        for (BDLocationListener l : new ArrayList<>(listeners)) {
            if (!started) break;
            l.onReceiveLocation(fix);
        }
    }

    public void stop() {
        started = false;
    }

    private BDLocation lastKnown() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        try {
            for (String p : lm.getProviders(true)) {
                if (!option.openGps && LocationManager.GPS_PROVIDER.equals(p)) continue;
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        // Gives raw platform coordinates with no city or address, because setCoorType and
        // setIsNeedAddress are ignored; the SDK converts fixes to the asked coordinate type and
        // fills in the address when asked.
        return best == null ? null : new BDLocation(best.getLatitude(), best.getLongitude(), null, null);
    }
}
