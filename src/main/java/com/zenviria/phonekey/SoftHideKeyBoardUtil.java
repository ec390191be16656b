/*
 * Adds a layout listener to the activity's first content child. The listener shrinks that view to
 * the visible window height while the keyboard covers much of the screen, and restores full height
 * afterwards.
 */
package com.zenviria.phonekey;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

// 軟鍵盤開啟時縮小畫面內容, 讓輸入欄位不被遮住 (Android bug 5497)
public class SoftHideKeyBoardUtil {
    private final View mChildOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        View child = content.getChildAt(0);
        // 同一個畫面只加一次監聽
        if (child != null && child.getTag(R.id.content_frame) == null) {
            child.setTag(R.id.content_frame, new SoftHideKeyBoardUtil(child));
        }
    }

    private SoftHideKeyBoardUtil(View child) {
        mChildOfContent = child;
        child.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // Acts only when the visible height changed, because requestLayout fires this listener
        // again. The first layout always acts, since the previous height starts at 0.
        if (usableHeightNow != usableHeightPrevious) {
            // For example, with a root height of 2000 and a visible height of 1200, 800 pixels are
            // hidden, which is more than 500, so the view gets height 1200. A visible height of
            // 1900 gives MATCH_PARENT.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            // 鍵盤佔畫面四分之一以上時才縮小
            params.height = usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4
                    ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
