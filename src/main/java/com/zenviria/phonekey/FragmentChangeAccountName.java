/*
 * Lets a signed-in user change their account display name on the server. The click handler checks
 * the network and that the field is not empty, then builds a request URL from the stored user ID,
 * password, new name and language and hands it to NetLoadingData with a callback. The callback
 * turns the first returned code into a message. On success it also updates the name held globally
 * and in the remembered account, then leaves the screen.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class FragmentChangeAccountName extends Fragment {
	
	private final String TAG = "FragmentChangeAccountName";
	
	private MainActivity mActivity;
	private String ls_id, ls_name,ls_pw,ls_Language,ls_website;
	private EditText et_name;
	private ProgressDialog psDialog;
	private MessageFunction message; 
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	    Bundle savedInstanceState) {
		
    	    View view = inflater.inflate(R.layout.fragment_layout_changeaccountname, container, false);
    	    mActivity = (MainActivity) getActivity();
    	    mActivity.CurrentFragmentTag = TAG;
    	    
			final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
		    TextView toolbar_title = view.findViewById(R.id.toolbar_title);
			TextView menu_left = view.findViewById(R.id.menu_left);
			toolbar.setBackgroundColor(Color.WHITE);
			toolbar_title.setText(getResources().getStringArray(R.array.ble_device_menu_urserdata)[0]);
		    menu_left.setText("< "+getString(R.string.fragment_title09));
		    menu_left.setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View v) {
		 			getFragmentManager().popBackStack();
		 		}			    		  
		    	});
		    
		    message = new MessageFunction();
			// This check only warns when the screen opens; the button checks the network again
			// before sending.
			if(!NetFunction.isOnline(getActivity())){
				message.alert(getActivity(),getString(R.string.message),getString(R.string.nonet));
			}	
			ls_Language = ((GlobalVariable)getActivity().getApplication()).getLanguage();
			ls_website = getString(R.string.website);
			
			Button bt_ok = view.findViewById(R.id.bt_ok);
			et_name = view.findViewById(R.id.et_name);
			TextView tv_name = view.findViewById(R.id.tv_name);

			ls_id = mActivity.UserID;
			ls_pw = mActivity.UserPW;
			String ls_othername = ((GlobalVariable)getActivity().getApplication()).getName();
			// A missing global name shows as an empty label instead of the text "null".
			if(ls_othername==null){
				ls_othername="";
			}
			tv_name.setText(ls_othername);
			
			
			bt_ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ls_name = et_name.getText().toString();
					if(!NetFunction.isOnline(getActivity())){
						MessageFunction.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.nonet));
						return;
					 }
					// Only an exactly empty field is refused; a name made of spaces is sent as
					// typed.
					if(ls_name.equals("")){
						MessageFunction.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.Input)+getString(R.string.login08));						
						return;
					}
					
					MyCallBack.UseCallBack5 returnData = new MyCallBack.UseCallBack5() {
						
						@SuppressWarnings("deprecation")
						@Override
						public void UseCallbackData(List<String> userdata) {
							//取得资料
							if(userdata.size()==0){
								Toast.makeText(getActivity(),getString(R.string.net01), Toast.LENGTH_SHORT).show();
							}else{
								String ls_result = userdata.get(0);
								if(ls_result.equals("00")){
									MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login18));									
								}else if(ls_result.equals("02")){
									MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login19));									
								}else if(ls_result.equals("03")){
									MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login20));									
								}else if(ls_result.equals("01")){
									MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.setfinal));
									//设置全局变数里的name
									((GlobalVariable)getActivity().getApplication()).setName(ls_name);
									//设置记忆帐号里的name
									String[] account=mActivity.getdb().GetAccount();
									// Field 3 of the stored account is a flag; only when it equals
									// "1" is the remembered record rewritten with the new name,
									// keeping fields 0 and 1.
									if(account[3].equals("1")){
									    mActivity.getdb().member_account(account[0], account[1], ls_name, true);
								    }	
									// The screen is popped only for code "01"; codes 00, 02 and 03
									// leave the user here to retry, and any other code shows
									// nothing.
									getFragmentManager().popBackStack();
								}
							}
							
						}
					};		 
				
					//写入存取介面
					String json_url = ls_website+"/lock/APP/name_change.jsp?id="+urlEncode(ls_id)+"&pw="+urlEncode(ls_pw)+"&other="+urlEncode(ls_name)+"&lan="+ls_Language+"&app=android";
					// The ID, password and name pass through urlEncode, while the language is
					// appended unencoded. The callback runs when NetLoadingData delivers its
					// result.
					NetLoadingData task = new NetLoadingData(getActivity(), returnData);
					task.execute(json_url);	
				}
			});
            
        	return view;
	    }

	/**
	 * UTF-8 is always supported in Java, so the catch branch is not reached in practice.
	 * String.valueOf turns a null input into the text "null".
	 */
	private static String urlEncode(String s){
		//查詢參數需編碼，避免 & # 等字元破壞網址
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}
}
