/*
 * Runs a Bluetooth LE lock client from one activity that swaps fragments in content_frame and
 * keeps the connection and device state those fragments share. A scan callback fills
 * mBleDeviceInfoList, filtered by name prefix, and CurrentFragmentTag decides which list adapter
 * is refreshed. connect() starts a GATT link and a 500 ms timeout poll, and mReceiver then follows
 * the connected and services-discovered broadcasts before toFragment opens the screen for the
 * current tag. The step methods write the first command of an exchange and set up
 * UserstarLockFlow. Each later notification goes through FlowData, and the reply it returns is
 * written back until that reply ends in "end".
 */
package com.zenviria.phonekey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.zenviria.phonekey.ble.common.BleDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

	private String TAG = "MainActivity";
	private BluetoothUtility ble;
	private Userstar mUserstar;
	/**
	 * Public so fragments can read or set it; nothing in this class reads it.
	 */
	public Boolean netkey_autoopen=false;
	/**
	 * ls_rpk is filled from the server reply at net-key step 3 and sent back as the pk parameter
	 * at step 4, so step 4 depends on step 3 having succeeded first.
	 */
	private String ls_Language = "", ls_website, ls_rpk;
	private String IMEI = "";
	private SharedPreferences preferences;

	private String[] mDeviceFilter;
	/**
	 * Rebuilt by reReadKeydata from stored keys plus server net keys, and shown only through
	 * itemAdapter.
	 */
	public List<InfoNowDevice> mInfoNowDeviceList;
	/**
	 * One list backs all three adapters, so any add or remove here changes whichever list is on
	 * screen.
	 */
	public List<BleDeviceInfo> mBleDeviceInfoList;
	/**
	 * CurrentFragmentTag is not changed anywhere in this class except its initial value, but it is
	 * read to pick adapters, back-key handling, toFragment targets and whether the receiver and
	 * services are toggled.
	 */
	public String UserID = "", UserPW = "", CurrentFragmentTag = "FragmentHomePage";
	private DatabaseHelper mdatabaseHelper;
	private CustomLockAdapter itemAdapter;
	private CustomLockAdapter2 itemAdapter2;
	private CustomLockAdapter3 itemAdapter3;
	/**
	 * Device of the last connect() call; mReceiver drops every GATT broadcast whose address
	 * differs from it, and WriteData always targets it.
	 */
	private BluetoothDevice mBluetoothDevice = null;
	private ProgressDialog psDialog;
	private Handler mhandler;
	private UserstarLockFlow userstarLockFlow;
	public String push_token;  //取得的token
	private long exitTime=0;
	/**
	 * WaitSec counts 500 ms ticks of ConnectRunnable. nowConnectState is 0 when idle or
	 * disconnected, 1 after GATT connect, and 2 after service discovery.
	 */
	private int WaitSec=0, nowConnectState = 0;
	/**
	 * Set true once services are discovered and cleared by disconnect(), so a GATT disconnect that
	 * arrives while it is true was not asked for through disconnect().
	 */
	private boolean lb_autodisconnect=false;
	/**
	 * Receives "1" when the link drops unasked while an operator fragment is showing.
	 */
	private MyCallBack.UseCallBack3 mCallBackBroadcast3=null;
	/**
	 * Holds the master key passed to ActivateBleDeviceStep3 only for a device not yet stored, and
	 * only when addkey is true; otherwise it is emptied.
	 */
	public String masterkey="";
	public Boolean firstinto=false, isStopScan = true;
	/**
	 * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
	 * between onStart or onRestart and onStop.
	 */
	private boolean lb_receiver = false;	//mReceiver 已註冊

	@SuppressLint("HardwareIds")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		FragmentHomePage firstFragment = new FragmentHomePage();
		// The home page is added without a back stack entry, so Back on it reaches onKeyDown's
		// exit handling.
		transaction.replace(R.id.content_frame, firstFragment, "FragmentHomePage");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		userstarLockFlow=new UserstarLockFlow(this);
		mdatabaseHelper = new DatabaseHelper(this);
		// Runs before GetAccount below, so the account read comes from the cleaned table.
		mdatabaseHelper.clearkey();   //清除完全無用的資料或是重複建立的資料
		mUserstar = new Userstar();
		ls_website = this.getString(R.string.website);

		//取得手機的語系設定
		Locale locale = this.getResources().getConfiguration().locale;
		String ls_lan = locale.getLanguage();
		String ls_sc = locale.getCountry();
		// Language and country are joined in upper case, so a zh-TW locale gives "ZHTW" and an
		// en-US locale gives "ENUS".
		ls_Language = ls_lan.toUpperCase() + ls_sc.toUpperCase();
		((GlobalVariable) this.getApplication()).setLanguage(ls_Language);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// IMEI may stay empty here if permissions are missing; it is then set in
		// onRequestPermissionsResult.
		UsePermissions();

		String[] AccountInfo=mdatabaseHelper.GetAccount();
		// The stored password is hex encoded and decoded back to text only when it is not empty.
		// Index 0 is the user ID, 1 the password and 2 the name.
		if(!AccountInfo[1].equals("")) AccountInfo[1]=mUserstar.HexToString(AccountInfo[1]);

		UserID=AccountInfo[0];
		UserPW=AccountInfo[1];
		String name=AccountInfo[2];

		((GlobalVariable) this.getApplication()).setUSERID(UserID);
		((GlobalVariable) this.getApplication()).setPWD(UserPW);
		((GlobalVariable) this.getApplication()).setName(name);
		if(NetFunction.isOnline(this) && UserID.equals("")) { }
		// Name prefixes a scanned device must start with to be listed; see checkDeviceFilter.
		mDeviceFilter = this.getResources().getStringArray(R.array.device_filter);
		mInfoNowDeviceList=new ArrayList<InfoNowDevice>();
		mBleDeviceInfoList=new ArrayList<BleDeviceInfo>();

		// All three adapters get the same mBleDeviceInfoList instance; itemAdapter also gets
		// mInfoNowDeviceList.
		itemAdapter = new CustomLockAdapter(this, mInfoNowDeviceList, mBleDeviceInfoList);
		itemAdapter2 = new CustomLockAdapter2(MainActivity.this, R.layout.listview_list_lock_2, mBleDeviceInfoList);
		itemAdapter3 = new CustomLockAdapter3(MainActivity.this, R.layout.listview_item_type_04, mBleDeviceInfoList);

		ble = new BluetoothUtility(this, false);
		mLeScanCallback = new ScanCallback() {

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				BluetoothDevice device = result.getDevice();
				int rssi = result.getRssi();

				// Devices rejected by the name filter are ignored entirely and never reach the
				// list.
				if (checkDeviceFilter(device)) {
					Log.i(TAG, "name=" + device.getName() + "address=" + device.getAddress() + ",RSSI=" + Integer.toString(rssi));

					// A new address is added through addDevice. A known one only has its RSSI
					// refreshed, and only while the match is not lost. The home adapter is not
					// notified on an RSSI refresh.
					if (!deviceInfoExists(device.getAddress())) {
						addDevice(device, rssi);
					} else {
						if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
							findDeviceInfo(device).updateRssi(rssi);
							if (CurrentFragmentTag.equals("FragmentNewDevice")) {
								itemAdapter2.notifyDataSetChanged();
							} else if (CurrentFragmentTag.equals("FragmentCheckCardNumber")) {
								itemAdapter3.notifyDataSetChanged();
							}
						}
					}
				}
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				Log.i(TAG + ":Scan Failed", "Error Code: " + errorCode);
				// On a registration failure, scan clients are released and the scan restarted
				// through stopscan and startscan, which also empties the device list.
				if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
					ble.closeAndroidPDialog();
					BluetoothUtility.releaseAllScanClient();
					stopscan();
					startscan();
				}
			}
		};

		ble.setScanCallback(mLeScanCallback);

		//取得Vendor endpoint token
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				if (!task.isSuccessful()) {
					return;
				}

				// Get the new Instance ID token
				if(task.getResult()==null) return;

				push_token = task.getResult().getToken();
			}
		});

		// Notification channels exist only from API 26, so older systems skip this.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);

			// 'Notification channels' are a new concept required by Oreo.
			NotificationChannel channel = new NotificationChannel(
					"default_notification_channel_id",
					"phonekey",
					NotificationManager.IMPORTANCE_LOW
			);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// While the activation code fragment is shown, the background services are left alone and
		// the receiver is not registered here.
		if(!CurrentFragmentTag.equals("FragmentBLEDeviceActivationCodeInput")){

			// The same counter check as in onStop: services started when leaving are stopped when
			// returning.
			if (mdatabaseHelper.GetCounterTouchOpen() > 0) {  //展示上鎖紐
				Intent serviceIntent = new Intent(getApplicationContext(), UserstarService.class);
				getApplicationContext().stopService(serviceIntent);
				Intent receiverIntent = new Intent(getApplicationContext(), UserstarReciver.class);
				getApplicationContext().stopService(receiverIntent);
			}

			IntentFilter filter = ble.getFilter();
			// onStart follows onRestart, so the lb_receiver flag keeps the second registration
			// from happening.
			if (!lb_receiver) registerReceiver(mReceiver, filter); // onRestart 之後 onStart 不再重複註冊
			lb_receiver = true;
		}
		preferences.edit().putBoolean("MainActivityStart", true).apply();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// commit() writes synchronously, so the "active" flag is on disk before onStart returns;
		// onStop writes false the same way.
		SharedPreferences settings = getSharedPreferences("OURINFO", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("active", true);
		editor.commit();

		preferences.edit().putBoolean("MainActivityStart", true).apply();
		Log.e("BOOLEAN1", String.valueOf(preferences.getBoolean("MainActivityStart",false)));

		preferences.edit().putBoolean("MainActivityStart", true).apply();

		// Mirrors onRestart so a first start, which has no onRestart, also registers the receiver
		// and stops the services.
		if(!CurrentFragmentTag.equals("FragmentBLEDeviceActivationCodeInput")){
			//停止推播
			if (mdatabaseHelper.GetCounterTouchOpen() > 0) {  //展示上鎖紐
				Intent serviceIntent = new Intent(getApplicationContext(), UserstarService.class);
				getApplicationContext().stopService(serviceIntent);
				Intent receiverIntent = new Intent(getApplicationContext(), UserstarReciver.class);
				getApplicationContext().stopService(receiverIntent);
			}

			IntentFilter filter = ble.getFilter();
			if (!lb_receiver) registerReceiver(mReceiver, filter); // onRestart 之後 onStart 不再重複註冊
			lb_receiver = true;
		}

		firstinto=false;
	}

	@Override
	protected void onDestroy() {
		// BLE resources and the database are closed before the super call; System.exit then ends
		// the whole process, so nothing of the app keeps running in it after this activity is
		// destroyed.
		ble.onDestroy();
		mdatabaseHelper.close();
		super.onDestroy();
		System.exit(0);
	}

	@Override
	protected void onStop() {
		// Scanning stops whenever the activity leaves the screen; startscan must be called again
		// to resume.
		stopscan();
		super.onStop();
		SharedPreferences settings = getSharedPreferences("OURINFO", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("active", false);
		editor.commit();

		// With the activation code fragment on screen, the receiver stays registered and no
		// background service is started.
		if(!CurrentFragmentTag.equals("FragmentBLEDeviceActivationCodeInput")){
			if (lb_receiver) unregisterReceiver(mReceiver);
			lb_receiver = false;

			// The two services started here are the ones onStart and onRestart stop, under the
			// same counter condition.
			if (mdatabaseHelper.GetCounterTouchOpen() > 0) {  //展示上鎖紐
				Intent serviceIntent = new Intent(getApplicationContext(), UserstarService.class);
				Intent receiverIntent = new Intent(getApplicationContext(), UserstarReciver.class);

				// 啟動前景服務(API 26 以上)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					getApplicationContext().startForegroundService(serviceIntent);
					startForegroundService(receiverIntent);
				} else {
					getApplicationContext().startService(serviceIntent);
					startService(receiverIntent);
				}
			}
		}
	}

	/**
	 * The super call is left out, so nothing is written into outState and the system has no saved
	 * fragment or view state to restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	//要求使用者設定權限------------Start-----------
	@SuppressLint("MissingPermission")
	private void UsePermissions() {
		// The array order matters: onRequestPermissionsResult reads grantResults by index 0 phone
		// state, 1 fine location and 2 camera.
		String[] PERMISSIONS = {
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA
		};

		PermissionsChecker mPermissionsChecker = new PermissionsChecker(this);
		// Only when all three are already granted is the IMEI read at once; otherwise it is read
		// after the permission result.
		if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		} else {
			IMEI = mUserstar.getIMEI(this);
			((GlobalVariable) this.getApplication()).setIMEI(IMEI);
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			if (grantResults.length > 0) {
				// Builds a small code from the denials: phone state adds 1 and location adds 2,
				// while camera, index 2, is skipped. For example, both denied gives 3 and the
				// permission04 message, and only location denied gives 2 and permission03.
				int li_denied = 0;
				for (int i = 0; i < grantResults.length; i++) {
					if (i != 2) {
						if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
							if (i == 0) {
								li_denied = li_denied + 1;
							} else if (i == 1) {
								li_denied = li_denied + 2;
							}
						}
					}
				}
				if(li_denied>0) {
					String message = "";
					switch (li_denied) {
						case 1:
							message = getString(R.string.permission02);
							break;
						case 2:
							message = getString(R.string.permission03);
							break;
						case 3:
							message = getString(R.string.permission04);
							break;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle(getString(R.string.permissiontitle));
					builder.setMessage(message);
					builder.setPositiveButton(getString(R.string.fragment_title08), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The button opens this app's system settings page so the user can
							// grant permissions there.
							useSetSystemPermission();
						}
					});
					builder.show();
				}
			}

			// Read whether or not permissions were granted, so IMEI may come back empty.
			IMEI = mUserstar.getIMEI(this);
			((GlobalVariable) this.getApplication()).setIMEI(IMEI);
		}

	}
	//要求使用者設定權限------------End-----------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			FragmentManager fragmentManager = getFragmentManager();
			if (CurrentFragmentTag.equals("FragmentHomePage")) {
				// Needs two Back presses within 2000 ms to finish. A press at 0 ms shows the
				// toast, a second at 1500 ms finishes, and a second at 2500 ms shows the toast
				// again.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), getString(R.string.exit), Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					this.finish();
				}

				return true;
			} else if (CurrentFragmentTag.equals("SetKey")) {
				disconnect(mBluetoothDevice);
				android.app.Fragment homePage = new FragmentHomePage();
				FragmentManager fm = getFragmentManager();
				fm.beginTransaction().replace(R.id.content_frame, homePage, "FragmentHomePage").commit();
				return true;
			}
		}
		// Any other screen gets the default Back handling, which pops the fragment back stack.
		return super.onKeyDown(keyCode, event);
	}

	public void startscan() {
		// Stopping and cleaning first means each scan starts from an empty list with no open
		// connections.
		stopscan();
		ScanClean();
		// Off the home page, missing location permission, GPS or Bluetooth is reported to the user
		// before scanning; on the home page the scan starts without these prompts.
		if(!"FragmentHomePage".equals(CurrentFragmentTag)) {	//掃描BLE前檢查權限
			lacksPermission(Manifest.permission.ACCESS_FINE_LOCATION, true);
			ble.checkGPSstate(true);
			ble.isBluetoothEnabled(true);
		}
		ble.setHeldScanning(false);
		ble.scanLeDevice(true);
		Log.i(TAG, "startscan");
	}

	public void stopscan() {
		ble.scanLeDevice(false);
		Log.i(TAG, "stoptscan");
	}

	public void ScanClean() {
		if (mBleDeviceInfoList.size() > 0) {
			// Walks backwards so each remove does not shift indexes still to be visited; connected
			// entries are disconnected before removal.
			for (int i = mBleDeviceInfoList.size() - 1; i >= 0; i--) {
				if (mBleDeviceInfoList.get(i).getConnState() == false) {
					mBleDeviceInfoList.remove(i);
				} else {
					disconnect(mBleDeviceInfoList.get(i).getBluetoothDevice());
					mBleDeviceInfoList.remove(i);
				}
			}
            // Only itemAdapter3 is told of the change even though all three adapters share this
            // list.
            itemAdapter3.notifyDataSetChanged();
		}
		ble.cleanConnect();
	}

	public void connect(BluetoothDevice device_info) {
		if(psDialog != null && psDialog.isShowing()) {
			psDialog.dismiss();
		}

		// Scanning stops before a GATT connect and is not restarted here.
		if (ble.getScanning()) {
			ble.scanLeDevice(false);
		}

		//取消其他連接
		for (int k = 0; k < mBleDeviceInfoList.size(); k++) {
			if (mBleDeviceInfoList.get(k).getConnState() == true) {
				if (!device_info.getAddress().equals(mBleDeviceInfoList.get(k).getBluetoothDevice().getAddress())) {

					disconnect(mBleDeviceInfoList.get(k).getBluetoothDevice());
					break;
				}
			}
		}

		nowConnectState=0;
		ble.connect(device_info);

		// Stays up until service discovery succeeds, the timeout fires, or the user touches
		// outside it.
		psDialog = ProgressDialog.show(this, "", getString(R.string.lock03));
		psDialog.setCanceledOnTouchOutside(true);

		WaitSec=0;
		// Removing the old runnable first keeps a single timeout poll running; a new Handler is
		// made each time and the poll starts at once.
		if (mhandler != null) mhandler.removeCallbacks(ConnectRunnable); // 只留一個逾時輪詢
		mhandler=new Handler();
		mhandler.post(ConnectRunnable);

		// From here on, mReceiver only accepts GATT broadcasts for this device.
		mBluetoothDevice =  device_info;
	}

	//斷線: 主動斷線不算連線中斷
	public void disconnect(BluetoothDevice device) {
		// Cleared before the null check, so even a null call marks the next disconnect broadcast
		// as requested and suppresses the lost-link alert.
		lb_autodisconnect = false;
		if (device == null) return;
		ble.disconnect(device);
		BleDeviceInfo info = findDeviceInfo(device);
		if (info != null) info.updateConnState(false);
	}

	private Runnable ConnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Ticks of 500 ms: after 21 ticks, about 10.5 s, the wait is abandoned. toFragment
			// removes this runnable when the connection completes first.
			if(WaitSec>20){
				//超過約10秒仍未連線成功,關閉等待視窗並斷線
				psDialog.dismiss();
				disconnect(mBluetoothDevice);
				Toast.makeText(MainActivity.this, getString(R.string.lock06), Toast.LENGTH_SHORT).show();
				WaitSec=0;

				if(nowConnectState==1 && mBluetoothDevice!=null) {
					disconnect(mBluetoothDevice);
				}
			} else {
				//繼續查詢
				WaitSec++;
				mhandler.postDelayed(this, 500);
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			// The GATT actions below carry the device address in this extra; the adapter state and
			// location actions are handled before it is used.
			final String address = intent.getStringExtra("ti.android.ble.common.EXTRA_ADDRESS");
			Log.i(TAG, "BroadcastReceiver:mReceiver-" + action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
					case BluetoothAdapter.STATE_OFF:
						Log.i("BroadcastActions", "Bluetooth is off");
						break;
					// A notification is shown only while Bluetooth is turning off, not once it is
					// off.
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.i("BroadcastActions", "Bluetooth is turning off");
						MessageFunction mf=new MessageFunction();
						mf.BarAlert(context,R.drawable.ic_launcher,context.getString(R.string.AlertDialogMessage0303),context.getString(R.string.AlertDialogMessage0304));
						break;
					case BluetoothAdapter.STATE_ON:
						Log.i("BroadcastActions", "Bluetooth is on");
						break;
				}
			} else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
				//位置服務變更不處理
			} else {
				// GATT broadcasts are ignored until connect() sets a device and for any other
				// address. BluetoothDevice.toString() returns the hardware address, which is what
				// the extra is compared with.
				if (mBluetoothDevice == null) {
					Log.e("HERE", "REturn");
					return;
				}

				if (!address.equals(mBluetoothDevice.toString())) {
					Log.e("HERE", "REturn");
					return;
				}

				if ("ti.android.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
					int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
					final String address_1 = intent.getStringExtra("ti.android.ble.common.EXTRA_ADDRESS");
					// The filter check goes through getDevice, so a device no longer in the
					// scanned list fails it and is ignored.
					if (!checkDeviceFilter(getDevice(address_1))) {
						Log.e("HERE", "FALSE");
						return;
					}
					if (status == BluetoothGatt.GATT_SUCCESS) {
						nowConnectState=1;
						//更新連線資訊
						BleDeviceInfo info = findDeviceInfo(getDevice(address_1));
						if (info != null) {
							boolean reConnected = false;
							// If services are already known from an earlier link, the device is
							// marked connected and its fragment opened at once; otherwise
							// discovery starts and finishes in the services-discovered branch.
							if (ble.getNumServices() > 0) {    //已有服務時不再重新搜尋
								reConnected = true;
							}
							if (reConnected == false) {      //如果未連上,才讓其去跑
								ble.startfindservice();
							} else {
								info.updateConnState(true);
								toFragment(address_1);
							}
						}
					} else {
						Log.i(TAG, "connect error status=" + Integer.toString(status));
					}
				} else if ("ti.android.ble.common.ACTION_GATT_DISCONNECTED".equals(action)) {
					int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
					final String address_1 = intent.getStringExtra("ti.android.ble.common.EXTRA_ADDRESS");

					Log.i(TAG, "lb_autodisconnect=" + String.valueOf(lb_autodisconnect));
					// True here means services had been discovered and disconnect() was not
					// called, so the link was lost. Operator screens handle it through their
					// callback, and other screens show an alert.
					if (lb_autodisconnect == true) {
						//並非更換fragment發生的disctonnect
						if(CurrentFragmentTag.equals("FragmentOperatorGRG") || CurrentFragmentTag.equals("FragmentOperatorLock") || CurrentFragmentTag.equals("FragmentOperatorManuallyLock") ||
								CurrentFragmentTag.equals("FragmentOperatorOnlyopenLock") || CurrentFragmentTag.equals("FragmentOperatorAutoLock")) {
							mCallBackBroadcast3.UseCallbackData("1");
						} else {
							MessageFunction mf=new MessageFunction();
							mf.alert(MainActivity.this,MainActivity.this.getString(R.string.AlertDialogTitle03),MainActivity.this.getString(R.string.note02));
						}
					}

					BleDeviceInfo info = findDeviceInfo(getDevice(address_1));
					if (info != null) {
						info.updateConnState(false);
						// Calling disconnect() also clears lb_autodisconnect, so a repeated
						// disconnect broadcast does not alert twice.
						disconnect(getDevice(address_1));
					}

					nowConnectState=0;
				} else if ("ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS", BluetoothGatt.GATT_FAILURE);
					Log.i("SERVICES_DISCOVERED", "status=" + Integer.toString(status));
					// Set before the checks below, so even a failed or ignored discovery arms the
					// lost-link alert.
					lb_autodisconnect = true;
					final String address_2 = intent.getStringExtra("ti.android.ble.common.EXTRA_ADDRESS");
					if (address_2 == null) {
						return;
					}

					final BluetoothDevice device = getDevice(address_2);
					if (device == null) {
						Toast.makeText(context, getString(R.string.Connectbreak_2), Toast.LENGTH_SHORT).show();
						return;
					}

					// Only the first three characters of the name are checked; a name starting
					// with "ARC" stops here before notifications are enabled.
					final String DeviceName = device.getName().substring(0, 3);
					if(DeviceName.equals("ARC")) return;          //暫時不處理ARC

					//開啟設備的指定服務的特徵
					ble.setCharacteristicNotification();

					if (status == BluetoothGatt.GATT_SUCCESS) {
						//關閉讀取進程
						if (psDialog != null && psDialog.isShowing()) {
							psDialog.dismiss();
						}

						nowConnectState=2;

						// The connection counts as usable only from this point, which is why the
						// progress dialog closes here and not on GATT connect.
						ble.isDiscoverService = true;  //需等到讀完Service才算連線成功
						//連線完成,更新連線資訊
						BleDeviceInfo info = findDeviceInfo(device);
						if (info != null) {
							info.updateConnState(true);
							toFragment(address_2);
						}
					}
				} else if ("ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
					// Notification
					byte[] value = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
					String uuid = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
					String buffString = mUserstar.getHexString(value);
					Log.i(TAG, "BluetoothLeService.ACTION_DATA_NOTIFY--" + buffString);
					// Notifications on these two characteristic UUIDs are only logged. For the
					// first, the value is read as two 16-bit numbers whose byte 1 and byte 3 are
					// the high bytes, and the lowest bit of the first chooses image type 'B' when
					// set and 'A' otherwise.
					if (uuid.equals("f000ffc1-0451-4000-b000-000000000000")) {
						short ver = mUserstar.buildUint16(value[1], value[0]);
						short len = mUserstar.buildUint16(value[3], value[2]);
						char imgType = (short) (ver & 0x01) == 0x01 ? 'B' : 'A';
						Log.i(TAG, "OAD  img Identify--ver=" + Short.toString(ver) + "  ;len=:" + Short.toString(len) + "  ;imgtype=" + imgType);
					} else if (uuid.equals("f000ffc2-0451-4000-b000-000000000000")) {
						Log.i("FwUpdateActivity", String.format("NB: %02x%02x", value[1], value[0]));
					} else {
						// Every other notification goes to the lock flow as a hex string, and the
						// flow returns the next command to send.
						String result = userstarLockFlow.FlowData(buffString);

						Log.i(TAG, "return:--" + result);

						// A reply whose last three characters are "end" closes the exchange and
						// nothing is written; any other reply is sent whole to the device. The
						// reply needs at least three characters.
						int count=result.length();
						String ls_temp=result.substring(count-3,count);

						if(!ls_temp.equals("end")){
							WriteData(result);
						}
					}
				}
			}
		}
	};

	/**
	 * Assigned in onCreate and handed to BluetoothUtility there.
	 */
	private ScanCallback mLeScanCallback;

	public CustomLockAdapter GetAdapter() {
		return itemAdapter;
	}

	public CustomLockAdapter2 GetAdapter2() {
		return itemAdapter2;
	}

	public CustomLockAdapter3 GetAdapter3() {
		return itemAdapter3;
	}

	//緩衝區新增一個BLE device
	private void addDevice(BluetoothDevice device, int rssi) {
        // What is added depends on the screen. The home page and card check list every match. The
        // new device screen skips addresses already stored as keys, and other screens add without
        // refreshing any adapter.
        if (CurrentFragmentTag.equals("FragmentHomePage")) {

			BleDeviceInfo deviceInfo = new BleDeviceInfo(device, rssi);
			mBleDeviceInfoList.add(deviceInfo);
			itemAdapter.notifyDataSetChanged();   // ListView重新讀取數據更新頁面
		} else if(CurrentFragmentTag.equals("FragmentNewDevice")){
			if (!mdatabaseHelper.isBleKey(device.getAddress())) {
				BleDeviceInfo deviceInfo = new BleDeviceInfo(device, rssi);
				mBleDeviceInfoList.add(deviceInfo);
				itemAdapter2.notifyDataSetChanged();   // ListView重新讀取數據更新頁面
			}
		} else if(CurrentFragmentTag.equals("FragmentCheckCardNumber")){

			BleDeviceInfo deviceInfo = new BleDeviceInfo(device, rssi);
			mBleDeviceInfoList.add(deviceInfo);
			itemAdapter3.notifyDataSetChanged();   // ListView重新讀取數據更新頁面
		} else {

			BleDeviceInfo deviceInfo = new BleDeviceInfo(device, rssi);
			mBleDeviceInfoList.add(deviceInfo);
		}
	}

	// device scan filter
	private boolean checkDeviceFilter(BluetoothDevice device) {
		// An empty filter array accepts every device. Otherwise the name must exist, be longer
		// than two characters and start with one prefix. For example, with prefix "GRG", "GRG1234"
		// passes and "GR" fails.
		if (device == null) return false;
		int count = mDeviceFilter.length;
		boolean namefound = false;
		if (count > 0) {
			if (device.getName() != null) {
				if (device.getName().length() > 2) {
					for (int i = 0; i < count && namefound == false; i++)
						namefound = device.getName().startsWith(mDeviceFilter[i]);
				}
			}
			return namefound;
		} else {
			return true;
		}
	}

	// ble 搜尋的設備是否重復
	public boolean deviceInfoExists(String address) {
		// Compares by address only, so each address is listed once however many scan results it
		// produces.
		for (int i = 0; i < mBleDeviceInfoList.size(); i++) {
			if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}

	public UserstarLockFlow getUserstarLockFlow() {
		return userstarLockFlow;
	}

	public List<BleDeviceInfo> getDeviceInfoList() {
		return mBleDeviceInfoList;
	}

	public DatabaseHelper getdb() {
		return mdatabaseHelper;
	}

	public void reReadKeydata(String Kind){
		// "read" rebuilds the home list from every stored key and then, when online and logged in,
		// adds server keys. "scan" only clears each entry's scan flag.
		if(Kind.equals("read")){
			mInfoNowDeviceList.clear();
			String[][] key = mdatabaseHelper.GetBleAllKey();
			if (key.length > 0) {
				for (int i = 0; i < key.length; i++) {
					// Uses columns 1, 16, 2, 17 and 18 of each stored key row; the two parseInt
					// calls throw if those columns do not hold whole numbers.
					InfoNowDevice dataIndex = new InfoNowDevice(key[i][1], key[i][16], key[i][2], Integer.parseInt(key[i][17]), Integer.parseInt(key[i][18]), false);
					mInfoNowDeviceList.add(dataIndex);
				}
			}
			itemAdapter.notifyDataSetChanged();

			if (NetFunction.isOnline(this) && !UserID.equals("")) {
				MyCallBack.UseCallBack7 mCallBack=new MyCallBack.UseCallBack7() {
					@Override
					public void UseCallbackData(List<List<String>> mL) {
						if(mL!=null) {
							// The reply arrives as columns, where list 0 holds IDs and lists 1 to
							// 4 hold name, group, times and address for the same index k. Only
							// locks whose ID is not in the local database are added, flagged true,
							// with address and ID joined as their key.
							for(int k=0;k<mL.get(0).size();k++) {
								String ls_lockid=mL.get(0).get(k);
								String ls_lockname=mL.get(1).get(k);
								String ls_lockgroup=mL.get(2).get(k);
								String ls_times=mL.get(3).get(k);
								String ls_lockaddr = mL.get(4).get(k);
								String ldb_key = mdatabaseHelper.GetBleData("LockAddress", "LockID", ls_lockid);
								if (ldb_key == null) {
									InfoNowDevice dataIndex = new InfoNowDevice( ls_lockaddr + ls_lockid , ls_lockgroup, ls_lockname, Integer.parseInt(ls_times), 0, true);
									mInfoNowDeviceList.add(dataIndex);
								}
							}
							Log.i(TAG, "mInfoNowDeviceList_2=" + Integer.toString(mInfoNowDeviceList.size()));
							itemAdapter.notifyDataSetChanged();
						}
					}
				};
				// The user ID is URI-encoded before it is placed in the query.
				String getUrl = ls_website + "/lock/netkey/netkey_iskeylist.jsp?id=" + Uri.encode(UserID) + "&app=android";
				NetLoadingDataNetkey loading = new NetLoadingDataNetkey(this, mCallBack);
				loading.execute(getUrl);
			}
		} else if(Kind.equals("scan")){
			if(mInfoNowDeviceList.size()>0) {
				for(int i=0;i<mInfoNowDeviceList.size();i++) {
					mInfoNowDeviceList.get(i).updateScan(false);
				}

				itemAdapter.notifyDataSetChanged();
			}

		}
	}

	public BleDeviceInfo findDeviceInfo(BluetoothDevice device) {
		if(mBleDeviceInfoList==null) return null;
		if(device==null) return null;

		for (int i = 0; i < mBleDeviceInfoList.size(); i++) {
			// Entries without a device are skipped instead of failing on getAddress.
			if (mBleDeviceInfoList.get(i).getBluetoothDevice() == null) continue;
			if (mBleDeviceInfoList.get(i).getBluetoothDevice().getAddress().equals(device.getAddress())) {
				return mBleDeviceInfoList.get(i);
			}
		}
		return null;
	}

	public void WriteData(String data) {
		// Nothing is written unless the current device is in the scanned list and marked
		// connected; a known but disconnected device also shows a toast.
		final BleDeviceInfo info = findDeviceInfo(mBluetoothDevice);
		if (info == null) return ;
		else if (!info.getConnState()) {
			Toast.makeText(this, getString(R.string.Connectbreak_2) + "\n" + getString(R.string.note01), Toast.LENGTH_SHORT).show();
			return;
		}
		ble.WriteData(data);
	}

	public BluetoothDevice getDevice() {
		return  mBluetoothDevice;
	}

	public BluetoothDevice getDevice(String address) {
		// Returns null when the address is not in the scanned list, which callers such as
		// findDeviceInfo treat as not found.
		for(int k=0;k< mBleDeviceInfoList.size();k++) {
			if(mBleDeviceInfoList.get(k).getBluetoothDevice().getAddress().equals(address)) {
				return mBleDeviceInfoList.get(k).getBluetoothDevice();
			}
		}
		return null;
	}

    public void toFragment(String address) {
		Boolean netkey=false;
    	// A finished connection ends the timeout poll started in connect().
    	if(mhandler!=null) mhandler.removeCallbacks(ConnectRunnable);
    	
		FragmentManager fragmentManager = getFragmentManager();
		Bundle args = new Bundle();
		args.putString("address", address);
		if (CurrentFragmentTag.equals("FragmentHomePage")) {
			// A lock without a stored LockType is taken as a net key, and the first three
			// characters of the address stand in as its type.
			String ls_kt=mdatabaseHelper.GetBleData("LockType",address);

			isStopScan = false;
			if(ls_kt==null) {
				ls_kt=address.substring(0,3);
				netkey=true;
			}

			args.putBoolean("netkey", netkey);
			// Types GRG, CUR and GLD, in any case, open FragmentOperatorGRG; every other type
			// opens FragmentOperatorLock. Both are added to the back stack.
			if (ls_kt.equalsIgnoreCase("GRG") || ls_kt.equalsIgnoreCase("CUR") || ls_kt.equalsIgnoreCase("GLD")) {
				Fragment nextFrag = new FragmentOperatorGRG();
				nextFrag.setArguments(args);
				fragmentManager.beginTransaction().replace(R.id.content_frame, nextFrag, "FragmentOperatorRGR").addToBackStack("FragmentOperatorGRG").commit();
			} else {
				Fragment nextFrag = new FragmentOperatorLock();
				nextFrag.setArguments(args);
				fragmentManager.beginTransaction().replace(R.id.content_frame, nextFrag, "FragmentOperatorLock").addToBackStack("FragmentOperatorLock").commit();
			}
        } else if (CurrentFragmentTag.equals("FragmentNewDevice")) {
			// 新設備輸入權限碼
        	Fragment nextFrag = new FragmentBLEDeviceSetkeyKindInput();
			nextFrag.setArguments(args);
			fragmentManager.beginTransaction().replace(R.id.content_frame, nextFrag, "FragmentBLEDeviceSetkeyKindInput").addToBackStack("FragmentBLEDeviceSetkeyKindInput").commit();
        } else if (CurrentFragmentTag.equals("FragmentCheckCardNumber")) {
            Fragment nextFrag = new FragmentCardNumber();
            nextFrag.setArguments(args);
            fragmentManager.beginTransaction().replace(R.id.content_frame, nextFrag, "FragmentCardNumber").addToBackStack("FragmentCardNumber").commit();
        }
    }

	public Boolean isConnect(BluetoothDevice device) {
		// Only a device that is listed but not connected makes this return false, after a toast
		// and a switch to a new home page; an unknown or null device returns true.
		final BleDeviceInfo info = findDeviceInfo(device);
		if (info != null) {
			if (info.getConnState() != true) {
				Toast.makeText(getApplicationContext(), getString(R.string.Connectbreak), Toast.LENGTH_SHORT).show();
				FragmentManager fragmentManager = getFragmentManager();
				Fragment firstFragment = new FragmentHomePage();
				fragmentManager.beginTransaction().replace(R.id.content_frame, firstFragment, "FragmentHomePage").commit();
				return false;
			}
		}
		return true;
	}

	public void logout() {
		// Clears the stored account and the shared copies; nothing is sent to the server.
		mdatabaseHelper.member_account("", "", "",false);
		((GlobalVariable) MainActivity.this.getApplication()).setUSERID("");
		((GlobalVariable) MainActivity.this.getApplication()).setPWD("");
		((GlobalVariable) MainActivity.this.getApplication()).setName("");
		UserID="";
		UserPW="";
	}

	public void ActivateBleDeviceStep2(String uid, String ac3, String Counter, String Kind){
		// These values are stored in the flow before the first command, because later notification
		// replies are built from them.
		userstarLockFlow.setAC3(ac3);
		userstarLockFlow.setUID(uid);
		userstarLockFlow.setCounter(Counter);
		userstarLockFlow.setActivateKind(Kind);
		if(Kind.equals("NFC")){
			// NFC activation sends "0507", the UID and the current time from get_nowtime_8; every
			// other kind sends "0501" alone.
			String ls_send= "0507"+ uid + mUserstar.get_nowtime_8();
			WriteData(ls_send);
		} else {
			//0501
			String ls_send= "0501";
			WriteData(ls_send);
		}
	}

	public void ActivateBleDeviceStep3(String masterkey,Boolean addkey){
		BluetoothDevice device = getDevice();
		// Stops when the device is not connected; isConnect has then already moved to the home
		// page.
		if (!isConnect(device)) return;

		userstarLockFlow.isMemMasterPW(addkey);
		userstarLockFlow.setMasterPWD(masterkey);  //後面要用來建立門鎖資料庫
		userstarLockFlow.setDevice(mBluetoothDevice);  //後面要用來建立門鎖資料庫

		// The master key is kept in this activity only for a device that is not yet stored as a
		// key and only when addkey is true.
		if (!mdatabaseHelper.isBleKey(mBluetoothDevice.getAddress())) {
			if(addkey==true){
				this.masterkey = masterkey;
			} else {
				this.masterkey = "";
			}
		}

		AES mAES=new AES();
		triv mtriv=new triv();

		String ls_t1=userstarLockFlow.getT1();
		String ls_ran4 =mUserstar.random_value(2, 2).toUpperCase(); //隨機產生亂數
		// Name characters 3 to 10 are turned into a hex string. Its first 12 characters become
		// ls_at, and characters 12 to 15 followed by ls_ran4 twice become ls_k, so the string must
		// have at least 16 characters.
		String lockid = mAES.parseAscii2HexStr(mBluetoothDevice.getName().substring(3, 11)).toUpperCase();
		String ls_at =lockid.substring(0,12);
		String ls_k =lockid.substring(12,16) + ls_ran4 + ls_ran4;

		String key_triv=mtriv.get_triv(ls_t1,ls_at, ls_k, "00000000000000000000");  //產生新的kbm

		//把masterkey先轉成proto格式,再加密
		String ls1=masterkey + masterkey;
		// The plaintext is the master key hex repeated twice, and the key is key_triv followed by
		// its own first 12 characters, both turned into text before Encrypt2.
		String ls_1 = mAES.parseHexStr2Ascii(ls1);
		ls1 = key_triv + key_triv.substring(0, 12);
		String ls_2 = mAES.parseHexStr2Ascii(ls1);
		String encrypted ="";
		try {
			encrypted =  mAES.Encrypt2(ls_1, ls_2);
		} catch (Exception e) {
			// If encryption throws, a fixed string of 32 zeros is sent in its place so the command
			// still goes out.
			encrypted="00000000000000000000000000000000";
			e.printStackTrace();
		}

		// ls_ran4 is appended as well, since it is part of ls_k and not otherwise known outside
		// this method.
		String ls_cmd="0505" + encrypted + ls_ran4;
		WriteData(ls_cmd);
	}

	public void BleDeviceSetkeyStep1(String masterPW,BluetoothDevice device){  //來設定權限碼
		//確認連接狀態
		if (!isConnect(device)) return;

		userstarLockFlow.setMasterPWD(masterPW);  //後面要用來建立門鎖資料庫
		userstarLockFlow.setDevice(device);
		String ls_cmd ="0101";
		// "0101" is held as the flow's next step and is run after the "0601" exchange started by
		// entMasterkey; the IMEI with "01" appended is passed along with it.
		entMasterkey(ls_cmd, masterPW, IMEI + "01");  //進入設定管理者密碼
	}

	public void BleDeviceSetkeyStep2(String useKind, String keyA,String keyB,String startDate,String endDate,String useNumber){
		// All key settings are stored in the flow before "0103" is sent, because the replies that
		// follow depend on them.
		userstarLockFlow.setIMEI(IMEI);
		userstarLockFlow.setKeyKind(useKind);
		userstarLockFlow.setStartDate(startDate);
		userstarLockFlow.setEndDate(endDate);
		userstarLockFlow.setUseTimes(useNumber);
		userstarLockFlow.setKeyA(keyA);
		userstarLockFlow.setPWD(keyB);

		String ls_send= "0103"+ keyA + keyB;
		WriteData(ls_send);
	}

	public void BleDeviceOpenLockStep1(String toDelay, String PWD, BluetoothDevice device, int WorkTime,String delay){
		userstarLockFlow.setDevice(device);
		userstarLockFlow.setOpenType(toDelay);
		userstarLockFlow.setPWD(PWD);
		userstarLockFlow.setAutoCloseSec(WorkTime);
		userstarLockFlow.setKeymem(delay);
		userstarLockFlow.isNetkey(false);
		// KeyType is read from the database by the device address and placed into the command with
		// the IMEI, the delay and the current time.
		String ls_KeyType=mdatabaseHelper.GetBleData("KeyType",device.getAddress());
		String nowtime=mUserstar.get_nowtime_8();
		String ls_send= "0201" + ls_KeyType + IMEI + delay +nowtime;
		WriteData(ls_send);
	}
	
	public void NetKeyOpenLockStep1(String ToDelay, BluetoothDevice device, int WorkTime){
		userstarLockFlow.isNetkey(true);
		MyCallBack.UseCallBack2 flowCallBack = new MyCallBack.UseCallBack2() {
			@Override
			public void UseCallbackData(int step,String ls_return,String ls_return2) {
				// Step 3 gives ls_return as t1 for the server request. When the reply's first item
				// is "01", items 2 and 3 hold the AES key and the value kept in ls_rpk, and the
				// command is sent with WorkTime as two hex digits.
				if(step==3) {
					MyCallBack.UseCallBack5 netCallBack=new MyCallBack.UseCallBack5() {
						@Override
						public void UseCallbackData(List<String> urlData) {
							if(urlData.size()>=1 && urlData.get(0).equals("01")){
								String ls_aeskey=urlData.get(2);
								ls_rpk=urlData.get(3);
								// toHexString yields lowercase without padding, so 5 becomes "05"
								// and 30 becomes "1e"; values of 256 and above give more than two
								// digits.
								String delay=Integer.toHexString(WorkTime);
								if(delay.length()<2) delay="0"+delay;

								String ls_send= "02" + ToDelay + ls_aeskey + delay;
								WriteData(ls_send);
							}
						}
					};
					String getUrl = ls_website + "/lock/netkey/netkey_keydata.jsp?id=" + Uri.encode(UserID) + "&pw=" + Uri.encode(UserPW) + "&lid=" + device.getName().substring(3,11)
							+ "&t1=" + ls_return + "&imei=" + IMEI + "&app=android";

					NetLoadingData loading = new NetLoadingData(MainActivity.this, netCallBack);
					loading.execute(getUrl);
				} else if(step==4) {
					MyCallBack.UseCallBack5 netCallBack=new MyCallBack.UseCallBack5() {
						@Override
						public void UseCallbackData(List<String> urlData) {
						}
					};
					String getUrl = ls_website + "/lock/netkey/netkey_updatakeyb.jsp?id=" + Uri.encode(UserID) + "&pw=" + Uri.encode(UserPW) + "&lid=" + device.getName().substring(3,11)
							+ "&b=" + ls_return + "&pk=" + ls_rpk + "&imei=" + IMEI + "&app=android";

					NetLoadingData loading = new NetLoadingData(MainActivity.this, netCallBack, false);
					loading.execute(getUrl);
				}
			}
		};

		userstarLockFlow.setReturnCallBack(flowCallBack);

		String ls_a ="0201";
		String ls_delay="00";

		// The opening command always uses type "04", delay "00" and twenty zeros, followed by the
		// current time.
		String ls_send= ls_a + "04" + ls_delay + "00000000000000000000" + new Userstar().get_nowtime_8();

		WriteData(ls_send);
	}

	public void entMasterkey(String nextFlow,String masterPW,String otherarg){  //進入Flow輸入建構式
		// Only "0601" is written here; the flow keeps nextFlow and otherarg and continues from the
		// device's replies.
		userstarLockFlow.setMasterPWD(masterPW);  //後面要用來建立門鎖資料庫
		userstarLockFlow.setNextFlow(nextFlow); //下一個函數
		userstarLockFlow.setOtherArg(otherarg); //其他參數
		String ls_send= "0601";
		WriteData(ls_send);
	}

	public void setFlowValue(int which,String value){
		// Only which == 1 is handled; any other value is ignored.
		if(which==1){
			userstarLockFlow.setActivateKind(value);
 		}
	}

	public void setReturnCallBack(MyCallBack.UseCallBack3 cb){
		// Stored callback used by mReceiver when a lost link is seen on an operator fragment.
		mCallBackBroadcast3=cb;
	}
	
	private void checkUpdateApp() {
		// Does nothing when offline; otherwise compares the installed versionName with the store
		// page on a background task.
		if(!Userstar.isOnline(getApplicationContext())) return;
		String app_packageName = this.getPackageName();
		final String url = "https://play.google.com/store/apps/details?id=" + app_packageName;
	    
        PackageInfo packageInfo = getPackageInfo(this.getApplicationContext());
        
        CheckVersionAsyncTask.CheckVersionCallback callback = new CheckVersionAsyncTask.CheckVersionCallback(){
			@Override
			public void CheckVersionCallback(Boolean result) {
	            // Both buttons finish the activity, so once a newer version is reported the app
	            // can only be left.
	            if (result) {
	                //通知開發者有新版本
	            	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	            	builder.setCancelable(false);
	            	builder.setTitle(MainActivity.this.getString(R.string.newversiontitle));
	            	builder.setMessage(MainActivity.this.getString(R.string.newversion));
	            	//OK按鈕
					builder.setPositiveButton(MainActivity.this.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
	                        go2GooglePlay();
	                        finish();
						}
	                    
	                });
					//cancel按鈕
	                builder.setNegativeButton(MainActivity.this.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        finish();
	                    }
	                });
	                builder.show();
	            }
			}
        };
        CheckVersionAsyncTask task = new CheckVersionAsyncTask(this, packageInfo.versionName,callback);
        task.execute(url);
	}
	
	/**
	 * Returns null if the lookup throws, and checkUpdateApp then fails on versionName.
	 */
	private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
 
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pi;
    }
	
	private void go2GooglePlay(){
		String app_packageName = this.getPackageName();
		try{
			// The store app link is tried first; without an app to handle it, the web page is
			// opened instead.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_packageName));
			startActivity(browserIntent);
        } catch(ActivityNotFoundException e){		
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_packageName)));		      
        }
		
	}

	//檢查是否缺少權限,issow為true時顯示提示
	public boolean lacksPermission(String permission, Boolean isShow) {
		Boolean lb_lacks=false;
		// Returns true whenever the permission is denied, showing a dialog only if isShow is true;
		// a permission not listed below gives an empty message.
		if (ContextCompat.checkSelfPermission(this, permission) ==PackageManager.PERMISSION_DENIED) {   //判斷資源能不能用
			lb_lacks=true;
			if(isShow==true) {
				String ls="";
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
					ls =getString(R.string.permission03);
				} else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
					ls =getString(R.string.permission02);
				} else if (Manifest.permission.CAMERA.equals(permission)) {
					ls =getString(R.string.permission01);
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getString(R.string.permissiontitle));
				builder.setMessage(ls);
				builder.setPositiveButton(getString(R.string.fragment_title08), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						useSetSystemPermission();
					}

				});
				builder.show();
			}
			return true;
		}

		return lb_lacks;
	}
	
	public void  useSetSystemPermission(){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		// On GINGERBREAD and later, this opens this app's system details page.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", this.getPackageName(), null));
			
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName",this.getPackageName());
		}      
		startActivity(intent);
	}

	public Boolean getBluetoothEnabled(Boolean isOpen) {
		// Passing true lets BluetoothUtility prompt when Bluetooth is off; the result is returned
		// as is.
		return ble.isBluetoothEnabled(isOpen);
	}

	public Boolean getGPSEnabled(Boolean isOpen) {
		return ble.checkGPSstate(isOpen);
	}
}
