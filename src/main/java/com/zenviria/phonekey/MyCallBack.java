/*
 * Holds the callback interfaces that hand results back. For example, NetLoadingData reports
 * through UseCallBack5, NetLoadingDataNetkey through UseCallBack7, and CustomKeyManageAdapter
 * through UseCallBack6 with a code and a row index.
 */
package com.zenviria.phonekey;

import java.util.List;

// 回傳資料用的介面
public class MyCallBack {
    //鑰匙管理: 新增(id, 名稱)、刪除、修改
    public interface UseCallBack {
        void addkey(String a, String b);

        void delkey();

        void editkey(int k);
    }

    public interface UseCallBack2 {
        void UseCallbackData(int i, String a, String b);
    }

    public interface UseCallBack3 {
        void UseCallbackData(String a);
    }

    //網頁 resultAPP 資料
    public interface UseCallBack5 {
        void UseCallbackData(List<String> data);
    }

    public interface UseCallBack6 {
        void UseCallbackData(int i, String a);
    }

    //網路鑰匙清單
    public interface UseCallBack7 {
        void UseCallbackData(List<List<String>> data);
    }

    public interface UseCallBack8 {
        void UseCallbackData(String a, String b);
    }
}
