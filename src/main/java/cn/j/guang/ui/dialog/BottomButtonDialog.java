/*
 * Builds a dialog anchored to the bottom of the screen, into which callers add full-width outlined
 * buttons one at a time. The constructor inflates the layout, finds the LinearLayout that receives
 * the buttons, sets bottom gravity and the slide animation, and prepares the layout params and
 * vertical padding. addButton applies those to each new button in call order, so buttons stack top
 * to bottom in the order they are added.
 */
package cn.j.guang.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.j.guang.R;

public class BottomButtonDialog extends Dialog {
    LinearLayout rootView;
    /**
     * A single params object is shared by every added button, so all buttons get the same full
     * width and top margin.
     */
    LinearLayout.LayoutParams buttonParams;
    int buttonPadding ;
    public BottomButtonDialog(Context context) {
        super(context, R.style.BottomDialog);
        setupWindow(context);
    }

    private void setupWindow(Context context) {
        View view=LayoutInflater.from(context).inflate(R.layout.bottom_dialog_layout, null);
        setContentView(view,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView=(LinearLayout)view.findViewById(R.id.root_view);
        Window dialogWindow = getWindow();
        dialogWindow.setWindowAnimations(R.style.BottomDialogAnimation);
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        buttonParams=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin separates each button from the one above it, and the first button from
        // the top of the container.
        buttonParams.topMargin=(int)(context.getResources().getDimension(R.dimen.common_normal_margin));
        buttonPadding=(int)getContext().getResources().getDimension(R.dimen.common_xlarge_margin);
    }
    
    /**
     * colorRes is a colour resource id and is used only for the rounded outline; the text is
     * always white_normal. A null text leaves the button unlabeled. Nothing is added when the
     * layout has no view with id root_view.
     */
    public void addButton(int colorRes,String text,View.OnClickListener clickL){
        if(rootView!=null){
            int color=getContext().getResources().getColor(colorRes);
            Button btn=new Button(getContext());
            // Each button gets its own GradientDrawable with a corner radius and a stroke in the
            // given colour. No fill colour is set here.
            GradientDrawable shap=new GradientDrawable();
            shap.setCornerRadius(getContext().getResources().getDimension(R.dimen.button_radius));
            shap.setStroke((int)getContext().getResources().getDimension(R.dimen.stroke_width_button_report_diglog), color);
            btn.setBackgroundDrawable(shap);
            if(text!=null){
                btn.setText(text);
            }
            btn.setTextColor(getContext().getResources().getColor(R.color.white_normal));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textsize_normal));
            btn.setOnClickListener(clickL);
            // Only vertical padding is set; the horizontal padding is zero.
            btn.setPadding(0, buttonPadding, 0, buttonPadding);
            rootView.addView(btn,buttonParams);
        }
    }
}
