/*
 * Shows a lock's firmware version screen. onCreateView sets up the toolbar and labels, registers a
 * reply callback on the activity's lock flow, sends a request string through WriteData, and then
 * opens a ConnectWait for the device named by the "address" argument. Replies are parsed into
 * ls_oldver, which CheckVersion reads when it updates the version status line. The ConnectWait
 * opened here is closed again in onDestroyView.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener;

import com.zenviria.phonekey.MyCallBack.UseCallBack6;

import java.util.List;

public class FragmentBLESettingFirmwareVersion extends Fragment {
	
	private final String TAG = "FragmentBLEDeviceSettings";
	
	private MainActivity mActivity;
	private ConnectWait mConnectWait;
	private Button bt_download;
	private TextView tv_oldver,tv_verkind,tv_vertime,tv_newver;
	/**
	 * Two-digit hex version suffix taken from the device reply; it starts as "1", so CheckVersion
	 * has a value to compare even before any reply arrives.
	 */
	private String ls_oldver = "1";
	private LinearLayout ll_newver,ll_vertime;
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	    Bundle savedInstanceState) {
		
    	    View view = inflater.inflate(R.layout.fragment_layout_firmware_version, container, false);
    	    mActivity = (MainActivity) getActivity();
    	    mActivity.CurrentFragmentTag = TAG;
    	    
    	    String ls_address = getArguments().getString("address");
        	BluetoothDevice device = mActivity.getDevice(ls_address);
        	
			final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
		    TextView toolbar_title = view.findViewById(R.id.toolbar_title);
			TextView menu_left = view.findViewById(R.id.menu_left);
			toolbar.setBackgroundColor(Color.WHITE);
			toolbar_title.setText(getResources().getStringArray(R.array.device_settings_items_03)[4]);
		    menu_left.setText("< "+getString(R.string.fragment_title08));
		    menu_left.setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View v) {
		 			getFragmentManager().popBackStack();
		 		}			    		  
		    	});
		    
		    toolbar.inflateMenu(R.menu.menu_device_sort);
		    toolbar.getMenu().getItem(0).setTitle(R.string.version04);
		    toolbar.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			      @Override
			      public boolean onMenuItemClick(MenuItem item) {
			        switch (item.getItemId()) {
			          case R.id.menu1:
			        	  // mConnectWait is only assigned at the end of onCreateView, so this
			        	  // works because menu taps can only happen after the view has been
			        	  // created.
			        	  mConnectWait.operation_action();
			          	  CheckVersion();  
				          return true;
			              }
			        return false;
			      }
			});
            
		    ll_newver = view.findViewById(R.id.ll_newver);
		    ll_vertime = view.findViewById(R.id.ll_vertime);
		    tv_oldver = view.findViewById(R.id.tv_oldver);
		    tv_verkind = view.findViewById(R.id.tv_verkind);
		    tv_vertime = view.findViewById(R.id.tv_vertime);
		    tv_newver = view.findViewById(R.id.tv_newver);
		    bt_download = view.findViewById(R.id.bt_download);
		    
		    mActivity.getUserstarLockFlow().setReturnCallBack(new UseCallBack6() {
				
				@Override
				public void UseCallbackData(int type, String data) {
					//type:返回資料格式；data返回資料內容
					if(type==1){
						//每4字元一組，以52開頭者為版本號
						int len = data.length();
						// Example: data "52030000" has length 8, giving li=2 groups, "5203" and
						// "0000"; only the first starts with 52, so ls_oldver becomes "03" and the
						// label reads "1.03". A trailing group shorter than four characters is
						// ignored, because len/4 rounds down.
						int li = len/4;
						for(int i=0;i<li;i++){
							if((data.substring(i*4, (i*4)+2)).equals("52")){	
								ls_oldver = data.substring((i*4)+2, (i*4)+4);
								tv_oldver.setText("1."+ls_oldver);
								// Runs once for every matching group, so if a reply holds several
								// 52 groups, the last one decides the label and ls_oldver.
								CheckVersion();
							}
						}
					}
				}
			});
		    
		    mActivity.WriteData("0399");
		    
		    bt_download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
	        
            // Created after WriteData, so a fast reply may arrive before this field is set; the
            // callback above never touches it.
            mConnectWait = new ConnectWait(mActivity, device, 30);
            
        	return view;
	    }
	 @Override
	  public void onDestroyView() {
		    super.onDestroyView();
		    // Closes the ConnectWait built in onCreateView, which must have run first or the field
		    // is still null.
		    mConnectWait.close();
	 }
	 
	 private void CheckVersion(){
		 //检查是否有新版本
		 if(!NetFunction.isOnline(getActivity())){
			MessageFunction.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.nonet));
			return;
		 }

		 MyCallBack.UseCallBack5 returnData = new MyCallBack.UseCallBack5() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void UseCallbackData(List<String> userdata) {
					//取得资料
					if(userdata.size()==0){
						tv_verkind.setVisibility(View.VISIBLE);
						tv_verkind.setText(getString(R.string.version06));
					}else{
						String ls_newver = userdata.get(0);
						// Both versions are read as base 16, so "0A" (10) counts as newer than
						// "09" (9). A non-hex string would make parseInt throw.
						if(Integer.parseInt(ls_newver,16)>Integer.parseInt(ls_oldver,16)){
							tv_verkind.setVisibility(View.VISIBLE);
							tv_verkind.setText(getString(R.string.version07));
							ll_newver.setVisibility(View.VISIBLE);
							ll_vertime.setVisibility(View.VISIBLE);
							bt_download.setVisibility(View.VISIBLE);
							tv_newver.setText(ls_newver);
							// Index 1 is read as the release time, so any newer-version reply must
							// hold at least two entries.
							tv_vertime.setText(userdata.get(1));
						}else{
							tv_verkind.setVisibility(View.VISIBLE);
							tv_verkind.setText(getString(R.string.version06));
						}
					}
					
				}
			};		 
		 // Whenever the network is available, this shows the status line with the version06 text.
		 tv_verkind.setVisibility(View.VISIBLE);
		 tv_verkind.setText(getString(R.string.version06));
	 }
}
