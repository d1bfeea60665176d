/*
 * A dialog anchored to the bottom of the screen that lists report reasons. The constructor
 * inflates the layout and wires the list adapter. setReasons fills the list, and the optional
 * addHeader and setCancelText calls then add a title row and a footer button; each returns the
 * sheet for chaining. onCreate applies the window settings on first show, and tapping a row that
 * is not a header dismisses the dialog and hands that reason to the listener.
 */
package cn.j.guang.ui.view.pop;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.talrolor.guang.ui.adapter.ItemAdapter;
import cn.talrolor.guang.ui.adapter.itemview.BaseItemView;
import cn.talrolor.guang.ui.adapter.itemview.ItemViewProvider;
import cn.j.hers.business.model.ReportReason;

import java.util.ArrayList;
import java.util.List;

public class ActionSheet extends Dialog {
	private ListView listView;
	private ViewGroup rootView;
	private ReasonListener reasonListener;
	private ItemAdapter<ReportReason, ReportItemView>  adapter;
	/**
	 * The dialog is dismissed before the listener runs, and with no listener set a tap only closes
	 * the sheet.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ReportReason reason = adapter.getItem(position);
			// header rows are not selectable
			if (reason.uiType == ReportReason.TYPE_HEADER) {
				return;
			}
			dismiss();
			if (reasonListener != null) {
				reasonListener.onReasonSelected(reason);
			}
		}
	};

	public static interface ReasonListener{
		public void onReasonSelected(ReportReason reason);
	}
	public ActionSheet setReasonListener(ReasonListener listener) {
		reasonListener = listener;
		return this;
	}
	public ActionSheet(Context context) {
		// Theme 0 lets Dialog fall back to the default dialog theme of the context.
		this(context, 0);
	}

	public ActionSheet(Context context, int theme) {
		super(context, theme);
		// Views and adapter are built here rather than in onCreate, so setReasons, addHeader and
		// setCancelText work before the dialog is ever shown.
		initViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must precede setContentView, which is why both sit at the top of
		// setupWindow.
		setupWindow();
	}

	private void setupWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootView);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		Window w = getWindow();
		// Full width with wrap-content height plus bottom gravity makes a sheet along the lower
		// edge; the transparent window background leaves only the layout's own drawing visible.
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		w.setGravity(Gravity.BOTTOM);
		w.setBackgroundDrawableResource(android.R.color.transparent);
		w.setWindowAnimations(R.style.BottomDialogAnimation);
	}
	private void initViews() {
		rootView = createContentView();
		this.listView = (ListView) rootView.findViewById(R.id.actionsheet_listview);
		// The adapter starts empty; the provider returns a new ReportItemView whenever the adapter
		// asks for a row view.
		adapter = new ItemAdapter<ReportReason, ReportItemView>(getContext(), new ArrayList<ReportReason>(), new ItemViewProvider() {
			@Override
			public BaseItemView getItemView() {
				return new ReportItemView();
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
	}
	public ActionSheet setReasons(final List<ReportReason> reasons){
		// A null list is ignored and the current rows stay as they were.
		if (reasons == null || adapter == null) {
			return this;
		}
		adapter.replaceAll(reasons);
		adapter.notifyDataSetChanged();
		return this;
	}
	private ViewGroup createContentView() {
		return (ViewGroup) LayoutInflater.from(this.getContext()).inflate(R.layout.actionsheet, null);
	}
	// the reasons have to be set first, otherwise this throws
	public ActionSheet addHeader(String headerTitle){
		// Throws unless reasons were set, so the header can only be placed before an existing
		// list.
		if (listView == null || adapter == null || adapter.isDataNull()) {
			throw new IllegalArgumentException();
		}
		// The header is a ReportReason with TYPE_HEADER, which both the click listener and
		// bindData check to treat it differently.
		adapter.addFirst(new ReportReason(ReportReason.TYPE_HEADER, headerTitle));
		adapter.notifyDataSetChanged();
		return this;
	}
	public ActionSheet setCancelText(final String cancelText){
		// Empty or null cancel text is rejected as well, besides the same reasons-first rule as
		// addHeader.
		if (listView == null || adapter == null || adapter.isDataNull()  || TextUtils.isEmpty(cancelText)) {
			throw new IllegalArgumentException();
		}
		final View cancelButton = rootView.findViewById(R.id.actionsheet_footer);
		cancelButton.setVisibility(View.VISIBLE);
		((TextView)cancelButton.findViewById(R.id.actionsheet_footer_cancel)).setText(cancelText);
		// The footer only dismisses; it never calls the reason listener.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return this;
	}

	/**
	 * Row view that styles a reason either as a grey 15sp header or as a normal 17sp item.
	 */
	public static class ReportItemView extends BaseItemView<ReportReason> {
		private TextView titleView;
		private View divider;
		@Override
		public void initViews(View parentView, int viewType) {
			titleView = (TextView) parentView.findViewById(R.id.actionsheet_item_btn);
			divider = parentView.findViewById(R.id.actionsheet_item_line);
		}


		@Override
		public void bindData(Context context, ReportReason r, int index, int itemCount) {
			// resources
			Resources resource = context.getResources();
			// The layout params are changed in place, and both branches set height, colour and
			// size, so a recycled row never keeps the other style.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();
			if (r.uiType == ReportReason.TYPE_HEADER) {
				params.height = resource.getDimensionPixelOffset(R.dimen.actionsheet_header_height);
				titleView.setTextColor(resource.getColor(R.color.grey_txt));
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}else {
				params.height = resource.getDimensionPixelOffset(R.dimen.actionsheet_item_height);
				titleView.setTextColor(resource.getColor(R.color.actoinsheet_txt_color));
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			}
			// Null content is shown as an empty label.
			titleView.setText(r.content ==null?"":r.content);


			// hide the divider on the last item
			if (index + 1 >= this.getPosition()) {
				divider.setVisibility(View.GONE);
			}else {
				divider.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View createView(LayoutInflater inflater, int index) {
			return inflater.inflate(R.layout.actionsheet_item, null);
		}
	}
}
