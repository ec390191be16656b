/*
 * Shows the card number read from the currently selected lock. onCreateView registers a reply
 * callback on the activity's lock flow, waits one second, writes a request string to the device,
 * and then opens a ConnectWait that onDestroyView closes. Each reply is written straight into the
 * single card label.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zenviria.phonekey.MyCallBack.UseCallBack6;

public class FragmentCardNumber extends Fragment {
	
	private final String TAG = "FragmentCardNumber";
	
	private MainActivity mActivity;
	private ConnectWait mConnectWait;
	private BluetoothDevice mDevice;
	private TextView tv_card;
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	    Bundle savedInstanceState) {
		
    	    View view = inflater.inflate(R.layout.fragment_layout_card_number, container, false);
    	    mActivity = (MainActivity) getActivity();
    	    mActivity.CurrentFragmentTag = TAG;
    	    // Uses the activity's current device rather than an address argument, unlike screens
    	    // that receive "address".
    	    mDevice = mActivity.getDevice();
    	    
			final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
		    TextView toolbar_title = view.findViewById(R.id.toolbar_title);
			TextView menu_left = view.findViewById(R.id.menu_left);
			toolbar.setBackgroundColor(Color.WHITE);
			toolbar_title.setText(getString(R.string.fragment_title05_3));
		    menu_left.setText("< "+getString(R.string.BTNpreviouspage));
		    menu_left.setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View v) {
		 			getFragmentManager().popBackStack();
		 		}			    		  
		    	});
		    
	        tv_card = view.findViewById(R.id.textViewcard);
            
	        mActivity.getUserstarLockFlow().setReturnCallBack(new UseCallBack6() {
				
				@Override
				public void UseCallbackData(int type, String data) {
					//type:返回資料格式；data返回資料內容
					if(data.equalsIgnoreCase("ffffffffffffffff")){
						tv_card.setText(R.string.Actrivation03);
					}else{
						tv_card.setText(data);	
					}
				}
			});
	        
	        try {
				// Blocks the calling thread for 1000 ms before the write. If interrupted, the
				// exception is only printed and the write still happens.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        mActivity.WriteData("0301");
			
	        // Built after the request is sent; onDestroyView relies on this having run.
	        mConnectWait = new ConnectWait(mActivity, mDevice, 30);
            
        	return view;
	    }
	 @Override
	  public void onDestroyView() {
		    super.onDestroyView();
		    mConnectWait.close();
	 }
}
