/*
 * Gathers the app's user-facing messages: one reused bottom toast, one-button alerts, an OK/cancel
 * confirm dialog that stores its answer on the instance, and a status bar notification. Each
 * dialog is shown at once and returned so the caller can dismiss it, and none of them waits for
 * the user's answer.
 */
package com.zenviria.phonekey;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class MessageFunction {
    private Boolean ld_return=false;
    static public  int NOTIF_ID = 1;
    /**
     * A single toast is shared by all callers, so a new message replaces the text of one still on
     * screen instead of stacking.
     */
    static Toast toast;
    /**
     * A length of 1 maps to a short toast and 2 to a long one; any other value goes to the toast
     * unchanged.
     */
    static public void middleBottomToast(Context context, String text, int length){

        if(length ==1){
            length=Toast.LENGTH_SHORT;
        }else if(length==2){
            length=Toast.LENGTH_LONG;
        }

        if(toast==null){
            toast = Toast.makeText(context, text, length);
        } else {
          // 如果之前有產生toast 直接改文字內容跟顯示時間
            toast.setText(text);
            toast.setDuration(length);
        }
        // The toast is centred at the bottom and raised 300 pixels.
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 300);

        toast.show();
    }

    static public AlertDialog alert(Context context,String Title,String Message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Title) ;
        builder.setMessage(Message) ;
        // The OK button only closes the dialog.
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialogInterface,  int i) {

            }
        });
        AlertDialog dialog  = builder.create();
        dialog.show();
        return dialog;
    }

    static public AlertDialog alert(Context context, String Title, String Message, String Button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Title) ;
            builder.setMessage(Message) ;
            builder.setPositiveButton(Button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface,  int i) {
            }
        });
        AlertDialog dialog  = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * The button handlers write the answer to ld_return. Closing the dialog without a button
     * leaves the previous value, which is false on a new instance.
     */
    public  AlertDialog confirm(Context context ,String Title,String Message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(Title) ;
            builder.setMessage(Message) ;
            builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ld_return=true;
                }
            });
            builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ld_return=false;
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;

    }

    // 使用者在 confirm 按下的選擇, 對話框關閉後可讀
    public Boolean getReturn() {
        return ld_return;
    }

    /**
     * Posts a notification with the given small icon, title and text, a vibration of 100 ms pause,
     * 250 ms buzz, 100 ms pause and 500 ms buzz, and a red light 200 ms on and 300 ms off. Tapping
     * it starts the class of the passed context with a NOTIFICATION_ID extra. Because NOTIF_ID is
     * fixed, each call replaces the previous notification.
     */
    public static void BarAlert(final Context context, Integer dir, String title, String txt){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setSmallIcon(dir);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(txt);

        notificationBuilder.setVibrate(new long[]{100, 250, 100, 500});
        notificationBuilder.setLights(Color.RED, 200, 300);

        ////////////////-----Intent
        Intent intent = new Intent(context, context.getClass());
        intent.putExtra("NOTIFICATION_ID", NOTIF_ID);
        // FLAG_UPDATE_CURRENT makes a pending intent that already exists for this target take the
        // new extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(NOTIF_ID, notificationBuilder.build());
    }
}
