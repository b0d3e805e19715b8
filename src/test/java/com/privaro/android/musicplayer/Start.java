/*
 * Starts the app on a Robolectric host driven by system properties: optional login accounts, a
 * drive folder or none, a device or none, a login and a comma-separated list of button presses,
 * with screenshots saved under target/screens.
 */
package com.privaro.android.musicplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

import stubserver.LoginService;

/**
 * README's start command: mvn -B test -Dtest=Start -Dpress=OK,OK [-Dusb=<folder>|none] [-Ddevice=none]
 * [-Daccounts=<file of "account password id1,id2" lines> -Dlogin=account,password]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbStandIn.class)
public class Start {
	@Test
	public void start() throws IOException {
		// The login service runs only when an accounts file is given.
		if (System.getProperty("accounts") != null)
			LoginService.start(new File(System.getProperty("accounts")));
		String usbPath = System.getProperty("usb", "stubs/usb/sample");
		// "none" for usb means no drive folder. Any device value other than "none" makes a device
		// present.
		Launcher host = new Launcher(usbPath.equals("none") ? null : new File(usbPath),
				!"none".equals(System.getProperty("device")));
		host.login = System.getProperty("login");
		host.screens = new File("target/screens");
		host.screens.mkdirs();
		String press = System.getProperty("press", "");
		// An empty press property becomes no presses at all. Splitting it would yield one empty
		// name.
		host.run(press.isEmpty() ? new String[0] : press.split(","));
	}
}
