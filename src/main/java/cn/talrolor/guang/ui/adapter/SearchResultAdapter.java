/*
 * Feeds a pinned-section list with search results: each result entity is one section, and its data
 * list holds the rows. Each row's view type comes from the class of its data object, and that type
 * decides which item-view wrapper builds the row and how it is bound. Section headers are built
 * with the same type-item view and are pinned for every section except those whose search type is
 * 4.
 */
package cn.talrolor.guang.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import cn.talrolor.guang.ui.adapter.itemview.SearchGroupItemView;
import cn.talrolor.guang.ui.adapter.itemview.SearchMoreItemView;
import cn.talrolor.guang.ui.adapter.itemview.SearchPostItemView;
import cn.talrolor.guang.ui.adapter.itemview.SearchShortcutItemView;
import cn.talrolor.guang.ui.adapter.itemview.SearchTypeItemView;
import cn.talrolor.guang.ui.adapter.itemview.SearchUserItemView;
import cn.j.guang.ui.view.pinnedlistview.PinnedListAdapter;
import cn.j.hers.business.model.group.GroupEntity;
import cn.j.hers.business.model.search.SearchGroupEntity;
import cn.j.hers.business.model.search.SearchPostEntity;
import cn.j.hers.business.model.search.SearchResultEntity;
import cn.j.hers.business.model.search.SearchShortcutEntity;
import cn.j.hers.business.model.search.SearchUserEntity;
import cn.j.hers.business.model.user.User;

import java.util.ArrayList;

public class SearchResultAdapter extends PinnedListAdapter  {
	
	/**
	 * Replaced, not copied, by setResults, so after a non-null call the adapter and the caller
	 * share one list.
	 */
	private ArrayList<SearchResultEntity> results=new ArrayList<SearchResultEntity>();
	private Activity activity;
	
	/**
	 * Type ids are handed out from a counter that starts at -1, so TYPE_DEFAULT is -1, TYPE_HEADER
	 * is 0, and so on up to TYPE_SHORTCUT at 4. itemViewTypeCount returns typeCounter + 1, which
	 * is 6.
	 */
	private static int typeCounter=-1;
	
	private static int TYPE_DEFAULT=typeCounter++;
	/** 头部显示 */
	private static int TYPE_HEADER=typeCounter++;
	
	private static int TYPE_GROUP=typeCounter++;
	private static int TYPE_USER=typeCounter++;
	private static int TYPE_POST=typeCounter++;
	private static int TYPE_SHORTCUT=typeCounter++;
	
	/**
	 * The activity is kept to build every row and header view.
	 */
	public SearchResultAdapter(Activity activity) {
		this.activity=activity;
	}
	
	/**
	 * The current list is cleared first, so passing null leaves the adapter empty. Otherwise the
	 * given list is used as it is, and a later clearResults empties the caller's list too.
	 */
	public void setResults(ArrayList<SearchResultEntity> results) {
		this.results.clear();
		
		if(results!=null){
			this.results=results;
		}
	}
	
	public void clearResults(){
		results.clear();
	}

	@Override
	public Object getItemInSection(int groupPosition, int childPosition) {
		try {
			return results.get(groupPosition).getDatas().get(childPosition);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public int computeSectionCount() {
		return results.size();
	}

	@Override
	public int getCountForSection(int groupPosition) {
		try {
			return results.get(groupPosition).getDatas().size();
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public int sectionItemViewType(int groupPosition, int childPosition) {
		Object obj=results.get(groupPosition).getDatas().get(childPosition);
	
		if(obj instanceof User){
			return TYPE_USER;
		}
		if(obj instanceof GroupEntity){
			return TYPE_GROUP;
		}
		if(obj instanceof SearchPostEntity){
			return TYPE_POST;
		}
		if(obj instanceof SearchShortcutEntity){
			return TYPE_SHORTCUT;
		}
		return TYPE_DEFAULT;
	}
	
	@Override
	public boolean isSectionPinned(int groupPosition) {
		return results.get(groupPosition).getSearchType()!=4;
	}

	@Override
	public int itemViewTypeCount() {
		return typeCounter+1;
	}

	@Override
	public View getSectionItemView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent) {
		
		int type=sectionItemViewType(groupPosition, childPosition);
		SearchResultEntity searchResult=results.get(groupPosition);
		Object obj=searchResult.getDatas().get(childPosition);
		
		// Only a new view is built per type. A recycled convertView is reused without checking its
		// type, so the casts below assume it was made for the same type. Each wrapper is expected
		// to store itself as its view's tag.
		if (convertView == null){
			if(type==TYPE_DEFAULT){
				convertView=new SearchMoreItemView(activity).getView();
			}else if(type==TYPE_HEADER){
				convertView=new SearchTypeItemView(activity).getView();
			}else if(type==TYPE_USER){
				convertView=new SearchUserItemView(activity).getView();
			}else if(type==TYPE_GROUP){
				convertView=new SearchGroupItemView(activity).getView();
			}else if(type==TYPE_POST){
				convertView=new SearchPostItemView(activity).getView();
			}else if(type==TYPE_SHORTCUT){
				convertView=new SearchShortcutItemView(activity).getView();
			}
		}
		
		/** 设置数据 */
		if(type==TYPE_DEFAULT){
			((SearchMoreItemView)convertView.getTag()).bind(searchResult);
		}else if(type==TYPE_HEADER){
			((SearchTypeItemView)convertView.getTag()).bind(searchResult);
		}else if(type==TYPE_USER){
			((SearchUserItemView)convertView.getTag()).bind((SearchUserEntity)obj);
		}else if(type==TYPE_GROUP){
			((SearchGroupItemView)convertView.getTag()).bind((SearchGroupEntity)obj);
		}else if(type==TYPE_POST){
			((SearchPostItemView)convertView.getTag()).bind((SearchPostEntity)obj);
		}else if(type==TYPE_SHORTCUT){
			((SearchShortcutItemView)convertView.getTag()).bind((SearchShortcutEntity)obj);
		}
		
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int groupPosition, View convertView,
			ViewGroup parent) {
		SearchResultEntity searchResult=results.get(groupPosition);

		// A new header gets a white background. A recycled header keeps its background.
		if(convertView==null){
			convertView=new SearchTypeItemView(activity).getView();
			convertView.setBackgroundColor(Color.WHITE);
		}
		/** 设置数据 */
		((SearchTypeItemView)convertView.getTag()).bind(searchResult);
		
		/** 显示、消失 */
		if(visible&&!convertView.isShown()){
			convertView.setVisibility(View.VISIBLE);
		}else{
			convertView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public long getItemIdInSection(int groupPosition, int childPosition) {
		// Ids restart at 0 in every section, so the same id appears in different sections.
		return childPosition;
	}
	
	/**
	 * Read by getSectionHeaderView. Nothing in this class assigns it after initialization.
	 */
	private boolean visible=true;
	
}
