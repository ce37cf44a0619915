/*
 * Base class for full-screen SDK screens built as plain view groups rather than activities: each
 * screen stacks a title bar above a content panel and hands navigation to the BaseViewManager
 * singleton. A screen opens the next one with startView or startViewForResult and records its
 * outcome with setResult. When it calls finish(), it removes itself from the manager and passes
 * retCode, requestCode and outputParam to its caller's onViewResult. Screens can show at most one
 * MposDialog at a time through mDialog, and the dialog helpers do nothing once the screen is
 * finished.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unionpay.client.mpos.constant.Dimens;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.sdk.server.ServerException;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;
import com.unionpay.client.mpos.widget.MposDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses must supply getContView; they may override getTitleView, getTitle, onCreate and
 * onViewResult to change the layout and react to lifecycle and results.
 */
public abstract class BaseView extends ViewGroup {

	private final String TAG = "BaseView";

	public enum ViewState {
		viewSuccess, // 成功
		viewError, // 失败
		viewCancel, // 取消
	}

	/**
	 * Holds the single current dialog: each show helper dismisses whatever is here before
	 * replacing it, so only one dialog is visible per screen.
	 */
	protected MposDialog mDialog;

	/**
	 * 作为返回值，表示成功
	 */
	public static final int RET_OK = 0;
	/**
	 * 作为返回值，表示用户取消
	 */
	public static final int RET_CANCEL = 1;
	/**
	 * 作为返回值，表示失败
	 */
	public static final int RET_FAIL = 2;

	/**
	 * 重试
	 */
	public static final int RET_TRY_AGAIN = 3;

	/**
	 * Receives this screen's result in finish(); it is null when nothing is waiting for a result.
	 */
	private BaseView callerView;

	/**
	 * Passed back unchanged to the caller's onViewResult so the caller can tell which request
	 * finished; startView uses -1.
	 */
	private int requestCode;

	/**
	 * Stays -1 until setResult is called, and finish() reports whatever value is here, so a screen
	 * closed by onBackPressed without setResult reports -1.
	 */
	private int retCode = -1;

	/**
	 * Subclasses may override this to ask for another orientation; by default every screen is
	 * portrait.
	 */
	public int getRequestedOrientation() {
		// 竖屏
		return Configuration.ORIENTATION_PORTRAIT;
	}

	private Map<String, Object> inputParam;

	private Map<String, Object> outputParam;

	/**
	 * Once true, every dialog helper except showError's own dismiss returns without showing
	 * anything.
	 */
	private boolean isFinish = false;
	/**
	 * Makes sure onCreate runs only on the first attach to a window.
	 */
	private boolean isCreated = false;

	public int getRetCode() {
		return retCode;
	}

	public void setResult(int retCode) {
		this.retCode = retCode;
	}

	public void setResult(int retCode, Map<String, Object> outputParam) {
		this.retCode = retCode;
		this.outputParam = outputParam;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}

	public Map<String, Object> getInputParam() {
		return inputParam;
	}

	public void setInputParam(Map<String, Object> inputParam) {
		this.inputParam = inputParam;
	}

	public Map<String, Object> getOutputParam() {
		return outputParam;
	}

	public void setOutputParam(Map<String, Object> outputParam) {
		this.outputParam = outputParam;
	}

	/**
	 * Fixed ids given to title-bar children so setTitle, setTitleRightBtn and getTitleRightBtn can
	 * find them later with findViewById.
	 */
	public static final class id {
		public static final int layoutTitle = 0x09000000;
		public static final int tvTitle = 0x09000001;
		public static final int btnTitleRight = 0x09000002;
	}

	public ViewGroup titleView;

	/**
	 * 内容面板，子界面的内容放在这里，子界面可调用setContView方法来添加要显示的内容
	 */
	public ViewGroup contView;

	/**
	 * Every child is placed at the origin with the full size of this view; for l=0, r=720 each
	 * child is 720 wide. In practice the only child is the vertical template added in initView.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cnt = getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = getChildAt(i);
			child.layout(0, 0, r - l, b - t);
		}
	}

	/**
	 * super sets this view's measured size from the specs, and then each child is measured with
	 * the same unmodified specs.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * inputParam is assigned before init() so that a getContView override can already read it
	 * through getInputParam.
	 */
	public BaseView(Context context, int requestCode, Map<String, Object> inputParam) {
		super(context);
		this.requestCode = requestCode;
		this.inputParam = inputParam;
		init();
	}

	private void init() {
		initView();
	}

	/**
	 * 界面，包括标题与内容
	 * 
	 */
	private void initView() {
		Context ctx = getContext();

		// Vertical root: the title container sits at the top with wrap-content height, and the
		// content panel fills the rest.
		LinearLayout template = new LinearLayout(ctx);
		DialogLayoutFactory.createMarginLayoutParams(template, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0,
				null, null);
		template.setOrientation(LinearLayout.VERTICAL);
		addView(template);

		titleView = new FrameLayout(ctx);
		DialogLayoutFactory.createMarginLayoutParams(titleView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0,
				null, null);
		titleView.setId(id.layoutTitle);
		template.addView(titleView);

		contView = new FrameLayout(ctx);
		DialogLayoutFactory.createMarginLayoutParams(contView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0,
				null, null);
		template.addView(contView);

		// These run inside the constructor, so subclass overrides of getTitleView and getContView
		// run before the subclass constructor body and should rely only on the context and
		// inputParam.
		View title = getTitleView();
		if (title != null) {
			titleView.addView(title);
		}

		View contentView = getContView();
		if (contentView != null) {
			contView.addView(contentView);
		}
	}

	/**
	 * Returning null leaves the content panel empty until setContView is called.
	 */
	public abstract View getContView();

	/**
	 * 构造交易信息
	 * 
	 * @param result
	 *            结果
	 * @param msg
	 *            消息，为null时不放入
	 * @return
	 */
	protected Map<String, Object> constructTData(String result, String msg) {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("result", result);
		if (msg != null)
			ret.put("msg", msg);
		return ret;
	}

	/**
	 * Registers the new screen with the manager, with this screen as the origin, so the result can
	 * come back through onViewResult.
	 */
	public void startViewForResult(Class<?> toviewClass, int requestCode, Map<String, Object> inputParam) {
		Logger.d(TAG, "startViewForResult：" + toviewClass.getName());
		BaseViewManager.getInstance().addView(this, toviewClass, requestCode, inputParam);
	}

	public void startView(Class<?> toviewClass) {
		startView(toviewClass, null);
	}

	public void startView(Class<?> toviewClass, Map<String, Object> inputParam) {
		startViewForResult(toviewClass, -1, inputParam);
	}

	/**
	 * Closes the screen with the current retCode; call setResult first if the caller needs a
	 * specific outcome.
	 */
	public void onBackPressed() {
		finish();
	}

	/**
	 * Hook run once, just before the first attach to a window completes.
	 */
	public void onCreate() {
		// do nothing.
	}

	public void onViewResult(int resultCode, int requestCode, Map<String, Object> param) {

	}

	/**
	 * The manager identifies the screen by its fully qualified class name, so each setViewResult
	 * variant reports under this subclass's name.
	 */
	public void setViewResultSuccess(Map<String, Object> param) {
		BaseViewManager.getInstance().setViewResultSuccess(getClass().getName(), param);
	}

	public void setViewResultSuccess() {
		BaseViewManager.getInstance().setViewResultSuccess(getClass().getName());
	}

	public void setViewResultError(int errorCode, String errorText) {
		BaseViewManager.getInstance().setViewResultError(getClass().getName(), errorCode, errorText);
	}

	public void setViewResultError(int errorCode, String errorText, Map<String, Object> param) {
		BaseViewManager.getInstance().setViewResultError(getClass().getName(), errorCode, errorText, param);
	}

	public void setViewResultCancel() {
		BaseViewManager.getInstance().setViewResultCancel(getClass().getName());
	}

	public void finishAllViewError(int errorCode, String errorText, Map<String, Object> param) {
		BaseViewManager.getInstance().finishAllViewError(errorCode, errorText, param);
	}

	public BaseView getCallerView() {
		return callerView;
	}

	public void setCallerView(BaseView callerView) {
		this.callerView = callerView;
	}

	/**
	 * onCreate runs before super.onAttachedToWindow, and only on the first attach; re-attaching
	 * after a detach does not call it again.
	 */
	@Override
	protected void onAttachedToWindow() {
		if (!isCreated) {
			onCreate();
			isCreated = true;
		}
		super.onAttachedToWindow();
	}

	/**
	 * 获取标题
	 * 
	 * @return
	 */
	public String getTitle() {
		return "标题";
	}

	/**
	 * Returns null if getTitleView was overridden with a layout that has no btnTitleRight child.
	 */
	public TextView getTitleRightBtn() {
		return (TextView) titleView.findViewById(id.btnTitleRight);
	}

	/**
	 * Default title bar: a hidden logo on the left, the centered title from getTitle, and a hidden
	 * right button. An override that leaves out the id constants makes setTitle and
	 * setTitleRightBtn do nothing.
	 */
	public View getTitleView() {
		Context ctx = getContext();

		RelativeLayout template = new RelativeLayout(ctx);
		// 标题高度
		DialogLayoutFactory.createMarginLayoutParams(template, LayoutParams.MATCH_PARENT, Dimens.INPUT_HEIGHT,
				ThemeColors.BLUE_PRIMARY, null, null);

		// LOGO
		ImageView logoView = new ImageView(ctx);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		logoView.setLayoutParams(params);
		logoView.setVisibility(View.GONE);
		template.addView(logoView);

		TextView tvTitle = new TextView(ctx);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		tvTitle.setLayoutParams(params);
		tvTitle.setGravity(Gravity.CENTER);
		DialogLayoutFactory.applyTextStyle(tvTitle, getTitle(), Color.WHITE, Dimens.TEXT_SIZE_SUBTITLE, false);
		tvTitle.setId(id.tvTitle);
		template.addView(tvTitle);

		TextView tvRight = new TextView(ctx);
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		DialogLayoutFactory.applyMarginBackgroundPadding(tvRight, params, 0, null,
				new int[] { 0, 0, Dimens.TEXT_SIZE_XS, 0 });
		// The right button stays hidden until setTitleRightBtn makes it visible and replaces this
		// default text and its listener.
		DialogLayoutFactory.applyTextStyle(tvRight, "完成", Color.WHITE, Dimens.GAP_SMALL, false);
		tvRight.setVisibility(View.GONE);
		tvRight.setId(id.btnTitleRight);
		template.addView(tvRight);
		return template;
	}

	public void setTitle(String title) {
		TextView tvTitle = (TextView) titleView.findViewById(id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(title);
		}
	}

	/**
	 * Replaces the whole content panel; a null argument is ignored and leaves the current content
	 * in place.
	 */
	public void setContView(View contView) {
		if (contView != null) {
			this.contView.removeAllViews();
			this.contView.addView(contView);
		}
	}

	public void setTitleRightBtn(String text, View.OnClickListener onClickListener) {
		TextView tvRight = (TextView) titleView.findViewById(id.btnTitleRight);
		if (tvRight != null) {
			tvRight.setVisibility(View.VISIBLE);
			tvRight.setText(text);
			tvRight.setOnClickListener(onClickListener);
		}
	}

	protected String getDialogTitle() {
		return "提示";
	}

	protected String getDialogConfirmText() {
		return "确定";
	}

	/**
	 * Both the confirm click and the back key close the dialog and end every screen with error
	 * 3001, passing along the response package turned into a string map and filtered.
	 */
	public void onSessionInvalid(final Map<String, Object> mapRspPkg) {
		showInfoDialog(ServerException.lookupMessage(3001), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				finishAllViewError(3001, ServerException.lookupMessage(3001),
						TransactionUtils.filterFields(TransactionUtils.toStringMap(mapRspPkg)));
			}
		}, new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// The back key counts on either key action, and returning true stops the
					// dialog from handling the key itself.
					if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
						dismissDialog();
						finishAllViewError(3001, ServerException.lookupMessage(3001),
								TransactionUtils.filterFields(TransactionUtils.toStringMap(mapRspPkg)));
						ret = true;
					}
				}
				return ret;
			}
		});
	}

	public final void showToastDialog(String hint) {
		if (isFinish() == false) {
			dismissDialog();
			// 3: toast
			mDialog = new MposDialog(getContext(), 3, hint, null);
			mDialog.show();
		}
	}

	/**
	 * A null hint still dismisses the current dialog but shows nothing new, so this also works as
	 * a plain dismiss.
	 */
	public final void showProgressDialog(String hint) {
		if (isFinish() == false) {
			dismissDialog();
			if (hint != null) {
				// 0: progress
				mDialog = new MposDialog(getContext(), 0, hint, null);
				mDialog.show();
				Logger.d(TAG, " mDialog.show()");
			}
		}
	}

	/**
	 * The reference stays in mDialog after dismissal; only a dialog that is still showing gets
	 * dismissed.
	 */
	public final void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			Logger.d(TAG, " mDialog.dismiss()");
		}
	}

	/**
	 * Default info dialog: both the confirm button and the back key only dismiss it, and the
	 * screen stays open.
	 */
	public final void showInfoDialog(String message) {
		if (isFinish() == false) {
			showInfoDialog(message, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
				}
			}, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
							dismissDialog();
							ret = true;
						}
					}
					return ret;
				}
			});
		}
	}

	public final void showInfoDialog(String message, View.OnClickListener listener,
			DialogInterface.OnKeyListener onKeyListener) {
		if (isFinish() == false) {
			dismissDialog();
			// 1: info
			MposDialog dlg = new MposDialog(getContext(), 1, message, listener);
			getDialogTitle();
			// The value returned by the attach().setConfirmText(...) chain is what gets stored and
			// shown, with the confirm label taken from getDialogConfirmText.
			mDialog = dlg.attach().setConfirmText(getDialogConfirmText());
			if (onKeyListener != null) {
				mDialog.setOnKeyListener(onKeyListener);
			}
			mDialog.show();
		}
	}

	public final void showAlertDialog(String message) {
		if (isFinish() == false) {
			dismissDialog();
			showAlertDialog(message, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
				}
			}, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
							dismissDialog();
							ret = true;
						}
					}
					return ret;
				}
			});
		}
	}

	protected final void showAlertDialog(String message, View.OnClickListener listener,
			DialogInterface.OnKeyListener onKeyListener) {
		if (isFinish() == false) {
			dismissDialog();
			// 2: alert
			mDialog = new MposDialog(getContext(), 2, message, listener);
			if (onKeyListener != null) {
				mDialog.setOnKeyListener(onKeyListener);
			}
			mDialog.show();
		}
	}

	/**
	 * When finishView is false, a plain info dialog is shown. When it is true, confirming sets
	 * RET_FAIL and finishes the screen, while the back key finishes it with whatever retCode is
	 * already set.
	 */
	public void showError(String hint, final boolean finishView) {
		dismissDialog();
		if (finishView == false) {
			showInfoDialog(hint);
		} else {
			showInfoDialog(hint, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
					setResult(BaseView.RET_FAIL);
					finish();
				}
			}, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
							dismissDialog();
							finish();
							ret = true;
						}
					}
					return ret;
				}
			});
		}
	}

	/**
	 * Builds a dialog with a title, a message and two button labels; a single click listener is
	 * passed to the dialog constructor.
	 */
	public final void showCustomAlertDialog(String title, String message, String leftText, String rightText,
			View.OnClickListener onClickListener, DialogInterface.OnKeyListener onKeyListener) {
		if (isFinish() == false) {
			dismissDialog();
			mDialog = new MposDialog(getContext(), title, message, leftText, rightText, onClickListener);
			if (onKeyListener != null) {
				mDialog.setOnKeyListener(onKeyListener);
			}
			mDialog.show();
		}
	}

	/**
	 * Same as showCustomAlertDialog but with only one button label.
	 */
	public final void showCustomInfoDialog(String title, String message, String rightText,
			View.OnClickListener onClickListener, DialogInterface.OnKeyListener onKeyListener) {
		if (isFinish() == false) {
			dismissDialog();
			mDialog = new MposDialog(getContext(), title, message, rightText, onClickListener);
			if (onKeyListener != null) {
				mDialog.setOnKeyListener(onKeyListener);
			}
			mDialog.show();
		}
	}

	/**
	 * 消息提示
	 * 
	 * @param text
	 */
	public void toast(String text) {
		// Does not check isFinish and does not touch mDialog, so it can still show after the
		// screen has finished.
		final Toast toast = new Toast(getContext());
		View layout = DialogLayoutFactory.createMessageLayout(getContext());
		toast.setView(layout);
		// id of the message text view inside the layout
		TextView tvMsg = (TextView) layout.findViewById(0x10000007);
		tvMsg.setText(text);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Steps in order: mark finished so the dialog helpers stop, close any dialog, drop from the
	 * manager, then notify the caller unless it has finished too. Example: a screen opened with
	 * requestCode 5 that called setResult(RET_OK, map) causes callerView.onViewResult(0, 5, map).
	 */
	public void finish() {
		Logger.d(TAG, "finish()");
		setFinish(true);
		dismissDialog();
		BaseViewManager.getInstance().rmView(this);
		if (callerView != null && !callerView.isFinish()) {
			Logger.d(TAG, "callerView.onViewResult(retCode, requestCode, outputParam);");
			Logger.d(TAG, "callerView:" + callerView.getClass().getName());
			Logger.d(TAG, "onViewResult:" + "retCode:" + retCode + "orequestCode:" + requestCode);
			callerView.onViewResult(retCode, requestCode, outputParam);
		}
	}

	/**
	 * 判断APP是否为插件
	 * 
	 * @return
	 */
	public boolean isPlugin() {
		// True only when the session's appType is exactly "C"; a null or any other value gives
		// false.
		boolean ret = false;
		String appType = SessionManager.getInstance().getString("appType");
		if (appType != null && appType.equals("C")) {
			ret = true;
		}
		return ret;
	}
}
