// Stand-in for the MIIT OAID SDK: told whether an id is supported, with its supplier.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
