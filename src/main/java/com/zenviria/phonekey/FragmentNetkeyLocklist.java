/*
 * Lists the user's locks from netkey_locklist.jsp and opens FragmentNetkeyDetail for the tapped
 * lock. Id and password come from the GlobalVariable application object, and the single request
 * starts from onCreateView. A progress dialog covers the load and is closed when the task
 * finishes. lockidarr and namearr are filled in step: namearr backs the adapter, and lockidarr
 * gives the id at the same position on a tap.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class FragmentNetkeyLocklist extends Fragment {
    private final String TAG = FragmentNetkeyLocklist.class.getSimpleName();
    private ProgressDialog psDialog;

    private ArrayAdapter<String> mAdapter;
    private String ls_website;
    private String IMEI, ls_id, ls_pw;
    private List<String> lockidarr = new ArrayList<String>();
    private List<String> namearr = new ArrayList<String>();
    private MainActivity mActivity = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_netkey_locklist, container, false);
        mActivity = (MainActivity) getActivity();
        // Records this screen's tag on MainActivity.
        mActivity.CurrentFragmentTag = "FragmentNetkeyLocklist";


        ls_website = getString(R.string.website);
        // The Application object must be a GlobalVariable for these casts to succeed.
        IMEI = ((GlobalVariable) getActivity().getApplication()).getIMEI();
        ls_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();
        ls_pw = ((GlobalVariable) getActivity().getApplication()).getPWD();

        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);
        toolbar.setBackgroundColor(Color.WHITE);

        String[] settings = getResources().getStringArray(R.array.device_settings_items_02);
        toolbar_title.setText(R.string.netkey07);
        // The back label uses the same settings entry that FragmentNetShareKeyListAll shows as its
        // title.
        menu_left.setText("< " + settings[0]);

        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        //加入鑰匙
        ListView listViewlock = view.findViewById(R.id.listViewlock);

        // Wraps namearr directly, so names appear only after notifyDataSetChanged.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, namearr);

        listViewlock.setAdapter(mAdapter);


        listViewlock.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions in namearr and lockidarr match because both are cleared together and
                // appended in the same loop.
                String lockid = lockidarr.get(position);

                FragmentManager fragmentManager = getFragmentManager();

                Fragment fragment = new FragmentNetkeyDetail();

                Bundle bundle = new Bundle();
                bundle.putString("lockid", lockid);
                // pk is passed as an empty string, whereas the key list screen passes a row's pk.
                bundle.putString("pk", "");

                fragment.setArguments(bundle);
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment, "FragmentNetkeyDetail")
                        .addToBackStack("FragmentNetkeyDetail")
                        .commit();

            }
        });

        gethtmlvalue_web(ls_website + "/lock/netkey/netkey_locklist.jsp?id=" + Uri.encode(ls_id) + "&pw=" + Uri.encode(ls_pw) + "&app=android", "1");

        return view;
    }

    public void gethtmlvalue_web(String url, String kind) {
        // The dialog is shown before clearing and is dismissed first thing in onPostExecute, on
        // every path.
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));


        // both lists are indexed in parallel, so clear them together
        lockidarr.clear();
        namearr.clear();
        mAdapter.notifyDataSetChanged();

        new LoadingDataAsyncTask().execute(url, kind);
    }

    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
        public String ls_html = "";

        @Override
        protected Long doInBackground(String... params) {
            NetFunction m_NetFunction = new NetFunction();

            ls_html = m_NetFunction.getHtmlByGet(params[0]);
            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Dismissing first closes the dialog even on an Error result, no rows or a parse
            // exception.
            psDialog.dismiss();
            if (ls_html.equals("Error")) {
                Toast.makeText(getActivity(), "webpage " + " error!", Toast.LENGTH_SHORT).show();
            } else {
                try {


                    HtmlCleaner cleaner = new HtmlCleaner();
                    TagNode node = cleaner.clean(ls_html);

                    TagNode[] lockids = node.getElementsByAttValue("name", "lockid", true, false);
                    TagNode[] names = node.getElementsByAttValue("name", "name", true, false);

                    // The count comes from the lockid elements, and names are read at the same
                    // index.
                    final int ll_count = lockids.length;

                    // With no lockid elements the list stays empty and no message is shown.
                    if (ll_count == 0) {
                        //沒有html內容
                        return;
                    }
                    for (int i = 0; i < ll_count; i++) {
                        lockidarr.add(lockids[i].getText().toString());
                        namearr.add(names[i].getText().toString());
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    // Exceptions are only printed; pairs already added stay listed.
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
