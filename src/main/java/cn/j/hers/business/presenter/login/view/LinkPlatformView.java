/*
 * Callbacks to submit a phone number, password and image, and to clear the form.
 */
package cn.j.hers.business.presenter.login.view;

public interface LinkPlatformView {
	
	void sendRegister(String phoneNum, String passwd, String image);
	
	void clearForm();
}
