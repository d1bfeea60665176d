/*
 * Supplies the path of the storage directory currently chosen by the host app.
 */
package com.cmcm.picks.down.application;

public interface IStorageLocation {
    String getCurStorageDirectory();
}
