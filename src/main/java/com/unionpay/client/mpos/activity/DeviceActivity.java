/*
 * Lets the user pick a Bluetooth reader and brings it into a bound, parameter-loaded state. A scan
 * fills mDevices with readers whose name starts with "UP-mPOS". A tap connects, reads the reader's
 * posSn and reports the terminal time to the server as request 2008. Depending on the bindFlg in
 * that reply, the screen either ends the flow at once or runs a rebinding chain: delete the old
 * binding, fetch a device token, fetch keys, report the binding (request 2005), then load AID and
 * RID parameters through the base class. Each device or server callback posts a message code to
 * uiHandler, which starts the next step, so posSn, deviceToken, bindKey and bindSecret are shared
 * between steps through fields.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.sdk.adapter.DeviceAdapter;
import com.unionpay.client.mpos.util.StringUtils;
import com.unionpay.client.mpos.util.Logger;
import com.unionpay.client.mpos.common.ConnectionUtils;
import com.unionpay.client.mpos.util.TransactionUtils;
import com.unionpay.client.mpos.constant.UiMessages;
import com.unionpay.client.mpos.model.SessionManager;
import com.unionpay.client.mpos.network.ApiRequest;
import com.unionpay.client.mpos.network.NetworkRequest;
import com.unionpay.client.mpos.sdk.adapter.CompositeAdapter;
import com.unionpay.client.mpos.sdk.bluetooth.BluetoothDeviceInfo;
import com.unionpay.client.mpos.sdk.device.AidCallback;
import com.unionpay.client.mpos.sdk.device.DeviceCallback;
import com.unionpay.client.mpos.sdk.device.DeviceManager;
import com.unionpay.client.mpos.sdk.device.DeviceOperationListener;
import com.unionpay.client.mpos.sdk.device.InitCallback;
import com.unionpay.client.mpos.sdk.device.KeyCallback;
import com.unionpay.client.mpos.sdk.device.MapCallback;
import com.unionpay.client.mpos.sdk.device.RidCallback;
import com.unionpay.client.mpos.sdk.device.ScanCallback;
import com.unionpay.client.mpos.sdk.device.UpdateCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备的扫描连接
 *
 */
public class DeviceActivity extends AbstractDeviceLayer implements View.OnClickListener {

    private static final String TAG = "DeviceActivity";

    /**
     * Singleton reader manager. It is initialised in onCreate before the disconnect and the first
     * scan issued there, and released in onDestroy.
     */
    DeviceManager deviceManager;

    /**
     * Backing list of mAdapter; positions given to the item click listener index into it, so it is
     * only changed together with a notifyDataSetChanged on listAdapter.
     */
    private List<BluetoothDeviceInfo> mDevices;

    private DeviceAdapter mAdapter;

    /**
     * True from a tap until the connect callback returns, so taps during a pending connect are
     * ignored; it is reset on both success and failure.
     */
    private boolean mConnecting;

    private View mLayoutConn;

    /**
     * Intent extra telling where the screen was opened from. "connectDevice", "manageDevice" and
     * "swipe" choose whether to disconnect on start, which title to show and how a successful flow
     * ends. A missing extra is null and matches none of them, since each comparison calls equals
     * on the literal.
     */
    private String stateDevice;

    private Button mRightButton;

    private View mLayoutHow;

    /**
     * Address and name of the tapped reader, written to SessionManager once the flow succeeds; the
     * name may be null, in which case the progress text uses the address.
     */
    private String deviceAddres;

    private String deviceName;

    /**
     * Outer list adapter holding the found-devices section backed by mAdapter and the
     * how-to-connect section.
     */
    private CompositeAdapter listAdapter;

    /**
     * Clears the old results before scanning so stale readers are not left listed. The title
     * button is disabled only when Bluetooth is on, and MSG_UI_START_SCAN re-enables it once the
     * scan reports that it has started. With Bluetooth off the scan is still requested and the
     * button stays usable.
     */
    private void refreshDevices() {
        mDevices.clear();
        listAdapter.notifyDataSetChanged();
        deviceManager.startScan(new DeviceScanCallback());
        if (ConnectionUtils.isBluetoothEnabled()) {
            mRightButton.setEnabled(false);
        }
    }

    private class DeviceItemClickListener implements DeviceAdapter.DeviceSelectListener {
        @Override
        public void OnClicked(int position) {
            BluetoothDeviceInfo entity = mDevices.get(position);
            // A null manager or a connect already in progress makes the tap do nothing.
            if (!mConnecting && deviceManager != null) {
                mConnecting = true;
                deviceAddres = entity.getAddress();
                deviceName = entity.getName();
                if (null != deviceName) {
                    showProgressDialog(UiMessages.MESSAGE_33+deviceName);
                } else {
                    showProgressDialog(UiMessages.MESSAGE_33+deviceAddres);

                }
                // A non-null result map means the reader connected, and the chain continues with
                // MSG_UI_KEY_BOARD_INIT; null posts MSG_UI_CONNECT_FAILL. Both paths go through
                // uiHandler instead of touching views here.
                deviceManager.connect(deviceAddres, new MapCallback() {
                    @Override
                    public void onResult(Map<String, String> result) {
                        mConnecting = false;
                        if (null != result) {
                            uiHandler.sendEmptyMessage(MSG_UI_KEY_BOARD_INIT);
                        } else {
                            uiHandler.sendEmptyMessage(MSG_UI_CONNECT_FAILL);
                        }
                    }
                });
            }
        }

    }

    /**
     * Passing true shows the how-to-connect panel and hides both the connect layout and the title
     * button; false restores the normal scan view. The list's help section calls it with true, and
     * a tap on the help panel calls it with false.
     */
    private void setConnectPanelVisible(boolean visible) {
        if (visible) {
            mLayoutConn.setVisibility(View.GONE);
            mLayoutHow.setVisibility(View.VISIBLE);
            mRightButton.setVisibility(View.GONE);
        } else {
            mLayoutConn.setVisibility(View.VISIBLE);
            mLayoutHow.setVisibility(View.GONE);
            mRightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getCustomTitleResId() {
        return R.layout.title_devices;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        stateDevice = getIntent().getStringExtra("stateDevice");
        listAdapter = new CompositeAdapter(this);

        mRightButton = (Button) findViewById(R.id.button_title_right);
        mRightButton.setText(UiMessages.MESSAGE_29);
        mRightButton.setTextColor(getResources().getColor(R.color.white));
        mRightButton.setOnClickListener(this);

        // The manager must be initialised before the optional disconnect and the first scan below.
        deviceManager = DeviceManager.getInstance();
        deviceManager.init(context);

        mDevices = new ArrayList<BluetoothDeviceInfo>();
        mAdapter = new DeviceAdapter(this, mDevices, new DeviceItemClickListener());
        listAdapter.addSection("搜索到的设备", mAdapter);

        // On the "connectDevice" path any existing reader connection is dropped before the new
        // scan starts.
        if ("connectDevice".equals(stateDevice)) {
            deviceManager.disconnect();
        }
        // Scans straight away; mRightButton, which refreshDevices uses, is already set up, while
        // the layouts it does not touch are looked up later.
        refreshDevices();

        listAdapter.addSection("如何连接设备", CompositeAdapter.SectionType.howToConnect, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnectPanelVisible(true);
            }
        }, null);

        ((ListView) findViewById(R.id.listview_devices)).setAdapter(listAdapter);

        mLayoutConn = findViewById(R.id.layoutConn);
        mLayoutHow = findViewById(R.id.layoutHow);

        // Starts in the normal scan view with the help panel hidden.
        setConnectPanelVisible(false);
        mLayoutHow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConnectPanelVisible(false);
            }
        });
        // Only "manageDevice" gets its own title; every other value, null included, gets the
        // connect title.
        if ("manageDevice".equals(stateDevice)) {
            updateTitle(UiMessages.MESSAGE_30);
        } else {
            updateTitle("连接设备");
        }
    }

    /**
     * Message codes for uiHandler. After a tap the success path is KEY_BOARD_INIT,
     * UPDATE_CODE_SUCCESS, then the 2008 reply; when rebinding it continues with START_DEL_BIND,
     * KEY_CONN_DEV, START_BIND, BIND_DEVICE, the 2005 reply, UPDATE_AID and UPDATE_RID.
     * DEVICE_ERROR and SHOW_ERROR end a chain with an alert.
     */
    private static final int MSG_UI_DEVICE_ERROR = 1008;

    private static final int MSG_UI_START_SCAN = 1011;

    private static final int MSG_UI_CONNECT_FAILL = 1010;

    private static final int MSG_UI_KEY_BOARD_INIT = 1009;

    private static final int MSG_UI_KEY_CONN_DEV = 1012;

    private static final int MSG_UI_START_DEL_BIND = 1013;

    private static final int MSG_UI_BIND_DEVICE = 1015;

    private static final int MSG_UI_START_BIND = 1014;

    private static final int MSG_UI_UPDATE_AID = 1016;

    private static final int MSG_UI_SHOW_ERROR = 1017;

    private static final int MSG_UI_UPDATE_PROGRADE = 1018;

    private static final int MSG_UI_POS_UPDATE_SUCCESS = 1019;

    private static final int MSG_UI_UPDATE_RID = 1020;

    private static final int MSG_UI_UPDATE_CODE_SUCCESS = 1021;


    /**
     * Runs each step of the connect and bind chain from a posted code. Device callbacks only post
     * here, so dialogs and the next device calls are started from this handler, which uses the
     * looper of the thread that creates the activity.
     */
    Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Device errors carry errMsg and errId in a Bundle; only errMsg is shown.
                case MSG_UI_DEVICE_ERROR:
                    Bundle data = msg.getData();
                    showAlertDialog(data.getString("errMsg"));
                    break;
                // On connect failure the connecting progress dialog is closed before the info
                // dialog opens.
                case MSG_UI_CONNECT_FAILL:
                    dismissDialog();
                    showInfoDialog(UiMessages.MESSAGE_28);
                    break;
                case MSG_UI_POS_UPDATE_SUCCESS:
                    dismissDialog();
                    showInfoDialog("下载完成！请在mPOS终端上继续完成升级。如果终端未插电，升级过程中需要您手动重启终端。终端升级完成后，请重新连接！");
                    break;
                // Asks for confirmation, then downloads firmware. Success posts
                // MSG_UI_POS_UPDATE_SUCCESS, and failure posts the error text as
                // MSG_UI_SHOW_ERROR.
                case MSG_UI_UPDATE_PROGRADE:
                    dismissDialog();
                    final String upgradeInfo = (String) msg.obj;
                    String updateTips = "发现当前的mPOS终端程序需要升级。请确认终端电量超过50%或已连接电源，点击下方的确认进行升级，否则无法继续使用当前终端。";
                    showInfoDialog(updateTips, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismissDialog();
                            showProgressDialog("终端程序下载中......");
                            deviceManager.updateFirmware("test", new UpdateCallback() {
                                @Override
                                public void onSuccess() {
                                    uiHandler.sendEmptyMessage(MSG_UI_POS_UPDATE_SUCCESS);
                                }

                                @Override
                                public void onError(int i, String s) {
                                    Message msg = Message.obtain();
                                    msg.what = MSG_UI_SHOW_ERROR;
                                    msg.obj = s;
                                    uiHandler.sendMessage(msg);
                                }
                            });
                        }
                    });
                    break;
                case MSG_UI_SHOW_ERROR:
                    dismissDialog();
                    showAlertDialog((String) msg.obj);
                    break;
                // Runs after posSn has been read from the reader. The phone's current time,
                // formatted as a 14-digit string from year down to second, is reported with posSn
                // as request 2008; codeSuccessRsp uses the reply to decide whether rebinding is
                // needed.
                case MSG_UI_UPDATE_CODE_SUCCESS:
                    SessionManager.getInstance().getUserId();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    String deviceDate = simpleDateFormat.format(System.currentTimeMillis());
                    NetworkRequest apiRequest = messageFactory.reportTermTime(posSn, deviceDate).setRequestId(2008);
                    sendHttpRequest(apiRequest, new ApiRequest(apiRequest.getRequestId(), DeviceActivity.this));
                    break;
                case MSG_UI_START_SCAN:
                    mRightButton.setText(UiMessages.MESSAGE_29);
                    mRightButton.setEnabled(true);
                    break;
                // Reads the reader's info. Its posSn goes into the field used by the 2008 report,
                // the binding deletion and bindDevice. On failure the reader is disconnected
                // before the error alert.
                case MSG_UI_KEY_BOARD_INIT:
                    dismissDialog();
                    deviceManager.readPosInfo(new InitCallback() {
                        @Override
                        public void onSuccess(HashMap<String, String> result) {
                            posSn = result.get("posSn");
                            uiHandler.sendEmptyMessage(MSG_UI_UPDATE_CODE_SUCCESS);
                        }
                        @Override
                        public void onError(int i, String s) {
                            deviceManager.disconnect();
                            // 发送错误消息
                            Message msg = Message.obtain();
                            msg.what = MSG_UI_DEVICE_ERROR;
                            Bundle bundle = new Bundle();
                            bundle.putInt("errId", i);
                            bundle.putString("errMsg", s);
                            msg.setData(bundle);
                            uiHandler.sendMessage(msg);
                        }

                    });
                    break;
                // Gets a token from the reader, stores it in deviceToken for bindDevice, then
                // moves on to key retrieval.
                case MSG_UI_KEY_CONN_DEV:
                    deviceManager.requestDeviceToken(new DeviceCallback() {
                        @Override
                        public void onSuccess(String result) {
                            deviceToken = result;
                            uiHandler.sendEmptyMessage(MSG_UI_START_BIND);
                        }

                        @Override
                        public void onError(int errorCode, String errMsg) {
                            // 发送错误消息
                            Message msg = Message.obtain();
                            msg.what = MSG_UI_DEVICE_ERROR;
                            Bundle bundle = new Bundle();
                            bundle.putInt("errId", errorCode);
                            bundle.putString("errMsg", errMsg);
                            msg.setData(bundle);
                            uiHandler.sendMessage(msg);
                        }
                    });
                    break;
                // First step of rebinding: removes the existing binding for the current user and
                // posSn, then requests a device token. A failure stops the chain with an alert.
                case MSG_UI_START_DEL_BIND:
                    final String userId = SessionManager.getInstance().getUserId();
                    deviceManager.deleteBinding(userId, posSn, "000001", new DeviceOperationListener() {
                        @Override
                        public void onSuccess() {
                            uiHandler.sendEmptyMessage(MSG_UI_KEY_CONN_DEV);
                        }

                        @Override
                        public void onError(int i, String s) {
                            // 发送错误消息
                            Message msg = Message.obtain();
                            msg.what = MSG_UI_DEVICE_ERROR;
                            Bundle bundle = new Bundle();
                            bundle.putInt("errId", i);
                            bundle.putString("errMsg", s);
                            msg.setData(bundle);
                            uiHandler.sendMessage(msg);
                        }
                    });
                    break;
                // Asks the reader for keys for the current user. The clear PIN key goes into
                // bindKey and the clear MAC key into bindSecret before MSG_UI_BIND_DEVICE is
                // posted.
                case MSG_UI_START_BIND:
                    showProgressDialog(UiMessages.MESSAGE_31);
                    String currentUserId = SessionManager.getInstance().getUserId();
                    deviceManager.requestKeys(UiMessages.MESSAGE_32, currentUserId, new KeyCallback() {
                        @Override
                        public void onError(int errorCode, String errMsg) {
                            // 发送错误消息
                            Message msg = Message.obtain();
                            msg.what = MSG_UI_DEVICE_ERROR;
                            Bundle bundle = new Bundle();
                            bundle.putInt("errId", errorCode);
                            bundle.putString("errMsg", errMsg);
                            msg.setData(bundle);
                            uiHandler.sendMessage(msg);
                        }

                        @Override
                        public void onKeysReceived(String clearPin, String clearMac) {
                            bindKey = clearPin;
                            bindSecret = clearMac;
                            uiHandler.sendEmptyMessage(MSG_UI_BIND_DEVICE);

                        }
                    });
                    break;
                // Reports the binding with the values stored by the earlier steps; bindDevice
                // takes bindSecret before bindKey.
                case MSG_UI_BIND_DEVICE:
                    dismissDialog();
                    String userName = SessionManager.getInstance().getUserId();
                    bindDevice(userName, bindSecret, bindKey, deviceToken);
                    break;
                // msg.obj is the 2005 reply map; it is passed through AID loading on to the RID
                // step.
                case MSG_UI_UPDATE_AID:
                    showProgressDialog("更新IC卡参数");
                    updateAidParams(msg.obj);
                    break;
                case MSG_UI_UPDATE_RID:
                    showProgressDialog("更新IC卡公钥");
                    updateRidParams(msg.obj);
                    break;
            }
        }
    };



    /**
     * 绑定终端
     *
     * @param userName       用户标识
     * @param bindSecret     绑定加密串
     * @param bindKey        绑定密钥
     * @param deviceToken    设备token
     */
    private void bindDevice(String userName, String bindSecret, String bindKey, String deviceToken) {
        // Request id 2005 routes the reply to the bind branch of codeSuccessRsp, which disconnects
        // on failure or starts parameter loading on success.
        String sn = posSn;
        Logger.debug(TAG, "bindDevice");
        NetworkRequest apiRequest = messageFactory.reportTerm(sn, bindKey, bindSecret, deviceToken).setRequestId(2005);
        sendHttpRequest(apiRequest, new ApiRequest(apiRequest.getRequestId(), this));
    }

    /**
     * Filled in by the token and key callbacks of the chain and read when MSG_UI_BIND_DEVICE runs;
     * until those steps succeed they are null.
     */
    private String deviceToken = null;
    private String bindKey = null;
    private String bindSecret = null;
    /**
     * Empty until readPosInfo succeeds; the 2008 report, the binding deletion and bindDevice all
     * read it.
     */
    private String posSn = "";


    //更新终端AID参数
    public final void updateAidParams(final Object object) {
        // The RID update starts only after AID succeeds and gets the same object. On failure the
        // error is shown, and the chain stops there.
        updateTerminalAID(new AidCallback() {
            @Override
            public void onSuccess() {
                Logger.info(" updateAID success !!!!");
                Message msg = Message.obtain();
                msg.what = MSG_UI_UPDATE_RID;
                msg.obj = object;
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onError(int i, String s) {
                Logger.info(" updateAID failed !!!!");
                Message msg = Message.obtain();
                msg.what = MSG_UI_SHOW_ERROR;
                msg.obj = s;
                uiHandler.sendMessage(msg);
            }
        });
    }

    //更新终端RID公钥
    public final void updateRidParams(Object object) {
        // object is the 2005 reply map handed on from the AID step, which the cast relies on.
        final Map objMap = (Map) object;
        updateTerminalRID(new RidCallback() {


            @Override
            public void onSuccess() {
                Logger.info(" updateRID success !!!!");
                // Once the parameters are loaded, the dialog is closed and the reader's address
                // and name are saved to SessionManager. stateDevice then picks the end:
                // "connectDevice" opens Verify01Activity, and "swipe" returns RESULT_OK to the
                // caller and closes this screen.
                dismissDialog();
                SessionManager.getInstance().put("deviceAddress", deviceAddres);
                SessionManager.getInstance().put("deviceName", deviceName);
                if ("manageDevice".equals(stateDevice)) {
                    try {
                        objMap.get("bindList");
                    } catch (Exception e) {

                    }
                } else if ("connectDevice".equals(stateDevice)) {
                    Intent intent = new Intent(DeviceActivity.this, Verify01Activity.class);
                    startActivity(intent);
                } else if ("swipe".equals(stateDevice)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }

            // RID failure shows the error text and leaves the saved device unchanged.
            @Override
            public void onError(int i, String s) {
                Logger.info(" updateRID failed !!!!");
                Message msg = Message.obtain();
                msg.what = MSG_UI_SHOW_ERROR;
                msg.obj = s;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * The title button rescans only with Bluetooth on; otherwise a toast is shown and the current
     * list is kept.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_title_right:
                if (!ConnectionUtils.isBluetoothEnabled()) {
                    toast(UiMessages.MESSAGE_58);
                    return;
                }
                refreshDevices();
                break;
        }
    }

    /**
     * Releases the singleton reader manager when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deviceManager != null) {
            deviceManager.release();
        }
    }


    /**
     * 处理接口成功响应
     */
    @Override
    public void codeSuccessRsp(int serviceId, Map<String, Object> data) {
        // The base class handles the reply first, and any open dialog is closed. A failed 2005
        // bind reply disconnects the reader; the second 2005 check then either starts AID and RID
        // loading with the reply as msg.obj or only logs the failure.
        super.codeSuccessRsp(serviceId, data);
        dismissDialog();
        if (serviceId == 2005) {
            if (!TransactionUtils.isSuccess(data)) {
                deviceManager.disconnect();
            }
        }
        if (serviceId == 2005) {
            Logger.debug(TAG, "bindDevice:" + TransactionUtils.isSuccess(data));
            if (TransactionUtils.isSuccess(data)) {
                // 更新aid、rid终端参数
                Message msg = uiHandler.obtainMessage();
                msg.what = MSG_UI_UPDATE_AID;
                msg.obj = data;
                uiHandler.sendMessage(msg);
            } else {
                Logger.debug(TAG, "bindDevice failed!!");
            }
        } else if (serviceId == 2008) {
            // For a successful 2008 reply, bindFlg "0" ends the flow: the device is saved,
            // Verify01Activity opens when no user is logged in, and a "swipe" caller gets
            // RESULT_OK. Any other non-null value starts rebinding: for example "1" leads to
            // START_DEL_BIND, KEY_CONN_DEV, START_BIND, BIND_DEVICE and request 2005. A missing
            // bindFlg does nothing.
            if (TransactionUtils.isSuccess(data)) {
                String setFlag = (String) data.get("bindFlg");
                if (setFlag != null) {
                    if (setFlag.equals("0")) {
                        SessionManager.getInstance().put("deviceAddress", deviceAddres);
                        SessionManager.getInstance().put("deviceName", deviceName);
                        if (!SessionManager.getInstance().isLoggedIn()) {
                            Intent intent = new Intent(this, Verify01Activity.class);
                            startActivity(intent);
                        }
                        if ("swipe".equals(stateDevice)) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else {
                        uiHandler.sendEmptyMessage(MSG_UI_START_DEL_BIND);
                    }
                }

            }
        }

    }

    /**
     * Scan listener. The start notice goes through uiHandler to re-enable the title button, while
     * found devices are added to the list directly.
     */
    final class DeviceScanCallback implements ScanCallback {
        @Override
        public final void onScanStarted() {
            uiHandler.sendEmptyMessage(MSG_UI_START_SCAN);
        }

        @Override
        public final void onDeviceFound(BluetoothDeviceInfo device) {
            Logger.debug(TAG, "name:" + device.getName() + " address:" + device.getAddress());
            String name = device.getName();
            // Only readers whose name passes StringUtils.isEmpty and starts with "UP-mPOS" are
            // listed. No duplicate check is made, so each report of a matching reader adds an
            // entry.
            if (!StringUtils.isEmpty(name)) {
                if (name.startsWith("UP-mPOS")) {
                    mDevices.add(device);
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

}
