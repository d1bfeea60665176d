/*
 * Base class for typed item views: createView builds the view, initViews looks up its children,
 * and bindData fills them for one item. Position, context, arguments and host are set from
 * outside. Host is an empty marker interface that subclasses cast to their own callback
 * interfaces. bindDataLegacy does nothing unless it is overridden.
 */
package cn.talrolor.guang.ui.adapter.itemview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import cn.talrolor.guang.ui.adapter.ItemAdapter;

public abstract class BaseItemView<T> {
	
	private int position;
	private Context context;
	private Bundle arguments;
	private Host host;
	public void setPosition(int position) { this.position = position; } 
	public int getPosition() { return this.position; }
	public void setContext(Context context) { this.context = context; }
	public Context getContext() { return this.context; }
	public void attach(Bundle arguments, Host host) { this.host = host; this.arguments = arguments; }
	protected Bundle getArguments() { return arguments; }
	public Host getHost() { return host;}
	
    public abstract View createView(LayoutInflater inflater, int position);

    //初始化view
    public abstract void initViews(View child, int position);

    //绑定实体数据 itemadapter，position , number
    @Deprecated
    public void bindDataLegacy(ItemAdapter itemadapter, Context context, T data, int type, int number) {}

    public abstract void bindData(Context context, T data, int type, int number);

    public interface Host {
    	
    }
}
