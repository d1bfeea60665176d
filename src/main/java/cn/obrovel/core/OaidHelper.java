/*
 * Requests the device's OAID through MdidSdkHelper and hands it to an OaidCallback. requestOaid
 * initialises the SDK with this object as its listener and only logs the SDK's return code. The
 * identifier itself arrives later through OnSupport, which forwards it to the callback given at
 * construction.
 */
package cn.obrovel.core;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OaidHelper implements IIdentifierListener {

    /**
     * May be null; OnSupport then reads the OAID but delivers it nowhere.
     */
    private OaidCallback callback;

    public interface OaidCallback {
        void onOaidReceived(@NonNull String oaid);
    }

    public OaidHelper(OaidCallback callback) {
        this.callback = callback;
    }

    public void requestOaid(Context context) {
        long time1 = System.currentTimeMillis();
        int ret = initSdk(context);
        long time2 = System.currentTimeMillis();
        Log.d(getClass().getSimpleName(), "return value: " + String.valueOf(ret));
    }

    private int initSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // A null supplier ends the call without invoking the callback, so the caller receives
        // nothing.
        if (_supplier == null) {
            return;
        }
        String oaid = _supplier.getOAID();
        if (callback != null) {
            callback.onOaidReceived(oaid);
        }
    }

}
