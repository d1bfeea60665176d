/*
 * Keeps the text of an unfinished post in shared preferences so that it survives leaving the
 * editor, and stores a draft's vote options, purchase links and video beside it. A single instance
 * is bound to one PostActionView at a time: bindDraft loads the saved text into its editor and
 * listens for edits, the listener saves at most once every five seconds on the business executor,
 * and unbindDraft or saveAndFinish write the final text. The preference key depends on the post
 * type, so main, reply and multi posts keep separate drafts. The static save and load pairs for
 * votes, links and video each use one fixed key, whatever the post.
 */
package cn.jalrevik.guang.utils;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import cn.j.guang.R;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.post.PostLinkItemEntity;
import cn.j.hers.business.model.post.SnsPostEntity;
import cn.j.hers.business.model.post.VideoEntity;
import cn.j.hers.business.presenter.post.PostSendPresenter;
import cn.j.hers.business.presenter.post.view.PostActionView;
import cn.j.hers.business.presenter.post.view.TextEditor;

import java.util.ArrayList;

public class CacheUtils {
    private static CacheUtils instance=null;
    private final String tag=getClass().getSimpleName();
    /**
     * Set by saveAndFinish once it has saved, so the unbindDraft that follows does not save again;
     * cleared on unbind.
     */
    private boolean pendingSave;
    /**
     * Post type of the bound draft; draftKeyFor turns it into the preference key that every text
     * load and save uses.
     */
    private int draftType;
    private PostActionView currentDraft;
    private TextEditor editor;
    /**
     * Unix seconds of the last throttled save; reset to 0 on unbind, so the first edit after a new
     * bind always saves.
     */
    private long lastSaveTime;
    private TextEditor.TextEditListener editListener = new TextEditor.TextEditListener() {
        @Override
        public void onTextChanged(String text) {
            // Example: after a save at 100 s, an edit at 103 s is dropped and one at 105 s saves,
            // since 5 is not below 5. A dropped edit is not saved later by this listener, only by
            // unbind or saveAndFinish.
            long currentTime = DateFormatUtil.getRoundedUnixSeconds();
            // Save at most once every five seconds while typing
            if (currentTime - lastSaveTime < 5) {
                return;
            }
            lastSaveTime = currentTime;

            final String content = text;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    saveDraftText(content);
                }
            };
            // The write runs on the executor so typing does not wait on preferences; the text is
            // captured in a final copy for the task.
            JcnBizApplication.getExecutor().submit(task);
        }
    };

    public interface StatusCallback {
        void onMessage(String msg);
    }

    private CacheUtils() {

    }
    /**
     * Creates the shared instance on first use; release drops it, so the next call starts with no
     * bound draft.
     */
    public static CacheUtils getInstance() {
        if (instance==null) {
            instance = new CacheUtils();
        }
        return instance;
    }

    public static void release() {
        if (instance!=null) {
            instance = null;
        }
    }
    /**
     * Types 3 and 1 never get a draft. Binding the same post with the same type again is ignored,
     * so the editor's text is not replaced by a second restore.
     */
    public void bindDraft(PostActionView post) {
        if (post==null) {
            return;
        }
        if (post.getPostType()==3 || post.getPostType()==1) {
            return;
        }
        if (currentDraft==post && draftType==post.getPostType()
                ) {
            return;
        }
        currentDraft = post;
        draftType=currentDraft.getPostType();
        editor=currentDraft.getTextEditor();
        restoreDraft();
    }

    public void unbindDraft(PostActionView post) {
        // Only the post that is bound can unbind; any other call is ignored.
        if (currentDraft==null || currentDraft!=post ) {
            return;
        }
        int postId = post.getPostType();
        if (postId==3 || postId==1) {
            return;
        }
        // When saveAndFinish has already written the text, the save is skipped here.
        if (!pendingSave) {
            String content = readEditorContent();
            saveDraftText(content);
        }
        pendingSave = false;
        lastSaveTime = 0;

        currentDraft=null;
        if (editor!=null) {
            editor.removeOnEditListener(editListener);
            editor=null;
        }
    }

    /**
     * The stored text is cleared right after it is put into the editor, so the same draft is not
     * loaded again; from then on the editor holds it until the next save.
     */
    private void restoreDraft() {
        if(editor!=null){
            String text = loadDraftText();
            editor.setContent(text);
            if (!TextUtils.isEmpty(text)) {
                saveDraftText("");
            }
            editor.setOnEditListener(editListener);
        }
    }

    /**
     * Trimmed, so text made only of whitespace is saved as an empty draft.
     */
    private String readEditorContent() {
        if(editor==null){
            return "";
        }
        return editor.getContent().trim();
    }

    /**
     * Example: 101 or 102 give the reply key, 100 or 6 the multi key, and 0, 2 or any other type
     * the main key; type 2 moves to the multi key when PostSendPresenter reports a senior post
     * type.
     */
    private String draftKeyFor(int postType) {
        String key = "draft_key_mainpost";
        if (postType == 101 || postType == 102) {
            key = "draft_key_replypost";
        }  else if (postType == 100  || postType == 6) {
            key = "draft_key_mainpost_multi";
        }
        else if (postType == 0) {
             key = "draft_key_mainpost";
        } else if(postType==2){
            key = "draft_key_mainpost";
        }

        if (postType == 2 && PostSendPresenter.isSeniorPostType()) {
            key = "draft_key_mainpost_multi";
        }
        return key;
    }

    private String loadDraftText( ) {
        String key = draftKeyFor(draftType);
        return PrefUtils.getPref(key, "");
    }

    /**
     * Null is stored as the empty string. The write is skipped when the text equals what is
     * already stored. After a non-empty save the editor's clearContent is called.
     */
    private void saveDraftText(String text) {
        if (text == null) {
            text = "";
        }
        String oldContent = loadDraftText();
        if (text.equals(oldContent)) {
            return;
        }
        String key = draftKeyFor(draftType);
        PrefUtils.putPref(key, text);
        if (editor != null && !TextUtils.isEmpty(text)) {
            editor.clearContent();
        }
    }

    /**
     * Types 0 and 100 use different keys, so clearing either one also clears the other's key. Vote
     * options are cleared only for types 2 and 100; links and video are cleared for every type.
     */
    public void clearDraft(PostActionView post) {
        int postId = post.getPostType();
        TextEditor editor = post.getTextEditor();
        if (editor!=null) {
            editor.clearText();
        }
        String key = draftKeyFor(postId);
        PrefUtils.putPref(key, "");
        if (postId == 0) {
            key = draftKeyFor(100);
            PrefUtils.putPref(key, "");
        } else if(postId==100){
            key = draftKeyFor(0);
            PrefUtils.putPref(key, "");
        }
        if (postId == 2 || postId == 100) {
            saveVoteOptions(null, null, null, 0);
        }
        savePurchaseLinks(null);
        saveVideo(null);
    }

    /**
     * With no bound draft the activity just closes. For type 3 it returns without saving or
     * finishing. Otherwise it sets pendingSave, saves, and either finishes at once or, when
     * needNote is set and there is text, shows the saved message and finishes after a delay.
     */
    public void saveAndFinish(final Activity activity, boolean needNote, final StatusCallback callback) {
        if (currentDraft==null) {
            activity.finish();
            return;
        }
        if (draftType==3) {
            return;
        }
        pendingSave = true;
        String content = readEditorContent();
        saveDraftText(content);
        if (!needNote || TextUtils.isEmpty(content)) {
            activity.finish();
            return;
        }
        finishAfterSave(activity, callback);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one, such as the UI thread; the activity finishes 400 ms after the message is passed on.
     */
    private void finishAfterSave(final Activity activity, StatusCallback callback) {
        if (callback!=null) {
            callback.onMessage(activity.getResources().getString(R.string.tip_draft_saved));
        }
        Handler uiHandler = new Handler();
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                activity.finish();
            }
        }, 400);
    }

    private static final String DRAFT_KEY_VOTE_OPTS = "draft_key_vote_opts";

    /**
     * Stored as the option tags followed by ",day,mode,scope".
     */
    public static void saveVoteOptions(ArrayList<String> options, String day, String mode,
                                       int scope) {
        // Example: options a and b with day 3, mode 1 and scope 2 store the two option tags
        // followed by ,3,1,2. With no options but day and mode set, only ,3,1,2 is stored; with no
        // options and either value missing, the key is emptied.
        if (ListUtils.isEmpty(options)) {
            if(TextUtils.isEmpty(day) || TextUtils.isEmpty(mode)) {
                PrefUtils.putPref(DRAFT_KEY_VOTE_OPTS, "");
                return;
            }
            String data = "," + day + "," + mode + "," + scope;
            PrefUtils.putPref(DRAFT_KEY_VOTE_OPTS, data);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String opt : options) {
            String tag = SnsPostEntity.buildVoteOptTag(opt);
            sb.append(tag);
        }
        String data = "," + day + "," + mode + "," + scope;
        sb.append(data);
        PrefUtils.putPref(DRAFT_KEY_VOTE_OPTS, sb.toString());
    }

    /**
     * Returns {options, day, mode, scope} with scope as an Integer; missing or malformed data
     * gives {null, null, null, 0}.
     */
    public static Object[] loadVoteOptions() {
        ArrayList<String> options = null;
        String day=null, mode=null;
        int scope=0;
        String data = PrefUtils.getPref(DRAFT_KEY_VOTE_OPTS, "");
        if (TextUtils.isEmpty(data)) {
            return new Object[] {options, day, mode, scope};
        }
        int index = data.lastIndexOf(",");
        if (index < 0) {
            return new Object[] {options, day, mode, scope};
        }
        // Exactly four comma parts are required: option tags, day, mode and scope. Example:
        // ",3,1,2" splits into "", 3, 1 and 2 and yields an empty option list. A comma inside the
        // option part changes the count, and then the defaults are returned.
        String[] buffer = data.split(",");
        if (buffer.length != 4) {
            return new Object[] {options, day, mode, scope};
        }
        options = TextFormatUtils.parseOptions(buffer[0]);
        day = buffer[1];
        mode = buffer[2];
        scope = TextUtils.isEmpty(buffer[3]) ? 0 : Integer.parseInt(buffer[3]);

        return new Object[] {options, day, mode, scope};
    }

    private static final String DRAFT_KEY_PURCHASE_LINKS = "draft_key_purchase_links";

    public static void savePurchaseLinks(ArrayList<PostLinkItemEntity> links) {
        if (ListUtils.isEmpty(links)) {
            PrefUtils.putPref(DRAFT_KEY_PURCHASE_LINKS, "");
            return;
        }
        String data = SnsPostEntity.concatLinkTags(links);
        PrefUtils.putPref(DRAFT_KEY_PURCHASE_LINKS, data);
    }

    /**
     * Nothing stored gives null rather than an empty list; stored data without link tags gives an
     * empty list.
     */
    public static ArrayList<PostLinkItemEntity> loadPurchaseLinks() {
        String data = PrefUtils.getPref(DRAFT_KEY_PURCHASE_LINKS, "");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return TextFormatUtils.parseLinks(data);
    }

    private static final String DRAFT_KEY_VIDEO = "draft_key_video";
    public static void saveVideo(VideoEntity video) {
        if (video==null) {
            PrefUtils.putPref(DRAFT_KEY_VIDEO, "");
            return;
        }
        String data = video.buildDraftTag();
        PrefUtils.putPref(DRAFT_KEY_VIDEO, data);
    }

    /**
     * Null when nothing is stored or when the stored text does not match parseVideo's pattern.
     */
    public static VideoEntity loadVideo() {
        String data = PrefUtils.getPref(DRAFT_KEY_VIDEO, "");
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return TextFormatUtils.parseVideo(data);
    }
}
