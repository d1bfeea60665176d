/*
 * Reports an authorization result as JSON, or an error type and code.
 */
package cn.obrovel.business.service;

public interface AuthCallback {

    void onResult(int type, String json);

    void onError(int type, int errCode);
}
