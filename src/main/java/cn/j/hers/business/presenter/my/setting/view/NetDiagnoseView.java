/*
 * Reports network diagnosis progress, log lines and errors; not a BaseView.
 */
package cn.j.hers.business.presenter.my.setting.view;

public interface NetDiagnoseView {
    void updateProgress(float progress);
    void appendLog(String log);
    void showError(String message);
}
