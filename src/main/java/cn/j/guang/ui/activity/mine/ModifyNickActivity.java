/*
 * Lets the signed-in user edit their nickname and submit it to the server. start passes the count
 * shown in the hint, which onPrepareGetIntent reads back. onPrepareProperties fills the field from
 * UserSession and uses nickEdit from onPrepareViews, so it needs that step to have run first.
 * Saving validates the name locally, asks for confirmation in a dialog, then posts it. A zero
 * errcode updates UserSession and closes the screen; any other response shows a toast and keeps
 * the screen open.
 */
package cn.j.guang.ui.activity.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.util.EventReporter;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改昵称
 *
 */
public class ModifyNickActivity extends BaseActivity {

    private EditText nickEdit;
    private TextView modCountView;

    /**
     * Read from the "exi_mod_nick_count" extra, defaulting to 0. Zero or less hides the count
     * label.
     */
    private int modCount;


    public static void start(Activity context, int modCount) {
        Intent intent = new Intent(context, ModifyNickActivity.class);
        intent.putExtra("exi_mod_nick_count", modCount);
        context.startActivity(intent);
    }

    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        modCount = intent.getIntExtra("exi_mod_nick_count", 0);
        return super.onPrepareGetIntent(intent);
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_modify_nick);
    }

    @Override
    protected void onPrepareViews() {
        initTitleBar();
        nickEdit = ((EditText) findViewById(R.id.nick_et));
        // Input is capped at 18 in the editor, and saveNick checks the same limit again with
        // StringFormatUtils.getDisplayLength.
        DialogUtils.setCustomLengthLimit(nickEdit, 18);
        modCountView = (TextView) findViewById(R.id.mod_count_tv);
    }

    @Override
    protected void onPrepareProperties() {
        String nickName = UserSession.getName();
        if (!TextUtils.isEmpty(nickName)) {
            nickEdit.setText(nickName);
            // The cursor is placed at the end of the pre-filled name.
            nickEdit.setSelection(nickName.length());
        }

        if (modCount > 0) {
            modCountView.setVisibility(View.VISIBLE);
            // The count fills the placeholder in profile_mod_nickname_posi; for example, modCount
            // 2 puts 2 in the text.
            modCountView.setText(String.format(getString(R.string.profile_mod_nickname_posi), modCount));
        } else {
            modCountView.setVisibility(View.GONE);
        }

    }


    private void initTitleBar() {
        showTitle(getString(R.string.profile_mod_nickname));

        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEdit();
            }
        });

        showRightText(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNick();
            }
        }, getString(R.string.common_save));

    }

    private void cancelEdit() {
        // The soft keyboard is hidden before finishing so it does not stay open over the previous
        // screen.
        ActivityUtils.hideSoftInput((Context) this, (View) nickEdit);
        finish();
    }

    /**
     * 保存昵称
     */
    private void saveNick() {
        ActivityUtils.hideSoftInput((Context) this, (View) nickEdit);
        // The text is trimmed first, so input made only of spaces counts as empty.
        String nickName = nickEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            showToast(getString(R.string.profile_nickname_empty));
            return;
        }

        if (StringFormatUtils.getDisplayLength(nickName) > 18) {
            showToast(getString(R.string.profile_nickname_limit));
            return;
        }

        // A name equal to the current session name is rejected before any dialog or request.
        if (nickName.equals(UserSession.getName())) {
            showToast(getString(R.string.profile_mod_nickname_duplicate));
            return;
        }

        showConfirmDialog(nickName);
    }

    private void showConfirmDialog(final String nickName) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(getString(R.string.profile_mod_nickname_warn));
        // Submission is wired to the BUTTON_NEGATIVE slot, labelled pl_confirm. The
        // BUTTON_POSITIVE slot carries the cancel label and only dismisses the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.pl_confirm), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitNick(nickName);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    private void submitNick(final String nickName) {
        // Line breaks are removed after validation, and the processed value is both sent and
        // stored locally on success.
        final String processedNick = StringFormatUtils.removeLineBreaks(nickName);
        // The nickname travels in the URL built by UserCenterInfo; the request body is null.
        String tempUrl = UserCenterInfo.buildModifyNickNameUrl(processedNick);
        HttpClient.postJson(tempUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without errcode throws JSONException and ends in the
                    // unknown-error toast.
                    int errCode = response.getInt("errcode");
                    if (errCode != 0) {
                        String errMsg = response.optString("errMessage");
                        // A server errMessage is preferred. Without one, code 3 maps to occupied,
                        // code 4 to invalid, and anything else, for example 7, to the generic
                        // failure text.
                        if (TextUtils.isEmpty(errMsg)) {
                            if (errCode == 3) {
                                errMsg = JcnBizApplication.getAppContext().getString(R.string.profile_nickname_occupied);
                            } else if (errCode == 4) {
                                errMsg = JcnBizApplication.getAppContext().getString(R.string.profile_nickname_invalid);
                            } else {
                                errMsg = JcnBizApplication.getAppContext().getString(R.string.profile_nickname_fail);
                            }
                        }
                        ToastUtils.showToast(ModifyNickActivity.this, errMsg);
                        return;
                    }

                    ToastUtils.showToast(ModifyNickActivity.this, getString(R.string.profile_mod_nickname_succeed));
                    // The local session name changes only after errcode 0, and the success event
                    // is reported before finishing.
                    UserSession.setName(processedNick);
                    EventReporter.reportEventType(ModifyNickActivity.this, "nick_name_modify", "success");
                    finish();
                } catch (JSONException e) {
                    showToast(R.string.common_alert_unknownerror);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showToast(R.string.common_alert_unknownerror);
            }
        }, JcnApplication.getInstance());
    }

}
