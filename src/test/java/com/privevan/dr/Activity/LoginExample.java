package com.privevan.dr.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.BackendStub;

/*
 * Starts the app as its host here runs it, against the backend stand-in, and logs in with the given account:
 * mvn test -Dtest=LoginExample -Dmobile=9876543210 -Dpassword=secret12
 * Not part of the plain test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {

    @Test
    public void logIn() throws Exception {
        BackendStub backend = LoginActivityTest.startHost();
        LoginActivityTest.grantPermissions();
        Activity activity = LoginActivityTest.launch(new Intent());
        LoginActivityTest.logIn(activity, System.getProperty("mobile", ""), System.getProperty("password", ""));
        LoginActivityTest.awaitRequests();
        backend.stop();

        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            System.out.println("Screen: " + activity.getClass().getSimpleName()
                    + " (Login enabled: " + activity.findViewById(com.privevan.dr.R.id.btnLogin).isEnabled() + ")");
        } else {
            System.out.println("Screen: " + next.getComponent().getShortClassName() + " " + next.getExtras());
        }
        for (String name : new String[]{"LoginPreferences", "CurrentDatePreferences", "TaskPreferences"}) {
            System.out.println(name + ": " + activity.getSharedPreferences(name, Context.MODE_PRIVATE).getAll());
        }
    }
}
