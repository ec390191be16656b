/*
 * Shows one of two server-fetched key lists in a single ListView, switching between them with a
 * segmented top bar. The field ls_kind ("03" or "04") decides the request URL, the row layout, the
 * detail screen a tap opens and how each row's text is drawn. get_data clears the shared row list
 * and starts an AsyncTask that fetches HTML using the stored user id and password. onPostExecute
 * then parses named elements with HtmlCleaner into ViewHolder rows. The isbusy flag allows one
 * load at a time, and a finished load whose kind no longer matches ls_kind is thrown away and
 * restarted for the current tab.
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

public class FragmentNetShareKeyListAll extends Fragment implements RadioGroup.OnCheckedChangeListener {
    private final String TAG = FragmentNetShareKeyListAll.class.getSimpleName();
    private ProgressDialog psDialog;
    private ShareKeyAdapter mAdapter;
    /**
     * Single backing list shared by every adapter this fragment creates, so clearing or filling it
     * shows in whichever adapter is current once notifyDataSetChanged is called.
     */
    private List<ViewHolder> mViewHolderList;
    private ListView lv_keylist;
    private String ls_id, ls_pw, ls_website;
    private TextView tv_noopenshare;
    private MainActivity mActivity = null;
    /**
     * Starts at "03", so the first load from onCreateView requests the share-key user records.
     */
    private String ls_kind = "03"; //03 使用分享鑰匙者記錄 04 開放網路鑰匙記錄
    /**
     * Set in get_data and cleared in onPostExecute; while it is true, get_data returns without
     * doing anything.
     */
    private Boolean isbusy = false;
    private SegmentedGroup sg_topbar;
    private MenuItem tb_menuItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_netsharekey_list, container, false);
        // The host activity must be MainActivity; UserID and UserPW are copied once here and
        // reused for every request.
        mActivity = (MainActivity) getActivity();
        ls_website = getString(R.string.website);

        ls_id = mActivity.UserID;
        ls_pw = mActivity.UserPW;


        Toolbar toolbar = rootView.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = rootView.findViewById(R.id.toolbar_title);
        TextView menu_left = rootView.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        String[] settings = getResources().getStringArray(R.array.device_settings_items_02);
        // The title uses the first entry of the settings array, and the back label uses the menu
        // string.
        toolbar_title.setText(settings[0]);
        menu_left.setText("< " + getString(R.string.menu));

        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // 手機上方工具列
        toolbar.inflateMenu(R.menu.menu_device_sort);
        // The first item of the inflated menu is reused as an add button. It starts hidden because
        // the starting kind is "03", and onCheckedChanged shows it only on the network-key tab.
        tb_menuItem = toolbar.getMenu().getItem(0);// 加入網路鑰匙 功能
        tb_menuItem.setIcon(android.R.drawable.ic_input_add);
        tb_menuItem.setVisible(false);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuItemId = item.getItemId();
                // menu1 opens the lock list on the back stack, so Back returns here; any other
                // item returns false and stays unhandled.
                if (menuItemId == R.id.menu1) {
                    FragmentManager fragmentManager = getFragmentManager();
                    Fragment fragment = new FragmentNetkeyLocklist();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "FragmentNetkeyLocklist")
                            .addToBackStack("FragmentNetkeyLocklist")
                            .commit();
                    return true;
                }

                return false;
            }
        });


        tv_noopenshare = rootView.findViewById(R.id.textViewnoopenshare);
        TextView tv_keyname = rootView.findViewById(R.id.tv_keyname);


        sg_topbar = rootView.findViewById(R.id.sg_topbar);
        lv_keylist = rootView.findViewById(R.id.lv_keylist);

        sg_topbar.setOnCheckedChangeListener(this);


        tv_keyname.setVisibility(View.GONE);

        mViewHolderList = new ArrayList<>();
        // The three-text row layout matches the starting kind "03".
        mAdapter = new ShareKeyAdapter(getActivity(), R.layout.listview_item_3_text, mViewHolderList);
        lv_keylist.setAdapter(mAdapter);
        lv_keylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fragmentManager = getFragmentManager();
                Bundle bundle = new Bundle();
                // Pk holds the pk element for share rows and the shareid element for network rows.
                bundle.putString("pk", mViewHolderList.get(position).Pk);

                // The current ls_kind is read at tap time. Share rows open FragmentSharekeyDetail
                // with only pk. Other rows open FragmentNetkeyDetail and also pass lockid, taken
                // from ls_otherarg, which holds the lock element's text for network rows.
                if (ls_kind.equals("03")) {
                    Fragment fragment = new FragmentSharekeyDetail();
                    fragment.setArguments(bundle);

                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "FragmentSharekeyDetail")
                            .addToBackStack("FragmentSharekeyDetail")
                            .commit();
                } else {
                    Fragment fragment = new FragmentNetkeyDetail();
                    bundle.putString("lockid", mViewHolderList.get(position).ls_otherarg);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, "FragmentNetkeyDetail")
                            .addToBackStack("FragmentNetkeyDetail")
                            .commit();
                }


            }
        });

        get_data();
        return rootView;
    }

    /*
    切換清單
     */
    @Override
    public void onCheckedChanged(RadioGroup sg_topbar, int checkedId) {
        // Each branch acts only when the kind actually changes, so picking the current tab again
        // does not reload. A new adapter is built because the two lists use different row layouts
        // (three vs four text views).
        switch (checkedId) {
            case R.id.rb_shatekey:
                if (!ls_kind.equals("03")) {
                    ls_kind = "03";
                    tb_menuItem.setVisible(false);
                    mAdapter = new ShareKeyAdapter(getActivity(), R.layout.listview_item_3_text, mViewHolderList);
                    lv_keylist.setAdapter(mAdapter);

                    // If a load is still running, get_data returns at once. The running task's
                    // onPostExecute then sees the changed ls_kind and loads again.
                    get_data();
                }


                break;
            case R.id.rb_netkey:
                if (!ls_kind.equals("04")) {
                    ls_kind = "04";
                    tb_menuItem.setVisible(true);
                    // The empty-list text is only set visible by the share list, so it is hidden
                    // when moving to network keys.
                    tv_noopenshare.setVisibility(View.INVISIBLE);

                    mAdapter = new ShareKeyAdapter(getActivity(), R.layout.listview_item_4_text, mViewHolderList);
                    lv_keylist.setAdapter(mAdapter);

                    get_data();
                }

                break;
        }
    }

    /**
     * Clears and redraws before requesting, so old rows vanish at once. Kind "03" requests
     * rent_listkey_all.jsp tagged "1"; anything else requests netkey_acclist_all.jsp tagged "2".
     * Id and password go through Uri.encode so characters such as & or spaces do not split the
     * query.
     */
    private void get_data() {
        // Drops the call while a load runs; the running task reloads itself if the tab changed.
        if (isbusy) return;
        isbusy = true;
        mViewHolderList.clear();
        mAdapter.notifyDataSetChanged();

        if (ls_kind.equals("03")) {
            gethtmlvalue_web(ls_website + "/lock/sharekey/rent_listkey_all.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android", "1");
        } else {
            gethtmlvalue_web(ls_website + "/lock/netkey/netkey_acclist_all.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android", "2");
        }

    }

    public void gethtmlvalue_web(String url, String kind) {

        // The url and kind arrive in doInBackground as params[0] and params[1].
        new LoadingDataAsyncTask().execute(url, kind);
    }

    /**
     * Inner class, so onPostExecute on the UI thread reads and changes the fragment's fields
     * directly.
     */
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
        public String ls_html = "";

        @Override
        protected Long doInBackground(String... params) {
            NetFunction m_NetFunction = new NetFunction();

            // The fetch runs off the UI thread; a returned "Error" string is treated as failure in
            // onPostExecute.
            ls_html = m_NetFunction.getHtmlByGet(params[0]);
            // Turns the kind tag back into a number so onPostExecute knows which list the HTML
            // belongs to, e.g. "1" becomes 1 (share) and "2" becomes 2 (network).
            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Cleared before any early return, so the reload below and later tab switches can
            // start a new request.
            isbusy = false;
            // The fragment is no longer attached, so there is nothing to update.
            if (getActivity() == null) return;
            // 載入中切換了分頁: 重新取得目前分頁的資料
            if ((result == 1) != ls_kind.equals("03")) { get_data(); return; }
            // NetFunction's "Error" result only shows a toast and leaves the list empty.
            if (ls_html.equals("Error")) {
                Toast.makeText(getActivity(), "webpage " + " error!", Toast.LENGTH_SHORT).show();
            } else {
                try {


                    HtmlCleaner cleaner = new HtmlCleaner();
                    TagNode node = cleaner.clean(ls_html);
                    // The element named resultAPP carries the status code; without it a "NO DATA!"
                    // toast is shown and no rows are added.
                    TagNode[] data_set = node.getElementsByAttValue("name", "resultAPP", true, false);

                    if (data_set.length == 0) {
                        //沒有html內容
                        Toast.makeText(getActivity(), "NO DATA!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Status "00", "02" and "03" show the login18, login19 and login20 alerts.
                        // "01" means rows follow. Any other code leaves the list empty without a
                        // message.
                        String resultAPP = data_set[0].getText().toString();
                        MessageFunction m_MessageFunction = new MessageFunction();


                        if (result == 1) {//分享
                            // Each field comes as its own array of elements with that name
                            // attribute, matched by index: the i-th name goes with the i-th pk,
                            // use, kind and acc.
                            TagNode[] split_item_names = node.getElementsByAttValue("name", "name", true, false);
                            TagNode[] split_item_pks = node.getElementsByAttValue("name", "pk", true, false);
                            TagNode[] split_item_uses = node.getElementsByAttValue("name", "use", true, false);
                            TagNode[] split_item_kinds = node.getElementsByAttValue("name", "kind", true, false);
                            TagNode[] split_item_accs = node.getElementsByAttValue("name", "acc", true, false);


                            if (resultAPP.equals("00")) {
                                m_MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login18));
                            } else if (resultAPP.equals("02")) {
                                m_MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login19));
                            } else if (resultAPP.equals("03")) {
                                m_MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login20));
                            } else if (resultAPP.equals("01")) {

                                // The row count comes from the name elements, and the other arrays
                                // are read at the same indexes.
                                final int ll_count = split_item_names.length;

                                if (ll_count > 0) {
                                    for (int i = 0; i < ll_count; i++) {

                                        // Mapping: pk to Pk, name to Keyname, acc to User, use to
                                        // ls_type, kind to ls_otherarg. getView later tests
                                        // ls_otherarg for "A" and ls_type for "0", "1" or "2".
                                        mViewHolderList.add(
                                                new ViewHolder(
                                                        split_item_pks[i].getText().toString(),
                                                        split_item_names[i].getText().toString(),
                                                        split_item_accs[i].getText().toString(),//user
                                                        split_item_uses[i].getText().toString(),//status
                                                        split_item_kinds[i].getText().toString()//ls_otherarg
                                                )
                                        );
                                        mAdapter.notifyDataSetChanged();
                                    }

                                } else {
                                    // Only an empty share list shows the placeholder text.
                                    tv_noopenshare.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (result == 2) {//網路

                            // Network rows map shareid to Pk, name to Keyname, memid to User,
                            // competence to ls_type and lock to ls_otherarg. The count comes from
                            // memid, and an empty result shows no placeholder.
                            TagNode[] split_item_memids = node.getElementsByAttValue("name", "memid", true, false);
                            TagNode[] split_item_shareids = node.getElementsByAttValue("name", "shareid", true, false);
                            TagNode[] split_item_scompetences = node.getElementsByAttValue("name", "competence", true, false);
                            TagNode[] split_item_slocks = node.getElementsByAttValue("name", "lock", true, false);
                            TagNode[] split_item_accs = node.getElementsByAttValue("name", "name", true, false);

                            if (resultAPP.equals("00")) {
                                m_MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login18));
                            } else if (resultAPP.equals("02")) {
                                m_MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login19));
                            } else if (resultAPP.equals("03")) {
                                m_MessageFunction.alert(getActivity(), getString(R.string.message), getString(R.string.login20));
                            } else if (resultAPP.equals("01")) {
                                final int ll_count = split_item_memids.length;
                                if (ll_count > 0) {
                                    for (int i = 0; i < ll_count; i++) {

                                        mViewHolderList.add(
                                                new ViewHolder(
                                                        split_item_shareids[i].getText().toString(),// pk
                                                        split_item_accs[i].getText().toString(),
                                                        split_item_memids[i].getText().toString(),
                                                        split_item_scompetences[i].getText().toString(),
                                                        split_item_slocks[i].getText().toString() //ls_otherarg
                                                )
                                        );
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }

                            }


                        }


                    }


                } catch (Exception e) {
                    // Any exception while parsing is only printed; rows added before it stay in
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

    /**
     * One row of either list; what User, ls_type and ls_otherarg hold depends on which parse
     * branch filled it.
     */
    private static class ViewHolder {
        public String Pk;
        public String Keyname;
        public String User;
        public String ls_type;
        public String ls_otherarg;

        public ViewHolder(String pk, String keyname, String user, String type, String otherarg) {
            Pk = pk;
            Keyname = keyname;
            User = user;
            ls_type = type;
            ls_otherarg = otherarg;
        }
    }

    /**
     * Reads the shared list directly in getCount and getItem, so changes appear after
     * notifyDataSetChanged.
     */
    private class ShareKeyAdapter extends ArrayAdapter<ViewHolder> {
        private int resource;
        private List<ViewHolder> items;
        private LayoutInflater mInflater;
        private ViewHolder mViewHolder;

        public ShareKeyAdapter(Context context, int resource, List<ViewHolder> items) {
            super(context, resource, items);
            this.resource = resource;
            this.items = items;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ViewHolder getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }


        /**
         * Reuses convertView when given, otherwise inflates the row layout into a new
         * LinearLayout. The cast on reuse holds because this adapter only returns LinearLayouts.
         * Text is chosen by reading ls_kind at draw time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 避免重新 inflate 數千次而浪費效能, 這邊會判斷如果 view 存在的時候, 就不在重新產生, 而是利用現有的 view
            LinearLayout layout = null;
            String ls_text = "";
            mViewHolder = getItem(position);

            if (convertView == null) {
                layout = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With attachToRoot true, the inflated row becomes a child of the new
                // LinearLayout, which is what gets returned.
                inflater.inflate(resource, layout, true);
            } else {
                layout = (LinearLayout) convertView;
            }

            TextView txtTitle = layout.findViewById(R.id.tv_title);
            TextView txtSubTitle = layout.findViewById(R.id.tv_subtitle);
            TextView tv_note = layout.findViewById(R.id.tv_note);
            txtSubTitle.setTextSize(18);

            txtTitle.setText(mViewHolder.Keyname);


            // Share rows: the subtitle shows User when ls_otherarg is "A", otherwise the Code
            // string. The note maps ls_type "1" to sharekey32, "2" to sharekey33 and "0" to key08,
            // and stays empty for any other value.
            if (ls_kind.equals("03")) {
                //分享
                if (mViewHolder.ls_otherarg.equals("A")) {
                    txtSubTitle.setText(mViewHolder.User);
                } else {
                    txtSubTitle.setText(getString(R.string.Code));
                }


                if (mViewHolder.ls_type.equals("1"))
                    ls_text = getString(R.string.sharekey32);
                else if (mViewHolder.ls_type.equals("2"))
                    ls_text = getString(R.string.sharekey33);
                else if (mViewHolder.ls_type.equals("0"))
                    ls_text = getString(R.string.key08);

                tv_note.setText(ls_text);


            } else {

                // Network rows: the subtitle shows netkey09 only when competence is "1" and is
                // blank otherwise; the note shows the memid.
                if (mViewHolder.ls_type.equals("1"))
                    ls_text = getString(R.string.netkey09);


                tv_note.setText(mViewHolder.User);
                txtSubTitle.setText(ls_text);
            }


            return layout;
        }
    }

}
