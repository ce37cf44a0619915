/*
 * Shows a device-management screen that scans for Bluetooth terminals whose names start with "UP".
 * It lists the connected device and the found devices in one sectioned list, and connects the
 * device the user picks. In simple mode the connection goes directly through MposController;
 * otherwise TransServer connects, and its error codes can lead to a firmware download and upgrade
 * or to a prompt to upload offline transactions. Callbacks from scanning, connecting and
 * downloading post Messages to mHandler, which opens the dialogs. The lists, mMposDevice, the
 * static TransServer.deviceConnected flag and the SessionManager keys deviceName, deviceAddress
 * and posSn are shared by these paths. onCreate must run first, because it creates the controller,
 * the server, the lists and the adapters that every other path uses.
 */
package com.unionpay.client.mpos.sdk.widget;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.constant.ThemeColors;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.resume.DownloadListener;
import com.unionpay.client.mpos.network.resume.DownloadPaths;
import com.unionpay.client.mpos.network.resume.DownloadTask;
import com.unionpay.client.mpos.resource.ResourceLoader;
import com.unionpay.client.mpos.sdk.adapter.CompositeAdapter;
import com.unionpay.client.mpos.sdk.adapter.DeviceAdapter;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothDeviceInfo;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController.SearchCallback;
import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.server.TransCallback;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.widget.DialogLayoutFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the title's right button, which initFound registers; each
 * click restarts the search.
 */
public class DeviceView extends BaseView implements View.OnClickListener {
	public static String TAG = "DeviceView";
	private MposController controller;
	private List<BluetoothDeviceInfo> listFoundDevice;
	private List<BluetoothDeviceInfo> listConnectDevice;

	private CompositeAdapter listAdapter;
	private DeviceAdapter connectDeviceAdapter;
	private DeviceAdapter foundDeviceAdapter;
	private TransServer transServer;

	/**
	 * A Boolean object, so a missing input entry reads as null, which onCreate then turns into
	 * true. When true, a successful TransServer connect finishes the view; when false, the view
	 * stays open and swaps devices between the two lists.
	 */
	private Boolean connectedSuccessFinishFlag = true;

	/**
	 * Last connected device. onCreate restores it from SessionManager, a connect success replaces
	 * it while the view stays open, and a disconnect moves it back into the found list and clears
	 * it.
	 */
	private BluetoothDeviceInfo mMposDevice;
	/**
	 * Captured in initFound and null before that, which is why changeLayoutState checks it before
	 * changing its visibility.
	 */
	private TextView reflashButton;

	// 描述消息
	public static final class message {
		public static final int stopSearchDev = 100;
		public static final int showError = 101;
		public static final int showProc = 102;
		public static final int optionUpdFirm = 103;
		public static final int forceUpdFirm = 104;
		public static final int beginDownloadFirm = 105;
		public static final int showInfo = 106;
		public static final int needUploadTrans = 107;
	}

	// 描述id
	public static final class id {
		public static final int layoutConn = 0x10000000;
		public static final int lvDevice = 0x10000001;

		public static final int layoutHow = 0x10000002;
		public static final int txtSDKVersion = 0x10000003;
	}

	public static final class IntentParam {
		public static final String connectedSuccessFinishFlag = "connectedSuccessFinishFlag";
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the view. Background callbacks therefore post here to show dialogs. Every case that reads
	 * msg.obj casts it to String.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case message.stopSearchDev:
				dismissDialog();
				break;

			case message.showError:
				showError((String) msg.obj, false);
				break;

			case message.showInfo:
				showInfoDialog((String) msg.obj);
				break;

			case message.showProc:
				showProgressDialog((String) msg.obj);
				break;
			case message.needUploadTrans: {
				// The text must be "type:count". For example, "2:15" gives the title
				// "当前有15笔脱机交易尚未清算" and, because the type is "2", the storage-full prompt; any
				// split that does not give exactly two parts shows nothing.
				String[] msgs = ((String) msg.obj).split(":");
				if (msgs != null && msgs.length == 2) {
					String type = msgs[0];
					String title = "当前有" + msgs[1] + "笔脱机交易尚未清算";
					String message = "是否上送";
					if (type.equals("1")) {
						message = "是否上送？";
					} else if (type.equals("2")) {
						message = "终端存储已满，建议立即上送";
					}
					showCustomAlertDialog(title, message, "立即上送", "暂不上送",
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismissDialog();
									// A click on the view whose id is 268435461 calls advanceStep;
									// any other button calls resumeAfterUpdate. Both branches log
									// the same text.
									if (v.getId() == 268435461) {
										transServer.advanceStep();
										
										Logger.log(TAG, "transServer.continueConnDev(false)");
									} else {
										
										Logger.log(TAG, "transServer.continueConnDev(false)");
										transServer.resumeAfterUpdate();
									}
								}
							}, new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface arg0,
										int keyCode, KeyEvent event) {
									boolean result = false;
									// Back matches on both ACTION_DOWN and ACTION_UP, so the
									// branch runs for each of those events the dialog receives;
									// returning true consumes the key.
									if (keyCode == KeyEvent.KEYCODE_BACK
											&& (event.getAction() == KeyEvent.ACTION_UP || event
													.getAction() == KeyEvent.ACTION_DOWN)) {
										result = true;
										dismissDialog();
										transServer.resumeAfterUpdate();
									}

									return result;
								}
							});
				}

			}
				break;
			// An optional upgrade: the view with id 268435461 posts beginDownloadFirm, while any
			// other click or Back calls advanceStep, so the connection goes on without upgrading.
			case message.optionUpdFirm:
				showAlertDialog((String) msg.obj, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == 268435461) {
							sendEmptyMessage(message.beginDownloadFirm);
						} else {
							transServer.advanceStep();
						}
					}
				}, new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode,
							KeyEvent event) {
						boolean result = false;
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& (event.getAction() == KeyEvent.ACTION_UP || event
										.getAction() == KeyEvent.ACTION_DOWN)) {
							dismissDialog();
							transServer.advanceStep();
							result = true;
						}
						return result;
					}
				});
				break;

			// A forced upgrade: every button click and Back posts beginDownloadFirm, so this
			// dialog offers no way to skip the download.
			case message.forceUpdFirm:
				showInfoDialog((String) msg.obj, new View.OnClickListener() {
					        @Override
							public void onClick(View v) {
								sendEmptyMessage(message.beginDownloadFirm);
							}
						}, new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0,
									int keyCode, KeyEvent event) {
								boolean result = false;
								if (keyCode == KeyEvent.KEYCODE_BACK
										&& (event.getAction() == KeyEvent.ACTION_UP || event
												.getAction() == KeyEvent.ACTION_DOWN)) {
									dismissDialog();
									sendEmptyMessage(message.beginDownloadFirm);
									result = true;
								}
								return result;
							}
						});
				break;

			case message.beginDownloadFirm:
				downloadAndUpdFirm();
				break;
			}

		};
	};
	/**
	 * Set in onCreate when the input map holds the key "simpleConnect", whatever value that key
	 * holds.
	 */
	private boolean isSimpleConnect = false;

	/**
	 * Handles a tap on a found-device row; position indexes listFoundDevice, which backs the
	 * found-device adapter.
	 */
	class ConnectListener implements DeviceAdapter.DeviceSelectListener {
		@Override
		public void OnClicked(int position) {
			/**
			 * 是简易的连接，没有什么鉴权等操作。
			 */
			Logger.log(TAG, "isSimpleConnect:" + isSimpleConnect);
			// Simple mode first drops any open Bluetooth link, connects by address and then reads
			// the terminal version. It reports success only after the version read succeeds; a
			// failed version read only shows a toast and keeps the view open.
			if (isSimpleConnect) {
				if (MposController.isBluetoothConnected()) {
					controller.disconnectBluetooth();
				}
				// The result is set to 1 before connecting, so any exit before success reports 1;
				// a success path replaces it with 0.
				setResult(1);
				BluetoothDeviceInfo dev = listFoundDevice.get(position);
				if (dev == null) {
					toast("连接设备失败");
					return;
				}
				showProgressDialog("正在连接设备。。");
				controller.connectBluetooth(dev.getAddress(),
						new TradeListener() {

							@Override
							public void onConnectSuc() {
								dismissDialog();
								controller
										.getMposVersion(new TradeListener() {
											@Override
											public void onError(int code,
													String errMsg) {
												toast("获取设备信息失败");
											}

											@Override
											public void onGetMPOSVersionSuc(
													DeviceVersionResponse response) {
												setViewResultSuccess();
												setResult(0);
												DeviceView.this.finish();
											}
										});
							}

							@Override
							public void onError(int code, String errMsg) {
								dismissDialog();
								toast("蓝牙通信异常，请重试");
								Logger.log(TAG, "connect:onError");
								// Restarting the search clears the found list and scans again, and
								// addConnectDevice then rebuilds the connected section from the
								// current link state.
								startSearchDev();

								// 封装已连接设备列表
								addConnectDevice();
							}

						});

			} else {
				setResult(1);
				BluetoothDeviceInfo dev = listFoundDevice.get(position);

				// Full mode hands the device to TransServer. Its progress text and errors come
				// back through mHandler as showProc and the codes below.
				transServer.connect(dev, new TransCallback() {
					@Override
					public void notifyProcess(String msg) {
						Message message = Message.obtain();
						message.what = DeviceView.message.showProc;
						message.obj = msg;
						mHandler.sendMessage(message);
					}

					@Override
					public void onError(int code, String msg,
							Map<String, Object> retData) {
						Message message = Message.obtain();
						// 3001 goes to onSessionInvalid; 1005 and 1004 become the forced and
						// optional upgrade dialogs; 1006 passes the "type:count" text on to
						// needUploadTrans. Any other code restarts the search and shows msg as an
						// error.
						if (code == 3001) {
							onSessionInvalid(retData);
						}
						// 强制升级
						else if (code == 1005) {
							message.what = DeviceView.message.forceUpdFirm;
							message.obj = "发现当前的mPOS终端需要升级后才能继续使用，升级程序已就绪，请确认终端电量超过50%或已连接电源，点击确认进行升级。";
						} else if (code == 1004) {
							message.what = DeviceView.message.optionUpdFirm;
							message.obj = "发现当前的mPOS终端需要升级后才能继续使用，升级程序已就绪，请确认终端电量超过50%或已连接电源，点击确认进行升级。";
						} else if (code == 1006) {
							message.what = DeviceView.message.needUploadTrans;
							message.obj = msg;
						} else {
							Logger.log(TAG, "startConnDev:onError");
							startSearchDev();

							// 封装已连接设备列表
							addConnectDevice();
							message.what = DeviceView.message.showError;
							message.obj = msg;
						}

						// Sent on every branch, including after onSessionInvalid.
						mHandler.sendMessage(message);
					}

					@Override
					public void onSuccess(Map<String, String> retData) {
						Logger.log(TAG,
								"transServer.startConnDev onseucess");
						// 连接成功后关闭界面返回上页
						setViewResultSuccess();
						setResult(0);
						// 保存连接成功的mPOS的设备信息
						saveLastMPOS();
						if (connectedSuccessFinishFlag) {
							Logger
									.log(TAG,
											"transServer.startConnDev finish()");
							DeviceView.this.finish();
						} else {
							Logger.log(TAG,
									"transServer.startConnDev 连接成功");
							DeviceView.this.dismissDialog();
							// 把之前连接的设备重新放入已经搜索到的列表中
							BluetoothDeviceInfo tempDev = mMposDevice;

							// This must be read before the remove below, which shifts later
							// entries down by one.
							mMposDevice = listFoundDevice.get(position);

							// 目前连接的设备去掉
							listFoundDevice.remove(position);
							// 把上次连接的设备添加到搜索列表中
							if (tempDev != null) {
								if (!listFoundDevice.contains(tempDev)) {
									listFoundDevice.add(tempDev);
									listAdapter.notifyDataSetChanged();
								}

							}
							// 封装已连接设备列表
							addConnectDevice();
							toast("连接mPOS成功");
						}
					}
				});
			}

		}
	}

	/**
	 * Update button on the connected row. Confirm updates the terminal parameters; the other
	 * button and Back only close the dialog.
	 */
	class UpdateListener implements DeviceAdapter.UpdateClickListener {
		@Override
		public void OnClicked() {
			// Parameters are updated only when the clicked view's id is 268435461. Progress and
			// errors go to mHandler; success dismisses the dialog and shows a toast directly.
			showAlertDialog("确定要更新当前终端", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog();
					if (v.getId() == 268435461) {
						transServer.startUpdateParams(new TransCallback() {
							@Override
							public void notifyProcess(String msg) {
								Message message = Message.obtain();
								message.what = DeviceView.message.showProc;
								message.obj = msg;
								mHandler.sendMessage(message);
							}

							@Override
							public void onError(int code, String msg,
									Map<String, Object> retData) {
								Message message = Message.obtain();
								message.what = DeviceView.message.showError;
								message.obj = msg;
								mHandler.sendMessage(message);
							}

							@Override
							public void onSuccess(Map<String, String> retData) {
								dismissDialog();
								toast("更新参数成功");
							}
						});
					}
				}
			}, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& (event.getAction() == KeyEvent.ACTION_UP || event
									.getAction() == KeyEvent.ACTION_DOWN)) {
						result = true;
						dismissDialog();
					}
					return result;
				}
			});
		}
	}

	public DeviceView(Context context, int theme, Map<String, Object> inputParam) {
		super(context, theme, inputParam);
	}

	public DeviceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeviceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the whole layout in code. A FrameLayout holds the list layout, the tutorial layout
	 * (hidden at first) and the version text (hidden at first), and each gets one of the ids
	 * above.
	 */
	@Override
	public View getContView() {
		// 帧布局
		Context context = getContext();
		FrameLayout layoutView = new FrameLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(layoutView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				ThemeColors.GRAY_PALE, null, null);

		// 列表布局
		LinearLayout listLayout = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(listLayout,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				ThemeColors.GRAY_PALE, null, null);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setId(id.layoutConn);
		layoutView.addView(listLayout);

		// 列表
		ListView lvDevice = new ListView(context);
		AbsListView.LayoutParams deviceListAdapter = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lvDevice.setLayoutParams(deviceListAdapter);
		lvDevice.setId(id.lvDevice);
		listLayout.addView(lvDevice);

		// 教程布局
		LinearLayout layoutHow = new LinearLayout(context);
		DialogLayoutFactory.createMarginLayoutParams(layoutHow,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Color.BLACK, null, null);
		layoutHow.setVisibility(View.GONE);
		layoutHow.setOrientation(LinearLayout.VERTICAL);

		// 教程图片
		ImageView imageHow = new ImageView(context);
		DialogLayoutFactory.createMarginLayoutParams(imageHow,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Color.BLACK, null, null);
		imageHow.setImageDrawable(ResourceLoader.getInstance(context)
				.getDrawable(1006));
		imageHow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		layoutHow.addView(imageHow);
		layoutHow.setId(id.layoutHow);
		layoutView.addView(layoutHow);

		// sdk版本号 隐藏
		TextView sdkVersion = new TextView(context);
		sdkVersion.setId(id.txtSDKVersion);

		sdkVersion.setWidth(LayoutParams.MATCH_PARENT);
		sdkVersion.setHeight(LayoutParams.WRAP_CONTENT);
		sdkVersion.setText("");
		sdkVersion.setTextColor(ThemeColors.GRAY_MEDIUM);
		sdkVersion.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		sdkVersion.setVisibility(View.GONE);
		layoutView.addView(sdkVersion);

		return layoutView;
	}

	/**
	 * Switches between the device list and the tutorial image, and hides the refresh button while
	 * the tutorial shows. It needs the views from getContView to be in place already.
	 */
	private void changeLayoutState(boolean showHow) {
		View layoutConn = findViewById(id.layoutConn);
		View layoutHow = findViewById(id.layoutHow);
		if (showHow) {
			layoutConn.setVisibility(View.GONE);
			layoutHow.setVisibility(View.VISIBLE);
			if(reflashButton != null){
				reflashButton.setVisibility(View.GONE);
			}
		} else {
			layoutConn.setVisibility(View.VISIBLE);
			layoutHow.setVisibility(View.GONE);
			if(reflashButton != null){
				reflashButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The order here matters. The controller, the server and listAdapter must exist before the
	 * init methods use them, and initConnect runs before initFound because the search that
	 * initFound starts filters against listConnectDevice. The order of the calls also sets the
	 * section order: connected, found, then the tutorial link.
	 */
	@Override
	public void onCreate() {
		AnalyticsHelper.startPage(getContext(), "UPMPage_DeviceMgr");

		controller = MposController.getInstance(getContext());
		transServer = new TransServer(getContext());
		Map<String, Object> inputParam = getInputParam();
		if (inputParam != null) {
			connectedSuccessFinishFlag = (Boolean) inputParam.get(IntentParam.connectedSuccessFinishFlag);
			if(inputParam.containsKey("simpleConnect")){
				isSimpleConnect = true;
			}
		}

		// Null here means the key was missing or there was no input map; the default finishes the
		// view after a successful connect.
		if (connectedSuccessFinishFlag == null) {
			connectedSuccessFinishFlag = true;
		}

		// 构建列表适配器
		listAdapter = new CompositeAdapter(getContext());

		initConnect();
		initFound();
		initHowToConnect();
		initShowSDKVersion();

		// 绑定数据到控件
		ListView lvDevice = (ListView) findViewById(id.lvDevice);
		lvDevice.setAdapter(listAdapter);

		// 定位到搜索列表
		changeLayoutState(false);
		// A tap anywhere on the tutorial returns to the list.
		findViewById(id.layoutHow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLayoutState(false);
			}
		});

		if (!connectedSuccessFinishFlag) {
			this.setTitle(UiMessages.MESSAGE_30);
		} else {
			this.setTitle("连接设备");
		}
		
		String aLastConnectDevName = SessionManager.getInstance()
				.getString("deviceName");
		String aLastConnectDevAddr = SessionManager.getInstance()
				.getString("deviceAddress");
		// 上次连接的mPOS信息
		if (aLastConnectDevName != null && aLastConnectDevAddr != null) {
			mMposDevice = new BluetoothDeviceInfo(aLastConnectDevName);
			mMposDevice.setAddress(aLastConnectDevAddr);
		}
	}

	/**
	 * The version text is shown only when the session's appType is "C"; otherwise it stays hidden,
	 * as set in getContView.
	 */
	private void initShowSDKVersion() {
		String appTpyeStr = SessionManager.getInstance().getString("appType");
		if (appTpyeStr != null && appTpyeStr.equals("C")) {
			TextView txtSDK = (TextView) findViewById(id.txtSDKVersion);
			txtSDK.setVisibility(View.VISIBLE);
			txtSDK.setText("Version 2.2.2");
		}
	}

	private void initHowToConnect() {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeLayoutState(true);
			}
		};
		// Adds the tutorial row as a section; tapping it calls changeLayoutState(true).
		listAdapter.addSection("如何连接设备", CompositeAdapter.SectionType.howToConnect, listener, null);

	}

	private void initFound() {
		// Registers this view as the listener for the right button, so a tap on it reaches onClick
		// below.
		this.setTitleRightBtn(UiMessages.MESSAGE_29, this);
		reflashButton = getTitleRightBtn();
		// 封装已搜索的设备列表
		listFoundDevice = new ArrayList<BluetoothDeviceInfo>();

		foundDeviceAdapter = new DeviceAdapter(getContext(), listFoundDevice,
				new ConnectListener());
		listAdapter.addSection("搜索到的设备", foundDeviceAdapter);

		Logger.log(TAG, "initFound()");

		// The first search starts while onCreate is still running, before the list is bound to its
		// ListView.
		startSearchDev();
	}

	/**
	 * A tap on the connected row disconnects. It closes the Bluetooth link, records an analytics
	 * event with posSn, clears the static flag and the session device keys, and rebuilds the
	 * connected list, which is now empty because the flag is false. It then returns mMposDevice to
	 * the found list.
	 */
	private void initConnect() {
		listConnectDevice = new ArrayList<BluetoothDeviceInfo>();
		connectDeviceAdapter = new DeviceAdapter(getContext(), listConnectDevice, 0,
				new DeviceAdapter.DeviceSelectListener() {
					@Override
					public void OnClicked(int position) {
						 
						// 页面处理
						controller.disconnectBluetooth();
						Map<String, Object> params = new HashMap<String, Object>();
						Object posSn =  SessionManager.getInstance().get("posSn");
						
						params.put("posSn",  posSn);
						
						AnalyticsHelper.trackEventWithParams(getContext(), "UPMDevice_UnConnect", "UPMDevice_UnConnect", params);
						TransServer.deviceConnected = false;
						SessionManager.getInstance().remove("deviceAddress");
						SessionManager.getInstance().remove("deviceName");
						// 已经没有连接的设备了
						addConnectDevice();
						// 把之前连接的设备重新放入已经搜索到的列表中
						if (mMposDevice != null) {
							listFoundDevice.add(mMposDevice);
							foundDeviceAdapter.notifyDataSetChanged();
							listAdapter.notifyDataSetChanged();
							mMposDevice = null;
						}
					}

				}, new UpdateListener());
		listAdapter.addSection("已连接的设备", connectDeviceAdapter);

		addConnectDevice();
	}

	/**
	 * Rebuilds the connected list with at most one entry, added only when both
	 * TransServer.deviceConnected and the Bluetooth link report connected. The entry is named
	 * "UP-智能终端" when the controller's service is bound; otherwise it takes the session's
	 * deviceName.
	 */
	private void addConnectDevice() {
		listConnectDevice.clear();
		if (TransServer.deviceConnected && MposController.isBluetoothConnected()) {
			BluetoothDeviceInfo dev = null;
			if (controller.getInstance(getContext()).isServiceBound()) {
				dev = new BluetoothDeviceInfo("UP-智能终端");
			} else {
			dev = new BluetoothDeviceInfo(SessionManager.getInstance()
					.getString("deviceName"));
			}
			listConnectDevice.add(dev);
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the session's name and address into PreferenceStore, removing each key before writing
	 * it again.
	 */
	private final void saveLastMPOS() {
		// 保存最后一次连接的 mPOS信息
		String deviceName = SessionManager.getInstance().getString("deviceName");
		String deviceAddress = SessionManager.getInstance().getString(
				"deviceAddress");

		PreferenceStore sp = PreferenceStore.getInstance().init(getContext());
		sp.remove("deviceName");
		sp.putString("deviceName", deviceName);
		sp.remove("deviceAddress");
		sp.putString("deviceAddress", deviceAddress);
		Logger.log(TAG, "saveLastMPOS() deviceName:" + deviceName
				+ "deviceAddress:" + deviceAddress);
	}

	@Override
	public void onClick(View v) {
		// 先判断蓝牙是否可用
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// getDefaultAdapter returns null on hardware without Bluetooth, so a missing adapter
		// counts the same as a disabled one.
		boolean isBluetoothOpen = (bluetoothAdapter != null && bluetoothAdapter
				.isEnabled());
		if (!isBluetoothOpen) {
			toast(UiMessages.MESSAGE_58);
		} else {
			Logger.log(TAG, " onclick search");
			// 开始搜索
			showProgressDialog("正在搜索设备");
			startSearchDev();

			// 封装已连接设备列表
			addConnectDevice();
		}
	}

	/**
	 * Clears the found list, then adds each result of the scan. Names that are empty or do not
	 * start with "UP" are skipped. "UP-智能终端" is skipped while it is already the connected entry,
	 * and an entry already in the list per contains is not added again. When scanning stops,
	 * stopSearchDev dismisses the progress dialog.
	 */
	private void startSearchDev() {
		listFoundDevice.clear();
		foundDeviceAdapter.notifyDataSetChanged();
		Logger.log(TAG, " 点击搜索showProgressDialo()");
		MposController.scanBluetooth(new SearchCallback() {
			@Override
			public void onSearchDevice(BluetoothDeviceInfo blueDev) {
				Logger.log(TAG, "name:" + blueDev.getName() + " address:"
						+ blueDev.getAddress());

				String showName = blueDev.getName();
				
				// 判断是否为银联的设备
				if (StringUtils.isEmpty(showName)
						|| !showName.startsWith("UP")) {
				} else if (listConnectDevice.size() > 0
						&& listConnectDevice.get(0).getName().equals("UP-智能终端") && showName.equals("UP-智能终端")) {
					// 已经连接了
				} else if (!listFoundDevice.contains(blueDev)) {
					listFoundDevice.add(blueDev);
					listAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onStopSearch() {
				Logger.log(TAG, "onStopSearch()");
				// 发送停止搜索命令
				mHandler.sendEmptyMessage(message.stopSearchDev);
			}
		});
	}

	/**
	 * Builds the download URL from posSn and saves the file under DownloadPaths.FIRMWARE_PATH with
	 * posSn as its name. A MalformedURLException is shown as an error and no download starts.
	 */
	public void downloadAndUpdFirm() {
		String posSn = SessionManager.getInstance().getString("posSn");
		String url = MposApi.getInstance().getTmsDownloadUrl(posSn);
		Logger.log("download url=" + url);

		try {
			newDownloadTask(url, DownloadPaths.FIRMWARE_PATH, posSn).execute();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			showError(e.toString(), false);
		}

	}

	/**
	 * Progress, errors and completion all come back as handler messages. A download error also
	 * closes the Bluetooth link, and a finished download starts the firmware upgrade from the
	 * downloaded file.
	 */
	private DownloadTask newDownloadTask(String url, final String path, String name)
			throws MalformedURLException {
		DownloadListener listener = new DownloadListener() {
			@Override
			public void preDownload(DownloadTask task) {
			}
			// Deletes the file if it exists and only prints any exception, so a failed delete does
			// not stop the result message.
			private void  delFile(String filePath,String name){
			try{
				File fileExist = new File(filePath,name);
				if(fileExist.exists()){
					fileExist.delete();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			}

			@Override
			public void updateProcess(DownloadTask task) {
				long totalsize = task.getTotalSize();
				long completsize = task.getCompletedSize();
				String filename = task.getName();
				Message message = Message.obtain();
				message.what = DeviceView.message.showProc;
				// Reports the raw total and completed sizes from the task in the progress dialog.
				message.obj = "下载" + filename + "中:\n下载速度:" + totalsize
						+ "\n已完成:" + completsize;
				mHandler.sendMessage(message);
			}

			@Override
			public void errorDownload(DownloadTask task, Throwable error) {
				MposController.disconnectBluetooth();
				Message message = Message.obtain();
				message.what = DeviceView.message.showError;
				message.obj = error.getMessage();
				mHandler.sendMessage(message);

			}

			@Override
			public void finishDownload(final DownloadTask task) {
				Message message = Message.obtain();
				message.what = DeviceView.message.showProc;
				message.obj = "下载结束,开始更新终端";

				mHandler.sendMessage(message);

				// 开始更新
				controller.upgradeFirmware(path + task.getFileName(),
						new TradeListener() {
							@Override
							public void onUpdateResult(int index, boolean result) {
								if (result) {
									// A successful result below 100 only logs the progress; for
									// example, 40 logs "已更新40". A value of 100 or more shows the
									// final notice. Both the final notice and a failure delete the
									// downloaded file.
									if (index < 100) {
										Logger.log("已更新" + index);
									} else {
										Message message = Message.obtain();
										message.what = DeviceView.message.showInfo;
										message.obj = "下载完成！请按mPOS终端提示操作完成升级。如果终端未插电，升级过程中需要您手动重启终端。升级完成后，请重新连接终端！";
										delFile(path, task.getFileName());
										mHandler.sendMessage(message);
									}
								} else {
									// 升级终端失败
									Message message = Message.obtain();
									message.what = DeviceView.message.showError;
									message.obj = "更新固件失败，请重试，如升级始终不成功请联系收单机构进行处理";
									delFile(path, task.getFileName());
									mHandler.sendMessage(message);
								}
							}

							@Override
							public void onError(int errCode, String errMsg) {
								Message message = Message.obtain();
								message.what = DeviceView.message.showError;
								message.obj = errMsg;
								mHandler.sendMessage(message);

							}
						});

			}
		};

		return new DownloadTask(getContext(), url, path, name, listener);
	}

	@Override
	public void onBackPressed() {
		// When the caller view has no caller of its own, it is removed from BaseViewManager before
		// the normal back handling.
		BaseView callerView = this.getCallerView();
		// callerView不为null
		if (callerView != null && callerView.getCallerView() == null) {
			BaseViewManager.getInstance().rmView(callerView);
		}
		super.onBackPressed();
	}

	@Override
	public void finish() {
		Logger.log(TAG, " finish()");
		// Closes the analytics page that onCreate opened.
		AnalyticsHelper.endPage(getContext(), "UPMPage_DeviceMgr");
		super.finish();
	}

}
