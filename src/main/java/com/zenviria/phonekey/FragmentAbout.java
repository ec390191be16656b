/*
 * Shows the About screen: a toolbar whose left label pops the back stack, and a RecyclerView of
 * four localized entries drawn as cards. The adapter's ViewHolder passes each tapped card's
 * adapter position to onItemClick. onItemClick then opens a language-dependent web page, starts
 * ActivityVersion, or replaces the content frame with FragmentCheckCardNumber or FragmentContact
 * on the back stack. The order of strings added to the dataset must match the cases in
 * onItemClick.
 */
package com.zenviria.phonekey;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FragmentAbout extends Fragment
{
    private final String TAG = "FragmentAbout";
    /**
     * Set from the application object in onCreateView; onItemClick reads it, so the view must be
     * created before any tap.
     */
    private String ls_Language;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sample_recyclerviev, container, false);

        ls_Language = ((GlobalVariable) getActivity().getApplication()).getLanguage();

        ListView listViewObject = view.findViewById(R.id.listViewObject);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        Toolbar toolbar = view.findViewById(R.id.tb_toolbar);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        TextView menu_left = view.findViewById(R.id.menu_left);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar_title.setText(getString(R.string.fragment_title05));
        menu_left.setText("< "+ getString(R.string.menu));


        menu_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack undoes the transaction that showed this fragment and
                // returns to the previous screen.
                getFragmentManager().popBackStack();
            }
        });


        // Positions 0 to 3 in this list match, one to one, the switch cases in onItemClick.
        List<String> myDataset = new ArrayList<>();

        myDataset.add(getString(R.string.fragment_title05_1));
        myDataset.add(getString(R.string.fragment_title05_2));
        myDataset.add(getString(R.string.fragment_title05_3));
        myDataset.add(getString(R.string.fragment_title05_4));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        MyAdapter myAdapter = new MyAdapter(myDataset);
        recyclerView.setAdapter(myAdapter);


        return view;
    }

    /**
     * Receives the adapter position of a tapped card. A position outside 0 to 3, such as
     * NO_POSITION (-1), matches no case and does nothing.
     */
    public void onItemClick(int position) {
        Uri uri;
        Intent intent = new Intent();

        switch(position)
        {
            case 0:

                // Only the exact code "ZHTW" picks the Chinese page; any other language value gets
                // the English one.
                if(ls_Language.equals("ZHTW"))
                    uri = Uri.parse("https://docs.example/lock-tw");
                else
                    uri = Uri.parse("https://docs.example/lock-en");

                startActivity(new Intent(Intent.ACTION_VIEW, uri));


                break;

            case 1:
                intent.setClass(getActivity(),ActivityVersion.class);
                startActivity(intent);
                break;

            case 2:

                FragmentManager fragmentManager_02 = getFragmentManager();
                FragmentCheckCardNumber fragment_checkcardnumber=new FragmentCheckCardNumber();
                // replace swaps this fragment out of content_frame, and addToBackStack lets Back
                // return to About; the same tag names both the fragment and the back-stack entry.
                fragmentManager_02.beginTransaction().replace(R.id.content_frame,
                        fragment_checkcardnumber, "FragmentCheckCardNumber").addToBackStack("FragmentCheckCardNumber").commit();

                break;

            case 3:

                FragmentManager fragmentManager_04 = getFragmentManager();
                FragmentContact fragment_contact=new FragmentContact();
                fragmentManager_04.beginTransaction().replace(R.id.content_frame,
                        fragment_contact, "FragmentContact").addToBackStack("FragmentContact").commit();

                break;
        }
    }

    /**
     * Declared as an inner class so its view holders can call the enclosing fragment's onItemClick
     * and use TAG.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        private List<String> mData;

        //获取数据
        MyAdapter(List<String> data) {
            this.mData = data;
        }



        //创建ViewHolder
        // 需要创建的ViewHolder对象 ViewHolder类是RecyclerView.ViewHolder的子类
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // 将布局转换为view对象
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_item_type01, viewGroup,false);
            return new MyAdapter.ViewHolder(view);
        }

        //参数一为VewHoler，参数二为position
        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // 将数据绑定到对应的view上
            viewHolder.txtItem.setText(mData.get(i));

        }

        //获取数据数量
        @Override
        public int getItemCount() {
            // 需要显示view的数量
            return mData.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView txtItem;
            private CardView cardView;

            // 构造方法
            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                txtItem = itemView.findViewById(R.id.tv_text);
                // setTextSize with a bare number uses scaled pixels, so this is 30sp.
                txtItem.setTextSize(30);

                cardView = itemView.findViewById(R.id.cardview);

                // Card elevation is given in pixels, not dp.
                cardView.setElevation(10);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The position is read when the tap happens rather than stored at bind
                        // time, so a recycled holder still reports its current row.
                        int position=getAdapterPosition();
                        Log.i(TAG,String.valueOf(position));
                        onItemClick(position);
                    }

                });
            }
        }
    }

}
