// Stand-in for the Baidu location SDK: the options of a location request (only the GPS switch is read; the rest are accepted).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    boolean openGps;

    public void setLocationMode(LocationMode mode) { }

    public void setCoorType(String coorType) { }

    /**
     * Ignored, so start gives a single fix, while the SDK repeats fixes at this interval.
     */
    public void setScanSpan(int scanSpan) { }

    public void setIsNeedAddress(boolean needAddress) { }

    public void setOpenGps(boolean openGps) { this.openGps = openGps; }

    public void setLocationNotify(boolean notify) { }

    public void setIsNeedLocationDescribe(boolean need) { }

    public void setIsNeedLocationPoiList(boolean need) { }

    public void setIgnoreKillProcess(boolean ignore) { }

    public void SetIgnoreCacheException(boolean ignore) { }

    public void setEnableSimulateGps(boolean enable) { }
}
