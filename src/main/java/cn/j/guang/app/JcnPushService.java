/*
 * Subclasses the igexin PushService unchanged, giving the app a service class of its own.
 */
package cn.j.guang.app;

import com.igexin.sdk.PushService;

public class JcnPushService extends PushService {
}
