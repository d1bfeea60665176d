/*
 * Keeps an ordered list of post rows (text blocks, images and stickers) and renders each one as a
 * list row. Text rows become editable fields, image rows show the picture with a delete icon, and
 * sticker rows show the loaded sticker. Editing writes back into the row's item and into the
 * focusIndex/cursorOffset pair, and getView reads that pair to place the cursor. Inserting an
 * image or sticker splits the focused text row at the cursor, while removing a media row or
 * pressing delete at the start of a text row merges neighbouring text rows. lockImages and
 * unlockImages bracket a snapshot that the backup getters read.
 */
package cn.talrolor.guang.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.ImageEditActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.emotion.view.EmotionSpans;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.zendador.ui.helper.TextPlaceholderSpan;
import cn.j.guang.ui.model.ImgContentItem;
import cn.j.guang.ui.model.MultiContentItem;
import cn.j.guang.ui.model.StickerContentItem;
import cn.j.guang.ui.model.TextContentItem;
import cn.j.guang.ui.view.post.BasePostEditText;
import cn.j.guang.ui.view.post.MultiPostEditText;
import cn.j.guang.ui.view.post.MultiPostImageView;
import cn.j.guang.ui.view.post.PostEditView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.TextFormatUtils;
import cn.talrolor.hers.business.login.LvjingImageDao;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.user.User;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.UrlSigner;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

/**
 * 多段式发帖Adapter
 */
public class MultiPostAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * Used by getView to inflate a fresh row layout on every call.
     */
    private LayoutInflater inflater;
    /**
     * 外观控制类
     */
    private PostEditView editView;
    /**
     * The rows in display order; a row's index here is its list position, and every add, remove
     * and merge method mutates this list before calling notifyDataSetChanged.
     */
    private volatile ArrayList<MultiContentItem> items;
    private Handler handler;
    /**
     * When true, getView hands the newly focused field to the send fragment through
     * setFocusedEditText.
     */
    private boolean keepFocus;
    private BasePostEditText.AtListener atListener;

    /**
     * Index of the row getView gives focus to; addImages and addSticker insert new media right
     * after it, and getView pushes it one row forward when it lands on an image or sticker row
     * that is not last.
     */
    private int focusIndex;
    /**
     * Cursor position inside the focused text row; -1 means end of text (set by loadFromText), and
     * a value past the text length leaves the selection as it is.
     */
    private int cursorOffset;

    /**
     * The field that last took focus; used as the keyboard-hiding target and as the mention
     * insertion target.
     */
    private MultiPostEditText focusedEditText;

    /**
     * Row whose unfocused field was just touched; the focus listener compares it with its own row
     * and resets it to -1 once consumed.
     */
    private int pendingFocusIndex;

    private SendContentFragment sendFragment;

    /**
     * Held so that at most one delete confirmation is shown; a showing dialog is dismissed before
     * a new one is built.
     */
    private AlertView tipDialog;

    /**
     * True from the moment getView schedules the delayed last-row height adjustment until it runs;
     * while true, setExtraBottomHeight does not re-render.
     */
    private boolean pendingHeightAdjust;
    private int bottomPadding;

    /**
     * Shallow copy of items taken by lockImages and dropped by unlockImages; while it is null the
     * backup getters return empty results.
     */
    private ArrayList<MultiContentItem> backupItems;// 备份数据

    @Override
    public Object getItem(int position) {
        // Goes through getItemAt, so a position at or beyond the row count yields null instead of
        // throwing.
        return getItemAt(position);
    }

    /**
     * Ordinal, among image rows only, of the image last passed to getImageEntities; read when
     * opening the image editor.
     */
    private int imageIndex = 0;

    /**
     * The handler runs the delayed height adjustment and the delayed cursor capture after a touch.
     */
    public MultiPostAdapter(Context context, PostEditView editView, SendContentFragment sendFragment, Handler h) {
        this.context = context;// 上下文
        this.editView = editView;// 外观控制类
        this.sendFragment = sendFragment;
        this.handler = h;// 消息处理器
        inflater = LayoutInflater.from(context);// 界面加载器
        items = new ArrayList<>();// 加载条目集合
        focusIndex = 0;// 默认焦点下标
        cursorOffset = 0;// 光标移动偏移量初始为0
    }

    /**
     * getter方法 返回focusIndex变量(焦点索引)
     *
     * @return
     */
    public int getFocusIndex() {
        // Clamps a negative index to 0 so callers always receive a usable row index.
        return focusIndex < 0 ? 0 : focusIndex;
    }

    public EditText getFocusedEditText() {
        return focusedEditText;
    }

    /**
     * With no rows, resetToText("") creates one empty text row, which also sets keepFocus to true
     * and re-renders; otherwise a re-render lets getView apply the new flag.
     */
    public void setKeepFocus(boolean keepFocus) {
        this.keepFocus = keepFocus;
        if (getCount() == 0) {
            resetToText("");
        } else {
            notifyDataSetChanged();
        }
    }

    public void setAtListener(BasePostEditText.AtListener atListener) {
        this.atListener = atListener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Each data change also reaches refreshEditView, so the edit view submits the current
        // content after every structural change.
        super.notifyDataSetChanged();
        refreshEditView();// 有条目原始数据发生改变,则通知editView刷新
    }

    /**
     * Skipped when no edit view was supplied to the constructor.
     */
    private void refreshEditView() {
        if (editView != null) {
            editView.submitContent();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Guards only the upper bound, so callers must pass a non-negative position.
     */
    public MultiContentItem getItemAt(int position) {
        if (position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0, so nothing may rely on ids to tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row is not reused. Its field only loses focus and is made unfocusable so it
        // cannot keep or regain focus, and its holder's field reference is cleared. A new row is
        // always inflated below.
        if (convertView != null) {
            ViewHolder vh0 = (ViewHolder) convertView.getTag();
            vh0.editText = ((MultiPostEditText) convertView.findViewById(R.id.multi_post_item_input_et));
            vh0.editText.clearFocus();
            vh0.editText.setFocusable(false);
            vh0.editText.setFocusableInTouchMode(false);
            vh0.editText = null;
        }
        final ViewHolder vh = new ViewHolder();// 临时viewholder容器,给viewholder成员变量赋值
        // Inflated without a parent, so each call yields a fresh view and holder.
        final View v = inflater.inflate(R.layout.multi_post_item, null);// 加载item_view
        vh.editText = ((MultiPostEditText) v.findViewById(R.id.multi_post_item_input_et));// 获取item_view内部multi_post_item_input_et
        vh.imageView = (MultiPostImageView) v.findViewById(R.id.iv_pic);
        vh.menuIcon = (ImageView) v.findViewById(R.id.post_img_menu_ic);
        vh.deleteIcon = (ImageView) v.findViewById(R.id.post_img_del_ic);
        vh.imageLayout = (ViewGroup) v.findViewById(R.id.layout_img);
        vh.stickerView = ((SimpleDraweeView) v.findViewById(R.id.multi_post_item_sticker_view));
        v.setTag(vh);

        // 确定内容
        final MultiContentItem item = items.get(position);
        // Text rows show only the field and get listeners bound to this position.
        if (item instanceof TextContentItem) {
            vh.editText.setVisibility(View.VISIBLE);
            vh.stickerView.setVisibility(View.GONE);
            vh.stickerView.setOnClickListener(null);
            vh.imageLayout.setVisibility(View.GONE);

            // 为EditText添加焦点和文字事件监听
            bindEditorListeners(vh.editText, position);

            TextContentItem tcontent = (TextContentItem) item;
            // 呈现重新加载的带富文本编辑器的草稿
            //此处根据tcontent这个TextContentItem父类中的成员变量中有无Editable这个成员变量呈现具体该条目的内容
            vh.editText.setText(EmotionSpans.applyEmotionSpansInRange(tcontent.editable, 0, tcontent.editable == null ? 0
                    : tcontent.editable.length()));

            // 设置输入框提示语
            if (getCount() == 1) {
                vh.editText.setHint(context.getResources().getString(R.string.senior_post_hint));
            }

            // 控制发帖界面中的光标容器占比是否全屏幕
            if (position == getCount() - 1) {
                pendingHeightAdjust = true;
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        adjustLastItemHeight(v);
                    }

                }, 300l);
            }

            // 设置光标焦点，判断遍历item条目中的item与携带下标的符合时，设置光标停留位置
            if (position == focusIndex) {
                focusedEditText = vh.editText;
                focusedEditText.setFocusable(true);
                focusedEditText.setFocusableInTouchMode(true);
                focusedEditText.requestFocus();

                // With value "hello" (length 5), offset 3 puts the cursor after "hel" and -1 puts
                // it at 5; offset 7 matches neither branch and leaves the selection untouched.
                if (cursorOffset > -1 && cursorOffset <= item.value.length()) {
                    focusedEditText.setSelection(cursorOffset);
                } else if (cursorOffset == -1) {
                    focusedEditText.setSelection(item.value.length());
                }

                // Without keepFocus the field is focused but not bound to the send fragment.
                if (keepFocus) {
                    setFocusedEditText(focusedEditText);
                }
            }
        } else if (item instanceof ImgContentItem) {
            // Image rows show only the image layout; the delete icon asks for confirmation before
            // removing this position.
            vh.editText.setVisibility(View.GONE);
            vh.stickerView.setVisibility(View.GONE);
            vh.stickerView.setOnClickListener(null);
            vh.imageLayout.setVisibility(View.VISIBLE);
            bindImageView(vh.imageView, (ImgContentItem) item, position);

            vh.deleteIcon.setOnClickListener(new View.OnClickListener() {// 点击移除指定位置下标的图片

                        @Override
                        public void onClick(View v) {
                            KeyboardUtils.hideKeyboard(focusedEditText, context);

                            showDeleteConfirm(position);
                        }
                    }
            );
            // An image row cannot hold the cursor, so focus moves on to the next row when there is
            // one and that row's getView can take it.
            if (position == focusIndex && position < getCount() - 1) {
                focusIndex++;
            }
        } else if (item instanceof StickerContentItem) {
            vh.editText.setVisibility(View.GONE);
            vh.imageLayout.setVisibility(View.GONE);

            vh.stickerView.setVisibility(View.VISIBLE);
            // Tapping a sticker moves the cursor to the start of the following row; a sticker in
            // the last row ignores taps.
            vh.stickerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position + 1 < getCount()) {
                        focusIndex = position + 1;
                        setFocusPosition(focusIndex, 0);
                        notifyDataSetChanged();
                    }
                }
            });
            StickerContentItem t = (StickerContentItem) item;
            ImageLoader.loadImageWithController(vh.stickerView, t.getAssetPath());
            // Same forward push of focus as for image rows.
            if (position == focusIndex && position < getCount() - 1) {
                focusIndex++;
            }
        } else {
            vh.editText.setVisibility(View.GONE);
            vh.imageLayout.setVisibility(View.GONE);
            vh.stickerView.setVisibility(View.GONE);
            vh.stickerView.setOnClickListener(null);
        }
        return v;
    }

    /**
     * getView函数给图片键添加的点击事件监听，被调用 弹出删除确认对话框 点击确认删除 通知UI更新 界面上的焦点重新置为可见
     *
     * @param position
     */
    private void showDeleteConfirm(final int position) {
        // Only one confirmation is kept; a still-visible one is closed first.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        tipDialog = new AlertView(context.getString(R.string.common_tip_title),
                context.getString(R.string.sure_to_delete), null, new String[]{context.getString(R.string.delete),
                context.getString(R.string.pl_cancel)}, null, context, AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object listener, int position2) {
                        // Button 0 is the delete entry in the array passed above; any other index,
                        // such as cancel, does nothing.
                        if (position2 == 0) {
                            // removeItem may merge the text around the image, and it sets the
                            // focus pair; the re-render then places the cursor, and the edit view
                            // scrolls to it.
                            removeItem(position);
                            notifyDataSetChanged();
                            editView.scrollToSelectionAndCursor();
                        }
                    }
                });
        tipDialog.show();
    }

    /**
     * 绑定了图片view，图片数据item，指定的位置
     * 点击图片时跳转到图片编辑界面
     *
     * @param iv
     * @param item
     * @param position
     */
    private void bindImageView(final MultiPostImageView iv, final ImgContentItem item, final int position) {
        // Clicking the image opens the editor on all images, positioned at this one.
        iv.setImageEntity(item.lvjingImageEntity);
        iv.setOnClickListener(new View.OnClickListener() {
            // Per-listener time of the last accepted tap. With accepted taps at 0 ms, a tap at 600
            // ms is ignored and one at 1200 ms is accepted; ignored taps do not move this mark.
            long last = 0l;// 上次点击的时刻

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now - last < 1000) {// 连续点击,拒绝响应
                    return;
                } else {// 首次点击,开始响应
                    last = now;
                }
                ActivityUtils.hideSoftInput(context, focusedEditText);// ActivityUtils工具类,负责隐藏软键盘

                // Opens the editor 100 ms after hiding the keyboard. getImageEntities(position) is
                // evaluated before imageIndex is read, so it sets imageIndex to this image's
                // ordinal first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {// 延迟运行
                        ImageEditActivity.start(context, getImageEntities(position), imageIndex, false, 600);// 跳转到图片编辑界面
                    }
                }, 100l);
                EventReporter.reportEvent(JcnApplication.getAppContext(), "pic_function_open");
            }
        });
    }

    /**
     * Only records state; callers re-render with notifyDataSetChanged for getView to apply it.
     */
    private void setFocusPosition(int index, int offset) {
        focusIndex = index;
        cursorOffset = offset;
    }

    /**
     * 根据mention键工具的点击事件,用于回调 实现联系人的插入
     *
     * @param selectedUser
     */
    public void insertMention(User selectedUser) {
        // Ignored when no field has taken focus yet.
        if (focusedEditText != null) {
            focusedEditText.insertAtUser(selectedUser);
        }
    }

    /**
     * 设置焦点输入框
     *
     * @param focusedEditText
     */
    public void setFocusedEditText(MultiPostEditText focusedEditText) {
        // Also binds the field to the send fragment, so its input tools target this field.
        this.focusedEditText = focusedEditText;

        sendFragment.bindEditText(focusedEditText, null, true);
    }

    /**
     * 高度调整
     *
     * @param h
     */
    public void setExtraBottomHeight(int h) {
        // Re-renders at once unless a delayed height adjustment is still pending.
        bottomPadding = h;
        if (!pendingHeightAdjust) {
            notifyDataSetChanged();
        }
    }

    /**
     * 高度调整
     *
     * @param last
     */
    private void adjustLastItemHeight(View last) {
        // Cleared before the null check, so a missing view still releases the pending state.
        pendingHeightAdjust = false;

        if (last == null) {
            return;
        }

        // If this row was later handed back for recycling, getView has cleared its holder's field,
        // and the adjustment is skipped. For a row whose bottom is at 900 in the window with the
        // list bottom at 1200 and a 100-pixel field, space is 300, and the field's minimum height
        // becomes 400.
        ViewHolder vh = (ViewHolder) last.getTag();
        if (vh != null && vh.editText != null) {
            int[] loc = new int[2];

            last.getLocationInWindow(loc);
            int bottom = loc[1] + last.getHeight();
            int listViewBottom = editView.getListViewBottom();
            int space = listViewBottom - bottom;
            if (space > 0) {
                space += vh.editText.getHeight();
                vh.editText.setMinHeight(space);
            }
        }
    }

    // 为EditText添加特殊事件
    private void bindEditorListeners(final MultiPostEditText editText, final int position) {
        // Removes the watcher stored as the field's tag before adding the new one.
        editText.removeTextChangedListener((TextWatcher) editText.getTag());

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The position is fixed at bind time, so the row is re-checked; if the list has
                // shrunk or the row is no longer text, the change is ignored.
                MultiContentItem item = getItemAt(position);
                if (item == null || !(item instanceof TextContentItem)) {
                    return;
                }

                TextContentItem tc = (TextContentItem) item;
                // Text equal to the stored value, as when getView calls setText, changes nothing,
                // so rendering does not move focus or refresh the edit view again.
                if (!s.toString().equals(tc.value)) {
                    tc.value = s.toString();
                    tc.editable = s;
                    // The cursor position after each edit is recorded, so the next render restores
                    // it.
                    setFocusPosition(position, editText.getSelectionStart());// 文字条目焦点

                    refreshEditView();// 数据显示界面 文字条目item原始数据改变,通知外观改变
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });
        // 光标变动
        editText.setOnCursorLineChangedListener(new MultiPostEditText.OnCursorLineChangedListener() {
            @Override
            public void onLineAdded() {
                // A new cursor line is reported to the edit view as a keyboard-opened event.
                if (editView != null) {
                    editView.onKeyboardOpened();
                }
            }

            @Override
            public void onLineRemoved() {
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click records this row and the cursor, then binds this field as the focused
                // one.
                setFocusPosition(position, editText.getSelectionStart());

                setFocusedEditText(editText);
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on an unfocused field makes it focusable again and records its row for
                // the focus listener. Returning false lets the touch place the cursor as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !editText.isFocused()) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);

                    pendingFocusIndex = position;
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus that follows a recorded touch is accepted once. The cursor is read 50
                    // ms later rather than now, after the touch has been handled, while the field
                    // is bound immediately.
                    if (position == pendingFocusIndex) {
                        pendingFocusIndex = -1;
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setFocusPosition(position, editText.getSelectionStart());// 文字条目焦点
                            }
                        }, 50l);

                        setFocusedEditText(editText);
                    } else if (position == focusIndex) {
                    }
                }
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete at cursor 0 acts on the row above. With rows ["ab", image, "cd"] and the
                // cursor at 0 of "cd", the image is removed, removeItem merges the rows into
                // "abcd", and the cursor is placed at 2.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && editText.getSelectionStart() == 0) {
                    // Row 0 has nothing above it, so the key is left to the field.
                    if (position - 1 < 0) {
                        return false;
                    }

                    MultiContentItem prev = items.get(position - 1);
                    if (prev instanceof ImgContentItem || prev instanceof StickerContentItem) {
                        removeItem(position - 1);
                        notifyDataSetChanged();
                        editView.scrollToSelectionAndCursor();
                    } else if (prev instanceof TextContentItem) {
                        mergeTextAt(position);
                        notifyDataSetChanged();
                    }
                }

                // Returning false lets the field still process the key itself.
                return false;
            }
        });

        editText.setAtListener(atListener);
    }

    /**
     * 在光标处插入图片条目，光标后的文字拆分到新的文本条目
     *
     * @param entities
     */
    public void addImages(ArrayList<LvjingImageEntity> entities) {
        // Images no longer in the list are dropped first. Each new image, matched by origin path,
        // is uploaded and inserted after the focused row, and the tail of that row's text moves
        // into a new row after it.
        removeDeletedImages(entities);
        ArrayList<ImgContentItem> imageItems = getImageItems();
        for (LvjingImageEntity entity : entities) {
            if (containsImage(entity, imageItems)) {
                continue;
            }
            ImgContentItem imgItem = new ImgContentItem(entity.origin_img_path);
            imgItem.setLvjingImageEntity(entity);
            // The watermark flag is read from preferences with a default of 1, which means on.
            entity.globalWatermarkFlag = PrefUtils.get("setting_watermark_on", Integer.valueOf(1)).intValue() == 1;
            UploadManager.getInstance().uploadImage(context, entity);
            // The focused row is cast to a text row, so focus must sit on a text row; when focus
            // is out of range the image is uploaded but not inserted.
            if (focusIndex >= 0 && focusIndex < items.size()) {
                TextContentItem current = (TextContentItem) items.get(focusIndex);
                TextContentItem rest = new TextContentItem("");
                // With "hello world" and offset 5, current keeps "hello" and rest gets " world",
                // value and editable alike. Focus then moves to the start of rest, so a second
                // image splits rest at 0, giving ["hello", img1, "", img2, " world"].
                if (cursorOffset >= 0 && cursorOffset < current.value.length()) {
                    String head = current.value.substring(0, cursorOffset);
                    String tail = current.value.substring(cursorOffset);
                    current.value = head;
                    rest.value = tail;
                    rest.editable.insert(0, current.editable, cursorOffset, current.editable.length());
                    rest.editable = RichTextUtils.copySpans(rest.editable, TextPlaceholderSpan.class);
                    current.editable.delete(cursorOffset, current.editable.length());
                }
                items.add(focusIndex + 1, imgItem);
                items.add(focusIndex + 2, rest);
                setFocusPosition(focusIndex + 2, 0);
            }
        }
        // A single re-render covers all insertions, then the fragment's image count is refreshed.
        notifyDataSetChanged();
        if (sendFragment != null) {
            sendFragment.updateImageCount();
        }
    }

    /**
     * 在光标处插入表情条目，光标后的文字拆分到新的文本条目
     *
     * @param stickerId
     * @param assetPath
     */
    public void addSticker(String stickerId, String assetPath) {
        // An empty id or asset path is ignored.
        if (TextUtils.isEmpty(stickerId) || TextUtils.isEmpty(assetPath)) {
            return;
        }
        StickerContentItem sticker = new StickerContentItem(stickerId, assetPath);
        // Unlike addImages, there is no range check here; focusIndex must point at an existing
        // text row.
        TextContentItem current = (TextContentItem) items.get(focusIndex);
        TextContentItem rest = new TextContentItem("");
        // The split matches addImages: the text after the cursor moves to a new row placed after
        // the sticker, and the cursor goes to its start.
        if (cursorOffset >= 0 && cursorOffset < current.value.length()) {
            String head = current.value.substring(0, cursorOffset);
            String tail = current.value.substring(cursorOffset);
            current.value = head;
            rest.value = tail;
            rest.editable.insert(0, current.editable, cursorOffset, current.editable.length());
            rest.editable = RichTextUtils.copySpans(rest.editable, TextPlaceholderSpan.class);
            current.editable.delete(cursorOffset, current.editable.length());
        }
        items.add(focusIndex + 1, sticker);
        items.add(focusIndex + 2, rest);
        setFocusPosition(focusIndex + 2, 0);
        notifyDataSetChanged();
    }

    public int getStickerCount() {
        int count = 0;
        if (items != null) {
            for (MultiContentItem item : items) {
                if (item != null && item instanceof StickerContentItem) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isStickerFull() {
        // Ten or more sticker rows count as full.
        return getStickerCount() >= 10;
    }

    /**
     * 移除指定位置的条目，若前后条目均为文本则合并
     *
     * @param position
     * @return 移除的条目数
     */
    private int removeItem(final int position) {
        // Returns how many rows left the list: 1 normally, or 2 when the rows around the removed
        // one merge.
        MultiContentItem item = getItemAt(position);// 获取指定条目

        // An image row is also removed from the fragment's picture grid by its origin path,
        // keeping the grid and the rows in step.
        if (item != null && sendFragment != null && item instanceof ImgContentItem) {
            ImgContentItem imgItem = (ImgContentItem) item;
            String imgPath = imgItem.lvjingImageEntity.origin_img_path;
            sendFragment.getPictureGridView().removePictureByPath(imgPath);
            sendFragment.updateImageCount();
        }

        int count = 1;// 移除的条目数

        // Removing row 0 leaves the cursor at the start of the new first row.
        if (position - 1 < 0) {// 前面没有条目
            items.remove(position);
            setFocusPosition(position, 0);
        } else {// 当不小于0时
            MultiContentItem prev = items.get(position - 1);// 拿到指定条目的上一个条目
            MultiContentItem next = items.size() > position + 1 ? items.get(position + 1) : null;// 拿到下一个条目

            // With ["foo", image, "bar"] and position 1, row 0 becomes "foobar", rows 2 and 1 are
            // removed, the cursor goes to (0, 3), and 2 is returned.
            if (next != null && prev instanceof TextContentItem && next instanceof TextContentItem) {// 条件判断item前后条目是否为TextContentItem,如果是
                int offset = prev.value.length();// prev 条目中的value

                prev.value += next.value;

                ((TextContentItem) prev).editable.append(((TextContentItem) next).editable);
                ((TextContentItem) prev).editable = RichTextUtils.copySpans(((TextContentItem) prev).editable,
                        TextPlaceholderSpan.class);

                /**
                 * 移除已合并到prev的下一条目及指定条目
                 */
                items.remove(position + 1);
                items.remove(position);

                setFocusPosition(position - 1, offset);
                count = 2;
            } else {// 移除指定位置条目
                // Otherwise focus goes to whatever row now sits at this position, with the cursor
                // at 0.
                items.remove(position);;
                setFocusPosition(position, 0);
            }
        }

        return count;
    }

    /**
     * 将指定位置的文本条目合并到上一条文本条目
     *
     * @param position
     */
    private void mergeTextAt(final int position) {
        // Requires position >= 1; a pair that is not text on both sides is left alone.
        MultiContentItem prev = items.get(position - 1);// 拿到MultiContentItem集合中上一个条目
        MultiContentItem next = items.get(position);// 拿到指定位置的条目
        if (!(prev instanceof TextContentItem) || !(next instanceof TextContentItem)) {
            return;
        }

        int offset = prev.value.length();// 上一条目的原始内容长度
        prev.value += next.value;// 合并两个字串

        ((TextContentItem) prev).editable.append(((TextContentItem) next).editable);// 将前面后面条目的原始数据容器做合并
        ((TextContentItem) prev).editable = RichTextUtils.copySpans(((TextContentItem) prev).editable,
                TextPlaceholderSpan.class);

        items.remove(position);

        // The cursor lands at the join: for "ab" + "cd" it is placed at offset 2 of "abcd".
        setFocusPosition(position - 1, offset);
    }

    // 按顺序更新图片条目
    public void updateImages(ArrayList<LvjingImageEntity> entities) {
        // The n-th image row is paired with entities[n]. A deleted entity removes its row, and i--
        // revisits the index because later rows shifted down; other rows take the entity and are
        // uploaded. Image rows beyond the entity count stay as they are.
        int imgIndex = 0;

        for (int i = 0; i < getCount(); i++) {
            MultiContentItem item = getItemAt(i);
            if (item == null || !(item instanceof ImgContentItem)) {
                continue;
            }

            ImgContentItem lcitem = (ImgContentItem) item;
            if (imgIndex >= 0 && imgIndex < entities.size()) {
                LvjingImageEntity entity = entities.get(imgIndex);

                if (entity.deleted) {
                    removeItem(i);

                    i--;
                } else {
                    lcitem.setLvjingImageEntity(entity);
                    UploadManager.getInstance().uploadImage(context, entity);
                }

                imgIndex++;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * 移除不在给定图片集合中的图片条目
     */
    private void removeDeletedImages(ArrayList<LvjingImageEntity> entities) {
        // An image row whose origin path matches no entity is removed, and i-- re-checks the row
        // that moved into its place.
        for (int i = 0; i < getCount(); i++) {
            MultiContentItem item = getItemAt(i);
            if (item == null || !(item instanceof ImgContentItem)) {
                continue;
            }

            ImgContentItem imgItem = (ImgContentItem) item;
            boolean contained = false;
            for (LvjingImageEntity one : entities) {
                // Stops at the first entity with the same origin path.
                contained = one.origin_img_path.equals(imgItem.lvjingImageEntity.origin_img_path);

                if (contained) {
                    break;
                }
            }

            if (!contained) {
                removeItem(i);

                i--;
            }
        }
    }

    /**
     * 从图片集合中检测是否符合item条目
     *
     * @param imgEntity
     * @param items
     * @return
     */
    private boolean containsImage(LvjingImageEntity imgEntity, ArrayList<ImgContentItem> items) {
        // A linear search by origin path, used by addImages to skip images that are already
        // present.
        for (ImgContentItem item : items) {
            if (imgEntity.origin_img_path.equals(item.lvjingImageEntity.origin_img_path)) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<ImgContentItem> getImageItems() {
        // A new list in row order; the rows themselves are the same objects held in items.
        ArrayList<ImgContentItem> items = new ArrayList<>();
        //遍历adapter视图中的item
        for (int i = 0; i < getCount(); i++) {
            MultiContentItem item = getItemAt(i);
            if (item == null || !(item instanceof ImgContentItem)) {
                continue;
            }

            items.add((ImgContentItem) item);
        }

        return items;
    }

    /**
     * Builds the entities in row order and, as a side effect, sets imageIndex to the ordinal of
     * the image at positon: for rows [text, image, text, image] and positon 3, imageIndex becomes
     * 1. A row without an entity gets a new one built from its value.
     */
    public ArrayList<LvjingImageEntity> getImageEntities(int positon) {
        ArrayList<LvjingImageEntity> entities = new ArrayList<>();
        int i = 0;
        for (int index = 0; index < getCount(); index++) {
            MultiContentItem item = getItemAt(index);
            if (item == null || !(item instanceof ImgContentItem)) {
                continue;
            }
            if (index == positon) {
                imageIndex = i;
            }
            i++;
            ImgContentItem igmItem = (ImgContentItem) item;
            if (igmItem.lvjingImageEntity != null) {
                entities.add(igmItem.lvjingImageEntity);
            } else {
                entities.add(new LvjingImageEntity(item.value, ""));
            }
        }

        return entities;
    }

    /**
     * Returns the preferred values of the images in the snapshot, in row order.
     */
    public ArrayList<String> getBackupImageValues() {
        ArrayList<String> values = new ArrayList<>();
        if (backupItems == null) {
            return values;
        }

        // Loops over the backup list, which holds the rows as they were at lockImages.
        for (int i = 0; i < backupItems.size(); i++) {
            MultiContentItem item = backupItems.get(i);
            if (item instanceof ImgContentItem) {
                values.add(((ImgContentItem) item).getPreferedValue());
            }
        }

        return values;
    }

    /**
     * The row list is snapshotted before the current entities are locked, so the backup getters
     * see the rows as they were at this call.
     */
    public ArrayList<LvjingImageEntity> lockImages() {
        backupItems = (ArrayList<MultiContentItem>) items.clone();

        ArrayList<LvjingImageEntity> entities = getImageEntities(0);

        for (LvjingImageEntity lie : entities) {
            lie.lock();
        }

        return entities;
    }

    /**
     * Drops the snapshot before unlocking the current entities.
     */
    public void unlockImages() {
        backupItems = null;

        ArrayList<LvjingImageEntity> entities = getImageEntities(0);

        for (LvjingImageEntity lie : entities) {
            lie.unlock();
        }
    }

    /**
     * The length is measured by UrlSigner.getDisplayLength on the trimmed text of the text rows.
     */
    public int getPostLength() {
        return UrlSigner.getDisplayLength(getPostText());
    }

    /**
     * Only text rows contribute; image and sticker rows are skipped.
     */
    public String getPostText() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < getCount(); i++) {
            MultiContentItem item = getItemAt(i);
            if (item == null || !(item instanceof TextContentItem)) {
                continue;
            }

            sb.append(item.getPostValue());
        }

        return sb.toString().trim();
    }

    /**
     * Unlike getPostText, every backup row contributes, images included. If the text ends with an
     * image, the whitespace just before the last "[img]" is removed: "hi \n[img]a[/img]" becomes
     * "hi[img]a[/img]". Deletion walks backward, so earlier indices stay aligned, and index 0 is
     * never removed.
     */
    public String getBackupPostText() {
        if (backupItems == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (MultiContentItem item : backupItems) {
            sb.append(item.getPostValue());
        }

        String value = sb.toString();
        value = value.trim();

        StringBuilder sb2 = new StringBuilder(value);

        // 去掉最后一张图片前的空白字符
        if (value.endsWith("[/img]")) {
            int lastImgIndex = value.lastIndexOf("[img]");
            while (--lastImgIndex > 0 && (value.charAt(lastImgIndex) <= ' ')) {
                sb2.deleteCharAt(lastImgIndex);
            }
        }

        return sb2.toString();
    }

    /**
     * Every row contributes its draft value, with no trimming.
     */
    public String getDraftText() {
        StringBuilder sb = new StringBuilder();

        for (MultiContentItem item : items) {
            sb.append(item.getDraftValue());
        }

        return sb.toString();
    }

    public void saveDrafts() {
        for (MultiContentItem item : items) {
            item.onSaveDraft();
        }
    }

    public void clearDraftCache() {
        // Deletes every stored image record through LvjingImageDao.
        LvjingImageDao.getInstance().deleteAll();
    }

    public boolean loadFromText(String postedText) {
        if (TextUtils.isEmpty(postedText)) {
            return false;
        }

        // Loads only when the post holds at most one row with empty draft text, or when the image
        // row count differs from the grid's picture count; otherwise, or for empty or unparsable
        // text, it returns false.
        if ((getCount() <= 1 && getDraftText().length() <= 0) || getImageItems().size() != sendFragment.getPictureGridView().getPicturePaths().size()) {// 内容容器只有一条
            ArrayList<MultiContentItem> icis = TextFormatUtils.parseContentItems(postedText, false);// 解析转义富文本
            if (icis == null || icis.size() == 0) {
                return false;
            }
            clearDraftCache();
            items.clear();// 清除编辑框容器原始数据
            MultiContentItem prevItem = null;// 前置条目容器
            ArrayList<String> imgPaths = new ArrayList<>();
            ArrayList<String> thumbPaths = new ArrayList<>();
            ArrayList<LvjingImageEntity> entities = new ArrayList<>();// 条目容器
            for (int i = 0, size = icis.size(); i < size; i++) {
                MultiContentItem item = icis.get(i);
                if (item instanceof ImgContentItem) {// 分图片和非图片条目
                    ImgContentItem iitem = (ImgContentItem) item;
                    // An empty text row is added before an image that comes first or follows
                    // another image, and after an image that is the last parsed item. Parsed
                    // [img1, img2] becomes ["", img1, "", img2, ""].
                    if (prevItem == null || prevItem instanceof ImgContentItem) {
                        TextContentItem titem = new TextContentItem("");
                        items.add(titem);
                    }
                    items.add(iitem);

                    if (i == size - 1) {
                        TextContentItem titem = new TextContentItem("");
                        items.add(titem);
                    }

                    // In anonymous mode each image entity is reset before it is uploaded.
                    if (PostEditActivity.isAnonymous) {
                        iitem.lvjingImageEntity.reset();
                    }
                    UploadManager.getInstance().uploadImage(context, iitem.lvjingImageEntity);
                    imgPaths.add(iitem.lvjingImageEntity.origin_img_path);
                    thumbPaths.add(iitem.lvjingImageEntity.origin_thumb_img_path);
                    entities.add(iitem.lvjingImageEntity);
                } else if (item instanceof StickerContentItem) {
                    StickerContentItem sitem = (StickerContentItem) item;
                    // Stickers get the same padding rule, but they check only against a preceding
                    // sticker, not a preceding image.
                    if (prevItem == null || prevItem instanceof StickerContentItem) {
                        TextContentItem titem = new TextContentItem();
                        items.add(titem);
                    }
                    items.add(sitem);

                    if (i == size - 1) {
                        TextContentItem titem = new TextContentItem();
                        items.add(titem);
                    }
                } else {
                    ((TextContentItem) item).editable.insert(0, item.value);
                    items.add(item);
                }

                prevItem = item;
            }
            int size = items.size();
            // The cursor goes to the end (-1) of the last row, or to (0, 0) when no rows were
            // produced.
            setFocusPosition(size > 0 ? size - 1 : 0, size > 0 ? -1 : 0);// 通过if选择下标
            // The grid receives thumbnails, originals and entities in parsed order, then the image
            // count is refreshed.
            sendFragment.getPictureGridView().setPictures(thumbPaths, imgPaths);
            sendFragment.getPictureGridView().setLvjingImgList(entities);
            sendFragment.updateImageCount();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces all rows with one text row holding the given text, with the cursor at its end and
     * keepFocus on.
     */
    public void resetToText(String postText) {
        items.clear();// 清除适配器数据
        TextContentItem item = new TextContentItem(postText);
        items.add(item);// 集合添加单个item

        setFocusPosition(0, postText.length());
        keepFocus = true;

        notifyDataSetChanged();
    }

    /**
     * With keepFocus false, the list is left empty and the cursor reset to (0, 0); with true, it
     * becomes one text row holding the content, and null counts as empty.
     */
    public void resetContent(String postContent, boolean keepFocus) {
        clearDraftCache();

        items.clear();
        if (keepFocus) {
            resetToText(postContent == null ? "" : postContent);
        } else {
            setFocusPosition(0, 0);
        }

        this.keepFocus = keepFocus;

        notifyDataSetChanged();
    }

    /**
     * 容器ViewHolder
     */
    private static class ViewHolder {
        /**
         * Row views looked up once per inflation; getView clears editText on recycled holders, and
         * adjustLastItemHeight checks for that.
         */
        public MultiPostEditText editText;
        SimpleDraweeView stickerView;
        MultiPostImageView imageView;
        ImageView menuIcon;
        ImageView deleteIcon;
        public ViewGroup imageLayout;
    }
}
