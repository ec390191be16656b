/*
 * Fetches the page at params[0] in the background. For each name in FIELDS it gathers the text of
 * the matching elements, and hands the five lists to the callback on the UI thread in FIELDS
 * order.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.os.AsyncTask;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.ArrayList;
import java.util.List;

// 取得網路鑰匙清單: lockid, lockname, lockgroup, times, lockaddr 五個欄位清單; 失敗時回傳 null
public class NetLoadingDataNetkey extends AsyncTask<String, Integer, List<List<String>>> {
    private static final String[] FIELDS = {"lockid", "lockname", "lockgroup", "times", "lockaddr"};
    private final MyCallBack.UseCallBack7 mCallBack;

    public NetLoadingDataNetkey(Activity activity, MyCallBack.UseCallBack7 callBack) {
        mCallBack = callBack;
    }

    @Override
    protected List<List<String>> doInBackground(String... params) {
        String ls_html = new NetFunction().getHtmlByGet(params[0]);
        // null marks a failed fetch. A page without matches gives five empty lists instead.
        if (ls_html.equals("Error")) return null;
        TagNode root_node = new HtmlCleaner().clean(ls_html);
        List<List<String>> lists = new ArrayList<>();
        // The lists fill independently, so pairing entries by index assumes the page gives each
        // field once per key, in the same order.
        for (String field : FIELDS) {
            List<String> list = new ArrayList<>();
            for (TagNode node : root_node.getElementsByAttValue("name", field, true, false)) {
                list.add(node.getText().toString());
            }
            lists.add(list);
        }
        return lists;
    }

    @Override
    protected void onPostExecute(List<List<String>> result) {
        mCallBack.UseCallbackData(result);
    }
}
