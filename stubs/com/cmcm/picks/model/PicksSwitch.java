// Stand-in for the ad SDK's switch of its app-download ads: this build serves no ads, so the switch is off
// (the download service stops once its clients leave).
package com.cmcm.picks.model;

public class PicksSwitch {
    public static boolean isEnabled() {
        return false;
    }
}
