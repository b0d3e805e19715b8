package com.privaro.android.musicplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** README's start command: mvn -B test -Dtest=Start -Dpress=OK,OK [-Dusb=<folder>|none] [-Ddevice=none] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UsbStandIn.class)
public class Start {
	@Test
	public void start() {
		String usbPath = System.getProperty("usb", "stubs/usb/sample");
		Launcher host = new Launcher(usbPath.equals("none") ? null : new File(usbPath),
				!"none".equals(System.getProperty("device")));
		host.screens = new File("target/screens");
		host.screens.mkdirs();
		String press = System.getProperty("press", "");
		host.run(press.isEmpty() ? new String[0] : press.split(","));
	}
}
