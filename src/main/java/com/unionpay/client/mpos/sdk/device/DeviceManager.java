package com.unionpay.client.mpos.sdk.device;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.CodeCallback;
import com.unionpay.client.mpos.network.HttpEngine;
import com.unionpay.client.mpos.network.HttpErrorCallback;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.network.TimeoutCallback;
import com.unionpay.client.mpos.network.resume.DownloadListener;
import com.unionpay.client.mpos.network.resume.DownloadPaths;
import com.unionpay.client.mpos.network.resume.DownloadTask;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothController.SearchCallback;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothDeviceInfo;
import com.unionpay.client.mpos.sdk.command.result.DeviceVersionResponse;
import com.unionpay.client.mpos.sdk.command.result.SequencedResponse;
import com.unionpay.client.mpos.sdk.controller.MposController;
import com.unionpay.client.mpos.sdk.controller.TradeListener;
import com.unionpay.client.mpos.sdk.server.ServerException;
import com.unionpay.client.mpos.sdk.server.TransServer;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.util.TransactionUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The card reader as the app's screens use it, step by step: scan, connect, read its info, load
 * keys, bind, update firmware. Each step is one call to MposController (or a request of MposApi
 * followed by one), so the screen decides the order. Callbacks come on the main thread.
 */
public final class DeviceManager {

	private static final String TAG = "DeviceManager";
	private static DeviceManager instance;

	private Context context;
	private MposController controller;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// names of the devices seen by the last scan, by address
	private final Map<String, String> scannedNames = new HashMap<String, String>();

	private DeviceManager() {
	}

	public static synchronized DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		return instance;
	}

	/**
	 * Must run before the other calls; setActivity does the same.
	 */
	public final void init(Context context) {
		this.context = context.getApplicationContext();
		controller = MposController.getInstance(context);
	}

	public final void setActivity(Activity activity) {
		init(activity);
	}

	/**
	 * Drops what the last screen left here. The reader stays connected for the next screen.
	 */
	public final void release() {
		scannedNames.clear();
	}

	public final void startScan(final ScanCallback callback) {
		scannedNames.clear();
		MposController.scanBluetooth(new SearchCallback() {
			@Override
			public void onSearchDevice(BluetoothDeviceInfo info) {
				scannedNames.put(info.getAddress(), info.getName());
				callback.onDeviceFound(info);
			}

			@Override
			public void onStopSearch() {
				callback.onScanStarted();
			}
		});
	}

	/**
	 * On success the device is remembered (PreferenceStore deviceAddress and deviceName), which
	 * is where TransServer's trades look for the reader.
	 */
	public final void connect(final String address, final MapCallback callback) {
		if (MposController.isBluetoothConnected()) {
			MposController.disconnectBluetooth();
		}
		controller.connectBluetooth(address, new TradeListener() {
			@Override
			public void onConnectSuc() {
				String name = scannedNames.get(address);
				PreferenceStore store = PreferenceStore.getInstance().init(context);
				store.putString("deviceAddress", address);
				store.putString("deviceName", name);
				Map<String, String> result = new HashMap<String, String>();
				result.put("deviceAddress", address);
				result.put("deviceName", name);
				callback.onResult(result);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				Logger.debug(TAG, "connect " + address + ": " + errorMessage);
				callback.onResult(null);
			}
		});
	}

	public final void disconnect() {
		MposController.disconnectBluetooth();
		TransServer.deviceConnected = false;
	}

	/**
	 * Reads the reader's info (0101) and keeps posSn and the versions in the session, where the
	 * requests about this terminal read them.
	 */
	public final void readPosInfo(final InitCallback callback) {
		controller.getMposVersion(new TradeListener() {
			@Override
			public void onGetMPOSVersionSuc(DeviceVersionResponse resp) {
				SessionManager session = SessionManager.getInstance();
				String joinCd = resp.getNetCertificationNo();
				if (joinCd != null) {
					joinCd = joinCd.substring(1);
				}
				session.put("posSn", resp.getPosSn());
				session.put("MposHVer", resp.getHardwareVersionNo());
				session.put("MposSVer", resp.getFirmwareVersionNo());
				session.put("ProgVer", resp.getApplicationVersionNo());
				session.put("JoinCd", joinCd);
				HashMap<String, String> result = new HashMap<String, String>();
				result.put("posSn", resp.getPosSn());
				result.put("hardwareVersion", resp.getHardwareVersionNo());
				result.put("firmwareVersion", resp.getFirmwareVersionNo());
				result.put("programVersion", resp.getApplicationVersionNo());
				result.put("deviceModel", resp.getDeviceModelNo());
				callback.onSuccess(result);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Neither the reader nor the server holds a binding to delete; what goes is the app's state of
	 * the old binding: the keys and every parameter table are marked stale, as TransServer does
	 * when the server says the terminal is not bound, so they are all loaded again.
	 */
	public final void deleteBinding(String userId, String posSn, String operId,
			final DeviceOperationListener listener) {
		Logger.debug(TAG, "deleteBinding " + posSn);
		TransServer.setParamsUpdateFlag();
		TransServer.setIcParamsStale();
		TransServer.setPublicKeyStale();
		TransServer.setNonBizParamsStale();
		TransServer.setNonWhiteListStale();
		TransServer.setBlackListStale();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess();
			}
		});
	}

	/**
	 * Gets working keys for the reader (IMA003 with the reader's time), loads them (0202), sets
	 * the reader's clock to the server time (0109) and gives that time as the token the bind
	 * request carries.
	 */
	public final void requestDeviceToken(final DeviceCallback callback) {
		final String posSn = SessionManager.getInstance().getString("posSn");
		controller.getTime(new TradeListener() {
			@Override
			public void onGetTimeSuc(String time) {
				NetworkRequest request = MposApi.getInstance().reportTermStatus(posSn, time).setRequestId(2003);
				HttpEngine.getInstance(context).sendRequest(request, new ApiRequest(request.getRequestId(), null,
						new CodeCallback() {
							@Override
							public void codeSuccessRsp(int requestId, Map<String, Object> response) {
								loadKeys(response, callback);
							}

							@Override
							public void codeErrorRsp(int requestId, Map<String, Object> response) {
								callback.onError(3000, TransactionUtils.getCode(response) + ":"
										+ TransactionUtils.getMsg(response));
							}
						}, new HttpErrorCallback() {
							@Override
							public void httpErrorHappened(int requestId, VolleyError error) {
								callback.onError(2000, "网络错误");
							}
						}, new TimeoutCallback() {
							@Override
							public void timeoutResponse(int requestId) {
								callback.onError(2001, ServerException.lookupMessage(2001));
							}
						}));
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorCode, errorMessage);
			}
		});
	}

	private void loadKeys(Map<String, Object> response, final DeviceCallback callback) {
		final String serverTime = (String) response.get("mpasDtTm");
		controller.disperseWorkingKey((String) response.get("trackKey"), (String) response.get("macKey"),
				(String) response.get("pinKey"), new TradeListener() {
					@Override
					public void onDisperseWKSuc() {
						controller.setTime(serverTime, new TradeListener() {
							@Override
							public void onSetTimeSuc() {
								callback.onSuccess(serverTime);
							}

							@Override
							public void onError(int errorCode, String errorMessage) {
								callback.onError(errorCode, errorMessage);
							}
						});
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						callback.onError(errorCode, errorMessage);
					}
				});
	}

	/**
	 * The reader shows text and userId and asks for the bind to be confirmed (0207); its answer is
	 * what the bind request (IMA002) carries.
	 */
	public final void requestKeys(String text, String userId, final KeyCallback callback) {
		controller.encryptUser(text, userId, new TradeListener() {
			@Override
			public void onEncryptUserSucc(SequencedResponse result) {
				callback.onKeysReceived(result.getSequence(), result.getPayload());
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Downloads this terminal's firmware (GET downloadTms, resumed when a part is left) as
	 * fileName and loads it into the reader.
	 */
	public final void updateFirmware(String fileName, final UpdateCallback callback) {
		String posSn = SessionManager.getInstance().getString("posSn");
		DownloadListener listener = new DownloadListener() {
			@Override
			public void preDownload(DownloadTask task) {
			}

			@Override
			public void updateProcess(DownloadTask task) {
			}

			@Override
			public void finishDownload(DownloadTask task) {
				upgrade(task.getContent(), callback);
			}

			@Override
			public void errorDownload(DownloadTask task, Throwable error) {
				callback.onError(0, "下载终端程序失败:" + error.getMessage());
			}
		};
		try {
			new DownloadTask(context, MposApi.getTmsDownloadUrl(posSn), DownloadPaths.FIRMWARE_PATH, fileName,
					listener).execute();
		} catch (MalformedURLException e) {
			callback.onError(0, e.toString());
		}
	}

	/**
	 * Loads the firmware file at content (a downloaded file) into the reader.
	 */
	public final void startTrade(String sessionId, String content, String operId,
			DeviceOperationListener listener) {
		upgrade(content, listener);
	}

	private void upgrade(String file, final DeviceOperationListener listener) {
		controller.upgradeFirmware(file, new TradeListener() {
			@Override
			public void onUpdateResult(int progress, boolean result) {
				if (!result) {
					listener.onError(0, "更新固件失败");
				} else if (progress >= 100) {
					listener.onSuccess();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				listener.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Ends the reader's trade (0510).
	 */
	public final void cancel(final DeviceResultCallback callback) {
		controller.endPboc(new TradeListener() {
			@Override
			public void onEndPBOCSuc() {
				callback.onResult(0, null);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onResult(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Asks the reader for its time, which comes to callback.onTradeTime.
	 */
	public final void setCallback(final DeviceCallback callback) {
		controller.getTime(new TradeListener() {
			@Override
			public void onGetTimeSuc(String time) {
				callback.onTradeTime(time);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				callback.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Shows label and value on the reader's screen (0701). A failure is only logged.
	 */
	public final void put(String label, String value) {
		controller.sendCommandWithData(label, value, 0, "", new TradeListener() {
			@Override
			public void onError(int errorCode, String errorMessage) {
				Logger.debug(TAG, "display: " + errorMessage);
			}
		});
	}
}
