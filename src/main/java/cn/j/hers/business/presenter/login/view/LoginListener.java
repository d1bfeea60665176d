/*
 * Single callback that receives each countdown value as an int.
 */
package cn.j.hers.business.presenter.login.view;

public interface LoginListener {
    void updateCountdown(int countdown);
}
