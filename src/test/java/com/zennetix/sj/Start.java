package com.zennetix.sj;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

// The app's start here (not one of the tests): starts the platform stand-in, launches MainActivity
// under Robolectric and prints the screen in front and its texts. mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		PlatformServer.start();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Phone.idleUntil(main::isFinishing);
		Activity front = Phone.front();
		System.out.println("in front: " + front.getClass().getSimpleName() + "\n" + Phone.screen(front.getWindow().getDecorView()));
	}
}
