/*
 * Launcher activity whose behaviour comes entirely from StartupActivity.
 */
package com.i9i8.nanopage;

public class NanopageMainActivity extends StartupActivity {
}
