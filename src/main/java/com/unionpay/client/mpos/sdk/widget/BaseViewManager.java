/*
 * Manages a stack of BaseView screens hosted in MainActivity, together with a map from class name
 * to ViewResult records that hold a pending outcome and the callback that should receive it. When
 * the stack is empty, addView only records the request and starts MainActivity from rootContext;
 * constructFirstView must be called afterwards to build that recorded view reflectively, and later
 * addView calls build views straight onto the stack. getInstance(Context) has to set rootContext
 * before the first addView, or no activity is started. rmView pops views and dispatches stored
 * results either when a given class's view closes or when the stack empties; the finishAllView*
 * methods instead report one outcome to every registered callback. When the flow ends, the card
 * device is disconnected through TransServer.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.activity.MainActivity;
import com.unionpay.client.mpos.sdk.common.ResultCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.widget.BaseView.ViewState;
import com.unionpay.client.mpos.util.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseViewManager
{
	/**
	 * Views in display order; the last element is the visible one (see getLastView), addView and
	 * constructFirstView append, and rmView removes by identity.
	 */
	private List<BaseView> arrayBaseView = new ArrayList<BaseView>();
	/**
	 * Lazily created by either getInstance overload and shared for the life of the process.
	 */
	private static BaseViewManager viewManager;
	/**
	 * First-view request recorded by addView while the stack is empty; constructFirstView reads it
	 * and then sets it back to null.
	 */
	private BaseViewInfo constructingBaseView;
	/**
	 * Static and replaced on every getInstance(Context) call; it is used to start MainActivity and
	 * to build the TransServer that disconnects the device.
	 */
	private static Context rootContext;
	private IViewChangeCallback callback;
	/**
	 * Host activity given to constructFirstView; it is the Context for views added later and is
	 * finished by finishAllView.
	 */
	private Activity activity;
	
	private BaseViewManager()
	{
	}
	
	/**
	 * cls must declare a public (Context, int, Map) constructor, because getConstructor finds only
	 * public ones; any failure (no such constructor, an exception inside it, a failed cast) is
	 * printed and null is returned.
	 */
	private BaseView constructBaseView(Context context, Class<?> cls, int requestCode, Map<String, Object> inputParam)
	{
		BaseView baseView = null;
		
		try
		{
			Constructor<?> con = cls.getConstructor(Context.class, int.class, Map.class);
			baseView = (BaseView)con.newInstance(context, requestCode, inputParam);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return baseView;
	}
	
	private void finish()
	{
		TransServer transServer = new TransServer(rootContext);
		transServer.disconnectDevice();
	}
	
	/**
	 * A null viewResult only empties the stack; otherwise the device is disconnected, the activity
	 * finished, and this one outcome goes to every registered entry, ignoring each entry's own
	 * stored state and timing, before the map is cleared.
	 */
	private void finishAllView(ViewResult viewResult)
	{
		if (this.arrayBaseView != null)
		{
			this.arrayBaseView.clear();
		}
		
		if (viewResult != null)
		{
			finish();
		
			if (activity != null)
			{
				activity.finish();
			}
			
			if (this.listViewResult != null && this.listViewResult.size() != 0)
			{
				Iterator it = this.listViewResult.keySet().iterator();
				while (it.hasNext())
				{
					String keyClassName = (String)it.next();
					ViewResult temp = this.listViewResult.get(keyClassName);
					if (temp != null)
					{
						// An entry holding both callbacks notifies only the IViewFinishCallback.
						if (temp.callback != null)
						{
							if (viewResult.viewState == ViewState.viewCancel)
							{
								temp.callback.onCancel();
							}
							else if (viewResult.viewState == ViewState.viewSuccess)
							{
								temp.callback.onSuccess(viewResult.mapResult);
							}
							else if (viewResult.viewState == ViewState.viewError)
							{
								temp.callback.onError(viewResult.errCode, viewResult.errMsg);
							}
						}
						else if (temp.pluginCallback != null)
						{
							if (viewResult.viewState == ViewState.viewCancel)
							{
								// Plugin codes: cancel is sent as "01", success as "00" with no
								// result map, and an error as its decimal errCode, e.g. 5 becomes
								// "5".
								temp.pluginCallback.onResult("01", "");
							}
							else if (viewResult.viewState == ViewState.viewSuccess)
							{
								temp.pluginCallback.onResult("00", "");
							}
							else if (viewResult.viewState == ViewState.viewError)
							{
								temp.pluginCallback.onResult(viewResult.errCode+"", viewResult.errMsg);
							}
						}
					}
				}
				
				this.listViewResult.clear();
			}
		}
	}
	
	public static BaseViewManager getInstance()
	{
		if (viewManager == null)
		{
			viewManager = new BaseViewManager();
		}
		
		return viewManager;
	}
	
	/**
	 * Replaces rootContext even when the singleton already exists.
	 */
	public static BaseViewManager getInstance(Context context)
	{
		rootContext = context;
		
		if (viewManager == null)
		{
			viewManager = new BaseViewManager();
		}
		
		return viewManager;
	}
	
	public synchronized void addView(BaseView callerView, Class<?> cls, int requestCode, Map<String, Object> inputParam)
	{
		Logger.log("arrayBaseView.size = "+this.arrayBaseView.size());
		Logger.log("rootContext = "+this.rootContext);
		Logger.log("callback = "+this.callback);
		
		// With no views yet there is no hosting activity to build with, so only the request is
		// stored and MainActivity is launched; callerView is not kept on this path.
		if (this.arrayBaseView == null || this.arrayBaseView.size() <= 0)
		{
			this.constructingBaseView = new BaseViewInfo(cls, requestCode, inputParam);
			// If rootContext is null, the request is stored but no activity starts.
			if (this.rootContext != null)
			{
				Intent intent = new Intent(this.rootContext, MainActivity.class);
				this.rootContext.startActivity(intent);
			}
		}
		else
		{
			// A null result from constructBaseView is still appended; only setCallerView is
			// skipped.
			BaseView baseView = constructBaseView(activity, cls, requestCode, inputParam);
			if (baseView != null)
			{
				baseView.setCallerView(callerView);
			}
			Logger.log("callerView = "+callerView);
			this.arrayBaseView.add(baseView);
			if (this.callback != null)
			{
				this.callback.onViewChange();
			}
		}
	}
	
	/**
	 * Precondition: addView must have stored a request, or the dereference of constructingBaseView
	 * throws; getLastView runs before the add, so the caller is the previous top, or null on an
	 * empty stack.
	 */
	public synchronized void constructFirstView(Activity activity, IViewChangeCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
		if (this.arrayBaseView == null)
		{
			this.arrayBaseView = new ArrayList<BaseView>();
		}
		
		BaseView baseView = constructBaseView(activity, this.constructingBaseView.cls, this.constructingBaseView.requestCode, this.constructingBaseView.inputParam);
		baseView.setCallerView(getLastView());
		this.arrayBaseView.add(baseView);
		if (this.callback != null)
		{
			this.callback.onViewChange();
		}
		
		// Cleared so the next addView on an empty stack records a fresh request.
		this.constructingBaseView = null;
	}
	
	public void finishAllViewCancel()
	{
		ViewResult viewResult = new ViewResult();
		viewResult.viewState = ViewState.viewCancel;	
		finishAllView(viewResult);
	}
	
	public void finishAllViewError(int errCode, String errMsg, Map<String,Object> mapResult)
	{
		ViewResult viewResult = new ViewResult();
		viewResult.viewState = ViewState.viewError;
		viewResult.errCode = errCode;
		viewResult.errMsg = errMsg;
		viewResult.mapResult = mapResult;
		finishAllView(viewResult);
	}
	

	public void finishAllViewSuccess()
	{
		ViewResult viewResult = new ViewResult();
		viewResult.viewState = ViewState.viewSuccess;	
		finishAllView(viewResult);
	}
	
	public BaseViewInfo getConstructingBaseViewInfo()
	{
		return this.constructingBaseView;
	}
	
	public BaseView getLastView()
	{
		if (this.arrayBaseView != null && this.arrayBaseView.size() > 0)
		{
			return this.arrayBaseView.get(this.arrayBaseView.size()-1);
		}
		
		return null;
	}
	
	/**
	 * Returns only the IViewFinishCallback part of the entry, and null when no entry exists for
	 * the name.
	 */
	public IViewFinishCallback getViewFinishCallback(String throwViewClassName)
	{	
		ViewResult temp = this.listViewResult.get(throwViewClassName);
		
		if (temp == null)
		{
			return null;
		}
		else
		{
			return temp.callback;
		}	
	}
	
	/**
	 * Flags every view finished and empties the stack without dispatching results or
	 * disconnecting, unlike rmView.
	 */
	public synchronized void rmAllViews()
	{
		if (this.arrayBaseView != null)
		{
			for (int i=0;i<this.arrayBaseView.size();i++)
			{
				BaseView baseView = this.arrayBaseView.get(i);
				baseView.setFinish(true);
			}
			
			this.arrayBaseView.clear();
		}
	}
	
	/**
	 * baseView must be non-null, since its class name is looked up below even when it was not
	 * found on the stack.
	 */
	public synchronized void rmView(Object baseView)
	{
		if (this.arrayBaseView == null || this.arrayBaseView.size() <= 0)
		{
			return;
		}
		
		boolean isCallback = false;
		// Searches from the top using == and removes the first match. For example, with stack
		// [A,B,C], removing C (index 2 = size-1) fires onViewChange, while removing B leaves [A,C]
		// silently.
		for (int i=this.arrayBaseView.size()-1;i>=0;i--)
		{
			if (this.arrayBaseView.get(i) == baseView)
			{
				if (i == this.arrayBaseView.size()-1)
				{
					isCallback = true;
				}
				this.arrayBaseView.remove(i);
				
				break;
			}
		}
		
		if (isCallback)
		{
			if (this.callback != null)
			{
				this.callback.onViewChange();
			}
		}
		
		if (this.listViewResult != null)
		{
			// Per-view results are keyed by the runtime class name and are sent only for
			// viewFinish timing, after which that entry is removed.
			String keyClassName = baseView.getClass().getName();
			ViewResult temp = this.listViewResult.get(keyClassName);
			if (temp != null)
			{
				if (temp.viewCallbackTime == ViewCallbackTime.viewFinish)
				{
					if (temp.callback != null)
					{
						if (temp.viewState == ViewState.viewCancel)
						{
							temp.callback.onCancel();
						}
						else if (temp.viewState == ViewState.viewSuccess)
						{
							temp.callback.onSuccess(temp.mapResult);
						}
						else if (temp.viewState == ViewState.viewError)
						{
							temp.callback.onError(temp.errCode, temp.errMsg);
						}
					}
					else if (temp.pluginCallback != null)
					{
						// A plugin cancel is reported only once the stack is empty; plugin success
						// and error are reported immediately.
						if (temp.viewState == ViewState.viewCancel)
						{
							if (this.arrayBaseView.size() == 0)
							{
								//当返回到最后一个界面时，才回调
								temp.pluginCallback.onResult("01", "");
							}
						}
						else if (temp.viewState == ViewState.viewSuccess)
						{
							temp.pluginCallback.onResult("00", "");
						}
						else if (temp.viewState == ViewState.viewError)
						{
							temp.pluginCallback.onResult(temp.errCode+"", temp.errMsg);
						}
					}
					
					this.listViewResult.remove(baseView.getClass().getName());
				}
			}
		}
		
		//删除完当前activityView,arrayBaseView的长度为0时，判断某界面返回时，是否需要回调
		if (this.arrayBaseView.size() == 0)
		{
			// With the stack empty, every allViewFinish entry is dispatched and the whole map is
			// cleared, so viewFinish entries still waiting are dropped without a callback.
			if (this.listViewResult != null && this.listViewResult.size() > 0)
			{
				Iterator it = this.listViewResult.keySet().iterator();
				while (it.hasNext())
				{
					String keyClassName = (String)it.next();
					ViewResult temp = this.listViewResult.get(keyClassName);
					if (temp != null)
					{
						if (temp.viewCallbackTime == ViewCallbackTime.allViewFinish)
						{
							if (temp.callback != null)
							{
								if (temp.viewState == ViewState.viewCancel)
								{
									temp.callback.onCancel();
								}
								else if (temp.viewState == ViewState.viewSuccess)
								{
									temp.callback.onSuccess(temp.mapResult);
								}
								else if (temp.viewState == ViewState.viewError)
								{
									temp.callback.onError(temp.errCode, temp.errMsg);
								}
							}
							else if (temp.pluginCallback != null)
							{
								if (temp.viewState == ViewState.viewCancel)
								{
									if (this.arrayBaseView.size() == 0)
									{
										//当返回到最后一个界面时，才回调
										temp.pluginCallback.onResult("01", "");
									}
								}
								else if (temp.viewState == ViewState.viewSuccess)
								{
									temp.pluginCallback.onResult("00", "");
								}
								else if (temp.viewState == ViewState.viewError)
								{
									temp.pluginCallback.onResult(temp.errCode+"", temp.errMsg);
								}
							}
						}
					}
				}
				
				this.listViewResult.clear();
			}
		}
		
		//删除完当前activityView,arrayBaseView的长度为0时，表示整个页面结束
		if (this.arrayBaseView.size() == 0)
		{
			// An empty stack ends the flow by disconnecting the device; unlike finishAllView, the
			// activity is not finished here.
			finish();
		}
	}
	
	//==========实现跨页面返回时回调=========
	public enum ViewCallbackTime
	{
		/**
		 * Dispatch when the view of that class is removed by rmView.
		 */
		viewFinish,
		/**
		 * Dispatch when rmView empties the stack; this is the default.
		 */
		allViewFinish
	}
	
	/**
	 * Defaults are cancel state and allViewFinish timing, so a callback registered with no
	 * setViewResult* call reports cancel.
	 */
	public class ViewResult
	{
		public ViewState viewState = ViewState.viewCancel;
		public int errCode;
		public String errMsg;
		public Map<String,Object> mapResult;
		public IViewFinishCallback callback;
		public ResultCallback pluginCallback;
		public ViewCallbackTime viewCallbackTime = ViewCallbackTime.allViewFinish;
	}
	
	/**
	 * Keys must match getClass().getName() of the closing view, because rmView looks entries up
	 * that way.
	 */
	private Map<String,ViewResult> listViewResult = new HashMap<String, ViewResult>();
	
	public void setViewResult(Class<?> cls, ViewResult viewResult)
	{
		
	}
	
	public void setPluginViewFinishCallback(String throwViewClassName, ResultCallback callback)
	{
		setPluginViewFinishCallback(throwViewClassName, callback, ViewCallbackTime.allViewFinish);
	}
	
	/**
	 * Reuses any existing entry, keeping its stored state and result, but overwrites the callback
	 * and the timing.
	 */
	public void setPluginViewFinishCallback(String throwViewClassName, ResultCallback callback, ViewCallbackTime viewCallbackTime)
	{	
		ViewResult temp = this.listViewResult.get(throwViewClassName);
		
		if (temp == null)
		{
			temp = new ViewResult();
			this.listViewResult.put(throwViewClassName, temp);
		}
		
		temp.pluginCallback = callback;
		temp.viewCallbackTime = viewCallbackTime;
	}
	
	public void setViewFinishCallback(String throwViewClassName, IViewFinishCallback callback)
	{
		setViewFinishCallback(throwViewClassName, callback, ViewCallbackTime.allViewFinish);
	}
	
	public void setViewFinishCallback(String throwViewClassName, IViewFinishCallback callback, ViewCallbackTime viewCallbackTime)
	{	
		ViewResult temp = this.listViewResult.get(throwViewClassName);
		
		if (temp == null)
		{
			temp = new ViewResult();
			this.listViewResult.put(throwViewClassName, temp);
		}
		
		temp.callback = callback;
		temp.viewCallbackTime = viewCallbackTime;
	}
	
	/**
	 * Creates the entry if missing, so a result can be stored before or after its callback is
	 * registered.
	 */
	public void setViewResultCancel(String className)
	{
		if (this.listViewResult == null)
		{
			this.listViewResult = new HashMap<String, ViewResult>();
		}	
		
		ViewResult viewResult = this.listViewResult.get(className);
		
		if (viewResult == null)
		{
			viewResult = new ViewResult();
			this.listViewResult.put(className, viewResult);
		}
		
		viewResult.viewState = ViewState.viewCancel;
	}
	
	public void setViewResultError(String className, int errCode, String errMsg)
	{
		if (this.listViewResult == null)
		{
			this.listViewResult = new HashMap<String, ViewResult>();
		}	
			
		ViewResult viewResult = this.listViewResult.get(className);
		
		if (viewResult == null)
		{
			viewResult = new ViewResult();
			this.listViewResult.put(className, viewResult);
		}
		// The code and message are always stored, but viewState changes to error only when the
		// appType check below passes; otherwise the entry keeps its prior state, which is cancel
		// for a new entry.
		viewResult.errCode = errCode;
		viewResult.errMsg = errMsg;
		
		String appType = SessionManager.getInstance().getString("appType");
		if (appType != null && appType.equals(""))
		{
			viewResult.viewState = ViewState.viewError;	
		}
	}

	public void setViewResultError(String className, int errCode, String errMsg, Map<String, Object> mapResult)
	{
		if (this.listViewResult == null)
		{
			this.listViewResult = new HashMap<String, ViewResult>();
		}	
			
		ViewResult viewResult = this.listViewResult.get(className);
		
		if (viewResult == null)
		{
			viewResult = new ViewResult();
			this.listViewResult.put(className, viewResult);
		}
		viewResult.errCode = errCode;
		viewResult.errMsg = errMsg;
		
		String appType = SessionManager.getInstance().getString("appType");
		if (appType != null && appType.equals(""))
		{
			viewResult.viewState = ViewState.viewError;	
			// mapResult is stored only together with the error state.
			viewResult.mapResult = mapResult;
		}
	}
	
	public void setViewResultSuccess(String className)
	{
		if (this.listViewResult == null)
		{
			this.listViewResult = new HashMap<String, ViewResult>();
		}	
		
		ViewResult viewResult = this.listViewResult.get(className);
		
		if (viewResult == null)
		{
			viewResult = new ViewResult();
			this.listViewResult.put(className, viewResult);
		}
		
		viewResult.viewState = ViewState.viewSuccess;
	}
	
	public void setViewResultSuccess(String className, Map<String,Object> mapResult)
	{
		if (this.listViewResult == null)
		{
			this.listViewResult = new HashMap<String, ViewResult>();
		}	
		
		ViewResult viewResult = this.listViewResult.get(className);
		
		if (viewResult == null)
		{
			viewResult = new ViewResult();
			this.listViewResult.put(className, viewResult);
		}
		
		viewResult.viewState = ViewState.viewSuccess;
		viewResult.mapResult = mapResult;
	}
	
	/**
	 * Moves an entry so a result registered under one class is dispatched when another class's
	 * view closes. It does nothing if either name is null or empty or if no entry exists, and it
	 * overwrites any entry already under newClassName.
	 */
	public void switchViewResult(String oldClassName, String newClassName)
	{
		if (TextUtils.isEmpty(oldClassName) || TextUtils.isEmpty(newClassName))
		{
			return;
		}
		
		if (this.listViewResult == null)
		{
			return;
		}
		
		ViewResult viewResult = this.listViewResult.remove(oldClassName);
		if (viewResult != null)
		{
			this.listViewResult.put(newClassName, viewResult);
		}
	}
	
	//-------辅助类------------
	public class BaseViewInfo
	{
		public Class<?> cls;
		public int requestCode;
		public Map<String, Object> inputParam;
		
		public BaseViewInfo(Class<?> cls, int requestCode, Map<String, Object> inputParam)
		{
			this.cls = cls;
			this.requestCode = requestCode;
			this.inputParam = inputParam;
		}
	}
	
	public interface IViewChangeCallback
	{
		/**
		 * Called after the visible view changes, whether by an add or by removing the top view.
		 */
		public void onViewChange();
	}
	
	/**
	 * Receives the outcome stored in a ViewResult once its dispatch point is reached.
	 */
	public interface IViewFinishCallback
	{
		public void onCancel();
		
		public void onError(int errCode, String errMsg);
		
		public void onSuccess(Map<String, Object> mapResult);
	}
	
}
