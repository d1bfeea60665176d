/*
 * Shows up to twelve vote options in one inflated layout, either as clickable option buttons
 * before voting or as colored progress bars with percentages after voting. At construction the
 * twelve slots are looked up once and kept in a map keyed 1 to 12, and each button is tagged with
 * its 1-based slot. bindOptions fills the slots. It stores the options list that the button click
 * handler later indexes, marks the chosen option, and picks bar colors from one of two
 * twelve-color palettes loaded from resources when the class loads. A click marks its option as
 * clicked and not yet animated before calling the listener, so the next result bind animates the
 * bars.
 */
package cn.j.guang.ui.view.post;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.widget.ProgressRelativeLayout;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.post.VoteOption;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * <p>
 * 投票LinearLayout
 * </p>
 */
public class VoteOptionLinearLayout extends LinearLayout {
    /**
     * Receives option clicks; while it is null, taps are ignored and the tapped option is not
     * marked.
     */
    private OnVoteOptionClickListener optionClickListener;

    public void setVoteOptionClickListener(OnVoteOptionClickListener onVoteOptionClickListener) {
        this.optionClickListener = onVoteOptionClickListener;
    }

    public OnVoteOptionClickListener getVoteOptionClickListener() {
        return optionClickListener;
    }

    /**
     * Delegates to the two-argument constructor, so initViews runs here too.
     */
    public VoteOptionLinearLayout(Context context) {
        this(context, null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public VoteOptionLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public VoteOptionLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Slot views keyed by 1-based position, replaced by createHolders during construction; the
     * insertion order 1 to 12 is the order in which bindOptions fills the slots.
     */
    private LinkedHashMap<Integer, OptionHolder> holders = new LinkedHashMap<Integer, OptionHolder>();
    /**
     * Set by bindOptions; optionClick reads it by slot position minus one.
     */
    private List<VoteOption> options;// 每个投票选项的数据（投票前一栏为选项，投票后一栏为投票结果,百分比，颜色）

    //2乘12的二维数组
    public static int progressColors[][] = new int[2][12];

    static {
        // Fills both palettes once when the class is loaded, using the application instance's
        // resources; rows 0 and 1 are the two palettes and columns 0 to 11 are the colors that
        // randomColors draws from.
        Resources res = JcnApplication.getInstance().getResources();

        progressColors[0][0] = res.getColor(R.color.vote_progress_11);
        progressColors[0][1] = res.getColor(R.color.vote_progress_12);
        progressColors[0][2] = res.getColor(R.color.vote_progress_13);
        progressColors[0][3] = res.getColor(R.color.vote_progress_14);
        progressColors[0][4] = res.getColor(R.color.vote_progress_15);
        progressColors[0][5] = res.getColor(R.color.vote_progress_16);
        progressColors[0][6] = res.getColor(R.color.vote_progress_17);
        progressColors[0][7] = res.getColor(R.color.vote_progress_18);
        progressColors[0][8] = res.getColor(R.color.vote_progress_19);
        progressColors[0][9] = res.getColor(R.color.vote_progress_110);
        progressColors[0][10] = res.getColor(R.color.vote_progress_111);
        progressColors[0][11] = res.getColor(R.color.vote_progress_112);

        progressColors[1][0] = res.getColor(R.color.vote_progress_21);
        progressColors[1][1] = res.getColor(R.color.vote_progress_22);
        progressColors[1][2] = res.getColor(R.color.vote_progress_23);
        progressColors[1][3] = res.getColor(R.color.vote_progress_24);
        progressColors[1][4] = res.getColor(R.color.vote_progress_25);
        progressColors[1][5] = res.getColor(R.color.vote_progress_26);
        progressColors[1][6] = res.getColor(R.color.vote_progress_27);
        progressColors[1][7] = res.getColor(R.color.vote_progress_28);
        progressColors[1][8] = res.getColor(R.color.vote_progress_29);
        progressColors[1][9] = res.getColor(R.color.vote_progress_210);
        progressColors[1][10] = res.getColor(R.color.vote_progress_211);
        progressColors[1][11] = res.getColor(R.color.vote_progress_212);

    }

    /**
     * Acts only while a listener is set. pos turns the 1-based slot tag into the list index, e.g.
     * the third button has position 3 and reads options.get(2).
     */
    private OnClickListener optionClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (optionClickListener != null) {
                ViewTag viewTag = (ViewTag) v.getTag();
                int pos = viewTag.position - 1;
                if (!StringFormatUtils.isListEmpty(options)) {
                    VoteOption voteOption = options.get(pos);
                    voteOption.setIsClick(true);
                    // Clearing the played flag makes hasPendingAnim true on the next bindOptions,
                    // so the result bars animate after this vote.
                    voteOption.setIsPlayAnim(false);
                }
                // optionId is the one written by bindOption; it stays 0 for a slot that was never
                // bound in option mode.
                optionClickListener.onOptionClick(v, viewTag.optionId, pos);
            }
        }
    };

    /**
     * Inflates the twelve-slot layout without a parent, adds it as this layout's child, then
     * builds the holders from it.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.groups_voteoption_layout, null);
        this.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        holders = createHolders(view);
    }

    /**
     * For each numbered slot 1 to 12, looks up the bar, button and percent text, and keys the
     * holder by that number. Each button gets a ViewTag with its slot position and option id 0;
     * bindOption fills in the real id later.
     */
    private LinkedHashMap<Integer, OptionHolder> createHolders(RelativeLayout container) {
        LinkedHashMap<Integer, OptionHolder> holders = new LinkedHashMap<Integer, OptionHolder>();

        ProgressRelativeLayout bar1 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar1);
        Button button1 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname1);
        TextView percent1 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper1);
        holders.put(1, new OptionHolder(bar1, button1, percent1));


        button1.setTag(new ViewTag(1, 0));

        ProgressRelativeLayout bar2 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar2);
        Button button2 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname2);
        TextView percent2 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper2);
        holders.put(2, new OptionHolder(bar2, button2, percent2));

        button2.setTag(new ViewTag(2, 0));

        ProgressRelativeLayout bar3 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar3);
        Button button3 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname3);
        TextView percent3 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper3);
        holders.put(3, new OptionHolder(bar3, button3, percent3));

        button3.setTag(new ViewTag(3, 0));

        ProgressRelativeLayout bar4 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar4);
        Button button4 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname4);
        TextView percent4 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper4);
        holders.put(4, new OptionHolder(bar4, button4, percent4));

        button4.setTag(new ViewTag(4, 0));

        ProgressRelativeLayout bar5 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar5);
        Button button5 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname5);
        TextView percent5 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper5);
        holders.put(5, new OptionHolder(bar5, button5, percent5));

        button5.setTag(new ViewTag(5, 0));

        ProgressRelativeLayout bar6 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar6);
        Button button6 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname6);
        TextView percent6 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper6);
        holders.put(6, new OptionHolder(bar6, button6, percent6));

        button6.setTag(new ViewTag(6, 0));

        ProgressRelativeLayout bar7 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar7);
        Button button7 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname7);
        TextView percent7 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper7);
        holders.put(7, new OptionHolder(bar7, button7, percent7));

        button7.setTag(new ViewTag(7, 0));

        ProgressRelativeLayout bar8 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar8);
        Button button8 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname8);
        TextView percent8 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper8);
        holders.put(8, new OptionHolder(bar8, button8, percent8));

        button8.setTag(new ViewTag(8, 0));

        ProgressRelativeLayout bar9 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar9);
        Button button9 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname9);
        TextView percent9 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper9);
        holders.put(9, new OptionHolder(bar9, button9, percent9));

        button9.setTag(new ViewTag(9, 0));

        ProgressRelativeLayout bar10 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar10);
        Button button10 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname10);
        TextView percent10 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper10);
        holders.put(10, new OptionHolder(bar10, button10, percent10));

        button10.setTag(new ViewTag(10, 0));

        ProgressRelativeLayout bar11 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar11);
        Button button11 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname11);
        TextView percent11 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper11);
        holders.put(11, new OptionHolder(bar11, button11, percent11));

        button11.setTag(new ViewTag(11, 0));

        ProgressRelativeLayout bar12 = (ProgressRelativeLayout) container
                .findViewById(R.id.groups_voteoption_listitem_probar12);
        Button button12 = (Button) container.findViewById(R.id.groups_voteoption_listitem_btnname12);
        TextView percent12 = (TextView) container.findViewById(R.id.groups_voteoption_listitem_txtper12);
        holders.put(12, new OptionHolder(bar12, button12, percent12));

        button12.setTag(new ViewTag(12, 0));

        return holders;
    }

    /**
     * 设置选项
     */
    public void bindOptions(List<VoteOption> options, boolean isPlayAnim, int clickOptionId) {
        // Binds options to slots in list order: with isPlayAnim true each slot shows a result bar,
        // otherwise a clickable option button, and slots past the list size are hidden. An empty
        // list returns early and leaves the slots as they were.
        if (holders == null) return;
        if (StringFormatUtils.isListEmpty(options)) return;
        // Only twelve slots exist, so extra options are dropped; subList is a view backed by the
        // caller's list.
        if (options.size() > 12) {
            options = options.subList(0, 12);
        }

        markClickedOption(options, clickOptionId);
        // If any option has not yet played its animation, every result bar in this bind animates,
        // not only the new ones.
        boolean hasPendingAnim = hasPendingAnim(options);
        // Twelve distinct colors in shuffled order from one palette, plus that palette's color 0
        // appended at the end, thirteen in all. At most twelve options take from it, so the list
        // cannot run empty.
        LinkedList<Integer> colors = randomColors(0, 11, 12);

        this.options = options;
        int opCount = options.size();
        int i = 0;
        for (Map.Entry<Integer, OptionHolder> entry : holders.entrySet()) {
            OptionHolder holder = entry.getValue();
            if (i >= opCount) {
                holder.hide();
            } else {
                VoteOption votePrice = options.get(i);

                if (isPlayAnim) {
                    // An option keeps the color it got in an earlier bind, so its bar does not
                    // change color when rebound.
                    if (votePrice.isExistProgressColor()) {
                        holder.bindResult(votePrice, votePrice.getColor(), hasPendingAnim);
                    } else {
                        if (votePrice.isClick()) {
                            // Clicked options take from the end, so the first clicked option gets
                            // the appended palette color 0, and unclicked ones take shuffled
                            // colors from the front. E.g. with options A (clicked) and B, A gets
                            // palette color 0 and B the first shuffled color. Color 0 also sits
                            // once in the shuffled part, so an unclicked option can share it.
                            int c = colors.removeLast();
                            votePrice.setColor(c);
                            holder.bindResult(votePrice, c, hasPendingAnim);
                        } else {
                            int c = colors.removeFirst();
                            votePrice.setColor(c);
                            holder.bindResult(votePrice, c, hasPendingAnim);
                        }
                    }
                    // In result mode the chosen option's button text uses one color and every
                    // other option a second color.
                    holder.setButtonTextColor(ActivityUtils.getColor(getContext(),
                            votePrice.isClick() ? R.color.common_font_color : R.color.divider_land_lord_bottom));
                } else {
                    // Option mode resets the slot to a plain button wired to optionClick and
                    // records the option id in the button's tag.
                    holder.bindOption(options.get(i));
                    holder.setButtonTextColor(ActivityUtils.getColor(getContext(), R.color.groupdetail_item_clique_txt));
                }
                // i advances only for bound slots; once it reaches the option count, every later
                // slot is hidden.
                i++;
            }
        }
    }

    /**
     * Sets the clicked flag on every option whose id equals clickOptionId. Flags set earlier are
     * not cleared here, so several options can end up clicked.
     */
    private void markClickedOption(List<VoteOption> options, int clickOptionId) {
        for (VoteOption voteOption : options) {
            if (clickOptionId == voteOption.id) {
                voteOption.setIsClick(true);
            }
        }
    }

    /**
     * True as soon as one option has not played its animation; false only when all of them have.
     */
    private boolean hasPendingAnim(List<VoteOption> options) {
        for (VoteOption voteOption : options) {
            if (!voteOption.isPlayAnim()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The three views of one slot, switched between result mode, option mode and hidden.
     */
    private class OptionHolder {
        ProgressRelativeLayout progressBar;
        Button button;
        TextView percentText;

        public OptionHolder(ProgressRelativeLayout progressBar, Button button, TextView percentText) {
            this.progressBar = progressBar;
            this.button = button;
            this.percentText = percentText;
        }

        /**
         * Result mode shows the percent string as given plus a percent sign, removes the click
         * listener so the slot cannot be voted again, and fills the bar to that string's int
         * value. E.g. "35" shows 35% and sets or animates the bar to 35.
         */
        public void bindResult(VoteOption votePrice, int color, boolean isPlayAnim) {
            int precent = 0;

            percentText.setVisibility(VISIBLE);
            percentText.setText(votePrice.optionVotePercent + "%");

            button.setVisibility(VISIBLE);
            button.setOnClickListener(null);
            button.setText(votePrice.optionText);

            progressBar.setVisibility(VISIBLE);
            // Resetting to 0 before animateProgress makes the animation start from empty rather
            // than from the previous value.
            progressBar.setProgress(0);
            progressBar.setColor(color);

            // A value that does not parse as an int, such as one with a decimal point, leaves the
            // bar at 0 while the text still shows the raw string.
            try {
                precent = Integer.parseInt(votePrice.optionVotePercent);
            } catch (NumberFormatException e) {
                Logger.log("VOTE", "java.lang.NumberFormatException: Invalid int: \"*,**\"");
            }

            if (isPlayAnim) {
                progressBar.animateProgress(precent);
                // Recording that this option has animated lets a later bind skip the animation
                // when nothing new is pending.
                votePrice.setIsPlayAnim(true);
            } else {
                progressBar.setProgress(precent);
            }
        }

        public void setButtonTextColor(int color) {
            button.setTextColor(color);
        }

        /**
         * Option mode hides the result views and reuses the button's existing ViewTag, so the
         * 1-based position stays and only the option id changes.
         */
        public void bindOption(VoteOption votePrice) {
            // 重置progressBar
            progressBar.setVisibility(GONE);
            percentText.setVisibility(GONE);
            button.setVisibility(VISIBLE);
            button.setOnClickListener(optionClick);

            button.setText(votePrice.optionText);
            ViewTag viewTag = (ViewTag) button.getTag();
            viewTag.optionId = votePrice.id;
            button.setTag(viewTag);
        }

        /**
         * Used for slots beyond the option count; dropping the listener stops a hidden slot from
         * reporting a click.
         */
        public void hide() {
            progressBar.setVisibility(GONE);
            percentText.setVisibility(GONE);
            button.setVisibility(GONE);
            button.setOnClickListener(null);
        }
    }

    /**
     * Carried on each slot button: the fixed 1-based slot position and the id of the option bound
     * there.
     */
    private class ViewTag {
        public ViewTag(int position, int optionId) {
            this.position = position;
            this.optionId = optionId;
        }

        // positon (start from 1)
        public int position;
        public int optionId;
    }

    /**
     * 投票选项按钮点击监听回调
     */
    public interface OnVoteOptionClickListener {
        /**
         * buttonId receives the bound option's id, and poisiton receives the 0-based index into
         * the bound list.
         */
        void onOptionClick(View v, int buttonId, int poisiton);
    }

    /**
     * Method randomDistinct
     * <p/>
     * 给定范围随机生成一个不重复的序列.
     *
     * @param low, 序列下限
     * @param high,序列上限
     * @param size,序列大小
     * @return int[] 序列数组
     */
    public int[] randomDistinct(int low, int high, int size) {
        // Partial Fisher-Yates draw of size distinct values from low to high. Returns null when
        // the range is reversed or holds fewer than size values.
        int range = high - low + 1;
        if (high < low || size > range) {
            return null;
        }
        int src[] = new int[range];
        for (int i = low; i < low + range; i++) {
            src[i - low] = i;
        }
        int dest[] = new int[size];
        Random rnd = new Random();
        int index = -1;
        for (int i = 0; i < dest.length; i++) {
            // The remainder lies between -(range-1) and range-1, so its absolute value is a valid
            // index among the first range entries.
            index = Math.abs(rnd.nextInt() % range); // 随机位置
            dest[i] = src[index]; // 放入目标数组
            // Moving the last unpicked entry into the used slot and shrinking range keeps every
            // unpicked value in the first range entries. E.g. with range 12 and index 5, dest gets
            // 5, src[5] becomes 11, and the next draw uses indices 0 to 10.
            src[index] = src[range - 1]; // 把最后一个元素换到index位上，准备第2次随机，从0到range-2中选出下一个随机数
            range--;
        }
        return dest;
    }

    /**
     * Returns size colors in random order from one palette chosen per call, followed by that
     * palette's color 0. low to high must fit within the palette's twelve columns.
     */
    public LinkedList<Integer> randomColors(int low, int high, int size) {
        int[] distinctResult = randomDistinct(low, high, size);
        LinkedList<Integer> result = new LinkedList<Integer>();

        // Math.random() is below 1, so this is 0 or 1, one of the two palette rows.
        int palette = (int) (Math.random() * 2);

        for (int i = 0; i < size; i++) {
            result.add(progressColors[palette][distinctResult[i]]);
        }

        result.add(progressColors[palette][0]);

        return result;
    }
}
