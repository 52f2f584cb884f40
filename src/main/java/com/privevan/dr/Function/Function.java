package com.privevan.dr.Function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.privevan.dr.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*********************
 * Common helpers: logs, toasts, the progress dialog and device details
 ******************/

public class Function {
    private static ProgressDialog progressDialog;

    public static void LogD(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogW(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void ShowToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // One progress dialog, shown while the requests run
    public static void showDialog(Activity activity) {
        hideDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    // The device's IMEI; the app asks for READ_PHONE_STATE before it gets here
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String GetIMEINumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    public static String GetCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    // Keeps the AdMob ad unit id that the app ships in the ads preferences
    public static String GetAdmobAdId(Context context) {
        String adId = context.getString(R.string.admob_ad_id);
        new PrefManager(context, "AdsIdPreference").setString("adId", adId);
        return adId;
    }
}
