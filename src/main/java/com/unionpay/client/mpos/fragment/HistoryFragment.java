/*
 * Base class for history list pages that share one layout with empty, loading and list views.
 * onCreateView takes the context from the container, inflates the layout, finds the three views,
 * then calls initList and loadData in that order. Subclasses therefore set up their adapter in
 * initList before loadData sends the request whose callback fills it. sender has to be set through
 * setSender before the view is created if loadData passes it on.
 */
package com.unionpay.client.mpos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiCallbacks;

/**
 * 历史记录抽象基类
 *
 */
public abstract class HistoryFragment extends Fragment {
	/**
	 * Taken from the container in onCreateView, so it is null until the view is created.
	 */
	protected Context context;
	/**
	 * Passed by subclasses into their ApiRequest objects when loadData runs.
	 */
	protected ApiCallbacks sender;
	protected ListView listView;
    protected View emptyView;
    protected View loadingView;    
	protected SessionManager userSession = SessionManager.getInstance();

	// 填充列表
	protected void initList() { 
	}

	public final void setSender(ApiCallbacks sender) {
		this.sender = sender;
	}

	protected abstract void loadData();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null container would throw here, so this fragment must be added into a parent view.
		context = container.getContext();
		View root = inflater.inflate(R.layout.history_fragment, null);

		emptyView = root.findViewById(R.id.layout_Empty);
		loadingView = root.findViewById(R.id.layout_Loading);
		listView = (ListView) root.findViewById(R.id.layout_Listview);
		// initList must run before loadData, because the subclass callbacks write into the list
		// and adapter that initList creates.
		initList();
		
		loadData();
		return root;
	}
}
