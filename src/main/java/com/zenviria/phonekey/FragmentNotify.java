/*
 * Builds a notification list from two website queries and the local key database. onCreateView
 * creates the row list and adapter, then requests a summary log tagged "1". LoadingDataAsyncTask
 * downloads the page in the background and hands the tag back as its result, so onPostExecute
 * knows how to parse it. Tag 1 pages add key-use rows, then start a second request tagged "3" for
 * local keys whose column 8 is "01"; that page adds power rows for values "02" and "03". Each
 * request shows the shared progress dialog until its page arrives. NotifyAdapter renders the rows,
 * replacing lock ids with local names when known.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class FragmentNotify extends Fragment {
    private final String TAG="FragmentNotify";
    private ListView mListView;
    private DatabaseHelper mdatabaseHelper ;
    private ProgressDialog psDialog;
    private List<FragmentNotify.ViewHolder> mViewHolderList;
    private FragmentNotify.NotifyAdapter mAdapter;
    /**
     * The user id and password are read from the activity and sent as query parameters on every
     * request.
     */
    private String ls_website,ls_id,ls_pw;
    private MainActivity mActivity=null;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_notify, container, false);
        mActivity=(MainActivity) getActivity();
        mdatabaseHelper =  mActivity.getdb();
        ls_website=getString(R.string.website);
        ls_id = mActivity.UserID;
        ls_pw = mActivity.UserPW;
        Toolbar tb = view.findViewById(R.id.tb_toolbar);
        TextView tv_title = view.findViewById(R.id.toolbar_title);
        TextView tv_menu_left = view.findViewById(R.id.menu_left);
        tb.setBackgroundColor(Color.WHITE);
        tv_title.setText(getString(R.string.fragment_title03));
        tv_menu_left.setText("< "+getString(R.string.menu));
        tv_menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        mListView = view.findViewById(R.id.lv_notily);
        // This is the adapter's backing list; onPostExecute appends rows to it and then notifies
        // the adapter.
        mViewHolderList = new ArrayList<>();
        mAdapter = new FragmentNotify.NotifyAdapter(getActivity(),R.layout.listview_item_type_05, mViewHolderList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {

                // Only key-use rows (action "1") react to a tap; they open FragmentNetkeyLog for
                // the row's lockname on the back stack, so going back returns here. Rows with
                // action "2" or "3" do nothing.
                if(mViewHolderList.get(position).useaction.equals("1")) {
                    FragmentManager fragmentManager=getFragmentManager();
                    Bundle ab=new Bundle();
                    ab.putString("lockid",mViewHolderList.get(position).lockname);
                    Fragment keylog= new FragmentNetkeyLog();
                    keylog.setArguments(ab);
                    fragmentManager.beginTransaction().replace(R.id.content_frame,keylog,"FragmentNetkeyLog").addToBackStack("FragmentNetkeyLog").commit();
                }
                else if(mViewHolderList.get(position).useaction.equals("2")) {

                }
                else if(mViewHolderList.get(position).useaction.equals("3")) {

                }
            }
        });
        // The request tagged "1" starts the chain; a request tagged "3" may follow from its
        // result.
        String url = ls_website + "/lock/netkey/netkey_summarylog.jsp?id="+Uri.encode(ls_id)+"&pw=" + Uri.encode(ls_pw) +"&app=android";
        gethtmlvalue_web(url,"1");
        return view;
    }

    /**
     * Each call replaces psDialog with a new progress dialog, which onPostExecute dismisses. A
     * follow-up request is only started after the previous dialog has been dismissed, so the field
     * never holds two open dialogs.
     */
    private void gethtmlvalue_web(String url,String tag){
        psDialog = ProgressDialog.show(getActivity(),getString(R.string.message),getString(R.string.loading));
        new LoadingDataAsyncTask().execute(url,tag);
    }
    /**
     * params[0] is the URL and params[1] a numeric tag that selects the parser; the downloaded
     * page is kept in ls_html for onPostExecute.
     */
    class  LoadingDataAsyncTask extends AsyncTask<String, Integer,Long> {
        public String ls_html="";
        @Override
        protected Long doInBackground(String... params) {
            NetFunction netFunction = new NetFunction();
            ls_html = netFunction.getHtmlByGet(params[0]);
            // The tag string becomes the Long result that onPostExecute branches on; a non-numeric
            // tag would throw here.
            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            psDialog.dismiss();
            // The dialog is dismissed first; then the result is dropped if the fragment has left
            // its activity, since the parsing below needs getActivity and the database.
            if(getActivity()==null) return;
            // A page of exactly "Error" is treated as a failed fetch, and only a toast is shown.
            if(ls_html.equals("Error"))
                Toast.makeText(getActivity(), "webpage  error!", Toast.LENGTH_SHORT).show();
            else {
                // Any exception while parsing is caught and printed, and rows added before it stay
                // in the list.
                try {
                    HtmlCleaner cleaner = new HtmlCleaner();
                    TagNode node = cleaner.clean(ls_html);
                    if(result==1L) {//summary keys
                        // Entries are picked by their name attribute. The three arrays are read in
                        // step by index, so the page must give lid, acc and time elements in
                        // matching order, with no fewer acc and time entries than lid entries.
                        TagNode[] allUseridTNArray = node.getElementsByAttValue("name", "lid", true, false);
                        TagNode[] allLockNameTNArray = node.getElementsByAttValue("name", "acc", true, false);
                        TagNode[]  allUseTimeTNArray = node.getElementsByAttValue("name", "time", true, false);
                        int li_count = allUseridTNArray.length;
                            /*  Use keys  */
                        if(li_count > 0){
                            for (int j = 0; j < li_count; j++) {
                                // For a key-use row, the acc text goes into username, the lid text
                                // into lockname, the action is "1" and the time text goes into
                                // usetime.
                                mViewHolderList.add(new ViewHolder(allLockNameTNArray[j].getText().toString(), allUseridTNArray[j].getText().toString(), "1", allUseTimeTNArray[j].getText().toString()));
                                mAdapter.notifyDataSetChanged();
                            }
                            // For every locally stored key row whose column 8 equals "01", the
                            // column 3 values are joined with commas; for example, two such rows
                            // holding A and B give "A,B".
                            String[][] allkey= mdatabaseHelper.GetBleAllKey();
                            String aars="";
                            if(allkey.length>0) {
                                for(int i=0;i<allkey.length;i++) {
                                    if(allkey[i][8].equals("01")) {
                                        if(aars.equals(""))
                                            aars=allkey[i][3];
                                        else
                                            aars=aars+","+allkey[i][3];
                                    }
                                }
                            }
                            // The power request is only sent when at least one value was
                            // collected.
                            if(!aars.equals("")){
                                String url = ls_website + "/lock/APP/epower_log_get.jsp?id="+Uri.encode(ls_id)+"&pw="+Uri.encode(ls_pw)+"&lidaar="+aars+"&app=android";
                                gethtmlvalue_web(url,"3");
                            }
                        }
                        else {
                            // This is the same collection as above, so the power request also
                            // follows a summary page with no entries.
                            String[][] allkey= mdatabaseHelper.GetBleAllKey();
                            String aars="";
                            if(allkey.length>0) {
                                for(int i=0;i<allkey.length;i++) {
                                    if(allkey[i][8].equals("01")) {
                                        if(aars.equals(""))
                                            aars=allkey[i][3];
                                        else
                                            aars=aars+","+allkey[i][3];
                                    }
                                }
                            }
                            if(!aars.equals("")){
                                String url = ls_website + "/lock/APP/epower_log_get.jsp?id="+Uri.encode(ls_id)+"&pw="+Uri.encode(ls_pw)+"&lidaar="+aars+"&app=android";
                                gethtmlvalue_web(url,"3");
                            }
                        }
                    }
                    else if(result==2L) {

                    }
                    else if(result==3L) {//epower get
                        // Power pages are read the same way, with the lock, power and time arrays
                        // indexed together.
                        TagNode[] allLockNameTNArray = node.getElementsByAttValue("name", "lock", true, false);
                        TagNode[] allLockPowerTNArray = node.getElementsByAttValue("name", "power", true, false);
                        TagNode[] allLockTimeTNArray = node.getElementsByAttValue("name", "time", true, false);
                        int li_count=allLockNameTNArray.length;
                        if(li_count > 0){
                            for(int i=0;i<li_count;i++) {
                                // Only power values "02" and "03" become rows. The value is stored
                                // in username and the lock text in lockname, which getView relies
                                // on.
                                if(allLockPowerTNArray[i].getText().toString().equals("02")||allLockPowerTNArray[i].getText().toString().equals("03")){
                                    mViewHolderList.add(new ViewHolder(allLockPowerTNArray[i].getText().toString(), allLockNameTNArray[i].getText().toString(),"3",allLockTimeTNArray[i].getText().toString()));
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * One list row; for action "3" rows, username carries the power value rather than a user name.
     */
    public final class ViewHolder {
        public String username;
        public String lockname;
        public String useaction;
        public String usetime;
        public ViewHolder(String username, String lockname,String useaction,String usetime) {
            this.username = username;
            this.lockname = lockname;
            this.useaction = useaction;
            this.usetime = usetime;
        }

    }
    public class NotifyAdapter extends ArrayAdapter<FragmentNotify.ViewHolder> {
        private int resource;
        private FragmentNotify.ViewHolder mViewHolder;
        private List<FragmentNotify.ViewHolder> items;
        private LayoutInflater mInflater;

        public NotifyAdapter(Context context, int resource, List<FragmentNotify.ViewHolder> items) {
            super(context, resource, items);
            this.resource = resource;
            this.items = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // mViewHolder is overwritten on every call and is only used within that call.
            mViewHolder = getItem(position);
            LinearLayout newView;
            // A new row wraps the inflated layout in a LinearLayout; recycled views are cast back,
            // which holds because row views are only built here.
            if (view == null) {
                newView = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, newView, true);
            } else {
                newView = (LinearLayout) view;
            }

            TextView tv_title1 = newView.findViewById(R.id.tv_title1);
            TextView tv_title2 = newView.findViewById(R.id.tv_title2);
            // The stored lockname is looked up as a LockID in the local database to get a
            // LockName; when null is returned, the raw value is shown instead.
            String lockname = mdatabaseHelper.GetBleData("LockName", "LockID", mViewHolder.lockname);
            if (lockname == null)
                lockname = mViewHolder.lockname;
            tv_title2.setText(lockname);
            TextView tv_title3 = newView.findViewById(R.id.tv_title3);
            // Action "1" shows the user name with the setkey23_1 text in lime green. Action "3"
            // sets only tv_title3, using the power02 text in orange or the power03 text in red
            // depending on the stored value.
            if (mViewHolder.useaction.equals("1")) {
                tv_title1.setText(mViewHolder.username);
                tv_title3.setText(getString(R.string.setkey23_1));
                tv_title3.setTextColor(ContextCompat.getColor(getActivity(), R.color.limegreen));
            } else if (mViewHolder.useaction.equals("3")) {
                if (mViewHolder.username.equals("02")) {
                    tv_title3.setText(getString(R.string.power02));
                    tv_title3.setTextColor(ContextCompat.getColor(getActivity(), R.color.orange));
                } else if (mViewHolder.username.equals("03")) {
                    tv_title3.setText(getString(R.string.power03));
                    tv_title3.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                }
            }
            TextView tv_subtitle1 = newView.findViewById(R.id.tv_subtitle1);
            String tag = mViewHolder.usetime;
            String ls_time = tag;
            // A 14-character time in the form YYYYMMDDhhmmss is shown as YYYY/MM/DD hh:mm,
            // dropping the seconds; any other length is shown unchanged.
            if (tag.length() == 14) {
                String year = tag.substring(0, 4);
                String month = tag.substring(4, 6);
                String date = tag.substring(6, 8);
                String hour = tag.substring(8, 10);
                String minute = tag.substring(10, 12);
                ls_time = year + "/" + month + "/" + date + " " + hour + ":" + minute;
            }
            tv_subtitle1.setText(ls_time);
            return newView;
        }
    }
}
