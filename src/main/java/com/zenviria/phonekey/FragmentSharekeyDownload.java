/*
 * Downloads a shared key for a Bluetooth lock and stores it in the local database. The lock id is
 * taken from the connected device's name; a first request (kind 1) asks the site for the share
 * type and member value. Type A downloads with the stored user id and password, while type P asks
 * for a password through EditDownloadPWDialog, whose answer comes back in onFinishEditDialog; both
 * send a kind 2 download request. On success, addkey converts the key's dates and writes the first
 * command to the lock, and the lock's replies drive the Bluetooth callback, which writes further
 * commands, saves the key and moves to the lock-naming fragment. The ls_ fields are the shared
 * state: the web responses fill them and the callback reads them later, so the kind 1 response
 * must come before kind 2, and addkey must run before the mode 4 reply.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class FragmentSharekeyDownload extends Fragment implements EditDownloadPWDialog.EditDownloadPWDialoglistener {
    private final String TAG = "FragmentSharekeyDownload";
    private DatabaseHelper mdatabaseHelper;                     //SQLit Obj
    private ProgressDialog psDialog;
    private MainActivity mActivity;
    private String ls_website,ls_address,ls_lockid,IMEI,ls_id,ls_pw,ls_member,ls_dtype,ls_keyname;
    private String ls_rentid,ls_ra,ls_keya,ls_keyb,ls_ac3,ls_date,ls_start,ls_end,ls_times,ls_locktype,ls_logo;
    private String ls_datesec;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //fragment activity data object
        mActivity = (MainActivity) getActivity();
        UserstarLockFlow userstarLockFlow = mActivity.getUserstarLockFlow();
        mdatabaseHelper  = mActivity.getdb();     //initial db

        ls_website = getString(R.string.website);
        //Get argument
        ls_address = getArguments().getString("address");
        // Without an address there is nothing to download, so the fragment leaves at once and
        // returns no view.
        if(ls_address == null) { getFragmentManager().popBackStack(); return null; }

        if(  mActivity.getDevice(ls_address) == null     ){
            MessageFunction message = new MessageFunction();
            message.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.loading_erroe));
            getFragmentManager().popBackStack();
            return null;
        }else {
            // Characters 3 to 10 of the device name form the 8-character lock id; a name shorter
            // than 11 characters would throw here.
            ls_lockid = mActivity.getDevice(ls_address).getName().substring(3, 11);
        }

        // An empty user id sends type A downloads to the login screen instead of downloading.
        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();

        //宣告  Bluettoh Call back
        userstarLockFlow.setReturnCallBack(new MyCallBack.UseCallBack2() {
            @Override
            public void UseCallbackData(int mode, String keyB, String data) {
                // Mode 4 writes "0723" followed by ls_datesec, which addkey built. Mode 5 writes
                // "0725", ls_ac3 and eight zeros. Mode 6 saves the key with the keyB the lock
                // returned. Mode 7 only dismisses the progress dialog.
                if(mode == 4){
                    mActivity.WriteData("0723"+ls_datesec);
                }else if(mode==5){
                    mActivity.WriteData("0725"+ls_ac3+"00000000");
                }else if( mode == 6 ){          //接收到KEYB
                    // The stored lock type is the received type with "s" appended; start, end and
                    // times come from addkey, and the keyA, ra, ac3 and logo values come from the
                    // kind 2 response.
                    mdatabaseHelper.AddBleKey("Share KEY",ls_address,ls_locktype+"s",ls_lockid,
                                        ls_keya,keyB,"00000000","03",ls_locktype, IMEI, ls_start, ls_end,
                                        ls_times,"",ls_ra,ls_ac3,ls_logo);
                    //Fragment add lock name
                    FragmentSharekeySetLockName  ff = new FragmentSharekeySetLockName();
                    getFragmentManager().beginTransaction().replace(R.id.content_frame,ff,"FragmentSharekeySetLockName").commit();
                }else if(mode == 7){      //接收到FF
                    psDialog.dismiss();
                }
            }
        });

        //Get remote data
        gethtmlvalue_web(ls_website+"/lock/sharekey/rent_sharetype2.jsp?lid="+ls_lockid+"&id="+Uri.encode(ls_id)+"&app=android",
                "1");

        // Fragment's default returns no view, so this screen shows only dialogs, toasts and the
        // progress dialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //接受Dialog 傳過來的資料
    @Override
    public void onFinishEditDialog(String result,String data) {
        // Only an "ok" result downloads. This URL sends the dialog's password instead of a user
        // id, and ls_member must already be set by the kind 1 response.
        if(result.equals("ok")){
            String url_data =  ls_website+"/lock/sharekey/rent_download.jsp?pw="+Uri.encode(data)+"&imei="+IMEI+
                    "&lid="+ls_lockid+"&ra="+ls_member+"&app=android";
            gethtmlvalue_web(url_data,"2");
        }
    }

    private void addkey(){
        // ls_date holds the start in characters 0-13, the end in 14-27 and a 6-digit hex use count
        // in 28-33, so it needs at least 34 characters.
        ls_start = ls_date.substring(0,14);
        ls_end   = ls_date.substring(14,28);
        String ls_timext = ls_date.substring(28,34);  //使用次數 六碼
        // "FFFFFF" becomes 999999; any other value is read as hex, so "00000A" gives "10".
        if(ls_timext.equalsIgnoreCase("FFFFFF")){
            ls_times = "999999";
        }else{
            ls_times = Integer.toString(Integer.parseInt(ls_timext,16));
        }

        // An all-F end marks no fixed end time; in that case neither date is converted to local
        // time.
        if(!ls_end.equals("FFFFFFFFFFFFFF")) {
            Userstar userstar = new Userstar();
            //Change to Local Time zone String
            ls_start = userstar.change_nowtime_GMT(ls_start);
            ls_end  =  userstar.change_nowtime_GMT(ls_end);
        }

        String ls_sec;
        Userstar userstar = new Userstar();
        String ls_time1;
        // Seconds since 2000-01-01 00:00:00 are turned into 8 hex digits. Example: 255 gives "ff",
        // which is padded to "000000ff". A result longer than 8 digits, including any negative
        // value, whose hex form has 16 digits, becomes "FFFFFFFF".
        ls_time1 = userstar.get_GMT(ls_start);
        long ll_sec1 = userstar.getSec("20000101000000",ls_time1);
        ls_sec = Long.toHexString(ll_sec1);
        if(ls_sec.length() < 8){
            ls_sec = "00000000".substring(0,8-ls_sec.length()) + ls_sec;
        }else if(ls_sec.length() > 8){
            ls_sec = "FFFFFFFF";
        }
        String ls_time2 = userstar.get_GMT(ls_end);
        long ll_sec2 = userstar.getSec("20000101000000",ls_time2);
        String ls_edsec = Long.toHexString(ll_sec2);
        if(ls_edsec.length() < 8){
            ls_edsec = "00000000".substring(0,8-ls_edsec.length()) + ls_edsec;
        }else if(ls_edsec.length() > 8){
            ls_edsec = "FFFFFFFF";
        }

        // 8 start digits, 8 end digits and 6 use-count digits make 22 characters, which the mode 4
        // reply sends to the lock.
        ls_datesec = ls_sec+ls_edsec+ls_timext;
        // This write starts the exchange with the lock; its replies arrive through the callback
        // registered in onCreateView.
        mActivity.WriteData("072103"+IMEI+ls_member);
    }

    private void gethtmlvalue_web(String ps_url,String kind){    //取得網頁資料
        //dialog
        psDialog = ProgressDialog.show(getActivity(),getString(R.string.message),getString(R.string.loading));
        new LoadingDataAsyncTask().execute(ps_url,kind);
    }

    //web loading data
    class LoadingDataAsyncTask extends AsyncTask<String,Integer,Long> {
        public String ls_html = "";
        @Override
        protected Long doInBackground(String... params) {
            NetFunction netf = new NetFunction();
            ls_html = netf.getHtmlByGet(params[0]);
            // The kind string ("1" or "2") comes back as the result, so onPostExecute knows which
            // response it is parsing.
            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            psDialog.dismiss();  //dialog cancel
            // A body equal to "Error" is treated as a failed load, and the fragment leaves.
            if (ls_html.equals("Error")) {      //not get data
                Toast.makeText(getActivity(),"webpage  error!",Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }else{                      //解析HTML
                try {
                    HtmlCleaner cleaner = new HtmlCleaner();
                    TagNode root_node = cleaner.clean(ls_html);
                    // The search is recursive and case-insensitive and finds every element whose
                    // name attribute is resultAPP; the first one holds the result code.
                    TagNode[] ls_result = root_node.getElementsByAttValue("name", "resultAPP", true, false);
                    if (ls_result.length == 0) {
                        Toast.makeText(getActivity(),"NO DATA!",Toast.LENGTH_SHORT).show();
                        getFragmentManager().popBackStack();     //返回
                    } else {
                        //取得 result
                        String ls_code = ls_result[0].getText().toString();
                        MessageFunction message = new MessageFunction();
                        if (result == 1) {
                            // A kind 1 response must also contain a "mem" element; if it is
                            // missing, the index error falls into the catch below and is only
                            // logged.
                            TagNode[] ls_mem = root_node.getElementsByAttValue("name", "mem", true, false);
                            ls_member = ls_mem[0].getText().toString();
                            // The share type is kept so that a "02" failure on the kind 2 request
                            // can retry the same way.
                            ls_dtype = ls_code;
                            if (ls_code.equals("0")) {
                                message.alert(getActivity(),getString(android.R.string.dialog_alert_title),getString(R.string.sharekey20));
                                getFragmentManager().popBackStack();
                            } else if (ls_code.equals("A")) { //type A
                                if (ls_id.equals("")) {
                                    Toast.makeText(getActivity(), getString(R.string.setkey16), Toast.LENGTH_SHORT).show();
                                    FragmentManager fm = getFragmentManager();
                                    FragmentLogin main_fragment = new FragmentLogin();
                                    fm.beginTransaction().replace(R.id.content_frame, main_fragment, "FragmentLogin")
                                            .addToBackStack("FragmentLoginFragmentLogin").commit();
                                } else {
                                    String url_data = ls_website + "/lock/sharekey/rent_download.jsp?id=" + Uri.encode(ls_id) +
                                            "&pw=" + Uri.encode(ls_pw) + "&imei=" + IMEI
                                            + "&lid=" + ls_lockid + "&ra=" + ls_member + "&app=android";
                                    gethtmlvalue_web(url_data, "2");
                                }
                            } else if (ls_code.equals("P")) {         //type P
                                // The "from" argument names this fragment; the entered password
                                // comes back through onFinishEditDialog.
                                FragmentManager fm = getActivity().getFragmentManager();
                                EditDownloadPWDialog downloadPWDialog = new EditDownloadPWDialog();
                                Bundle bundle = new Bundle();
                                bundle.putString("from","FragmentSharekeyDownload");     //帶入參數
                                downloadPWDialog.setArguments(bundle);
                                downloadPWDialog.show(fm,"EditDownloadPWDialog");    //show dialog
                            }
                        } else if (result == 2) {
                            if (ls_code.equals("01")) {         //成功
                                // remaining resultAPP entries carry the key data in order
                                ls_rentid = ls_result[1].getText().toString();
                                ls_ra = ls_result[2].getText().toString();
                                ls_keya = ls_result[3].getText().toString();
                                ls_ac3 = ls_result[4].getText().toString();
                                ls_date = ls_result[5].getText().toString();
                                ls_locktype = ls_result[6].getText().toString();
                                ls_keyname = ls_result[7].getText().toString();
                                ls_logo = ls_result[8].getText().toString();

                                //add ble key
                                addkey();

                            } else if (ls_code.equals("02")) {   //失敗
                                // A failed download retries according to the share type: login for
                                // A, the password dialog for P. The alert below is shown in both
                                // cases.
                                if (ls_dtype.equals("A")) {
                                    Toast.makeText(getActivity(), getString(R.string.setkey16), Toast.LENGTH_SHORT).show();
                                    FragmentManager fm = getFragmentManager();
                                    FragmentLogin main_fragment = new FragmentLogin();
                                    fm.beginTransaction().replace(R.id.content_frame, main_fragment, "FragmentLogin")
                                            .addToBackStack("FragmentLoginFragmentLogin").commit();
                                } else if (ls_dtype.equals("P")) {
                                    FragmentManager fm = getActivity().getFragmentManager();
                                    EditDownloadPWDialog downloadPWDialog = new EditDownloadPWDialog();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("from","FragmentSharekeyDownload");
                                    downloadPWDialog.setArguments(bundle);
                                    downloadPWDialog.show(fm,"EditDownloadPWDialog");
                                }
                                message.alert(getActivity(),getString(R.string.AlertDialogTitle02),getString(R.string.sharekey07));
                            } else if (ls_code.equals("03")) {
                                message.alert(getActivity(),getString(R.string.AlertDialogTitle02),getString(R.string.sharekey08));
                                getFragmentManager().popBackStack();
                            } else if (ls_code.equals("00")) {
                                // "00" deliberately does nothing; the progress dialog was already
                                // dismissed above.
                                ;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse, index and number errors are only logged, and the screen stays where
                    // it is.
                    e.printStackTrace();
                    Log.i("web error",e.toString());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}
