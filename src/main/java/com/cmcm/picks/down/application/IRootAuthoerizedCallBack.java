/*
 * Asks the host app, as a boolean, whether root is authorized.
 */
package com.cmcm.picks.down.application;

public interface IRootAuthoerizedCallBack {
    boolean isRootAuthoerized();
}
