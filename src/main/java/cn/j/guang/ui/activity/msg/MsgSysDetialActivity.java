/*
 * Shows one system message received as the serialized "bean" intent extra, and when its typeClass
 * is 11 also turns the screen into a paged conversation list with a reply box. initWidget binds
 * the message fields, chooses between the plain scroll layout and the list layout, and wires up
 * picture picking, keyboard tracking and sending. loadMessages fetches batches of up to ten rows,
 * advancing page, while setFooterState keeps the footer views and the noMoreData flag in step. A
 * reply with pictures uploads them one by one through uploadPictures, chaining on each callback
 * via uploadIndex, and submitReply then posts the text with the gathered image markup. Without
 * pictures, sendTopicReply posts directly; after a successful post, reloadAfterSend refetches the
 * last page.
 */
package cn.j.guang.ui.activity.msg;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.AppConfig;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.BaseFooterActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.talrolor.guang.ui.adapter.MsgSysListAdapter;
import cn.j.guang.ui.view.ResizeLayout;
import cn.j.guang.ui.view.post.PictureGridView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.transfer.upload.UploadTask;
import cn.j.hers.business.network.HttpClient;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.model.message.SnsLetterEntity;
import cn.j.hers.business.model.message.SnsMsgSysEntity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.drawee.view.SimpleDraweeView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Detail screen for a single system message; the header fields come from msgEntity, and the reply
 * and paging state below is used only in the list layout.
 */
@Deprecated
public class MsgSysDetialActivity extends BaseFooterActivity {

    /**
     * Overlay shown while the keyboard or the picture grid is up; tapping it hides both, and
     * MessageHandler toggles it on layout resizes.
     */
    LinearLayout hideLayout;

    /**
     * Exactly one of commonScroll and letterLayout is visible, chosen by msgEntity.typeClass in
     * initWidget.
     */
    private ScrollView commonScroll;

    private RelativeLayout letterLayout;
    private ListView listView;
    /**
     * Backing list of the adapter; page 1 responses replace its contents, later pages append, and
     * reloadAfterSend trims it before a refetch.
     */
    private ArrayList<SnsMsgSysEntity> msgList;
    private MsgSysListAdapter adapter;

    /**
     * The three footer children whose visibility setFooterState switches between loading,
     * tap-to-retry and finished states.
     */
    private LinearLayout refreshLayout;
    private TextView noMoreText;
    private TextView loadMoreText;

    private LinearLayout uploadLayout;
    private NumberProgressBar uploadBar;
    private TextView uploadTip;

    /**
     * Task for the picture currently uploading; each step of the chain overwrites it, so onDestroy
     * cancels only the latest one.
     */
    private UploadTask uploader;

    /**
     * Receives the resize messages posted from the ResizeLayout listener and updates the overlay
     * and keyboard flag.
     */
    private MessageHandler handler = new MessageHandler();
    private EditText replyEdit;
    private Dialog progressDialog;

    /**
     * Paths to upload for the current send; uploadIndex indexes into it and uploadCount holds its
     * size at send time.
     */
    private List<String> uploadPaths;
    private List<String> picturePaths = new ArrayList<>();
    /**
     * Set while a page request is in flight so the scroll listener does not start a second
     * request.
     */
    private boolean isLoading = false;
    /**
     * Set once a response is empty or shorter than ten rows; stops scroll-triggered loading until
     * a page 1 load resets it.
     */
    private boolean noMoreData = false;

    private int uploadCount = 0;
    /**
     * Zero-based position of the picture being uploaded; only the completion, failure and response
     * paths reset it to 0.
     */
    private int uploadIndex = 0;
    /**
     * Next page to request, starting at 1; each non-empty response increments it, and
     * reloadAfterSend may step it back by one.
     */
    private int page = 1;

    /**
     * Included in the vkey hash and reset to empty after every non-null reply response; nothing
     * shown here assigns another value.
     */
    private String parentId = "";
    /**
     * Image markup for the reply; each uploaded URL is prepended followed by "[/img]", and it is
     * reset after each submitReply response.
     */
    private String replyImages = "";

    /**
     * URLs returned by successful uploads of the current send, in upload order.
     */
    private List<String> uploadedUrls = new ArrayList<String>();

    private SnsMsgSysEntity msgEntity;

    private PictureGridView pictureGrid;
    private ImageButton addPictureButton;
    private Button sendButton;
    /**
     * First item of msgList after each non-empty load; its id and group id become rootId and
     * groupId for replies, and while it is null the send button does nothing.
     */
    private SnsMsgSysEntity lastMsg;

    /**
     * Reads the message to show from the "bean" extra; when it is missing, a toast is shown and
     * the activity is finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgEntity = (SnsMsgSysEntity) getIntent().getSerializableExtra("bean");
        if (msgEntity == null) {
            Toast.makeText(MsgSysDetialActivity.this, "", Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(R.layout.activity_sns_msg_sys_detial);
    }

    /**
     * Cancels any upload still running and drops the reference when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uploader != null) {
            uploader.cancel();
            uploader = null;
        }
    }

    /**
     * Shows the title's right area with only the delete button in it; back clears the picture grid
     * and hides the keyboard before finishing.
     */
    @Override
    protected void initHeader() {
        View view = findViewById(R.id.common_title_right_layout);
        view.setVisibility(View.VISIBLE);
        findViewById(R.id.common_right_button).setVisibility(View.GONE);

        ImageButton delButton = (ImageButton) findViewById(R.id.msg_sys_detail_dell);
        delButton.setVisibility(View.VISIBLE);
        showTitle(getString(R.string.message_detail_title));

        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureGrid.clearAll();
                KeyboardUtils.hideKeyboard(replyEdit, MsgSysDetialActivity.this);
                finish();
            }
        });
        delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessage();
            }
        });
    }

    /**
     * Shows the quoted content block and its arrow only when msgEntity.content is non-empty, and
     * the "look at post" link only when hasRefMainPost is set and the post id is non-empty.
     */
    private void bindReplyContent() {

        TextView replyContentTV = (TextView) findViewById(R.id.replycontent_sns_msg_my);
        RelativeLayout replyLayout = (RelativeLayout) findViewById(R.id.sys_msg_reply_content);
        ImageView arrowImg = (ImageView) findViewById(R.id.sys_msg_reply_arrow);
        if (TextUtils.isEmpty(msgEntity.content)) {
            replyLayout.setVisibility(View.GONE);
            arrowImg.setVisibility(View.GONE);
        } else {
            arrowImg.setVisibility(View.VISIBLE);
            replyLayout.setVisibility(View.VISIBLE);
            replyContentTV.setText(msgEntity.content);
            TextView lookPostTV = (TextView) findViewById(R.id.sys_msg_reply_lookpost);
            // The post id is captured once at bind time, so the click opens the post as it was
            // when the view was bound.
            final String postId = msgEntity.ref_main_post_id;
            if (!msgEntity.hasRefMainPost || TextUtils.isEmpty(postId)) {
                lookPostTV.setVisibility(View.GONE);
            } else {
                lookPostTV.setVisibility(View.VISIBLE);
                lookPostTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPostDetail(postId);
                    }
                });
            }
        }
    }

    /**
     * Opens the referenced post; an empty id does nothing.
     */
    private void openPostDetail(String postID) {
        if (TextUtils.isEmpty(postID)) {
            return;
        }
        Intent intent = new Intent(MsgSysDetialActivity.this, PostDetailActivity.class);
        intent.putExtra("request_from", "sysmessage");
        intent.putExtra("tbsignin", false);
        // If the id is not numeric, Long.parseLong throws, and since both extras share this try
        // block, the session extra is skipped too; the activity still starts without them.
        try {
            intent.putExtra("", Long.parseLong(postID));
            intent.putExtra("sessionData", URLEncoder.encode(request_sessionData, "UTF-8"));
        } catch (Exception e) {
        }
        startActivity(intent);
    }

    /**
     * Each header field is set only when its value is non-empty, otherwise the layout's default
     * text or image stays.
     */
    @Override
    protected void initWidget() {
        SimpleDraweeView typeSDV = (SimpleDraweeView) findViewById(R.id.type_sns_msg_sys);
        TextView typeNameTV = (TextView) findViewById(R.id.title_sns_msg_sys);
        TextView timeTV = (TextView) findViewById(R.id.time_sns_msg_sys);
        TextView contentTV = (TextView) findViewById(R.id.content_sns_msg_sys);
        if (!TextUtils.isEmpty(msgEntity.messageSignImgUrl)) {
            ImageLoader.loadImage(typeSDV, msgEntity.messageSignImgUrl);
        }

        if (!TextUtils.isEmpty(msgEntity.typeName)) {
            typeNameTV.setText("" + msgEntity.typeName);
        }
        if (!TextUtils.isEmpty(msgEntity.dealTimeInfo)) {
            timeTV.setText(msgEntity.dealTimeInfo);
        }
        if (!TextUtils.isEmpty(msgEntity.groupName)) {
            // groupName is scanned for links by RichTextUtils; LinkMovementMethod is needed for
            // the link spans to respond to taps, and long click is turned off on this text.
            SpannableStringBuilder ssb = new SpannableStringBuilder(msgEntity.groupName);
            RichTextUtils.replaceLinks(this, ssb, null, "sysmessage");
            contentTV.setMovementMethod(LinkMovementMethod.getInstance());
            contentTV.setLongClickable(false);
            contentTV.setText(ssb);
        }

        bindReplyContent();

        uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
        // Giving the upload panel a click listener makes it clickable, so taps on it are consumed
        // instead of reaching the views behind it during an upload.
        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        hideLayout = (LinearLayout) findViewById(R.id.hide_view);
        hideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLayout.setVisibility(View.GONE);
                pictureGrid.setVisibility(View.GONE);
                KeyboardUtils.hideKeyboard(replyEdit, MsgSysDetialActivity.this);
            }
        });

        // The same view as letterLayout below, looked up by the same id; its size changes are how
        // the keyboard's appearance is detected.
        ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.layout_sys_detial_letter);
        resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void onResize(int w, int h, int oldw, int oldh) {
                // 2: layout shrank (keyboard shown), 1: otherwise
                int change = h < oldh ? 2 : 1;

                // what = 1 is the only code MessageHandler acts on. Example: keyboard opens, h
                // 1100 < oldh 1800, so arg1 = 2 and the overlay is shown.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = change;
                handler.sendMessage(msg);
            }
        });

        uploadBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTip = (TextView) findViewById(R.id.uploadtip);
        commonScroll = (ScrollView) findViewById(R.id.layout_sys_detial_common);
        letterLayout = (RelativeLayout) findViewById(R.id.layout_sys_detial_letter);
        listView = (ListView) findViewById(R.id.circle_list_view_sys);

        // Only typeClass 11 sets up the list; for any other value msgList and adapter stay unset
        // and lastMsg stays null, so sending returns early.
        if (msgEntity.typeClass == 11) {
            letterLayout.setVisibility(View.VISIBLE);
            commonScroll.setVisibility(View.GONE);
            initListView();
        } else {
            letterLayout.setVisibility(View.GONE);
            commonScroll.setVisibility(View.VISIBLE);
        }

        // Starts hidden; it appears after the picker returns and is hidden again when the reply
        // box is touched or a send starts.
        pictureGrid = (PictureGridView) findViewById(R.id.add_picture_view);
        pictureGrid.setVisibility(View.GONE);

        replyEdit = (EditText) findViewById(R.id.post_detail_reply_et);

        addPictureButton = (ImageButton) findViewById(R.id.add_picture_button_activity_group_detail);
        // Hides the keyboard first, then opens the picker only once storage write permission is
        // granted.
        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
                PermissionUtils.requestPermission(MsgSysDetialActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        openPictureSelector();
                    }
                });

            }
        });

        // Returning false lets the EditText still handle the touch itself (focus, cursor) after
        // the grid is hidden and the keyboard shown.
        replyEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetPictureGrid();
                KeyboardUtils.showKeyboard(replyEdit, MsgSysDetialActivity.this);
                return false;
            }
        });
        sendButton = (Button) findViewById(R.id.send_button_activity_group_detail);

        // Logged-out users are sent to login. Logged-in users reply to lastMsg, with its id as
        // rootId and its group id as groupId.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPictureGrid();
                if (UserSession.isLoggedIn()) {
                    if (lastMsg == null) {
                        return;
                    }
                    Logger.log("root.id-:-" + lastMsg.id + "--group.id-:-"
                            + lastMsg.group.id,
                            "--parentId_value-:-" + parentId);
                    sendTopicReply(AppConfig.forumUrl + "/api/topicReply", "" + lastMsg.id,
                            "" + lastMsg.group.id);
                } else {
                    Intent intent = new Intent(MsgSysDetialActivity.this, MyLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Passes the grid's current selection so the picker opens with it preselected; request code 15
     * is matched in onActivityResult, and maxCount is 8.
     */
    private void openPictureSelector() {
        if (pictureGrid == null) {
            return;
        }
        Intent intent = new Intent(MsgSysDetialActivity.this, SelectPhotoActivity.class);
        intent.putExtra("issns", true);
        intent.putExtra("maxCount", 8);
        intent.putExtra("lvjingimgentitylist", pictureGrid.getLvjingImgList());
        intent.putStringArrayListExtra("loadimagepath", pictureGrid.getPicturePaths());
        intent.putStringArrayListExtra("selectItemsPreview", pictureGrid.getPreviewPicturePath());
        startActivityForResult(intent, 15);
    }

    private void resetPictureGrid() {
        pictureGrid.hide();
    }

    /**
     * Called after the picker returns so the grid with the new selection is shown.
     */
    private void clearPictureGrid() {
        pictureGrid.show();
    }

    /**
     * The grid takes the picker result itself; if it ends up visible, the overlay is shown so a
     * tap outside hides it. Other request codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("----->", "onActivityResult");
        if (requestCode == 15) {
            pictureGrid.onActivityResult(resultCode, data);
            clearPictureGrid();
            if (pictureGrid.getVisibility() == View.VISIBLE) {
                hideLayout.setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the adapter over an empty list, adds the footer, then starts the first page load.
     */
    public void initListView() {
        msgList = new ArrayList<SnsMsgSysEntity>();
        adapter = new MsgSysListAdapter(this, msgList);

        // 加载更多
        View footView = LayoutInflater.from(MsgSysDetialActivity.this).inflate(
                R.layout.common_footer, null);
        // Footer states: refreshLayout while loading, loadMoreText after an error (tap to retry
        // the same page), noMoreText hidden by every state.
        refreshLayout = (LinearLayout) footView.findViewById(R.id.layout_refresh_date);
        noMoreText = (TextView) footView.findViewById(R.id.layout_refresh_no_more);
        noMoreText.setText("已无更多数据");
        loadMoreText = (TextView) footView.findViewById(R.id.layout_refresh_click_to_add_more);
        loadMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMessages(false);
            }
        });

        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Fires when exactly five rows remain below the visible window. Example: total 21,
                // visible 8, first 8 gives 8 + 8 + 5 = 21, so the next page loads; the guards
                // prevent overlapping or pointless requests.
                final int lastItemIndex = visibleItemCount + 5;
                if (firstVisibleItem + lastItemIndex == totalItemCount && totalItemCount > 0
                        && !noMoreData && !isLoading && msgList.size() > 0) {
                    loadMessages(false);
                }
            }
        });

        loadMessages(false);
    }

    /**
     * Requests the page held in page; itemSelected scrolls to the last row after a successful
     * load, which is used after sending a reply.
     */
    public void loadMessages(final boolean itemSelected) {
        isLoading = true;
        setFooterState(0);

        HttpClient.getObject(SnsLetterEntity.buildUrl(page, msgEntity, request_from),
                SnsLetterEntity.class, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleLetters((SnsLetterEntity) response);
                    }

                    public void handleLetters(SnsLetterEntity resp) {
                        isLoading = false;
                        // A null or empty response marks the end of the data and leaves the list
                        // and page unchanged.
                        if (resp == null || resp.listInfo == null || resp.listInfo.rows == null
                                || resp.listInfo.rows.size() == 0) {
                            setFooterState(2);
                        } else {

                            // A short page is still appended but marks the end. Example: 7 rows
                            // are added and noMoreData becomes true.
                            if (resp.listInfo.rows.size() < 10) {
                                setFooterState(2);
                            }
                            // On page 1 the list is replaced, so a reload from the start does not
                            // duplicate rows.
                            if (page == 1) {
                                msgList.clear();
                            }
                            page++;
                            // At most ten rows are taken per response. Example: 12 rows arrive,
                            // only the first 10 are added.
                            int dataCount = resp.listInfo.rows.size() > 10 ? 10 : resp.listInfo.rows.size();
                            msgList.addAll(resp.listInfo.rows.subList(0, dataCount));
                            adapter.notifyDataSetChanged();

                            if (itemSelected) {
                                listView.setSelection(msgList.size() - 1);
                            }
                            // lastMsg is re-read from the top of the list after every successful
                            // load.
                            lastMsg = msgList.get(0);
                        }
                    }

                }, new Response.ErrorListener() {
                    // The page counter is not advanced, so tapping the retry text requests the
                    // same page again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoading = false;
                        setFooterState(1);
                    }
                }, this);

    }

    /**
     * arg1 1 means the layout grew (keyboard hidden): the overlay is hidden only if the picture
     * grid is also gone. Arg1 2 means it shrank: the overlay is shown. Both also set the shared
     * static BaseActivity.isKeyboardVisible.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Logger.log("", "" + msg.arg1);
                if (msg.arg1 == 1) {
                    BaseActivity.isKeyboardVisible = false;
                    if (pictureGrid.getVisibility() == View.GONE) {
                        findViewById(R.id.hide_view).setVisibility(View.GONE);
                    }
                } else {
                    BaseActivity.isKeyboardVisible = true;
                    findViewById(R.id.hide_view).setVisibility(View.VISIBLE);
                }
            }
            super.handleMessage(msg);
        }
    }

    /**
     * State 0 is loading, 1 is error with retry, 2 is finished; other values are ignored.
     */
    public void setFooterState(int state) {
        switch (state) {
        case 0:
            // noMoreData is reset only when loading page 1, so a reload from the start can page
            // again while later pages keep the flag.
            if (page == 1)
                noMoreData = false;

            refreshLayout.setVisibility(View.VISIBLE);
            loadMoreText.setVisibility(View.GONE);
            noMoreText.setVisibility(View.GONE);

            break;
        case 1:
            refreshLayout.setVisibility(View.GONE);
            loadMoreText.setVisibility(View.VISIBLE);
            noMoreText.setVisibility(View.GONE);

            break;
        case 2:
            // All three footer views are hidden here, and the noMoreData flag is what stops
            // further loading.
            noMoreData = true;
            refreshLayout.setVisibility(View.GONE);
            loadMoreText.setVisibility(View.GONE);
            noMoreText.setVisibility(View.GONE);

            break;
        default:
            break;
        }
    }

    /**
     * Sends a GET to the delete URL built from msgEntity behind a progress dialog.
     */
    public void deleteMessage() {
        progressDialog = ActivityUtils.showProgressDialog((Context) this);
        String url = SnsMsgSysEntity.buildDeleteSysMsg(msgEntity);
        HttpClient.enqueueRequest(new StringRequest(Request.Method.GET, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleDeleteResult((String) response);
            }

            public void handleDeleteResult(String resp) {
                Logger.log("---delete resp", "1 " + resp + " " + !TextUtils.isEmpty(resp) + "---"
                        + (resp.equalsIgnoreCase("1")));
                progressDialog.dismiss();
                // Only a body equal to "1" with its quotes (case-insensitive) counts as deleted;
                // the screen then returns RESULT_OK with its original intent. Any other body just
                // closes the dialog and leaves the screen open.
                if (!TextUtils.isEmpty(resp) && resp.equalsIgnoreCase("\"1\"")) {
                    ToastUtils.showSuccessToast(MsgSysDetialActivity.this, "");
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(MsgSysDetialActivity.this, "", Toast.LENGTH_SHORT).show();
            }
        }), this);
    }

    /**
     * Rejects a reply with blank text and no pictures. With pictures it starts the upload chain;
     * otherwise it posts the form at once.
     */
    private void sendTopicReply(String url, String rootId, String groupId) {
        if ((replyEdit.getText().toString().trim().equals("")) && pictureGrid.getPicturePathsUpload().isEmpty()) {
            DialogUtils.showToast("");
            return;
        }
        progressDialog = ActivityUtils.showProgressDialog((Context) this);
        uploadPaths = pictureGrid.getPicturePathsUpload();
        uploadPaths = StringFormatUtils.passThroughList(uploadPaths);
        picturePaths = pictureGrid.getPicturePathsUpload();
        // The upload count is fixed here; the chain in uploadPictures compares uploadIndex against
        // it.
        uploadCount = uploadPaths.size();

        if (uploadPaths.size() > 0) {
            // Starts at uploadIndex, which is 0 unless an earlier chain left it set.
            uploadPictures(uploadPaths.get(uploadIndex), url, rootId, groupId);
        } else {
            // Text-only path: replyImages normally holds an empty value here, since it is reset
            // after every submitReply response.
            Map<String, String> map = new HashMap<String, String>();
            map.put("content", replyEdit.getText().toString());
            map.put("", "" + replyImages);
            Log.e("----map----", "" + map.toString());
            // jcnappid jcnuserid 如果jcnuserid为空则用jcnappid
            String vkey = Md5Utils.md5(new StringBuffer().append(PrefUtils.get("Member-miei", ""))
                    .append(
                            TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ?
                            PrefUtils.get("Member-miei", "")
                            : PrefUtils.get("Member-jcnuserid", "")
                    ).append(groupId).append(rootId).append(parentId).append(0)
                    .append(replyEdit.getText().toString()).append(replyImages).toString());
            // vkey is the MD5 of, in order: the miei pref, the user id (or miei again), groupId,
            // rootId, parentId, the digit 0, the raw content and replyImages. The server receives
            // it with rootId, groupId and isSignin=0 as query parameters.
            String params = "?rootId=" + rootId + "&groupId=" + groupId + "&isSignin=0&vkey=" + vkey;
            url = url + params;

            HttpClient.postForm(""
                    + StringFormatUtils.appendFromAndSessionParam(new StringBuilder(url), "message", ""), map,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            handleReplyResponse((JSONObject) response);
                        }

                        // A null JSON leaves the dialog as it is. Otherwise optInt returns 0 when
                        // "errcode" is missing, so a response without it counts as success.
                        public void handleReplyResponse(JSONObject json) {
                            Logger.log("---------------------------", "" + json);
                            if (null != json) {
                                parentId = "";
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                int erroCode = json.optInt("errcode");
                                if (erroCode == 0) {
                                    Toast.makeText(MsgSysDetialActivity.this, "", Toast.LENGTH_SHORT)
                                            .show();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
                                    replyEdit.setText("");
                                    // After success, the list is refetched so the new reply
                                    // appears, scrolled to the end.
                                    reloadAfterSend();
                                } else {
                                    // On a non-zero errcode, the server's errMessage is shown and
                                    // the typed text is kept for another try.
                                    String errorMessage = json.optString("errMessage");
                                    if (errorMessage == null || errorMessage.equals("")) {
                                        errorMessage = "";
                                    }
                                    Toast.makeText(MsgSysDetialActivity.this, "" + errorMessage,
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(MsgSysDetialActivity.this, "", Toast.LENGTH_SHORT).show();
                        }
                    }, this);
        }
    }

    /**
     * Refetches the last page so the new reply appears. If the list size is a multiple of ten,
     * page already points past the last full page and is loaded as it is.
     */
    public void reloadAfterSend() {
        if (msgList.size() % 10 == 0) {
            loadMessages(true);
        } else {
            // Otherwise the last partial page is dropped and requested again. Example: pages of
            // 10, 10 and 3 leave size 23 and page 4; start = (4 - 2) * 10 = 20, indexes 22 to 20
            // are removed, page becomes 3, and page 3 is reloaded.
            int start = (page - 2) * 10;
            for (int i = msgList.size() - 1; i >= start; i--) {
                msgList.remove(i);
            }
            page--;
            loadMessages(true);
        }
    }

    /**
     * Uploads one picture and, on each callback, either moves on to the next path or finishes the
     * chain; url, rootId and groupId are passed along unchanged for the final submitReply.
     */
    private void uploadPictures(String path, final String url, final String rootId,
            final String groupId) {
        uploadLayout.setVisibility(View.VISIBLE);
        // The first argument 3 is passed through to UploadManager as it stands.
        uploader = UploadManager.getInstance().createFileRequest(3, path,
                new UploadCallback() {

                    @Override
                    public void onSucceed(int taskId, Object t) {
                        String imageUrl = (String) t;
                        onUploadSucceed(taskId, imageUrl);
                    }

                    @Override
                    public void onFailed(int taskId, Object t, String m) {
                        onUploadFailed(taskId, (String) t, m);

                    }

                    @Override
                    public void onProgress(int taskId, Object t, float p) {
                        onUploadProgress(taskId, (String) t, p);
                    }

                    @Override
                    public void onStart(int taskId, Object t) {
                    }

                    public void onUploadProgress(int taskId, String t, float p) {
                        // p is treated as a fraction from 0 to 1. Example: p = 0.42 on the second
                        // of three pictures sets the bar to 42 and shows "2/3)".
                        uploadBar.setProgress((int) (p * 100));
                        uploadTip.setText("" + (uploadIndex + 1) + "/" + uploadCount + ")");
                    }

                    // The chain advances only from this callback, so uploads run one at a time in
                    // the order of uploadPaths.
                    public void onUploadSucceed(int taskId, String imageUrl) {
                        uploadedUrls.add(imageUrl);
                        uploadIndex++;
                        if (uploadIndex < uploadCount) {
                            uploadPictures(uploadPaths.get(uploadIndex), url, rootId, groupId);
                        } else {
                            // Each URL is prepended, so the markup ends up in reverse upload
                            // order. Example: A then B gives "B[/img]A[/img]". submitReply runs
                            // once, on the last iteration.
                            for (int i = 0; i < uploadedUrls.size(); i++) {
                                replyImages = "" + uploadedUrls.get(i) + "[/img]" + replyImages;
                                if (i + 1 == uploadedUrls.size()) {
                                    submitReply(url, rootId, groupId);
                                }
                            }
                        }
                    }

                    // A failed picture is skipped and the chain goes on with the next one. If the
                    // last picture fails, all upload state and the grid are cleared without
                    // submitting, even when earlier pictures succeeded.
                    public void onUploadFailed(int taskId, String path, String message) {
                        DialogUtils.showToast(""
                                + (uploadIndex + 1) + "");
                        uploadIndex++;
                        if (uploadIndex < uploadCount) {
                            uploadPictures(uploadPaths.get(uploadIndex), url, rootId, groupId);
                        } else {
                            uploadLayout.setVisibility(View.GONE);
                            uploadedUrls.clear();
                            uploadPaths.clear();
                            uploadIndex = 0;
                            uploadCount = 0;
                            pictureGrid.clearAll();
                        }
                        // The progress dialog is dismissed on every failure, even when later
                        // uploads are still to run.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Posts the reply after all uploads succeeded. The form content is trimmed, and the query adds
     * the app and user ids, rootId, groupId, isSignin=0 and the stored location.
     */
    private void submitReply(String url, final String rootId, final String groupId) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("content", replyEdit.getText().toString().trim());
        map.put("", "" + replyImages);

        Log.e("----map----", "" + map.toString());
        String params = "?jcnappid=" + PrefUtils.get("Member-miei", "")
                + "&jcnuserid=" + PrefUtils.get("Member-jcnuserid", "")
                + "&rootId=" + rootId + "&groupId=" + groupId + "&isSignin=0"
                + "&longitude=" + PrefUtils.get("Location_Longitude", "")
                + "&latitude=" + PrefUtils.get("Location_Latitude", "");

        // jcnappid jcnuserid 如果jcnuserid为空则用jcnappid
        url = url + params;
        // Same vkey formula as the text-only path in sendTopicReply, over the untrimmed content
        // and the gathered replyImages; it is appended as the last query parameter.
        String vkey = Md5Utils.md5(new StringBuffer().append(PrefUtils.get("Member-miei", ""))
                .append(TextUtils.isEmpty(PrefUtils.get("Member-jcnuserid", "")) ?
                PrefUtils.get("Member-miei", "")
                : PrefUtils.get("Member-jcnuserid", "")
        ).append(groupId).append(rootId).append(parentId).append(0)
                .append(replyEdit.getText().toString()).append(replyImages)
                .toString());

        url = url + "&vkey=" + vkey;

        HttpClient.postForm(
                "" + StringFormatUtils.appendFromAndSessionParam(new StringBuilder(url), "message",
                        ""), map,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handleReplyResponse((JSONObject) response);
                    }

                    public void handleReplyResponse(JSONObject json) {
                        Logger.log("---------------------------", "" + json);
                        if (null != json) {
                            parentId = "";
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Log.e("----apiReturn----", "" + json);
                            int erroCode = 0;
                            erroCode = json.optInt("errcode");
                            // On success the keyboard, text, upload panel, upload bookkeeping,
                            // markup and grid are all reset before the list is refetched.
                            if (erroCode == 0) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
                                Toast.makeText(MsgSysDetialActivity.this, "",
                                        Toast.LENGTH_SHORT).show();
                                uploadLayout.setVisibility(View.GONE);
                                replyEdit.setText("");
                                if (uploadedUrls.size() > 0) {
                                    picturePaths.clear();
                                    uploadedUrls.clear();
                                    uploadPaths.clear();
                                    uploadIndex = 0;
                                    uploadCount = 0;
                                }
                                replyImages = "";
                                pictureGrid.clearAll();
                                reloadAfterSend();
                            } else {
                                uploadLayout.setVisibility(View.GONE);
                                String errorMessage = json.optString("errMessage");
                                if (errorMessage == null || errorMessage.equals("")) {
                                    errorMessage = "";
                                }
                                if (uploadedUrls.size() > 0) {
                                    picturePaths.clear();
                                    uploadedUrls.clear();
                                    uploadPaths.clear();
                                    uploadIndex = 0;
                                    uploadCount = 0;
                                }
                                replyImages = "";
                                pictureGrid.clearAll();
                                Toast.makeText(MsgSysDetialActivity.this, "" + errorMessage,
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    // A network failure also resets all upload state and the grid, so the pictures
                    // must be picked again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(MsgSysDetialActivity.this, "", Toast.LENGTH_SHORT)
                                .show();
                        uploadLayout.setVisibility(View.GONE);
                        picturePaths.clear();
                        uploadedUrls.clear();
                        uploadPaths.clear();
                        uploadIndex = 0;
                        uploadCount = 0;
                        replyImages = "";
                        pictureGrid.clearAll();
                    }
                }, this);
    }

    /**
     * Left empty; every listener is set in initHeader and initWidget.
     */
    @Override
    protected void initListener() {

    }

    /**
     * Always false for this screen.
     */
    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }

}
