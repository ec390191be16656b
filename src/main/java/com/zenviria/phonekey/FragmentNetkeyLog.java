/*
 * Shows a paged list of log entries for one lock, taken from the site's netkey_listlog page.
 * onCreateView reads the account and lock id, wires the previous and next buttons to change
 * li_page and fetch again, then loads page 1. gethtmlvalue_web shows a progress dialog, empties
 * the shared list and starts LoadingDataAsyncTask. That task downloads the HTML off the UI thread,
 * then on the UI thread parses the elements named acc and time into list, which mAdapter displays.
 * After each load, the row count decides whether the next button stays enabled.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class FragmentNetkeyLog extends Fragment {
    private final String TAG = "FragmentNetkeyLog";
    /**
     * lockid comes from the fragment arguments, ls_id and ls_pw from the GlobalVariable
     * application object, and ls_website is the base URL that every request is built on.
     */
    private String lockid, IMEI, ls_id, ls_pw, ls_website;
    private SimpleAdapter mAdapter;
    private ListView lv_all;
    private ProgressDialog psDialog;
    private Button bt_pre, bt_next;
    /**
     * One-based page counter; it starts at 1 to match the first request, which asks for page=1.
     */
    private int li_page = 1;
    /**
     * Backing data for mAdapter, shared by gethtmlvalue_web, which empties it, and onPostExecute,
     * which fills it; each row map holds the keys "time" and "id".
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_ble_device_history_log, container, false);
        ls_website = getString(R.string.website);
        lv_all = view.findViewById(R.id.listViewlog);

        bt_pre = view.findViewById(R.id.btprevious);
        bt_next = view.findViewById(R.id.btnext);

        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();
        Bundle bundle = getArguments();
        // getArguments returns null when no arguments were set, so whoever creates this fragment
        // must pass a bundle holding "lockid".
        lockid = bundle.getString("lockid");

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbarTitle = view.findViewById(R.id.toolbar_title);
        TextView backMenu = view.findViewById(R.id.menu_left);
        toolbar.setBackgroundColor(Color.WHITE);
        // The title is the entry at index 3 of the device settings array.
        toolbarTitle.setText(getResources().getStringArray(R.array.device_settings_items_02)[3]);

        backMenu.setText("< " + getString(R.string.BTNprevious));
        backMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        //ListView setup
        mAdapter = new SimpleAdapter(getActivity(), list,
                android.R.layout.simple_list_item_2,
                new String[]{"time", "id"},
                new int[]{android.R.id.text1, android.R.id.text2});

        // The adapter keeps a reference to list and binds "time" to text1 and "id" to text2, so
        // later edits to list show up once notifyDataSetChanged is called.
        lv_all.setAdapter(mAdapter);


        bt_pre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter moves before the URL is built so the request asks for the new page;
                // for example, a click on page 2 loads page 1 and then disables this button.
                li_page--;

                // Only the user id and password pass through Uri.encode; lockid and the page
                // number go in as they are.
                String ls_url = ls_website + "/lock/netkey/netkey_listlog.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&lid=" + lockid + "&page=" + Integer.toString(li_page) + "&app=android";
                gethtmlvalue_web(ls_url, "1");
                Toast.makeText(getActivity(), "Page " + Integer.toString(li_page), Toast.LENGTH_SHORT).show();
                if (li_page == 1) {
                    bt_pre.setEnabled(false);
                }
            }
        });

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going from page 1 to 2 re-enables previous; next itself is enabled or disabled
                // in onPostExecute, based on how many rows came back.
                li_page++;
                String ls_url = ls_website + "/lock/netkey/netkey_listlog.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&lid=" + lockid + "&page=" + Integer.toString(li_page) + "&app=android";
                gethtmlvalue_web(ls_url, "1");
                Toast.makeText(getActivity(), "Page " + Integer.toString(li_page), Toast.LENGTH_SHORT).show();
                if (li_page == 2) {
                    bt_pre.setEnabled(true);
                }
            }
        });


        // The first load is always page 1, matching the starting value of li_page.
        gethtmlvalue_web(ls_website + "/lock/netkey/netkey_listlog.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&lid=" + lockid + "&page=1&app=android", "1");

        return view;
    }

    /**
     * kind is passed to the task as text and parsed into a Long there; every call shown passes
     * "1".
     */
    public void gethtmlvalue_web(String url, String kind) {
        // The dialog is kept in psDialog so onPostExecute can dismiss it, and a new one is created
        // on each call.
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));
        //***Clear data
        list.clear();
        // Emptying first means rows from the previous page never mix with the new page, and the
        // list stays blank while loading.
        mAdapter.notifyDataSetChanged();

        /**非同步抓資料*/
        new LoadingDataAsyncTask().execute(url, kind);
    }

    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
        /**
         * Holds the downloaded page between the background phase that writes it and onPostExecute,
         * which reads it.
         */
        public String ls_html = "";

        @Override
        protected Long doInBackground(String... params) {
            NetFunction mNetFunction = new NetFunction();
            // The text "Error" is treated as a failed download in onPostExecute; any other text is
            // parsed as HTML.
            ls_html = mNetFunction.getHtmlByGet(params[0]);

            // Text in kind that is not a number would make parseLong throw inside the background
            // thread.
            return Long.parseLong(params[1]);


        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }


        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any checks, so it closes on the error path and the
            // success path alike.
            psDialog.dismiss();

            if (ls_html.equals("Error")) {
                Toast.makeText(getActivity(), "webpage  error!", Toast.LENGTH_SHORT).show();

            } else {

                try {
                    //***HtmlCleaner轉換為XML
                    HtmlCleaner mHtmlCleaner = new HtmlCleaner();
                    TagNode mTagNode = mHtmlCleaner.clean(ls_html);

                    // Matching is recursive over the whole tree and ignores case, because the last
                    // two arguments are true and false.
                    TagNode[] resultAPP = mTagNode.getElementsByAttValue("name", "resultAPP", true, false);
                    TagNode[] accounts = mTagNode.getElementsByAttValue("name", "acc", true, false);
                    TagNode[] times = mTagNode.getElementsByAttValue("name", "time", true, false);
                    // The row count comes from the acc elements alone, and times[i] is read at the
                    // same index, so both lists must come in the same order.
                    int nShow = accounts.length;

                    /**判斷是不是有資料*/
                    if (nShow == 0) {
                        // With no rows, the text of the first resultAPP element picks the message:
                        // "05" shows netkey25, anything else shows NO DATA.
                        if (resultAPP[0].getText().toString().equals("05")) {
                            Toast.makeText(getActivity(), getString(R.string.netkey25), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "NO DATA!", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        for (int i = 0; i < nShow; i++) {

                            HashMap<String, String> map = new HashMap<String, String>();

                            //判斷時間
                            String ls_timedata = times[i].getText().toString();
                            // The first 14 characters are split 4/2/2 with slashes and then 2:2:2
                            // with colons, joined by two spaces; shorter text throws, and the
                            // catch below stops the loop with the rows added so far.
                            map.put("time", ls_timedata.substring(0, 4) + "/" + ls_timedata.substring(4, 6) + "/" + ls_timedata.substring(6, 8) + "  " + ls_timedata.substring(8, 10) + ":" + ls_timedata.substring(10, 12) + ":" + ls_timedata.substring(12, 14));
                            map.put("id", accounts[i].getText().toString());
                            list.add(map);
                            mAdapter.notifyDataSetChanged();

                        }

                    }
                    //改換pages
                    if (nShow < 10) {
                        bt_next.setEnabled(false);
                    } else {
                        bt_next.setEnabled(true);
                    }


                } catch (Exception mException) {
                    // Parse failures are only printed; rows already added stay in the list.
                    mException.printStackTrace();
                }


            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }/**非同步抓資料*/

}
