// Stand-in for the Hyphenate (Easemob) MiPush receiver: the MiPush receiver the app's own push receivers build on.
package cn.jalrevik.guang.app.content;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class EMMipushReceiver extends PushMessageReceiver {
}
