/*
 * An empty activity that adds nothing beyond the platform Activity.
 */
package cn.j.hers.sinaapi;

import android.app.Activity;

public class SinaEntryActivity extends Activity {

}
