/*
 * Shows an optional progress dialog before the work starts. The page is then fetched and parsed in
 * the background. Finally the dialog closes and the list goes to the callback on the UI thread.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.ArrayList;
import java.util.List;

// 取得網頁, 依序回傳 name="resultAPP" 的內容; 失敗時回傳空的 List
public class NetLoadingData extends AsyncTask<String, Integer, List<String>> {
    private final Activity mActivity;
    private final MyCallBack.UseCallBack5 mCallBack;
    private final boolean lb_dialog;
    private ProgressDialog psDialog;

    public NetLoadingData(Activity activity, MyCallBack.UseCallBack5 callBack) {
        this(activity, callBack, true);
    }

    public NetLoadingData(Activity activity, MyCallBack.UseCallBack5 callBack, boolean showDialog) {
        mActivity = activity;
        mCallBack = callBack;
        lb_dialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        if (lb_dialog)
            psDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.message), mActivity.getString(R.string.loading));
    }

    @Override
    protected List<String> doInBackground(String... params) {
        List<String> list = new ArrayList<>();
        String ls_html = new NetFunction().getHtmlByGet(params[0]);
        if (ls_html.equals("Error")) return list;
        try {
            TagNode root_node = new HtmlCleaner().clean(ls_html);
            // Searches the whole tree, matches the value without regard to case, and keeps
            // document order.
            for (TagNode node : root_node.getElementsByAttValue("name", "resultAPP", true, false)) {
                list.add(node.getText().toString());
            }
        } catch (Exception e) {
            // A parse failure gives the same empty list as a failed fetch or a page with no
            // matches, so callers cannot tell them apart.
            list.clear();
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        if (psDialog != null) psDialog.dismiss();
        if (mCallBack != null) mCallBack.UseCallbackData(result);
    }
}
