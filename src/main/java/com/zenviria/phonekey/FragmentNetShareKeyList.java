/*
 * Shows the keys of one lock, loaded from a web service, with a segmented control that switches
 * between share keys (kind "03") and net keys (kind "04"). onCreateView reads the BLE address from
 * the arguments, looks up the lock ID and lock name in the local database, and calls get_data.
 * get_data clears the shared row list and starts an AsyncTask that requests a JSP page, passing
 * the lock ID and the user ID and password from MainActivity in the query string. onPostExecute
 * parses the returned HTML with HtmlCleaner, reads elements by their name attribute, and fills the
 * list that backs the adapter. Tapping a row, or the add item on the net key tab, opens a detail
 * fragment on the back stack.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class FragmentNetShareKeyList extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private final String TAG = FragmentNetShareKeyList.class.getSimpleName();
    private MainActivity mActivity = null;
    private DatabaseHelper mdatabaseHelper;
    private MenuItem tb_menuItem;
    private ShareKeyAdapter mAdapter;
    private TextView tv_noopenshare;
    private ProgressDialog psDialog;

    /**
     * Both adapters are built over this one list instance, so clearing or adding rows here reaches
     * whichever adapter is currently set, and click positions index into it directly.
     */
    private List<ViewHolder> mViewHolderList;
    private ListView lv_keylist;

    // "03" = share keys, "04" = net keys
    private String ls_kind = "03";
    /**
     * Set by get_data and cleared in onPostExecute, so only one request is in flight at a time; a
     * get_data call made meanwhile returns without fetching.
     */
    private Boolean isbusy = false;

    private String ls_website,ls_id,ls_pw;
    private String ls_address,ls_lockid;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_netsharekey_list, container, false);

        mActivity = (MainActivity) getActivity();
        mdatabaseHelper = mActivity .getdb();
        ls_website =getString(R.string.website);

        // Requires arguments that include an "address" key; the address is the key for every
        // database lookup in this fragment.
        ls_address=getArguments().getString("address");
        // The lock ID from the local database goes into both request URLs and into the net key
        // detail bundle.
        ls_lockid =mdatabaseHelper.GetBleData("LockID",ls_address);
        ls_id=mActivity.UserID;
        ls_pw=mActivity.UserPW;

        Toolbar tb_toolbar = view.findViewById(R.id.tb_toolbar);
        TextView tv_title=view.findViewById(R.id.toolbar_title);
        TextView tv_menuleft=view.findViewById(R.id.menu_left);

        tb_toolbar.setBackgroundColor(Color.WHITE);
        tv_title.setText(getResources().getStringArray(R.array.device_settings_items_02)[0]);
        tv_menuleft.setText("< " + getString(R.string.fragment_title08));
        tv_menuleft.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        tb_toolbar.inflateMenu(R.menu.menu_device_sort);
        // The first item of the sort menu is reused as an add button and stays hidden until the
        // net key tab is selected.
        tb_menuItem = tb_toolbar.getMenu().getItem(0);
        tb_menuItem.setIcon(android.R.drawable.ic_input_add);//圖示
        tb_menuItem.setVisible(false);

        tb_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menu1:
                        FragmentManager fragmentManager = getFragmentManager();
                        Bundle bundle = new Bundle();

                        // The add button passes an empty pk along with the lock ID, whereas a row
                        // tap passes that row's pk.
                        bundle.putString("pk", "");
                        bundle.putString("address",ls_address);
                        bundle.putString("lockid",ls_lockid);

                        android.app.Fragment fragment = new FragmentNetkeyDetail();
                        fragment.setArguments(bundle);
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"FragmentNetkeyDetail").addToBackStack("FragmentNetkeyDetail").commit();

                        return true;
                }
                return false;
            }
        });

        tv_noopenshare = view.findViewById(R.id.textViewnoopenshare);

        TextView tv_keyname = view.findViewById(R.id.tv_keyname);

        SegmentedGroup sg_topbar = view.findViewById(R.id.sg_topbar);
        lv_keylist = view.findViewById(R.id.lv_keylist);

        // The fragment receives tab changes itself through onCheckedChanged.
        sg_topbar.setOnCheckedChangeListener(this);
        tv_keyname.setText(mdatabaseHelper.GetBleData("LockName",ls_address));

        mViewHolderList = new ArrayList<>();
        // The three-text row layout matches the initial share key tab, since ls_kind starts at
        // "03".
        mAdapter = new ShareKeyAdapter(getActivity(), R.layout.listview_item_3_text, mViewHolderList);
        lv_keylist.setAdapter(mAdapter);

        lv_keylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long k) {
                FragmentManager fragmentManager = getFragmentManager();
                Bundle bundle = new Bundle();

                bundle.putString("pk",mViewHolderList.get(i).Pk);
                bundle.putString("address",ls_address);

                // The detail screen follows the current tab; only the net key detail also receives
                // the lock ID.
                if(ls_kind.equals("03")){
                    android.app.Fragment fragment = new FragmentSharekeyDetail();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"FragmentSharekeyDetail").addToBackStack("FragmentSharekeyDetail").commit();
                }
                else{
                    android.app.Fragment fragment = new FragmentNetkeyDetail();
                    bundle.putString("lockid",ls_lockid);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"FragmentNetkeyDetail").addToBackStack("FragmentNetkeyDetail").commit();
                }
            }
        });

        // A fresh load for the share key tab runs on every view creation, including when returning
        // from a detail fragment.
        get_data();

        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_shatekey: {
                if(!ls_kind.equals("03")) {
                    ls_kind = "03";
                    tb_menuItem.setVisible(false);
                    mAdapter = new ShareKeyAdapter(getActivity(), R.layout.listview_item_3_text, mViewHolderList);
                    lv_keylist.setAdapter(mAdapter);
                    get_data();
                }
                break;
            }
            case R.id.rb_netkey: {
                if(!ls_kind.equals("04")) {
                    ls_kind = "04";
                    tb_menuItem.setVisible(true);
                    // Only the share key parse shows this message, so it is hidden on the net key
                    // tab.
                    tv_noopenshare.setVisibility(View.INVISIBLE);
                    mAdapter = new ShareKeyAdapter(getActivity(), R.layout.listview_item_4_text, mViewHolderList);
                    lv_keylist.setAdapter(mAdapter);
                    get_data();
                }
                break;
            }
        }
    }

    /**
     * The list is cleared and the adapter notified before the request starts, so stale rows vanish
     * at once. The second argument, "1" for share keys and "2" for net keys, tells onPostExecute
     * which page was fetched. The user ID and password are URI-encoded so that special characters
     * survive in the query; the lock ID is appended as stored.
     */
    private void get_data(){
        if(isbusy){return ; }
        isbusy = true;

        mViewHolderList.clear();
        mAdapter.notifyDataSetChanged();

        if(ls_kind.equals("03")){
            gethtmlvalue_web(ls_website + "/lock/sharekey/rent_listkey.jsp?lid=" + ls_lockid + "&id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android", "1");
        }
        else{
            gethtmlvalue_web(ls_website + "/lock/netkey/netkey_acclist.jsp?lid=" + ls_lockid + "&id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android", "2");
        }
    }

    /**
     * Holds one row. ls_type carries the "use" field for share keys or the "competence" field for
     * net keys, and Pk is the identifier passed to the detail screens.
     */
    private static class ViewHolder {
        public String Pk;
        public String Keyname;
        public String EndTime;
        public String ls_type;

        public ViewHolder(String lpk, String lkeyname, String lendtime, String ltype) {
            this.Pk = lpk;
            this.Keyname = lkeyname;
            this.EndTime = lendtime;
            this.ls_type = ltype;
        }
    }

    /**
     * getView inflates the chosen resource into a new LinearLayout wrapper when there is no view
     * to recycle. That is why a recycled convertView can be cast to LinearLayout.
     */
    private class ShareKeyAdapter extends ArrayAdapter<ViewHolder> {

        private int resource;
        private LayoutInflater mInflater;
        private List<ViewHolder> items;
        /**
         * Holds the current row only for the span of one getView call.
         */
        private ViewHolder mViewHolder;

        public ShareKeyAdapter(Context context, int resource, List<ViewHolder> items){
            super(context, resource, items);
            this.resource = resource;
            this.items = items;

            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout newView;
            mViewHolder = getItem(position);

            if (convertView == null) {
                newView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(resource, newView, true);
            }
            else{
                newView = (LinearLayout) convertView;
            }

            TextView tv_title = newView.findViewById(R.id.tv_title);
            TextView tv_subtitle = newView.findViewById(R.id.tv_subtitle);
            TextView tv_note = newView.findViewById(R.id.tv_note);

            // A zero width with weights 2:2:1 makes the title and end time each take two fifths of
            // the row and the note one fifth, overriding the widths in the XML.
            tv_title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            tv_subtitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            tv_note.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            String ls_endtime = mViewHolder.EndTime;
            String ls_note = "";

            // "99999999999999" means no end time
            if(ls_endtime.equals("99999999999999"))
                ls_endtime ="";

            // A 14-character end time is passed through Userstar.change_nowtime_GMT. The sentinel,
            // already emptied above, skips both this step and the formatting below.
            if(ls_endtime.length()==14) {
                Userstar userstar = new Userstar();
                ls_endtime = userstar.change_nowtime_GMT(ls_endtime);
            }
            // The result is formatted only if it still has 14 characters, read as YYYYMMDDhhmmss
            // and shown as YYYY/MM/DD hh:mm with the seconds dropped; any other length is shown as
            // returned.
            if(ls_endtime.length()==14)
                ls_endtime = ls_endtime.substring(0, 4) + "/" + ls_endtime.substring(4, 6) + "/" + ls_endtime.substring(6, 8) + " " + ls_endtime.substring(8, 10) + ":" + ls_endtime.substring(10, 12) ;


            tv_title.setText(mViewHolder.Keyname);
            tv_subtitle.setText(ls_endtime);

            // For share keys, type "1" and "2" each map to a label. For net keys only "1" does.
            // Any other value leaves the note empty.
            if(ls_kind.equals("03")){
                if(mViewHolder.ls_type.equals("1")){
                    ls_note=getString(R.string.sharekey32);
                }
                else if(mViewHolder.ls_type.equals("2")){
                    ls_note=getString(R.string.sharekey33);
                }
            }
            else{
                if(mViewHolder.ls_type.equals("1")){
                    ls_note=getString(R.string.netkey09);
                }
            }

            tv_note.setText(ls_note);
            return newView;
        }
        @Override
        public int getCount() {
            // The count is read straight from the backing list, so a notifyDataSetChanged after
            // each add is enough to show new rows.
            return items.size();
        }

        @Override
        public ViewHolder getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Every ID is 0; the click handler works from the position, so it never needs IDs.
            return 0;
        }
    }

    /**
     * kind must parse as a long, because doInBackground returns it through Long.parseLong.
     */
    public void gethtmlvalue_web(String url, String kind)
    {
        new LoadingDataAsyncTask().execute(url, kind);
    }

    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
        /**
         * Written on the background thread and read in onPostExecute, which runs on the UI thread
         * after doInBackground returns.
         */
        public String ls_html = "";
        @Override
        protected Long doInBackground(String... params) {
            NetFunction netFunction = new NetFunction();
            ls_html = netFunction.getHtmlByGet(params[0]);
            // The kind travels back as the result so that onPostExecute knows which page it
            // parsed.
            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // The flag is cleared before the checks below, so the tab-mismatch branch can start a
            // new request through get_data.
            isbusy = false;
            // If the fragment is no longer attached to an activity, the response is dropped and no
            // views are touched.
            if(getActivity()==null) return;
            // 載入中切換了分頁: 重新取得目前分頁的資料
            if((result == 1L) != ls_kind.equals("03")){ get_data(); return; }

            // The literal "Error" is treated as a failed request; any other text is parsed as
            // HTML.
            if(ls_html.equals("Error")){
                Toast toast=Toast.makeText(getActivity(),"webpage " + " error!", Toast.LENGTH_SHORT);
                toast.show();
            }
            else{
                try {
                    HtmlCleaner cleaner = new HtmlCleaner();
                    TagNode root = cleaner.clean(ls_html);

                    // The element named resultAPP carries the status code. If it is missing, only
                    // a "NO DATA!" toast is shown and the list stays empty.
                    TagNode[] tag_resultAPP = root.getElementsByAttValue("name", "resultAPP", true, false);
                    if(tag_resultAPP.length==0) {
                        Toast toast=Toast.makeText(getActivity(),"NO DATA!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else{
                        String ls_resultAPP = tag_resultAPP[0].getText().toString();

                        // Code "01" fills the list. Codes "00", "02" and "03" each show a
                        // different login message. Any other code leaves the list empty without a
                        // message.
                        if(result==1) {
                            TagNode[] tag_name = root.getElementsByAttValue("name", "name", true, false);
                            TagNode[] tag_pk = root.getElementsByAttValue("name", "pk", true, false);
                            TagNode[] tag_use = root.getElementsByAttValue("name", "use", true, false);
                            TagNode[] tag_end = root.getElementsByAttValue("name", "end", true, false);

                            if (ls_resultAPP.equals("00")) {
                                MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login18));
                            } else if (ls_resultAPP.equals("02")) {
                                MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login19));
                            } else if (ls_resultAPP.equals("03")) {
                                MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login20));
                            } else if (ls_resultAPP.equals("01")) {
                                if (tag_name.length > 0) {
                                    for (int i = 0; i < tag_name.length; i++) {
                                        // Each row pairs the i-th element of every array, so the
                                        // page must list name, pk, use and end in the same order
                                        // and count. The loop length comes from the name elements
                                        // alone.
                                        mViewHolderList.add(new ViewHolder(tag_pk[i].getText().toString(), tag_name[i].getText().toString(), tag_end[i].getText().toString(), tag_use[i].getText().toString()));
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                else{
                                    // An empty share key list shows the "no open share" text
                                    // instead of rows.
                                    tv_noopenshare.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        else if (result==2){
                            // The net key page uses different element names: memid becomes the row
                            // title and shareid becomes the Pk handed to the net key detail.
                            TagNode[] tag_name = root.getElementsByAttValue("name", "memid", true, false);
                            TagNode[] tag_pk = root.getElementsByAttValue("name", "shareid", true, false);
                            TagNode[] tag_use = root.getElementsByAttValue("name", "competence", true, false);
                            TagNode[] tag_end = root.getElementsByAttValue("name", "end", true, false);

                            if (ls_resultAPP.equals("00")) {
                                MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login18));
                            } else if (ls_resultAPP.equals("02")) {
                                MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login19));
                            } else if (ls_resultAPP.equals("03")) {
                                MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login20));
                            } else if (ls_resultAPP.equals("01")) {
                                // Unlike share keys, an empty net key list shows no message, and
                                // the list simply stays blank.
                                if (tag_name.length > 0) {
                                    for (int i = 0; i < tag_name.length; i++) {
                                        mViewHolderList.add(new ViewHolder(tag_pk[i].getText().toString(), tag_name[i].getText().toString(), tag_end[i].getText().toString(), tag_use[i].getText().toString()));
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any parsing exception is only printed, and rows added before it remain in
                    // the list.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
