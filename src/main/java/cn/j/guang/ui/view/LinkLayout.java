/*
 * Shows a list of tappable link rows, one per LinkModel, each inflated from a row layout with an
 * icon, a nav image and an underlined, shortened title. Tapping a row passes that row's model to
 * the registered OnLinkItemClickListener. Unless displayMode is 1 or no expand drawable is set,
 * only the first row is shown and its nav image becomes an expand button. Clicking that button
 * reveals the other rows and clears expandDrawable, so later calls to setLayoutDatas show every
 * row at once. Setting the same list again leaves the existing rows alone.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkLayout extends LinearLayout {
	
	/**
	 * linkModels and linkViews are kept index-aligned: row i in linkViews was built from model i.
	 */
	private List<LinkModel> linkModels;
	private List<ViewGroup> linkViews;
	/**
	 * 界面显示的行高
	 */
	private int itemHeight;
	
	private int displayMode; //1 完全显示  
	
	private int textPaddingLeft;
	private Drawable iconDrawable;
	private Drawable navDrawable;
	private Drawable expandDrawable;
	private OnLinkItemClickListener linkItemClickListener;
	
	/**
	 * Reveals the collapsed rows. With expandDrawable cleared, setFirstLinkViewProperties(true)
	 * hides the nav image and puts the ">" back on the first row's text.
	 */
	private OnClickListener expandClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			expandDrawable = null;			 //一旦点击展开 expandDrawable=null ;则不显示展开按钮了
			setFirstLinkViewProperties(true);
			for (int i = 1; i < getLinkViews().size(); i++) {
				getLinkViews().get(i).setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Each row's tag is the LinkModel set in createLinkItemView, so the cast recovers the clicked
	 * row's data.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(linkItemClickListener != null){
				linkItemClickListener.onLinkItemClick( (LinkModel) v.getTag());
			}
		}
	};
	
	public LinkLayout(Context context) {
		this(context, null);
	}

	public LinkLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinkLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}
	
	public void setLinkItemClickLinstener(OnLinkItemClickListener listener){
		this.linkItemClickListener=listener;
	}
	
	public OnLinkItemClickListener getLinkItemClickLinstener(){
		return linkItemClickListener;
	}
	
	private List<LinkModel> getLinkModels() {
		if(linkModels == null) {
			linkModels = new ArrayList<LinkModel>();
		}
		return linkModels;
	}
	
	private List<ViewGroup> getLinkViews() {
		if(linkViews == null) {
			linkViews = new ArrayList<ViewGroup>();
		}
		return linkViews;
	}
	
	private ViewGroup addLinkView(ViewGroup view) {
		getLinkViews().add(view);
		return view;
	}
	
	/**
	 * Without attrs, every drawable stays null and every size stays 0, and nothing is thrown. With
	 * attrs, the icon and nav drawables are required; if either is missing, an
	 * IllegalArgumentException is thrown.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if(attrs == null){
			return ;
		}
		// attribute indices within R.styleable.LinkLayout
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinkLayout);
		iconDrawable = a.getDrawable(1);
		navDrawable = a.getDrawable(2);
		expandDrawable = a.getDrawable(4);
		
		displayMode = a.getInt(3, 0);
		itemHeight = a.getDimensionPixelOffset(0, 0);
		textPaddingLeft = a.getDimensionPixelOffset(5, 0);
		if(iconDrawable == null || navDrawable == null) {
			throw new IllegalArgumentException();
		}
		a.recycle();
	}
	
	
	/**
	 * Only direct children of the inflated row are matched by id; children with other ids are left
	 * as inflated.
	 */
	private ViewGroup createLinkItemView( LinkModel model) {
		ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.link_layout_item, null);
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			switch (child.getId()) {
			case R.id.link_layout_item_icon:
				ImageView icon = (ImageView) child;
				icon.setImageDrawable(iconDrawable);
				break;
			case R.id.link_layout_item_nav:
				ImageView nav = (ImageView) child;
				nav.setImageDrawable(navDrawable);
				break;
			case R.id.link_layout_item_txt:
				TextView txt = (TextView) child;
				// Titles up to 13 characters get " >" appended, so "News" becomes "News >". Longer
				// titles keep their first 13 characters plus "... >", so a 20-character title
				// shows 13 characters then "... >". A null or empty title gives "".
				String txtStr = TextUtils.isEmpty(model.title) ? "" : (model.title.length() <= 13 ? model.title + " >" : model.title.substring(0, 13) + "... >");
				if(model.title == null){
					txtStr = "";
				}
				txt.setText(txtStr);
				txt.getLayoutParams().height = itemHeight;
				txt.setPadding(textPaddingLeft, txt.getPaddingTop(),txt.getPaddingRight(),txt.getPaddingBottom() );
				txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
				txt.getPaint().setAntiAlias(true);// 抗锯齿
				break;
			default:
				break;
			}
		}
		view.setTag(model);
		view.setOnClickListener(itemClickListener);
		return view;
	}

	public void setLayoutData(LinkModel model) {
		if(model == null){
			return ;
		}
		setLayoutDatas(Collections.singletonList(model));
	}
	
	/**
	 * Copies each entry's title and link into a LinkModel, keeping the order, then hands the list
	 * to setLayoutDatas.
	 */
	public void setLayoutLinks(List<PostDetailBaseItemEntity.Link> links){
		List<LinkModel> linkModels = new ArrayList<LinkModel>();
		for (PostDetailBaseItemEntity.Link link : links) {
			linkModels.add(new LinkModel(link.getTitle(), link.getLink()));
		}
		setLayoutDatas(linkModels);
	}
	
	/**
	 * A null or empty list returns early and leaves the current rows untouched. Otherwise both
	 * lists are rebuilt together and every old child view is removed before the new rows are
	 * added.
	 */
	public void setLayoutDatas(@Nullable List<LinkModel> datas) {
		if(StringFormatUtils.isListEmpty(datas)){
			return ;
		}
		if(isSameAsCurrent(datas)){
			return ;
		}
		getLinkModels().clear();
		getLinkModels().addAll(datas);
		getLinkViews().clear();
		removeAllViews();
		int count=datas.size();
		
		for (int i = 0; i < count; i++) {
			addView(addLinkView(createLinkItemView(datas.get(i))));
		}
		// Collapses only when displayMode is not 1 and an expand drawable exists. With a single
		// row, true is passed, which hides the nav image instead of showing an expand button.
		if(!(displayMode == 1 || expandDrawable == null)){
			setFirstLinkViewProperties(count <= 1);
			for (int i = 1; i < getLinkViews().size(); i++) {
				getLinkViews().get(i).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * With isToggleExpand false and an expand drawable set, the nav image shows the expand icon
	 * and every ">" is removed from the text, so "News >" becomes "News ". Otherwise the nav image
	 * is hidden and a ">" is appended if the text has none.
	 */
	private void setFirstLinkViewProperties(boolean isToggleExpand) {
		ViewGroup firstView = getLinkViews().get(0);
		firstView.setVisibility(View.VISIBLE);
		
		for (int i = 0; i < firstView.getChildCount(); i++) {
			View childView = firstView.getChildAt(i);
			if(childView.getId() == R.id.link_layout_item_nav) {
				ImageView nav = (ImageView) childView;
				if (!isToggleExpand && expandDrawable != null) {
					nav.setVisibility(View.VISIBLE);
					nav.setImageDrawable(expandDrawable);
					nav.setOnClickListener(expandClickListener);
				} else {
					nav.setImageDrawable(navDrawable);
					nav.setOnClickListener(null);
					nav.setVisibility(View.GONE);
				}
				nav.getLayoutParams().height = itemHeight;
				firstView.setOnClickListener(itemClickListener);
			} else if(childView.getId() == R.id.link_layout_item_txt){
				TextView textView = (TextView) childView;
				String txt = textView.getText().toString();
				if(isToggleExpand){
					if (!txt.contains(">")) {
						textView.setText(txt+ ">");
					}
				}else{
					textView.setText(txt.replace(">", ""));
				}
			}
		}
	}
	
	/**
	 * 比较2个数据源是否一样
	 * @param datas
	 * @return
	 */
	private boolean isSameAsCurrent(@NonNull List<LinkModel> datas){
		// Returns false while nothing is stored, so the first call always builds rows. A model
		// with a null title or link never counts as equal, so a list containing one is always
		// rebuilt.
		List<LinkModel> nowDatas=getLinkModels();
		if(nowDatas.size()<=0){
			return false;
		}
		int linkCount=nowDatas.size();
		if(datas.size()!=linkCount){
			return false;
		}
		for(int i=0;i<linkCount;i++){
			if(!datas.get(i).equals(nowDatas.get(i))){
				return false;
			}
		}
		return true;
	}

	public class LinkModel {
		private String title;
		private String link;
		public LinkModel(String title, String link) {
			this.title = title;
			this.link = link;
		}
		public String getTitle() {
			return title;
		}
		public String getLink() {
			return link;
		}
		/**
		 * Two models are equal only when the title and link of the argument are both non-null and
		 * match this model's.
		 */
		@Override
		public boolean equals(Object o) {
			LinkModel linkModel=((LinkModel)o);
			if(linkModel!=null&&linkModel.title!=null&&linkModel.link!=null){
				return linkModel.title.equals(this.title)&&linkModel.link.equals(this.link);
			}else{
				return false;
			}

		}		
		
	}
	
	public interface OnLinkItemClickListener {
		
		public void onLinkItemClick(LinkModel model);
		
	}
}
