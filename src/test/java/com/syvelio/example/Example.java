package com.syvelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.syvelio.packagemanager.PackageAPI;
import com.syvelio.packagemanager.PackageService;
import com.syvelio.sysmanager.UsbAPI;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app on the board using the library, run by the README's example command; surefire's patterns skip it. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		new PackageService(context); // on the board the package service runs by itself

		PackageAPI packages = new PackageAPI(context);
		packages.setOnPMObserver((type, code, name) ->
				System.out.println("event: type " + type + ", return code " + code + ", package " + name));
		// Paths are comma-separated; empty entries, as from an unset property or a trailing comma,
		// are skipped.
		for (String apk : System.getProperty("apk", "").split(","))
			if (!apk.isEmpty())
				packages.Install(Uri.fromFile(new File(apk).getAbsoluteFile()));
		String delete = System.getProperty("delete");
		if (delete != null)
			packages.Delete(delete);
		// The requests are handled in the order they are sent, so DeleteAll also removes what was
		// just installed.
		packages.DeleteAll();
		shadowOf(Looper.getMainLooper()).idle(); // lets the broadcasts and their answers through
		// Release only after idling, since answers that arrive after release are no longer
		// reported.
		packages.release();

		System.out.println("devices: " + Arrays.toString(UsbAPI.getDeviceNum()));
		// Integer.getInteger falls back to 0 when the property is unset or not a number.
		int device = Integer.getInteger("device", 0);
		int port = Integer.getInteger("port", 0);
		// A result of 0 means the port was switched off and on.
		System.out.printf("resetUsbPort(%d, %d) returns 0x%X%n", device, port, UsbAPI.resetUsbPort(device, port));
	}
}
