/*
 * Shows the signed-in user's address book. On view creation it requests the account list from the
 * server, parses the returned HTML into email and name pairs, and shows them in a list. The
 * toolbar add item opens FragmentAddressBookDetail with action "new", and tapping a row opens it
 * with "manage", passing email and name in the arguments. The search box scrolls to the first
 * entry whose name or email contains the typed text. mViewHolderList is shared by the adapter, the
 * search and click listeners and the loading task, and it is created before the request starts.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class FragmentAddressBook extends Fragment {

    private final String TAG = "FragmentAddressBook";
    /**
     * Backing list handed to mAdapter; rows are added only in onPostExecute on the main thread, so
     * a list index always matches a row position.
     */
    private List<ViewHolder> mViewHolderList;
    private ListView listView;
    private BookAdapter mAdapter;
    /**
     * Base server address from a string resource, used as the prefix of the account list request.
     */
    private String ls_website;
    /**
     * Shown by gethtmlvalueWeb and dismissed by onPostExecute once the download returns.
     */
    private ProgressDialog psDialog;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_layout_address_book, container, false);
        ls_website = getString(R.string.website);
        final Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);
        SearchView searchView = view.findViewById(R.id.sv_search);
        listView = view.findViewById(R.id.listView);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.inflateMenu(R.menu.menu_add);
        toolbar_title.setText(getString(R.string.fragment_title04));
        menu_left.setText("< "+getString(R.string.menu));

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Opens the detail page in "new" mode with empty email and name; that page
                    // then disables delete and leaves the email field editable.
                    case R.id.menu1: {
                        Fragment FragmentPage = new FragmentAddressBookDetail();
                        FragmentManager fragmentManager = getFragmentManager();
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "new");
                        bundle.putString("email", "");
                        bundle.putString("name", "");
                        FragmentPage.setArguments(bundle);
                        // Added to the back stack so the detail page's back link returns here; the
                        // view is then recreated, so onCreateView runs again and reloads the list.
                        fragmentManager.beginTransaction().replace(R.id.content_frame, FragmentPage, "FragmentAddressBookDetail").addToBackStack("FragmentAddressBookDetail").commit();
                        return true;
                    }

                }
                return false;
            }
        });
        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });


        searchView.setBackgroundColor(0x22ffffff);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);
        // Expands the search field at once instead of showing only an icon.
        searchView.onActionViewExpanded();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Searching happens on every text change, so submit adds nothing and falls back to
                // the SearchView default.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s == null)
                    s = "";
                // An empty query leaves the current scroll position unchanged.
                if (s.equals("")) {
                    return false;
                }
                if (mViewHolderList.size() > 0) {
                    // Linear, case-sensitive substring scan in which the first match wins; e.g.
                    // query "an" over [("bob@x","Bob"),("ann@y","Ann")] skips row 0, and in row 1
                    // the name "Ann" misses but the email "ann@y" matches, so row 1 is selected.
                    for (int x = 0; x < mViewHolderList.size(); x++) {
                        if ((mViewHolderList.get(x).name.indexOf(s) >= 0) || (mViewHolderList.get(x).email.indexOf(s) >= 0)) {
                            listView.setSelection(x);
                            return false;
                        }
                    }
                }
                return false;
            }
        });


        // ArrayAdapter keeps this same list, so rows added later show after notifyDataSetChanged.
        mViewHolderList = new ArrayList<>();
        mAdapter = new BookAdapter(getActivity(), R.layout.listview_item_device_log, mViewHolderList);
        listView.setAdapter(mAdapter);
        // The user ID comes from the Application subclass and is passed through Uri.encode so
        // characters like '&' cannot split the query string.
        String my_id = ((GlobalVariable) getActivity().getApplication()).getUSERID();

        // The second argument "1" only travels through the task as its Long result.
        gethtmlvalueWeb(ls_website+"/lock/APP/common_account.jsp?action=listacc&id=" + Uri.encode(my_id)+"&app=android","1");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes mViewHolderList directly, because the adapter shows that list
                // with no header rows.
                String email = mViewHolderList.get(position).email;
                String name = mViewHolderList.get(position).name;
                Fragment FragmentPage = new FragmentAddressBookDetail();
                FragmentManager fragmentManager = getFragmentManager();
                Bundle bundle = new Bundle();
                // "manage" mode makes the detail page lock the email field and enable delete.
                bundle.putString("action", "manage");
                bundle.putString("email", email);
                bundle.putString("name", name);
                FragmentPage.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.content_frame, FragmentPage,"FragmentAddressBookDetail").addToBackStack("FragmentAddressBookDetail").commit();
            }
        });
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard the search field may have opened; the focus check avoids reading a
        // token from a null view.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getActivity().getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * Draws each ViewHolder as a row from the given item layout, wrapped in a LinearLayout.
     */
    public class BookAdapter extends ArrayAdapter<ViewHolder> {
        private LayoutInflater mInflater;
        private int resource;
        private List<ViewHolder> items;
        private ViewHolder mViewHolder;

        public BookAdapter(Context context, int _resource, List<ViewHolder> _items) {
            super(context, _resource, _items);
            resource = _resource;
            items = _items;
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holds the row being drawn only for the length of this call.
            mViewHolder = getItem(position);
            LinearLayout linearLayout;

            // New rows inflate the layout into a fresh LinearLayout; recycled rows were built
            // here, so the cast holds.
            if (convertView == null) {
                linearLayout = new LinearLayout(getContext());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(resource, linearLayout, true);
            } else
                linearLayout = (LinearLayout) convertView;

            // The email is shown in R.id.tvname and the name in R.id.tvtime.
            TextView email = linearLayout.findViewById(R.id.tvname);
            TextView name = linearLayout.findViewById(R.id.tvtime);
            ImageView icon = linearLayout.findViewById(R.id.imageViewtype);
            email.setText(mViewHolder.email);
            name.setText(mViewHolder.name);
            // Every row gets the same login drawable.
            icon.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.login, null));
            return linearLayout;
        }
    }


    /**
     * One account entry's email and name; it holds no views.
     */
    public class ViewHolder {

        public String email;
        public String name;

        public ViewHolder(String _email, String _name) {
            this.email = _email;
            this.name = _name;
        }
    }


    /**
     * Shows a modal progress dialog, then downloads and parses on the task.
     */
    private void gethtmlvalueWeb(String url,String arg) {
        psDialog = ProgressDialog.show(getActivity(), getString(R.string.message), getString(R.string.loading));
        LoadingDataAsyncTask LoadingData = new LoadingDataAsyncTask();
        LoadingData.execute(url,arg);
    }

    /**
     * The download runs on a background thread, and parsing and list updates run on the main
     * thread in onPostExecute.
     */
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {

        /**
         * Written in doInBackground and read in onPostExecute.
         */
        public String ls_html = "";

        @Override
        protected Long doInBackground(String... params) {
            NetFunction net = new NetFunction();
            // onPostExecute treats the exact string "Error" as a failed request.
            ls_html = net.getHtmlByGet(params[0]);

            return Long.parseLong(params[1]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Dismissed before the branch, so the dialog closes on both error and success.
            psDialog.dismiss();
            if (ls_html.equals("Error")) {
                Toast.makeText(getActivity(), "webpage " + " error!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    HtmlCleaner hc = new HtmlCleaner();
                    TagNode root = hc.clean(ls_html);
                    // Finds elements with name="acc" and name="uname" anywhere in the tree,
                    // ignoring the value's case; the i-th account pairs with the i-th name, e.g.
                    // two of each give two rows.
                    TagNode[] accounts = root.getElementsByAttValue("name", "acc", true, false);
                    TagNode[] names = root.getElementsByAttValue("name", "uname", true, false);
                    int count = accounts.length;
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            mViewHolderList.add(new ViewHolder(accounts[i].getText().toString(), names[i].getText().toString()));
                            // Refreshes the list after each added row.
                            mAdapter.notifyDataSetChanged();
                        }

                    }
                } catch (Exception e) {
                    // A parse failure or a short names array only prints a stack trace, and rows
                    // already added stay in the list.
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
