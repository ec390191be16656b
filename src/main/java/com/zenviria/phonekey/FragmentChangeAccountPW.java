/*
 * Lets a signed-in user change their account password on the server. The click handler checks that
 * both new-password fields match, that the network is up, and that check_pw accepts the new
 * password, then builds a request URL. gethtmlvalue shows a progress dialog and starts
 * LoadingDataAsyncTask, which fetches the page in the background, finds the element with id
 * "resultAPP" and shows the matching message. On code "01" it stores the new password in the
 * activity, the global state and, if enabled, the remembered account before leaving the screen.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FragmentChangeAccountPW extends Fragment {
	
	private final String TAG = "FragmentChangeAccountPW";
	
	private MainActivity mActivity;
	private Button login_reg;
	private String ls_id, ls_pw,ls_oldpw,ls_Language;
	private EditText old_password, new_password, re_password;
	private ProgressDialog psDialog;
	private MessageFunction message; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	    Bundle savedInstanceState) {
		
    	    View view = inflater.inflate(R.layout.fragment_layout_changeaccountpw, container, false);
    	    mActivity = (MainActivity) getActivity();
    	    mActivity.CurrentFragmentTag = TAG;
    	    
			final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
		    TextView toolbar_title = view.findViewById(R.id.toolbar_title);
			TextView menu_left = view.findViewById(R.id.menu_left);
			toolbar.setBackgroundColor(Color.WHITE);
			toolbar_title.setText(getResources().getStringArray(R.array.ble_device_menu_urserdata)[1]);
		    menu_left.setText("< "+getString(R.string.fragment_title09));
		    menu_left.setOnClickListener(new OnClickListener(){
		 		@Override
		 		public void onClick(View v) {
		 			getFragmentManager().popBackStack();
		 		}			    		  
		    	});
		    
		    message = new MessageFunction();
			if(!NetFunction.isOnline(getActivity())){
				message.alert(getActivity(),getString(R.string.message),getString(R.string.nonet));
			}	
			ls_Language = ((GlobalVariable)getActivity().getApplication()).getLanguage();
			
			login_reg = view.findViewById(R.id.login_reg);
			old_password = view.findViewById(R.id.oldpw);
			new_password = view.findViewById(R.id.newpw);
			re_password = view.findViewById(R.id.repw);
			ls_id = mActivity.UserID;

			login_reg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ls_pw = new_password.getText().toString();
					ls_oldpw = old_password.getText().toString();
					// The confirmation match is checked first, so a mismatch is reported even when
					// offline.
					if(!re_password.getText().toString().equals(ls_pw)){
						message.alert(getActivity(),getString(R.string.message),getString(R.string.login12));
						return;
					}
					if(!NetFunction.isOnline(getActivity())){
						MessageFunction.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.nonet));
						return;
					 }
					// Format rules are checked last, after the match and network checks.
					if(!check_pw(ls_pw)){
						MessageFunction.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.login13));
						return;
					}
					// The ID and both passwords are URL-encoded; the language is appended
					// unencoded.
					String json_url = getString(R.string.website) + "/lock/APP/pw_change.jsp?id="+urlEncode(ls_id)+"&newpw="+urlEncode(ls_pw)+"&oldpw="+urlEncode(ls_oldpw)+"&lan="+ls_Language+"&app=android";
					gethtmlvalue(json_url);
				}
			});	
			
        	return view;
	    }
	/**
	 * Returns true only for six or more characters, each a digit, a letter A–Z in either case, or
	 * one of #@!*$. Example: "abc12$" uppercases to "ABC12$", every character is in the set, so it
	 * passes. "abc 12" fails on the space, and a null input is treated as empty and fails on
	 * length.
	 */
	private Boolean check_pw(String str){
		int len=0;
		if(str==null){
			str="";
		}
		len= str.length();
		if (len<6){
			return false;
		}
		// Uppercasing lets one set of capital letters accept lowercase input too.
		str=str.toUpperCase();
		String all="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ#@!*$";
		for(int i=0;i<str.length();i++){
			// Each one-character substring must appear in the allowed set; the first character
			// that does not ends the check with false.
			if(all.indexOf(str.substring(i,i+1))<0){
				return false;
			}
		}
		return true;
	}

	private static String urlEncode(String s){
		//查詢參數需編碼，避免 & # 等字元破壞網址
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(s);
		}
	}
    
	/**
	 * The dialog shown here stays open until onPostExecute dismisses it, so every call must finish
	 * through the task.
	 */
	public void gethtmlvalue(String url){
		psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));
        new LoadingDataAsyncTask().execute(url);
		
	}
	
    //=====以下為背景執行緒================================================================
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
         
         /**
          * Written on the background thread in doInBackground and read in onPostExecute after it
          * finishes; the return value itself is always null.
          */
         public String ls_html = "";
         @Override
         protected Long doInBackground(String... url_webservice) {
             NetFunction function=new NetFunction(); 
             // getHtmlByGet signals failure with the text "Error", which onPostExecute checks
             // before parsing.
             ls_html=function.getHtmlByGet(url_webservice[0]);                          
             return null;
         }
         
         @Override
         protected void onProgressUpdate(Integer... values) {
             //更新執行長條圖的進行狀況
             super.onProgressUpdate(values);
         }
         
         @Override
         protected void onPostExecute(Long result) {
             //執行完會回傳所設定的值
             super.onPostExecute(result);
             // Dismissed before the result is checked, so the dialog closes on error, no-data and
             // success alike.
             psDialog.dismiss(); 
         	//判斷值是否帶回
         	if(ls_html.equals("Error")){
         		Toast.makeText(getActivity(), "webpage  error!", Toast.LENGTH_SHORT).show();
         	}else{
         		try{
         			//解析值內容
 	        		HtmlCleaner htmlCleaner = new HtmlCleaner();
 	        		//HtmlCleaner自带的方法清洗html,返回一个TagNode
 	        		TagNode rootNode = htmlCleaner.clean(ls_html);
 	        		//按照给定标签下的属性查找
 	        		TagNode[] searchNodes = rootNode.getElementsByAttValue("id", "resultAPP", true, false);
 	        		// The search is recursive and not case-sensitive; a page without a resultAPP
 	        		// element gives a "NO DATA!" toast.
 	        		if(searchNodes.length==0){
 	        			Toast.makeText(getActivity(), "NO DATA!", Toast.LENGTH_SHORT).show();
 	        		}else{
 	        			// Only the text of the first match is used as the result code.
 	        			String ls_result = searchNodes[0].getText().toString();
 	        			if(ls_result.equals("00")){
 	        				MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login18));									
 	        			}else if(ls_result.equals("02")){
 	        				MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login19));									
 	        			}else if(ls_result.equals("03")){
 	        				MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login20));									
 	        			}else if(ls_result.equals("01")){
 	        				// Code "01" means success; the new password is stored before the
 	        				// remembered account is updated and the screen is popped.
 	        				MessageFunction.alert(getActivity(),getString(R.string.message),getString(R.string.login26));
 	        				//设置全局变数里的password
 	        				mActivity.UserPW=ls_pw;
 	        				((GlobalVariable)getActivity().getApplication()).setPWD(ls_pw);
 	        				//设置记忆帐号里的password
 	        				String[] account=mActivity.getdb().GetAccount();
 						    // Field 3 flags a remembered account. The record keeps its ID and name
 						    // and stores the new password after passing it through StringToHex.
 						    if(account[3].equals("1")){
 						        mActivity.getdb().member_account(account[0], new Userstar().StringToHex(ls_pw), account[2], true);
 						    }	
 						    getFragmentManager().popBackStack();
 	        			}
 	        		}
 			 } catch (Exception e) {
 				 // Any parsing or update failure is only printed, so the dialog is already gone
 				 // and the user stays on this screen.
 				 e.printStackTrace();
 			 }	
         	}
         }
 	                   
     	@Override
     	protected void onPreExecute() {
     	    //執行前置作業
     	    super.onPreExecute();

     	}          
	}
}
