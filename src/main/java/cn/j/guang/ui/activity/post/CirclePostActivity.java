/*
 * Post editor screen that collects text, images, stickers, a vote or a recording, and hands the
 * actual send to a PostSendPresenter, acting as its PostActionView. The presenter pulls content
 * through getPost, getPostType and getTextEditor, and reports back through the onAction callbacks.
 * Those callbacks drive toasts, the upload bar and the loading dialog, and after a success they
 * reset the editor. groupType comes from the intent and fixes the kind of post, while contentType
 * tracks which editor is shown: the value 100 selects the multi-section editor backed by
 * MultiPostAdapter, and any other value uses the single PostEditText. A slide-in panel lets the
 * user pick a target group from server suggestions, and a global layout listener resizes the
 * editor whenever the visible height changes.
 */
package cn.j.guang.ui.activity.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.BaseActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.talrolor.guang.ui.adapter.GroupChooserAdapter;
import cn.talrolor.guang.ui.adapter.MultiPostAdapter;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.j.guang.ui.view.ResizeLayout;
import cn.j.guang.ui.view.post.GoldenEggView;
import cn.j.guang.ui.view.post.PostEditText;
import cn.j.guang.ui.view.post.PostEditView;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.CacheUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.network.HttpClient;
import cn.talrolor.hers.business.login.RecordTimesDao;
import cn.j.hers.business.sticker.EmotionSelectedListener;
import cn.j.hers.business.emotion.EmotionEngine;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.group.wrapper.GroupChooserItemEntity;
import cn.j.hers.business.model.group.wrapper.PostToGroupsEntity;
import cn.j.hers.business.model.post.GoldenEgg;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.presenter.account.view.LoginListener;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 帖子发送界面
 */
@Deprecated
public class CirclePostActivity extends BaseActivity implements PostActionView{

    /**
     * Bundle keys for groupType, contentType and voteOptions, used by the two instance-state
     * methods below.
     */
    private final static String osbgt = "osbgt"; // 发送帖子类型的key
    private final static String osbvt = "osbvt"; // 当前所在的显示界面的类别
    private final static String osldo = "osldo"; // 投票选项key
    
    /** 治疗 ,连接点击 **/
    public static String clickFromKey = "click_from";
    /**
     * Static, so the last egg received by showGoldenEgg outlives this activity instance and is
     * shared by every instance.
     */
    public static GoldenEgg goldenEgg;
    boolean hasClickFrom;
    
    // 话题ID
    private String groupId = "";
    
    private ResizeLayout rootLayout;
    private PostEditText contentEdit;
    private LinearLayout uploadLayout;
    private NumberProgressBar uploadBar;
    private TextView uploadTip;

    /**** 展现金蛋 ****/
    private LinearLayout goldViewLayout;
    private GoldenEggView goldEggView;
    
    private SendContentFragment sendFragment;
    private PostEditView multiContentView;
    private int groupType; // 发帖类型
    private ArrayList<String> voteOptions; // 投票的选项
    /**
     * Starts equal to groupType in readIntentExtras; applyViewType and setEditMode overwrite it,
     * and resizeContent, isContentEmpty, onActivityResult and getPostType branch on the value 100.
     */
    private int contentType; // 当前正在显示的编辑框的类别 是文字帖(EditText)还是图文帖(GridView) PostType

    /**
     * Created at the end of onCreate; publishPost calls send on it and onDestroy releases it.
     */
    private PostSendPresenter presenter;

    /** 查看帖子 ** */
    public LoginListener returnListener = null; // 是否返回圈子
    private boolean isSending = false;
    private MultiPostAdapter postAdapter;
    /**
     * Main-thread handler that is also passed to MultiPostAdapter.
     */
    private Handler handler = new Handler();
    private RecordInfo recordInfo = null;
    /**
     * Cleared when the presenter reports a finished send, or a failed recording upload (eventType
     * 1, code 15).
     */
    boolean isUploading = false;
    
    private RelativeLayout bannerLayout = null;  //   点击部分
    private RelativeLayout choseQuanziView = null; //  话题部分
    private ListView groupListView = null;  //    话题列表
    private TextView sendToQuanziText = null; //   选择圈子text 
    private TextView biXuanText = null; //  推荐圈子
    private GroupChooserAdapter groupAdapter;
    /**
     * Backing list of GroupChooserAdapter; loadGroupSuggestions clears and refills it in place, so
     * the adapter keeps the same list reference.
     */
    private ArrayList<GroupChooserItemEntity> groupChoosers = new ArrayList<GroupChooserItemEntity>(); //  话题列表item
    
    /** 发帖成功后的提示 **/
    private LinearLayout postSuccessLayout = null; //   发帖成功布局
    
    /** 发帖成功点击回首页或者圈子 **/
    public View.OnClickListener successButtonListener = new View.OnClickListener() {
        
        // Both buttons clear returnListener, so a delayed call still pending in showGoldenEgg
        // finds it null and does nothing. Both then hide the layout and close the activity. The
        // second button also opens PostListActivity for the current groupId, tagged with
        // request_from stream_post.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.return_shouye: {   //    返回首页点击
                    returnListener = null;
                    postSuccessLayout.setVisibility(View.GONE);
                    finish();
                    break;
                }
                case R.id.return_quqnzi: {    //  查看圈子点击
                    returnListener = null;
                    postSuccessLayout.setVisibility(View.GONE);
                    finish();
                    Intent intent = new Intent(CirclePostActivity.this, PostListActivity.class);
                    intent.putExtra(PostListActivity.GROUP_ID_KEY, "" + groupId);
                    intent.putExtra("request_from", "stream_post");
                    startActivityForResult(intent, 200);
                    break;
                }
            }
        }
    };
    
    /**
     * Copies the launch extras into fields and returns false only when there is no intent. A
     * recording post without a RecordInfo is redirected: when Account allows another recording,
     * the same intent with its extras is retargeted at RecordActivity; otherwise a toast explains
     * the limit. Either way this activity finishes.
     */
    private boolean readIntentExtras() {
        Intent intent = this.getIntent();
        if (intent == null) {
            return false;
        }
        
        groupId = intent.getStringExtra("exs_group_id");  // 读取圈子ID
        groupType = intent.getIntExtra("exi_group_type", 0);  //  读取圈子类型
        voteOptions = intent.getStringArrayListExtra("exo_vote_options");  //  读取圈子选项
        recordInfo = (RecordInfo) intent.getSerializableExtra("bean");  //   读取语音
        //根据发帖类型显示相应的编辑框
        contentType = groupType;
        if (groupType == GroupEntity.TYPE_GROUPS_RECORD && recordInfo == null) {
            if (Account.canDoRecording()) {
                // 跳转到录音页面
                intent.setClass(this, RecordActivity.class);
                this.startActivity(intent);
                this.finish();
            } else {
                ToastUtils.showToast(this, this.getString(R.string.record_have_no_times));
                this.finish();
            }
        }
        // finish() only schedules the close, so execution still reaches applyViewType on the
        // redirect paths.
        applyViewType(contentType);
        
        return true;
    }

    /**
     * 根据 activity 启动的类型，初始化对应的 ui。
     * <p>
     * 当前主要用于初始化 多分段编辑器的 ui
     * 
     */
    public void applyViewType(int postViewType) {
        // Only the vote type 2 shows the input placeholder and its scroll area; every other value
        // hides both. Both views are looked up directly, so this must run after setContentView.
        contentType = postViewType;
        View inputContentLabel = this.findViewById(R.id.input_content_placeholder);
        ScrollView inputContentScroll = (ScrollView) this.findViewById(R.id.input_content_scroll);
        if (postViewType == 2) {
            
            inputContentLabel.setVisibility(View.VISIBLE);
            inputContentScroll.setVisibility(View.VISIBLE);
        } else {
            inputContentLabel.setVisibility(View.GONE);
            inputContentScroll.setVisibility(View.GONE);
        }
    }

    /**
     * 调整帖子编辑界面的类型。
     * 
     * @param isMultiEdit
     */
    public void setEditMode(boolean isMultiEdit, int mode) {
        // The draft is unbound before contentType changes and bound again afterwards, so the
        // rebinding happens with the new mode already set.
        CacheUtils.getInstance().unbindDraft(CirclePostActivity.this);
        contentType = mode;
        CacheUtils.getInstance().bindDraft(CirclePostActivity.this);
        if (isMultiEdit) {// 新帖子界面
            contentEdit.setVisibility(View.GONE);
            multiContentView.setVisibility(View.VISIBLE);
            postAdapter.setKeepFocus(true);
        } else {
            multiContentView.setVisibility(View.GONE);
            contentEdit.setVisibility(View.VISIBLE);
            contentEdit.requestFocus();
            contentEdit.setSelection(contentEdit.getText().length());
            postAdapter.setKeepFocus(false);

            // Switching back to the single editor attaches the send fragment to contentEdit again.
            sendFragment.bindEditText(contentEdit, null, true);
        }
    }

    @Override
    protected boolean onPrepareRestoreInstanceState(Bundle outState) {
        outState.putInt(osbgt, groupType);
        outState.putInt(osbvt, contentType);
        outState.putStringArrayList(osldo, voteOptions);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        groupType = outState.getInt(osbgt);
        contentType = outState.getInt(osbvt);
        voteOptions = outState.getStringArrayList(osldo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Swipe-back is turned off before super.onCreate runs.
        setNonSupportSwipeBack();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_post);

        // 解析intent传过来的数据
        if (savedInstanceState != null) {
            onPrepareRestoreInstanceState(savedInstanceState);
        }
        // Runs after setContentView because applyViewType looks up views. It also runs before the
        // fragment setup below, which reads voteOptions, groupType and recordInfo.
        readIntentExtras();

        rootLayout = (ResizeLayout) this.findViewById(R.id.root_layout);

        // Any exception while wiring the views is only logged, so fields assigned later in this
        // block can stay null. The presenter is created afterwards regardless.
        try {
            contentEdit = (PostEditText) this.findViewById(R.id.post_content);
            uploadLayout = (LinearLayout) this.findViewById(R.id.uploadlayout);
            // The empty listener makes the upload overlay clickable, so taps on it are consumed
            // instead of reaching the editor beneath.
            uploadLayout.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    
                }
            });
            goldViewLayout = (LinearLayout) this.findViewById(R.id.gold_view_layout);
            uploadBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
            uploadTip = (TextView) this.findViewById(R.id.uploadtip);
            // image选择表情那块
            sendFragment = (SendContentFragment) getSupportFragmentManager().findFragmentById(
                    R.id.sendcontent_fragment);
            sendFragment.bindEditText(contentEdit, null, true);
            sendFragment.setBarVoteOptions(voteOptions);
            hasClickFrom = clickFromKey != null ;
            sendFragment.setEmotionListener(sendContentListener);
            sendFragment.setEmotionSelectedListener(stickerListener);

            // 绑定键盘弹出隐藏监听
            bindKeyboardListener();
            // The layout listener fires on every global layout pass, including when the keyboard
            // is shown or hidden, and resizes the editor.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

            //表情推到单个图文编辑界面
            multiContentView = (PostEditView) this.findViewById(R.id.circle_post_multi_content);
            postAdapter = new MultiPostAdapter(this, multiContentView, sendFragment, handler);
            multiContentView.setAdapter(postAdapter);
            multiContentView.setScrollDirectionListener(scrollListener);
            // Receives the post kind, whether a click source is set, and the recording, which may
            // still be null at this point.
            sendFragment.restoreOpenType(groupType, hasClickFrom,recordInfo);
            refreshRecordTitle();
        } catch (Exception e) {
            Log.e("Exception ",e.toString());
        }
        presenter = new PostSendPresenter(this);
    }
    
    /**
     * Only a post that already carries a recording gets the recording title and hint, plus a
     * repeated restoreOpenType call; otherwise nothing changes.
     */
    public void refreshRecordTitle(){
         // 设置录音帖子的背景和提示
        if(recordInfo != null ){
            showTitle(getString(R.string.record_post_title));
            contentEdit.setHint(R.string.record_post_hint);
            sendFragment.restoreOpenType(groupType, hasClickFrom,recordInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardUtils.hideKeyboard(contentEdit, this);
        presenter.release();
    }

    // 操作

    /**
     * 发帖
     */
    private void publishPost() {
        // getPost reads the multi editor's text and images from the backup that lockImages takes.
        if (getPostType() == 100) postAdapter.lockImages();
        presenter.send();
    }
    

    /**
     * 重置编辑数据, 并重新加载
     */
    public void resetAfterSend() {
        // A recording post keeps its draft cache and only has its text cleared, while every other
        // kind clears the stored draft. Pictures and the input panel are reset in both cases.
        if (groupType != GroupEntity.TYPE_GROUPS_RECORD) {
            CacheUtils.getInstance().clearDraft(CirclePostActivity.this);
        } else {
            this.contentEdit.setText("");
        }
        sendFragment.clearPicturesAndReset();
        hideInput();
    }

    /**
     * 隐藏软键盘和输入面板
     */
    public void hideInput() {
        KeyboardUtils.hideKeyboard(contentEdit, this);
        sendFragment.setPanelVisibility(View.GONE);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN of the back key is handled here; all other keys and actions fall
        // through to the superclass.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:  
                        // When the group chooser is open, back only slides it out and returns
                        // false without calling super, so the editor stays open.
                        if(choseQuanziView != null && choseQuanziView.getVisibility() == View.VISIBLE){
                            choseQuanziView.setVisibility(View.GONE);
                            Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.activity_right_out);
                            choseQuanziView.startAnimation(outAnim);
                            return false;
                        }else{
                            // Same exit rules as the title bar back button. A recording post with
                            // content asks for confirmation, an empty one leaves without a draft,
                            // and every other kind leaves and saves a draft.
                            if (groupType == GroupEntity.TYPE_GROUPS_RECORD) {
                                if (!isContentEmpty()) {
                                    showExitDialog();
                                } else {
                                    leaveEditor(false);
                                }
                            } else {
                                leaveEditor(true);
                            }
                            return true;
                        }
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pictures are cleared before leaving in both branches. With saveCache, CacheUtils stores the
     * draft and finishes the activity, and any tip it reports is shown as a success toast. Without
     * saveCache the activity just finishes.
     */
    public void leaveEditor(boolean saveCache) {
        KeyboardUtils.hideKeyboard(contentEdit, this);
        sendFragment.clearPicturesAndReset();
        if (saveCache) { // 保存草稿并退出
            CacheUtils.getInstance().saveAndFinish(CirclePostActivity.this, true, new CacheUtils.StatusCallback() {
                
                public void onMessage(String tip) {
                    ToastUtils.showSuccessToast(CirclePostActivity.this, tip);
                }
            });
        } else {
            this.finish();
        }
    }
    
    /**
     * Also called from the group chooser's item click to restore the title. The right-hand text
     * action publishes the post.
     */
    private void initTitleBar() {
        showTitle(this.getString(R.string.title_post_text));
        showLeftBackButton(new View.OnClickListener() {
            
            public void onClick(View v) {
                if (groupType == GroupEntity.TYPE_GROUPS_RECORD) {
                    if (!isContentEmpty()) {
                        showExitDialog();
                    } else {
                        leaveEditor(false);
                    }
                } else {
                    leaveEditor(true);
                }
            }
        });
        
        showRightText(new View.OnClickListener() {
                
                public void onClick(View v) {
                    publishPost();
                }
            }, "发帖");
    }
    
    private void initGroupChooser(){
        // The chooser's own back button hides it with the same slide-out animation that the back
        // key uses.
        this.findViewById(R.id.chose_quanzi_left_button).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                choseQuanziView.setVisibility(View.GONE);
                Animation outAnim = AnimationUtils.loadAnimation(CirclePostActivity.this, R.anim.activity_right_out);
                choseQuanziView.startAnimation(outAnim);
            }
        });
    }
    
    @Override
    protected void initHeader() {
        initTitleBar();
    }

    @Override
    protected void initWidget() {
        // The click source from the intent overwrites the static clickFromKey, which
        // onGlobalLayout later reads to decide whether to subtract the banner height.
        clickFromKey= getIntent().getStringExtra("click_from");

        bannerLayout = (RelativeLayout)this.findViewById(R.id.chose_quanzi_banner);
        choseQuanziView = (RelativeLayout)this.findViewById(R.id.chose_quanzi_view);
        // The empty listener makes the chooser overlay consume taps, so they do not reach the
        // editor underneath.
        choseQuanziView.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            }
        });
        sendToQuanziText = (TextView) this.findViewById(R.id.send_to_quanzi);
        biXuanText =  ( TextView) this.findViewById(R.id.bi_xuan);
        groupListView = (ListView)this.findViewById(R.id.circle_list_view_my);
        // A non-empty click source shows the group banner and installs a returnListener that shows
        // the success layout when invoked. Otherwise the banner is hidden and returnListener stays
        // null, so showGoldenEgg finishes the activity directly.
        if(!TextUtils.isEmpty(clickFromKey)){
                bannerLayout.setVisibility(View.VISIBLE);
                returnListener = null;
                returnListener = new LoginListener() {
                    
                    public void onLoginResult(int code) {
                        showSuccessLayout();
                    }
                };
        }else{
                returnListener = null;
                bannerLayout.setVisibility(View.GONE);
        }
        groupAdapter = new GroupChooserAdapter(this.getBaseContext(),groupChoosers,groupListView);
        groupListView.setAdapter(groupAdapter);
        bannerLayout.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // The keyboard is hidden and the suggestion request is sent first; the chooser
                // panel then slides in 300 ms later.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View focusView = CirclePostActivity.this.getCurrentFocus();
                if (focusView != null) {
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                }
                loadGroupSuggestions();
                
                new Handler().postDelayed(new Runnable() {
                    
                    public void run() {
                        choseQuanziView.setVisibility(View.VISIBLE);
                        Animation set = AnimationUtils.loadAnimation(CirclePostActivity.this, R.anim.activity_right_in);
                        choseQuanziView.startAnimation(set);
                    }
                }, 300);
            }

        });
        initGroupChooser();
    }
    /** 发送帖子获取推荐圈子列表 **/
    private ArrayList<GroupChooserItemEntity> loadGroupSuggestions() {
        // The current text of contentEdit is sent as the postContent form field.
        String contentStr =  contentEdit.getText().toString() ;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("postContent", contentStr);
        HttpClient.postForm(PostToGroupsEntity.buildUrl(), params, new Response.Listener() {

            @Override
            public void onResponse(Object obj) {
                handleGroupSuggestions((JSONObject) obj);
            }

            // Rebuilds the list as up to three sections in a fixed order: matched, followed, then
            // plaza groups, skipping any section that is null or empty. For example, two matched
            // groups, no followed groups and five plaza groups yield two sections. A null parse
            // result leaves the list untouched.
            private void handleGroupSuggestions(JSONObject obj) {
                Gson gson = new Gson();
                PostToGroupsEntity groups = gson.fromJson(obj.toString(), PostToGroupsEntity.class);
                if (groups != null) {
                    groupChoosers.clear();
                    if (groups.matched != null && groups.matched.size() > 0) {
                        GroupChooserItemEntity matchedItem = new GroupChooserItemEntity("与内容匹配的");
                        for (int i = 0; i < groups.matched.size(); i++) {
                            matchedItem.addItem(groups.matched.get(i));
                        }
                        groupChoosers.add(matchedItem);
                    }
                    if (groups.myFocusGroups != null && groups.myFocusGroups.size() > 0) {
                        GroupChooserItemEntity myFollowedItem = new GroupChooserItemEntity("我关注的,我常去的");
                        for (int i = 0; i < groups.myFocusGroups.size(); i++) {
                            myFollowedItem.addItem(groups.myFocusGroups.get(i));
                        }
                        groupChoosers.add(myFollowedItem);
                    }
                    if (groups.plazaGroups != null && groups.plazaGroups.size() > 0) {
                        GroupChooserItemEntity plazaItem = new GroupChooserItemEntity("推荐圈子");
                        for (int i = 0; i < groups.plazaGroups.size(); i++) {
                            plazaItem.addItem(groups.plazaGroups.get(i));
                        }
                        groupChoosers.add(plazaItem);
                    }
                    groupAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {

            // A failed request leaves groupChoosers and the list view as they were.
            public void onErrorResponse(VolleyError error) {
            }
        }, this);
        // The request is asynchronous, so the returned list still holds the previous contents when
        // this method returns; the banner click ignores the return value.
        return groupChoosers;
    }
    /** 显示发帖成功之后的Layout **/
    public void showSuccessLayout(){
        // Looks up the success layout on every call and makes it clickable so taps do not fall
        // through. Both buttons share successButtonListener, which tells them apart by view id.
        postSuccessLayout = (LinearLayout) this.findViewById(R.id.post_success_layout);
        postSuccessLayout.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
            }
        });
        Button returnShouyeButton = (Button) this.findViewById(R.id.return_shouye);
        returnShouyeButton.setText("< 返回首页");
        Button returnQuanziButton = (Button) this.findViewById(R.id.return_quqnzi);
        returnQuanziButton.setText("查看帖子 >");
        returnShouyeButton.setOnClickListener(successButtonListener);
        returnQuanziButton.setOnClickListener(successButtonListener);
        postSuccessLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListener() {
        groupListView.setOnItemClickListener(new GroupItemClickListener());
        
    }
    
    private class GroupItemClickListener implements AdapterView.OnItemClickListener{
        
        /**
         * Restores the title bar, slides the chooser out and hides the recommendation label. It
         * then stores the picked group's id as a string in groupId, which getPost sends as the
         * groupId parameter. The label shows the group title in a highlight colour via
         * Html.fromHtml.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            initTitleBar();
            choseQuanziView.setVisibility(View.GONE);
            Animation outAnim = AnimationUtils.loadAnimation(CirclePostActivity.this, R.anim.activity_right_out);
            choseQuanziView.startAnimation(outAnim);
            biXuanText.setVisibility(View.GONE);
            GroupEntity entity = (GroupEntity) groupAdapter.getItem(position);
            groupId = "" + entity.id;
            sendToQuanziText.setText(Html.fromHtml("发送到圈子: <font color='#EE6564'>" + entity.title + "</font>"));
        }
    }
    private void bindKeyboardListener() {
        // 绑定键盘弹出隐藏事件
        sendFragment.setHeightListener(new SendContentFragment.KeyboardListener() {

            public void onKeyboardShown() {
                isKeyboardVisible = true;
            }

            public void onKeyboardHidden() {
                isKeyboardVisible = false;
            }
        });
    }

    private void resizeContent(int newHeight) {
        // The multi-section editor adjusts its own height and is told whether the input area is
        // open. The plain editor simply gets newHeight as its layout height.
        if (contentType == 100) {
            multiContentView.adjustHeight(newHeight, sendFragment.isInputAreaVisible());
        } else {
            ViewGroup.LayoutParams lp = contentEdit.getLayoutParams();
            lp.height = newHeight;
            contentEdit.setLayoutParams(lp);
        }
    }

    /**
     * -1 guarantees that the first positive height triggers a resize. lastContentType is set while
     * fields are initialised, before onCreate, so it starts at contentType's default of 0.
     */
    int lastContentHeight = -1;
    int lastContentType = contentType;
    /**
     * 根据屏幕可见高度调整发帖内容编辑框的高度。
     * <p>
     * 此监听在软键盘的显示状态变化时，都会触发
     * <p>
     * 多余判断用于过滤高度和类型都未变化的重复回调。
     * 
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {
            // 内容编辑区域的高度 = 可见高度 - 标题栏高度 - 发帖栏高度 - 锁定栏高度 - 顶部分割线高度
            Rect rect = new Rect();
            // The visible display frame shrinks when the keyboard opens, and that drives the
            // height change.
            rootLayout.getWindowVisibleDisplayFrame(rect);
            int visiblePageHeight = rect.bottom - rect.top;
            View titleBar = findViewById(R.id.home_title);

            // Example: a 1800 px visible frame, a 150 px title bar, a 120 px input panel, no
            // banner because clickFromKey is empty, and 10dp converting to 30 px give 1800 - 150 -
            // 120 - 0 - 30 = 1500.
            int newHeight = visiblePageHeight
                    - titleBar.getHeight()
                    - sendFragment.getInputPanelHeight()-(TextUtils.isEmpty(clickFromKey) ? 0 : bannerLayout.getHeight())
                    - ActivityUtils.dip2px(CirclePostActivity.this, 10.0F);
            // A non-positive result is skipped without updating the cached height or type.
            if (newHeight <= 0) {
                return;
            }
            Logger.logDebug("PostContentHeight", newHeight + "");
            // Repeated callbacks with the same type and height are skipped. A change in either
            // value updates the cache and resizes, so switching editors resizes even when the
            // height is unchanged.
            if(contentType==lastContentType&&lastContentHeight==newHeight){
                return;
            }else{
                lastContentType = contentType;
                lastContentHeight = newHeight;
                resizeContent(newHeight);
            }
        }
    };

    private PostEditView.ScrollDirectionListener scrollListener = new PostEditView.ScrollDirectionListener() {

        // Scrolling the multi editor down closes any open send panel.
        public void onScrollDown() {
            // 如果发送面板是开启状态，则自动关闭。
            if (sendFragment.isInputAreaVisible()) {
                sendFragment.closePanels();
            }
        }

        public void onScrollUp() {
        }
    };

    SendContentFragment.ImagesChangedListener sendContentListener = new SendContentFragment.ImagesChangedListener() {

        // New images go into the multi editor only for type 100 and only once postAdapter exists;
        // other post types ignore this callback.
        public void onImagesChanged(ArrayList<LvjingImageEntity> images) {
            if (getPostType() == 100 && postAdapter != null) {
                postAdapter.addImages(images);
                multiContentView.scrollToSelection();
            }
        }
    };
    EmotionSelectedListener stickerListener = new EmotionSelectedListener() {

        public void onEmotionClick(String ename) {

        }

        // Stickers go only into the multi editor. When the adapter reports it is full, a toast is
        // shown and nothing is added.
        public void onEmotionSelected(String classname, String packid, String ename) {
            if (getPostType() == 100 && postAdapter != null) {
                if (isImageLimitReached()) {
                    ToastUtils.showToast(CirclePostActivity.this, R.string.post_alert_max_sticker);
                    return;
                }
                postAdapter.addSticker(ename, packid);
                multiContentView.scrollToSelection();
            }
        }
    };

    /**
     * 校验是否已经发布
     * <p>
     * 校验逻辑为文字帖是否为空，图文帖是否没有内容
     * 
     * @return
     */
    private boolean isContentEmpty() {
        // The default branch covers every type other than 100 and checks the plain editor's
        // content. Type 100 counts as empty only when the adapter has zero text length and no
        // image items.
        switch (contentType) {
            default:
                if (TextUtils.isEmpty(contentEdit.getContent())) {
                    return true;
                }
                return false;
            case 100: // 图文帖
                if ((postAdapter.getPostLength() == 0) && (postAdapter.getImageItems().size() == 0)) {
                    return true;
                }
                return false;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled only for request 600 returning result 200 with data, and only in the multi
        // editor. The draft is rebound before the returned image list replaces the adapter's
        // images.
        if (requestCode == 600 && resultCode == 200 && data != null) {
            if (contentType == 100) {
                ArrayList<LvjingImageEntity> imgs = (ArrayList) data.getSerializableExtra("lvjingimgentitylist");
                CacheUtils.getInstance().bindDraft(CirclePostActivity.this);
                postAdapter.updateImages(imgs);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isImageLimitReached() {
        // False while postAdapter has not been created yet.
        return postAdapter != null && postAdapter.isStickerFull();
    }

    DialogInterface.OnClickListener exitDialogListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // setButton2 registers the exit button as BUTTON_NEGATIVE, so that button leaves
            // without saving. The cancel button, registered by setButton as BUTTON_POSITIVE, only
            // closes the dialog.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE: // 退出 
                    leaveEditor(false);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                default:
                    break;
            }
        }
    };

    /**
     * 提示是否退出编辑。 退出、取消。
     */
    private void showExitDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage("退出本次编辑?");
        dialog.setButton2("退出", exitDialogListener);
        dialog.setButton("取消", exitDialogListener);
        dialog.show();
    }

    @Override
    public int getPostType() {
        // Recording and vote kinds override contentType. A recording returns 3 once a RecordInfo
        // exists and 0 before that, a vote returns 2, and any other kind returns contentType, such
        // as 100 for the multi editor.
        if (groupType == GroupEntity.TYPE_GROUPS_RECORD) {
            return recordInfo != null ? 3 : 0;
        } else if (groupType == GroupEntity.TYPE_GROUPS_VOTE) {
            return 2;
        } else {
            return contentType;
        }
        
    }

    @Override
    public TextEditor getTextEditor() {
        // The presenter reads text through whichever editor matches the post type.
        if(getPostType() == 100){
            return multiContentView;
        }else{
            return contentEdit;
        }
    }

    @Override
    public SnsPostEntity getPost() {
        String content = null;
        String text = null;
        ArrayList<String> imgs = null;
        // The multi editor supplies the backup text and images taken by lockImages in publishPost,
        // plus its current text. The plain editor trims its text and builds content by appending
        // image tags for the chosen image paths.
        if (getPostType() == 100) {
            content = postAdapter.getBackupPostText();
            text = postAdapter.getPostText();
            imgs = postAdapter.getBackupImageValues();
        } else {
            text = contentEdit.getText().toString().trim();
            imgs = sendFragment.getPreferredImagePaths();
            content = text + SnsPostEntity.buildImgTags(imgs);
        }
        SnsPostEntity snsPost = new SnsPostEntity(content, text, imgs);
        snsPost.voteOptions = sendFragment.getBarVoteOptions();
        snsPost.recordInfo = recordInfo;
        // groupId holds either the intent value or the chooser pick. The request fields are
        // concatenated with an empty string, so a null value is sent as the text null.
        snsPost.params.put("groupId", groupId);
        //统计 发帖路径 
        snsPost.params.put("request_from",request_from+"");
        snsPost.params.put("request_sessionData", request_sessionData+"");
        return snsPost;
    }

    @Override
    public void onActionWithText(int type, String errTip) {
        // Any validation result first unlocks the images that publishPost locked, so the user can
        // edit again. Codes without a case show no message.
        if (getPostType() == 100) postAdapter.unlockImages();
        switch (type) {
            case 8: // ERROR_COMMON_NOGROUP = 8
                    ToastUtils.createIconToast(this, R.drawable.detail_cha_icon,  this.getString(R.string.post_tip_no_group),0).show();
                break;
            case 9:
                showToast(this.getString(R.string.post_tip_empty));
                break;  
            case 10:
                showToast(this.getString(R.string.post_tip_less_than_5));
                break;
            case 11:
                showToast(errTip);
                break;
                case 12:
                    ToastUtils.showToast(this, this.getString(R.string.post_alert_voteoptioncount));
                    break;
        }
    }

    @Override
    public void refreshPost() {
        //切换显示时添加等待
        if(mLoadingDialog == null || !mLoadingDialog.isShowing()){
            mLoadingDialog = ActivityUtils.showLoadingDialog(this);
        }
        
        String type = getPostType() == 2 ? "vote" 
                    : getPostType() == 100 ? "textpic" 
                            : "common";
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", type);
        EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "post_send_type", map);
    }
    

    @Override
    public void onActionWithPost(int code, String errorMsg, SnsPostEntity post, JSONObject snsPost) {
        // The loading dialog is closed and isUploading cleared for every code. Images stay locked
        // after success (0) and after code 2; any other code unlocks them.
        ActivityUtils.dismissLoadingDialog(mLoadingDialog);
        isUploading = false;
        if (code != 0 && code != 2 && getPostType() == 100) postAdapter.unlockImages();
        switch (code) {
            case 0:
                ToastUtils.showSuccessToast(this, errorMsg);
                //after send success, then reset the send view
                resetAfterSend();
                // A successful recording post with a non-empty recordUrl records today's use in
                // RecordTimesDao.
                if(getPostType() == 3 && !TextUtils.isEmpty(post.recordUrl) ){
                    RecordTimesDao.getInstance().recordToday();
                }
                //发帖完成全局表情更新
                EmotionEngine.INSTANCE.refresh(1);
                break;
            case 1:
            case 18:
                ToastUtils.showErrorToast(this,errorMsg);
                //隐藏放帖子动画
                View hideView = findViewById(R.id.hide_view);
                if(hideView != null){
                    hideView.setVisibility(View.GONE);
                }
                break;
            case 4:
                this.onNetErrorPrompt();
                break;
            case 5:
                this.showToast(R.string.common_alert_unknownerror);
                break;
        }

    }

    @Override
    public void onActionClicked(int actionCode) {
        // The keyboard is hidden for any action. Code 0 shows the upload bar and code 1 opens the
        // loading dialog.
        View v = getCurrentFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (v != null) {
            im.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        switch (actionCode) {
            case 0: 
                uploadLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                mLoadingDialog = ActivityUtils.showLoadingDialog(this);
                break;
        }
    }

    @Override
    public void onActionCancelled(int code) {
        
    }

    @Override
    public void onActionValueChanged(int totalSize, float nockProgress, String speed) {
        // Progress applies only when totalSize is 0; a fraction of 0.42 becomes 42 on the bar, and
        // speed is shown as the tip.
        if (totalSize == 0) {
            uploadBar.setProgress((int) (nockProgress * 100));
            uploadTip.setText(speed);
        }
    }

    @Override
    public void onActionCountChanged(int eventType, int code, String msg) {
        // eventType 0 is image and video upload: code 15 shows the message and code 16 hides the
        // upload bar. eventType 1 with code 15 marks the upload as stopped and shows the
        // record_upload_fail string when no message is given.
        switch (eventType) {
            case 0:// 图片视频上传
            {
                switch (code) {
                    case 15:
                        DialogUtils.showToast(msg);
                        break;
                    case 16:// 隐藏上传条
                        uploadLayout.setVisibility(View.GONE);
                        break;
                }
                break;
            }
            case 1:
                if (code == 15) {
                    isUploading = false;
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.record_upload_fail);
                    }
                    showToast(msg);
                }
                break;
        }
    }
    
    @Override
    public void showGoldenEgg(final GoldenEgg egg) {
        // With an egg, it is stored statically; one second later a fresh GoldenEggView replaces
        // the layout's children and receives returnListener.
        if(egg != null){
            goldenEgg = egg;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goldEggView = new GoldenEggView(CirclePostActivity.this, egg, goldViewLayout);
                    goldViewLayout.removeAllViews();
                    goldViewLayout.addView(goldEggView);
                    goldViewLayout.setVisibility(View.VISIBLE);
                    goldEggView.setReturnQuanziListener(returnListener);
                }
            }, 1000);
        } else {
            // With no egg but a returnListener, the listener fires after 2.5 s. It is checked
            // again inside the runnable because it can be set to null before the delay ends. With
            // neither, the activity finishes with RESULT_OK.
            if (returnListener != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(returnListener != null){
                            returnListener.onLoginResult(1);
                        }
                    }
                }, 2500);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }    
    @Override
    public Context getContext(){
        return this;
    }
}
