/*
 * Shows a dialog listing account names that the web service returns for the current user, so the
 * user can pick one. On creation it binds an empty list to an ArrayAdapter, shows a progress
 * dialog and starts LoadingDataAsyncTask with a listacc request. When the task finishes it parses
 * the returned HTML, appends each element named "acc" to the shared list and refreshes the
 * adapter. Tapping a row or cancel reports to the fragment whose tag came under "from", then
 * dismisses the dialog.
 */
package com.zenviria.phonekey;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

//account list dialog
public class EditSelectAccountDialog extends DialogFragment {
    private ListView ll_list;
    private Button bt_cancel;

    /**
     * The adapter and the async task share this list; rows appear only after the task adds to it
     * and calls notifyDataSetChanged.
     */
    private List<String> list_acc;
    private ArrayAdapter mAdapter;
    private int li_position;

    private String ls_fragment = "";
    private String ls_id = "";
    private String ls_path="/lock/APP/action_response.jsp";
    private ProgressDialog psDialog;
    /**
     * While this is true, row taps are ignored.
     */
    private Boolean lb_long=false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_edit_selectaccount_dialog, container);

        this.getDialog().setTitle(getString(R.string.login03));

        if(getArguments().getString("from") != null)  ls_fragment = getArguments().getString("from");
        // The user id comes from the application object; a null id becomes empty, so the request
        // still carries an encoded id parameter.
        ls_id=((GlobalVariable)getActivity().getApplication()).getUSERID();

        if(ls_id==null) ls_id="";

        list_acc = new ArrayList<String>();

        bt_cancel = view.findViewById(R.id.bt_cancel);
        ll_list = view.findViewById(R.id.listViewaccount);

        mAdapter = new ArrayAdapter(getActivity(),android.R.layout.simple_list_item_1,list_acc);
        ll_list .setAdapter(mAdapter);

        // Kind "1" passes through the task as params[1] and comes back as result 1, the only kind
        // that onPostExecute turns into account rows.
        gethtmlvalue_web(getString(R.string.website) + ls_path +"?action=listacc&id="+Uri.encode(ls_id)+"&app=android","1");


        ll_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
                if(lb_long) return ;

                String accountname=list_acc.get(position);

                // Records which row was tapped before the account name is handed to the listener.
                li_position=position;


                EditSelectAccountDialoglistener listener = (EditSelectAccountDialoglistener) getFragmentManager().findFragmentByTag(ls_fragment);
                listener.onFinishSelectDialog("ok",accountname);
                EditSelectAccountDialog.this.dismiss();

            }

        });

        bt_cancel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditSelectAccountDialoglistener listener = (EditSelectAccountDialoglistener) getFragmentManager().findFragmentByTag(ls_fragment);
                        listener.onFinishSelectDialog("cancel","");
                        EditSelectAccountDialog.this.dismiss();
                    }
                });



        return view;
    }
    @Override
    public void onDestroyView() {
        // The progress dialog is also dismissed here, so closing this dialog while loading removes
        // the spinner too.
        psDialog.dismiss();
        super.onDestroyView();

    }

    /**
     * Shows a modal progress dialog and runs the fetch off the UI thread; psDialog is set before
     * the task starts so onPostExecute can dismiss it.
     */
    public void gethtmlvalue_web(String url,String kind) {

        psDialog = ProgressDialog.show(getActivity(),getString(R.string.message), getString(R.string.loading));
        new LoadingDataAsyncTask().execute(url,kind);

    }

    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Long> {
        public String ls_html = "";

        /**
         * Runs in the background and stores the page in ls_html for onPostExecute; params[1] must
         * parse as a long, or parseLong throws.
         */
        @Override
        protected Long doInBackground(String... params) {
            ls_html= new NetFunction().getHtmlByGet(params[0]);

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


            // The literal "Error" returned by getHtmlByGet is treated as a failed fetch, and no
            // rows are added.
            if(ls_html.equals("Error")) {
                Toast.makeText(getActivity(),"webpage  error!",Toast.LENGTH_SHORT).show();
                return ;
            }

            try {

                HtmlCleaner hc = new HtmlCleaner();
                TagNode tn = hc.clean(ls_html);
                // A page with no element whose name is "resultAPP" counts as having no data, and
                // the account elements are not read.
                TagNode[] nodes = tn.getElementsByAttValue("name", "resultAPP", true, false);
                if (nodes.length == 0) {
                    Toast.makeText(getActivity(),"NO DATA!",Toast.LENGTH_SHORT).show();
                    return ;
                }


                if(result==1)
                {
                    // Each element named "acc" adds its text as one row, in document order;
                    // duplicate names are kept.
                    nodes = tn.getElementsByAttValue("name", "acc", true, false);

                    if(nodes.length>0)
                    {
                        for (int i = 0; i < nodes.length; i++) {
                            list_acc.add(nodes[i].getText().toString());
                        }

                        mAdapter.notifyDataSetChanged();


                    }

                }

            } catch (Exception e) {
                // A parse failure is only logged, and any rows already added stay in the list.
                e.printStackTrace();
                Log.i("login", e.toString());
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public interface EditSelectAccountDialoglistener{
        void onFinishSelectDialog(String ls_result,String ls_data);
    }
}
