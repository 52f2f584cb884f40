/*
 * Signs a user in against a remote backend and prepares the per-day task data before opening
 * HomeActivity. On start, the activity checks five runtime permissions; once they are granted, it
 * replays stored credentials if an earlier login was saved, and otherwise waits for the login
 * button. Each successful step starts the next from its success callback: login request,
 * server-date request, daily-task request, then OpenMenu. On any failure the progress dialog is
 * hidden and the login button re-enabled. Four PrefManager stores carry the state: the session
 * token written at login feeds both later requests, and the stored date decides whether task
 * progress is cleared.
 */
package com.privevan.dr.Activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.privevan.dr.App.AppController;
import com.privevan.dr.Function.Function;
import com.privevan.dr.Function.MyFont;
import com.privevan.dr.Function.NetworkConnection;
import com.privevan.dr.Function.PrefManager;
import com.privevan.dr.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*********************
 * Login Page Activity
 ******************/

public class LoginActivity extends AppCompatActivity {
    /**
     * Tag used only by the log call in loginNetwork.
     */
    private static final String TAG = "LoginActivity";
    private EditText _userId, _password;
    private Button _btnLogin, btnSignupLink;
    /**
     * Hold the credentials CheckLogin reads from storage for auto-login; MakeLoginRequest works on
     * its own parameters of the same names, which shadow these fields.
     */
    private String mobile, password;
    //******* SharedPreferences
    private PrefManager loginPrefManager, datePrefManager, taskPrefManager, admobPrefManager;
    /**
     * Arbitrary code matched in onRequestPermissionsResult, so only the result of this activity's
     * own permission request is handled.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The font pass must run after setContentView, so the inflated views exist under the
        // content root it walks.
        ViewGroup contentView = findViewById(android.R.id.content);
        MyFont.CUSTOM_FONT.applyAllView(this, contentView);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Each PrefManager is bound to a named store; the same names are what let a later launch
        // find the login flag, date and task data written here.
        loginPrefManager = new PrefManager(this, "LoginPreferences");
        datePrefManager = new PrefManager(this, "CurrentDatePreferences");
        taskPrefManager = new PrefManager(this, "TaskPreferences");
        admobPrefManager = new PrefManager(this, "AdsIdPreference");
        _userId = findViewById(R.id.userId);
        _password = findViewById(R.id.password);
        btnSignupLink = findViewById(R.id.btnSignupLink);
        _btnLogin = findViewById(R.id.btnLogin);
        btnSignupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing this activity after starting signup removes the login screen from the
                // back stack, so back from signup does not return here.
                Intent iSignup = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(iSignup);
                LoginActivity.this.finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginNetwork();
            }
        });
        // Login only proceeds once every permission is held; otherwise the request dialog is shown
        // and onRequestPermissionsResult calls ProcessLogin on a full grant.
        if (checkPermission()) {
            Function.LogW("Permission", "Permission already granted.");

            ProcessLogin();
        } else {
            requestPermission();
        }


    }

    private void ProcessLogin() {
        // The connectivity helper signals "no connection" with the string "404"; in that case a
        // dialog whose retry button calls this method again is shown instead of attempting login.
        if (!NetworkConnection.getConnectivityStatus(this).equals("404")) {
            CheckLogin();
        } else {
            ShowAlertDialog(getString(R.string.no_internet_dialog), getString(R.string.dialog_try_again), getString(R.string.dialog_cancel));
        }
    }

    private void CheckLogin() {
        // The ad id lookup and the FCM token are handled before any request, so the token is
        // already stored when MakeLoginRequest's getParams reads "fcmToken".
        Function.GetAdmobAdId(LoginActivity.this);
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        loginPrefManager.setString("fcmToken", refreshedToken);
        Function.LogE("FCM", "Login Token Is:" + refreshedToken);
        Function.LogD("--------", "" + loginPrefManager.getContainKey("LoginIn"));

        // Already logged in: log in again with the stored credentials
        if (loginPrefManager.getContainKey("LoginIn") && loginPrefManager.getBoolean("LoginIn")) {
            mobile = loginPrefManager.getString("mobile");
            // The password is read from the "description" key, where MakeLoginRequest saves it
            // after a manual login.
            password = loginPrefManager.getString("description");
            Function.showDialog(this);
            // isAutoLogin is true, so the success path leaves the stored password and stored date
            // untouched.
            MakeLoginRequest(mobile, password, true);
        }
    }

    /**
     * Checks run in a fixed order: permissions, then field validation, then connectivity; the
     * first failing check stops the attempt.
     */
    public void loginNetwork() {
        Function.LogD(TAG, "Login");
        if (!checkPermission()) {
            requestPermission();
            return;
        }
        if (!isValidate())
            return;

        if (NetworkConnection.getConnectivityStatus(this).equals("404")) {
            // An indefinite snackbar stays until its RETRY action runs, and RETRY reruns every
            // check from the start through loginNetwork.
            final Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), "No internet connection!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginNetwork();
                }
            });
            snackBar.setActionTextColor(Color.RED);
            View snackBarView = snackBar.getView();
            TextView textView = snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.YELLOW);
            snackBar.show();
        } else {
            // The dialog is shown and the button disabled before the response arrives, blocking a
            // second submit; every failure callback re-enables it, and success leaves this screen
            // via OpenMenu.
            Function.showDialog(this);
            MakeLoginRequest(_userId.getText().toString(), _password.getText().toString(), false);
            _btnLogin.setEnabled(false);
        }
    }

    /**
     * Posts the credentials and, on success, writes the session into the login store and hands off
     * to GetCurServerDate; isAutoLogin selects whether the password and login date are also
     * stored.
     */
    private void MakeLoginRequest(final String mobile, final String password, final boolean isAutoLogin) {
        String LOGIN_URL = "https://backend.example/datarecovery/u-r-lgn.php?";
        StringRequest strReq = new StringRequest(Request.Method.POST, LOGIN_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Function.LogE("response", "response" + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean "success" throws, which lands in the catch below
                    // and resets the dialog and button like a rejected login.
                    boolean success = jObj.getBoolean("success");
                    String message;
                    Function.LogD("success", "Success=> " + success);
                    if (success) {
                        message = jObj.getString("message");
                        Function.ShowToast(LoginActivity.this, message);
                        // The session fields are written one after another; a missing field throws
                        // partway through, leaving the keys written before it in place and
                        // skipping GetCurServerDate.
                        loginPrefManager.setBoolean("LoginIn", true);
                        loginPrefManager.setString("token", jObj.getString("token"));
                        loginPrefManager.setString("name", jObj.getString("name"));
                        loginPrefManager.setString("mobile", jObj.getString("user_mob"));
                        loginPrefManager.setString("referral_code", jObj.getString("refer"));
                        loginPrefManager.setString("imei", jObj.getString("imei"));
                        // Only a manual login saves the password and the server's date; on
                        // auto-login the date from the previous session stays, so GetCurServerDate
                        // compares against that older value.
                        if (!isAutoLogin) {
                            loginPrefManager.setString("description", password);
                            datePrefManager.setString("currentDate", jObj.getString("date"));
                        }
                        // The progress dialog stays open here; it is closed by OpenMenu or by a
                        // failure in the later requests.
                        GetCurServerDate();
                    } else {
                        message = jObj.getString("message");
                        Function.ShowToast(LoginActivity.this, message);
                        _btnLogin.setEnabled(true);
                        Function.hideDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Function.hideDialog();
                    _btnLogin.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: ", "Error: " + error.getMessage());
                Function.hideDialog();
                _btnLogin.setEnabled(true);
                // Only timeout and no-connection errors show a toast; every other error type has
                // already had the dialog hidden and the button re-enabled above, and shows nothing
                // more.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Function.ShowToast(LoginActivity.this, "error_network_timeout");
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to login url
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, so the stored FCM token
                // is read at send time rather than when the request is created.
                params.put("u_mb", mobile);
                params.put("u_pw", password);
                String deviceId = Function.GetIMEINumber(LoginActivity.this);
                params.put("send_imei", deviceId);
                String token = loginPrefManager.getString("fcmToken");
                // With no stored FCM token, the "f_tkn" field is left out of the body instead of
                // being sent empty.
                if (token != null) {
                    params.put("f_tkn", token);
                }
                // The log receives a copy with the password masked, while the map returned for
                // sending keeps the real value.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.put("u_pw", "***");
                Function.LogE("param", LOGIN_URL + "=" + loggedParams);
                return params;
            }
        };
        // Each attempt waits up to 20000 ms, with Volley's default retry count and backoff
        // multiplier.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Fetches the server's current date and decides from it whether stored task progress is stale,
     * then always continues to MakeDailyTaskRequest on success.
     */
    public void GetCurServerDate() {
        // oldDate is captured before the request is sent, and the callback compares against this
        // captured value, because the new date overwrites "currentDate" before the comparison.
        final String oldDate = datePrefManager.getString("currentDate");
        datePrefManager.setString("beforeDate", oldDate);
        String GET_DATE_BASE_URL = "https://backend.example/datarecovery/g-t-cr-dt.php?";
        StringRequest strReq = new StringRequest(Request.Method.POST, GET_DATE_BASE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Function.LogE("response", "response" + response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean success = jObj.getBoolean("success");
                            Function.LogD("GET_DATE_BASE_URL", "Success=> " + success);
                            if (success) {
                                final String currentDate = jObj.getString("currentdate");
                                Function.LogW("CurrentDate", currentDate);
                                datePrefManager.setString("currentDate", currentDate);
                                // All three branches fetch tasks; only a changed date clears the
                                // task store first. For example, with old "X" and new "Y" the
                                // store is cleared and refetched, while with old "X" and new "X"
                                // it is kept.
                                if (oldDate == null) {
                                    Function.LogW("Date", "Date is Null!!...");
                                    MakeDailyTaskRequest();
                                } else if (currentDate.equals(oldDate)) {
                                    Function.LogW("Date", "Date Not Changed!!...OldDate:" + oldDate + "==NowDate:" + currentDate);
                                    MakeDailyTaskRequest();
                                } else {
                                    Function.LogE("Date", "Date Changed!!...OldDate:" + oldDate + "==NowDate:" + currentDate);
                                    // New day: reset the stored task progress
                                    taskPrefManager.clearSession();
                                    MakeDailyTaskRequest();
                                }
                            } else {
                                // A response without success logs the device's local date, resets
                                // the UI and stops the chain without navigating.
                                Function.LogE("AdsImpression", "Local Date:" + Function.GetCurrentDate());
                                Function.hideDialog();
                                _btnLogin.setEnabled(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Function.hideDialog();
                            _btnLogin.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("Error: ", "Error: " + error.getMessage());
                        Function.hideDialog();
                        _btnLogin.setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Function.ShowToast(LoginActivity.this, "error_network_timeout");
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                String tokenValue = loginPrefManager.getString("token");
                // A missing session token is sent as "0" rather than omitted.
                tokenValue = (tokenValue == null) ? "0" : tokenValue;
                HashMap<String, String> params = new HashMap<>();
                params.put("u_tkn", tokenValue);
                // Build.ID is the platform build label, not a per-device identifier.
                params.put("u_dv_id", Build.ID);
                Function.LogE("param", GET_DATE_BASE_URL + "=" + params);
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Returns true only when the user id is non-empty and the password is 4 to 10 characters long;
     * each failure toasts and moves focus to the field at fault.
     */
    public boolean isValidate() {
        boolean valid = true;
        View focusView = null;
        String userId = _userId.getText().toString();
        String pass = _password.getText().toString();
        if (userId.isEmpty()) {
            Function.ShowToast(this, getResources().getString(R.string.login_mobile_field));
            focusView = _userId;
            valid = false;
        }
        // The password is checked only if the user id passed, so at most one toast appears. For
        // example, "abc" (3 characters) fails, "abcd" passes, and 11 characters fail.
        if (valid && (pass.isEmpty() || pass.length() < 4 || pass.length() > 10)) {
            Function.ShowToast(this, getResources().getString(R.string.login_pass_field));
            focusView = _password;
            valid = false;
        }
        if (!valid) {
            // focusView is assigned in each branch that clears valid, so it is set whenever this
            // line runs.
            focusView.requestFocus();
        }
        return valid;
    }

    /**
     * Loads the user's task list and ad rates into the task store under index-suffixed keys, then
     * opens the home screen.
     */
    private void MakeDailyTaskRequest() {
        String GET_DAILY_TASK_URL = "https://backend.example/datarecovery/g-t-tsk-u-r.php?";
        StringRequest strReq = new StringRequest(Request.Method.POST, GET_DAILY_TASK_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Function.LogE("response", "response" + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean("success");
                    Function.LogD("success", "Success=> " + success);
                    if (success) {
                        JSONArray jsonArrayTask = jObj.getJSONArray("task");
                        int taskLength = jsonArrayTask.length();
                        // taskLength tells readers how many indexed entries exist, from taskId_0
                        // up to taskId_(taskLength-1).
                        taskPrefManager.setInteger("taskLength", taskLength);
                        float impRate = (float) jObj.getDouble("imp_rate");
                        float clickRate = (float) jObj.getDouble("click_rate");
                        float installRate = (float) jObj.getDouble("install_rate");
                        taskPrefManager.setFloat("impRate", impRate);
                        taskPrefManager.setFloat("clickRate", clickRate);
                        taskPrefManager.setFloat("installRate", installRate);
                        boolean isAdBlock = jObj.getBoolean("isAdBlock");
                        // The server's isAdBlock value is stored in the ad store under the key
                        // "flag".
                        admobPrefManager.setBoolean("flag", isAdBlock);
                        for (int i = 0; i < taskLength; i++) {
                            JSONObject jsonObjectTask = jsonArrayTask.getJSONObject(i);
                            int taskId = jsonObjectTask.getInt("task");
                            int taskTotalImp = jsonObjectTask.getInt("impression");
                            int taskCurrentImp = jsonObjectTask.getInt("impression_count");
                            int taskCurrentClick = jsonObjectTask.getInt("click_count");
                            float taskAmount = (float) jsonObjectTask.getDouble("today_ern");
                            boolean taskIsClick = jsonObjectTask.getBoolean("isclick");
                            boolean taskIsValidClick = jsonObjectTask.getBoolean("isvalidclick");

                            // Each task's fields go under the same suffix i, so the values at one
                            // index describe one task.
                            taskPrefManager.setInteger("taskId_" + i, taskId);
                            taskPrefManager.setInteger("taskTotalImp_" + i, taskTotalImp);
                            taskPrefManager.setInteger("taskCurrentImp_" + i, taskCurrentImp);
                            taskPrefManager.setInteger("taskCurrentClick_" + i, taskCurrentClick);
                            taskPrefManager.setFloat("taskAmount_" + i, taskAmount);
                            taskPrefManager.setBoolean("taskIsClick_" + i, taskIsClick);
                            taskPrefManager.setBoolean("taskIsValidClick_" + i, taskIsValidClick);

                            // A task counts as done once all impressions are reached with a valid click
                            if (taskCurrentClick != 0) {
                                // The status is 1 only when impressions have reached the total and
                                // the click is valid. For example, a total of 10 with 10 shown and
                                // a valid click gives 1, while 7 shown gives 0.
                                if (taskCurrentImp < taskTotalImp) {
                                    taskPrefManager.setInteger("taskStatus_" + i, 0);
                                } else {
                                    if (taskIsValidClick) {
                                        taskPrefManager.setInteger("taskStatus_" + i, 1);
                                    } else {
                                        taskPrefManager.setInteger("taskStatus_" + i, 0);
                                    }
                                }
                            }
                        }
                        // Navigation happens only after every task has been stored; a malformed
                        // task throws into the catch and leaves the user on this screen.
                        OpenMenu();
                    } else {
                        Function.hideDialog();
                        _btnLogin.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Function.hideDialog();
                    _btnLogin.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: ", "Error: " + error.getMessage());
                Function.hideDialog();
                _btnLogin.setEnabled(true);
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Function.ShowToast(LoginActivity.this, "error_network_timeout");
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Unlike the date request, a missing token is not replaced with "0" here.
                params.put("u_tkn", loginPrefManager.getString("token"));
                Function.LogE("param", GET_DAILY_TASK_URL + "=" + params);
                return params;
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "string_req");
    }

    /**
     * Opens the home screen and passes along any "whichFragment" extra this activity was launched
     * with, so a target chosen by the launcher still applies after login.
     */
    private void OpenMenu() {
        String whichFragment = getIntent().getStringExtra("whichFragment");
        Function.LogE("Action", "1_FCM LoginActivity:" + whichFragment);
        Intent iHome = new Intent(LoginActivity.this, HomeActivity.class);
        iHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // HomeActivity receives taskId -1 and isReceiver false on every launch from this screen.
        iHome.putExtra("taskId", -1);
        iHome.putExtra("isReceiver", false);
        if (whichFragment != null) {
            iHome.putExtra("whichFragment", whichFragment);
            Function.LogE("Action", "2_FCM LoginActivity:" + whichFragment);
        }
        startActivity(iHome);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // This activity is finished so back from home does not return to login, and the progress
        // dialog opened by the login step is closed last.
        finish();
        Function.hideDialog();
    }

    /**
     * Non-cancelable dialog whose positive button reruns ProcessLogin and whose negative button
     * closes the activity, so the user must choose one.
     */
    private void ShowAlertDialog(String message, String doButtonText, String closeButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme);
        builder.setCancelable(false);
        builder.setMessage(message)
                .setPositiveButton(doButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ProcessLogin();
                    }
                }).setNegativeButton(closeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Hides any progress dialog that might still be showing behind the alert.
        Function.hideDialog();
    }

    //......Permission.......
    private boolean checkPermission() {
        // True only if all five permissions are granted; a single denial sends both callers to
        // requestPermission.
        int phoneStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        int receiveSmsResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECEIVE_SMS);
        int readSmsResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_SMS);
        int readStorageResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorageResult = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return phoneStateResult == PackageManager.PERMISSION_GRANTED &&
                receiveSmsResult == PackageManager.PERMISSION_GRANTED &&
                readSmsResult == PackageManager.PERMISSION_GRANTED &&
                readStorageResult == PackageManager.PERMISSION_GRANTED &&
                writeStorageResult == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The order of this array fixes the grantResults indexes 0 to 4 read in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Results are read by position in the order requested: phone state, receive SMS,
                // read SMS, read storage and write storage.
                if (grantResults.length > 0) {
                    boolean phoneStateGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean receiveSmsGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean readSmsGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean readStorageGranted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean writeStorageGranted = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    // Only a full grant starts ProcessLogin; any denial leaves the screen idle
                    // until the login button asks again.
                    if (phoneStateGranted && receiveSmsGranted && readSmsGranted && readStorageGranted && writeStorageGranted) {
                        Function.LogW("Permission", "Permission Granted, Now you can access Read State Permission Data.");
                        ProcessLogin();
                    } else {
                        Function.LogE("Permission", "Permission Denied, You cannot access Read State Permission Data.");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The explanation dialog appears only if the platform reports that a
                            // rationale is needed for at least one of them; when it reports none,
                            // as after a "don't ask again" denial, nothing is shown.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showMessageOKCancel("You need to allow access to the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // Pressing OK repeats the same five-permission
                                                    // request with the same code, which routes the
                                                    // outcome back into this method.
                                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            PERMISSION_REQUEST_CODE);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog and login does not proceed.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
}
