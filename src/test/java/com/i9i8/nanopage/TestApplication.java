package com.i9i8.nanopage;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as the tests run it (robolectric.properties): after each test the web client counts as
 * not set up, as in a new process. Left set up, the next test's submit thread reads the settings at
 * once, and with target SDK 10 that read reloads them from disk, which can drop what the test or
 * the app has just stored.
 */
public class TestApplication extends NanopageApplication implements TestLifecycleApplication {
	public void beforeTest(Method method) {
	}

	public void prepareTest(Object test) {
	}

	public void afterTest(Method method) {
		Utils.isWebClientInited = false;
	}
}
