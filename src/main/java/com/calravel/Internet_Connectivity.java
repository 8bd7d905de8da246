/*
 * Broadcast receiver that, on each broadcast it gets, checks Wi-Fi and mobile network state. When
 * neither is connected, it shows a dialog that cannot be dismissed with back or an outside touch,
 * offering to open Wi-Fi settings or go back.
 */
package com.calravel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class Internet_Connectivity extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // && binds tighter than ||, so either Wi-Fi connected or mobile connected is enough to
        // return without a dialog.
        if (wifiNetwork != null && wifiNetwork.isConnected() || mobileNetwork != null && mobileNetwork.isConnected())
            return;
        // The dialog is built on the context the broadcast was delivered to, so it needs a context
        // that can show windows, such as an activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("يرجى الاتصال بالانترنت لاستهلاك محاولاتك وزيادة النقاط الخاصة بك او استخدام زر تمرين")
                .setCancelable(false)
                .setPositiveButton("بدء الاتصال بالانترت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
                .setNegativeButton("رجوع", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cancelling closes the dialog. setCancelable(false) only blocks back-key
                        // and outside-touch dismissal.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }
}
