/*
 * Declares an empty activity; a successful login starts it, carrying the Home extras.
 */
package com.privevan.dr.Activity;

import android.support.v7.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {
}
