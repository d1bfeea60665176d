/*
 * Common read-only view of a user, implemented by both Account and User, giving id, name,
 * portrait, level, state and labels.
 */
package cn.j.hers.business.model.user;

import java.util.List;

public interface UserInfo {

    long getUId();

    String getName();

    String getPortrait();

    int getLevel();

    int getState();

    List<User.UserLabel> getLables();
}
