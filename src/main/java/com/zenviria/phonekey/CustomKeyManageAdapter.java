/*
 * Each row shows entries 0 and 1 of a string list, and open swipe items close before the callback
 * fires. The list is held by reference, not copied.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

/**
 * Swipe list over rows [name, id] of the keys or cards in a lock. Delete and edit report the row
 * index to mCallBackData.
 */
public class CustomKeyManageAdapter extends BaseSwipeAdapter {
    private MyCallBack.UseCallBack6 mCallBackData;
    private final List<List<String>> list;
    private final Context context;

    public CustomKeyManageAdapter(Context context, List<List<String>> list, String lockAddress) {
        this.context = context;
        this.list = list;
    }

    public void setCallBackData(MyCallBack.UseCallBack6 CallBackData) {
        mCallBackData = CallBackData;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public List<String> getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // The view is inflated without a parent, and the layout must contain the R.id.swipe view
        // named by getSwipeLayoutResourceId.
        return View.inflate(context, R.layout.listview_item_pw_manage, null);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(list.get(position).get(0));
        ((TextView) convertView.findViewById(R.id.tv_pw)).setText(list.get(position).get(1));
        // Listeners are rebound on every fill because row views are reused for other positions.
        // Delete sends code 1 and edit sends code 2, each with the position as decimal text such
        // as "3". setCallBackData must be called before any tap.
        convertView.findViewById(R.id.ImageViewdelete).setOnClickListener(v -> {
            closeAllItems();
            mCallBackData.UseCallbackData(1, Integer.toString(position));
        });
        convertView.findViewById(R.id.ImageViewedit).setOnClickListener(v -> {
            closeAllItems();
            mCallBackData.UseCallbackData(2, Integer.toString(position));
        });
    }
}
