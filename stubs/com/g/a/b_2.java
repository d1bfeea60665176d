// Stand-in for the RxPermissions library (short names; not served): b(...) emits, for each permission, what the
// system holds for this app right now (as Robolectric's ShadowApplication grants it), then completes.
package com.g.a;

import android.app.Activity;
import android.content.pm.PackageManager;

import io.reactivex.Observable;

public class b_2 {
    private final Activity activity;

    public b_2(Activity activity) {
        this.activity = activity;
    }

    public Observable<a_2> b(String... permissions) {
        a_2[] results = new a_2[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            // Never prompts the user, unlike RxPermissions, which asks for any permission not yet
            // granted.
            results[i] = new a_2(p, activity.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED,
                    activity.shouldShowRequestPermissionRationale(p));
        }
        return Observable.fromArray(results);
    }
}
