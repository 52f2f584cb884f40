/*
 * Robolectric tests that start the app from its launcher intent and drive the login screen against
 * a BackendStub HTTP server, checking toasts, dialogs, started intents and the SharedPreferences
 * files written. setUp starts a new server per test and points AppController at it through the
 * backend.base property; tearDown stops it and clears the property. The static helpers are shared
 * with LoginExample and expect this order: startHost, then grantPermissions when the granted path
 * is wanted, then launch, then logIn, then awaitRequests after anything that sends requests.
 */
package com.privevan.dr.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privevan.dr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Granted together by grantPermissions, and refused together in the first test.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set as the device id in startHost; the server echoes the IMEI the app sends, so the stored
     * imei must equal it.
     */
    static final String IMEI = "356938035643809";
    private BackendStub backend;

    // The host's part: the backend stand-in, the setting that points the app at it, and the phone's IMEI
    static BackendStub startHost() throws Exception {
        BackendStub backend = BackendStub.start();
        // Must be set before the app's first request, since AppController reads it only when
        // building its queue.
        System.setProperty("backend.base", backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        return backend;
    }

    // Starts the app from the manifest's launcher intent, with the extras given
    static Activity launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create through resume and makes the screen visible, so start-up work has
        // run when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Lets the main looper run while the requests are under way, until the progress dialog is hidden
    static void awaitRequests() throws InterruptedException {
        // At most 400 rounds with 25 ms sleeps, about 10 seconds; a timeout returns quietly and
        // leaves the failure to the next assertion.
        for (int i = 0; i < 400; i++) {
            // Runs queued main-thread work, including Volley's response delivery; the sleep lets
            // its network threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog counts, so a new request must show a new dialog, as
            // Function.showDialog does per call, or an old hidden one ends the wait at once; with
            // no dialog at all it waits the full time.
            if (dialog != null && !dialog.isShowing()) {
                return;
            }
            Thread.sleep(25);
        }
    }

    static void logIn(Activity activity, String mobile, String password) {
        ((EditText) activity.findViewById(R.id.userId)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click runs synchronously, so field checks, toasts and the button's state can be
        // checked right after.
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Before
    public void setUp() throws Exception {
        backend = startHost();
    }

    @After
    public void tearDown() {
        backend.stop();
        // So no later test rewrites URLs onto this stopped server's port.
        System.clearProperty("backend.base");
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // As the phone's user would, in the permission prompt
    static void grantPermissions() {
        // Call before launch for the screen to take the granted path at start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles so whatever the button posted, a new dialog or finishing, has run before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Activity loggedInBefore(String currentDate) throws Exception {
        // A saved session as the app keeps it, password under description; with LoginIn true the
        // screen logs in by itself.
        prefs("LoginPreferences").edit().putBoolean("LoginIn", true).putString("mobile", "9123456780")
                .putString("description", "pass99").apply();
        // Compared with the server's date: equal keeps TaskPreferences, different clears it.
        prefs("CurrentDatePreferences").edit().putString("currentDate", currentDate).apply();
        // Marker key: its survival shows whether TaskPreferences was cleared.
        prefs("TaskPreferences").edit().putInt("taskId_7", 7).apply();
        grantPermissions();
        Activity activity = launch(new Intent());
        awaitRequests();
        return activity;
    }

    @Test
    public void permissionsGrantedGoOnToLoginAndDeniedAskAgainAfterRationale() throws Exception {
        Activity denied = launch(new Intent());
        assertFalse(prefs("LoginPreferences").contains("fcmToken"));
        // Every request gives a new object, so assertNotSame against it proves another request was
        // made.
        Object firstRequest = shadowOf(denied).getLastRequestedPermission();
        for (String permission : PERMISSIONS) {
            shadowOf(denied.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        int[] results = new int[PERMISSIONS.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Simulates the user refusing all five in the system prompt.
        denied.onRequestPermissionsResult(200, PERMISSIONS, results);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You need to allow access to the permissions", dialogMessage(rationale));
        // The rationale's positive button must ask for the permissions again.
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(firstRequest, shadowOf(denied).getLastRequestedPermission());
        assertFalse(prefs("LoginPreferences").contains("fcmToken"));
        // Still denied, the screen answers: Login asks again, Sign up opens its screen
        Object secondRequest = shadowOf(denied).getLastRequestedPermission();
        logIn(denied, "9876543210", "secret12");
        assertNotSame(secondRequest, shadowOf(denied).getLastRequestedPermission());
        denied.findViewById(R.id.btnSignupLink).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(denied).getNextStartedActivity().getComponent().getClassName());

        // Granted now, a new launch passes the permission step and stores an fcmToken and, through
        // Function.GetAdmobAdId, the ad unit id.
        grantPermissions();
        launch(new Intent());
        assertNotNull(prefs("LoginPreferences").getString("fcmToken", null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.admob_ad_id),
                prefs("AdsIdPreference").getString("adId", null));
    }

    @Test
    public void offlineAtStartOffersTryAgainAndCancel() throws Exception {
        // Offline before launch, so the start-up connectivity check fails.
        goOffline();
        grantPermissions();
        Activity activity = launch(new Intent());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_internet_dialog), dialogMessage(first));
        // Try again while still offline must show a second dialog and keep the screen open; Cancel
        // then finishes it.
        click(first, AlertDialog.BUTTON_POSITIVE);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertFalse(activity.isFinishing());
        click(second, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs("LoginPreferences").contains("fcmToken"));
    }

    @Test
    public void invalidFieldsShowTheirMessageAndSendNothing() throws Exception {
        grantPermissions();
        Activity activity = launch(new Intent());
        logIn(activity, "", "secret12");
        assertEquals(activity.getString(R.string.login_mobile_field), ShadowToast.getTextOfLatestToast());
        // 3 and 11 characters are refused; 6 and 8 (wrong1, secret12) get through in other tests.
        for (String password : new String[]{"abc", "12345678901"}) {
            // Without this, a missing toast would still find the previous round's text.
            ShadowToast.reset();
            logIn(activity, "9876543210", password);
            assertEquals(activity.getString(R.string.login_pass_field), ShadowToast.getTextOfLatestToast());
        }
        // No progress dialog and an enabled button mean no request went out.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void offlineLoginShowsSnackbarWithRetry() throws Exception {
        grantPermissions();
        Activity activity = launch(new Intent());
        // Offline only after launch, so start-up passes and the check at Login fails instead.
        goOffline();
        logIn(activity, "9876543210", "secret12");
        // Lets the Snackbar show before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection!", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals("RETRY", ((Button) activity.findViewById(R.id.snackbar_action)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEnablesButton() throws Exception {
        grantPermissions();
        Activity activity = launch(new Intent());
        logIn(activity, "9876543210", "wrong1");
        // Disabled as soon as Login is clicked, before any reply arrives.
        assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
        awaitRequests();
        // The server's message is shown unchanged.
        assertEquals("Wrong mobile number or password", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(activity.isFinishing());
        assertFalse(prefs("LoginPreferences").contains("LoginIn"));
    }

    @Test
    public void unreachableServerShowsTimeoutAndEnablesButton() throws Exception {
        grantPermissions();
        Activity activity = launch(new Intent());
        // Stopped after launch, so only the login request finds the port closed.
        backend.stop();
        logIn(activity, "9876543210", "secret12");
        awaitRequests();
        assertEquals("error_network_timeout", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void failedTaskOrDateStepHidesDialogAndEnablesButton() throws Exception {
        grantPermissions();
        Activity activity = launch(new Intent());
        // The first round uses another account and must also end with the dialog hidden and Login
        // enabled.
        logIn(activity, "9000000001", "meena1");
        awaitRequests();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());

        // The date endpoint now answers 404, so the step after a successful login fails.
        backend.drop("g-t-cr-dt.php");
        logIn(activity, "9876543210", "secret12");
        awaitRequests();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        // A failed step must not open Home.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rightPasswordStoresSessionDateAndTasksAndOpensHome() throws Exception {
        grantPermissions();
        // This extra must reach Home unchanged.
        Activity activity = launch(new Intent().putExtra("whichFragment", "wallet"));
        logIn(activity, "9876543210", "secret12");
        awaitRequests();

        SharedPreferences login = prefs("LoginPreferences");
        assertTrue(login.getBoolean("LoginIn", false));
        // The token is a random UUID per login, so only its presence is checked.
        assertNotNull(login.getString("token", null));
        assertEquals("Asha Rao", login.getString("name", null));
        assertEquals("9876543210", login.getString("mobile", null));
        assertEquals("ASHA10", login.getString("referral_code", null));
        assertEquals(IMEI, login.getString("imei", null));
        assertEquals("secret12", login.getString("description", null));
        // Both server replies carry today's date, so the stored date is compared with
        // LocalDate.now().
        assertEquals(LocalDate.now().toString(), prefs("CurrentDatePreferences").getString("currentDate", null));

        SharedPreferences tasks = prefs("TaskPreferences");
        assertEquals(4, tasks.getInt("taskLength", 0));
        // 0.5 is exact as a float, hence delta 0; 0.7 is not, hence the tolerance.
        assertEquals(0.5f, tasks.getFloat("clickRate", 0), 0);
        assertEquals(2, tasks.getInt("taskId_1", 0));
        assertEquals(4, tasks.getInt("taskCurrentImp_1", 0));
        assertEquals(0.7f, tasks.getFloat("taskAmount_0", 0), 0.0001);
        // Default true, so the key must exist and hold false.
        assertFalse(prefs("AdsIdPreference").getBoolean("flag", true));
        // Status: 1 only when all impressions are reached with a valid click, none before a first click
        assertEquals(1, tasks.getInt("taskStatus_0", -1));
        // The -1 defaults tell a stored 0 from a missing key.
        assertEquals(0, tasks.getInt("taskStatus_1", -1));
        assertFalse(tasks.contains("taskStatus_2"));
        assertEquals(0, tasks.getInt("taskStatus_3", -1));

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Defaults 0 and true make a missing extra fail.
        assertEquals(-1, home.getIntExtra("taskId", 0));
        assertFalse(home.getBooleanExtra("isReceiver", true));
        assertEquals("wallet", home.getStringExtra("whichFragment"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedSessionLogsInByItself() throws Exception {
        // Today's date means nothing is cleared; the stored mobile and password log in without
        // input.
        Activity activity = loggedInBefore(LocalDate.now().toString());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.hasExtra("whichFragment"));
        assertEquals("pass99", prefs("LoginPreferences").getString("description", null));
        // The name comes from the server's reply, so a real login request was made.
        assertEquals("Ravi Kumar", prefs("LoginPreferences").getString("name", null));
    }

    @Test
    public void newServerDayClearsTaskPreferencesAndSameDayKeepsThem() throws Exception {
        loggedInBefore(LocalDate.now().toString());
        assertTrue(prefs("TaskPreferences").contains("taskId_7"));

        // An old stored date differs from the server's, so TaskPreferences is cleared, refilled
        // from this account's tasks and the date updated.
        loggedInBefore("2000-01-01");
        SharedPreferences tasks = prefs("TaskPreferences");
        assertFalse(tasks.contains("taskId_7"));
        assertEquals(5, tasks.getInt("taskId_0", 0));
        assertEquals(LocalDate.now().toString(), prefs("CurrentDatePreferences").getString("currentDate", null));
    }

    @Test
    public void loginScreenShowsCustomFontAndSignupLinkOpensSignup() throws Exception {
        grantPermissions();
        Activity activity = launch(new Intent());
        Typeface custom = ((TextView) activity.findViewById(R.id.userId)).getTypeface();
        assertNotSame(Typeface.DEFAULT, custom);
        for (int id : new int[]{R.id.password, R.id.btnLogin, R.id.btnSignupLink}) {
            // assertSame holds because MyFont keeps one Typeface per constant and sets that
            // instance on each TextView.
            assertSame(custom, ((TextView) activity.findViewById(id)).getTypeface());
        }
        activity.findViewById(R.id.btnSignupLink).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
