/*
 * Read-only view of a placement's channel, access type, position and active time window.
 */
package cn.j.hers.business.ad.model;

public interface CPTConfig {

    String getChannel();
    int getAccessType();
    int getPosition();
    boolean isExpired();
    long getStartTime();
    long getEndTime();
}
