// Stand-in for the MIIT OAID SDK: the supplier of the device's advertising id.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
