/*
 * Checks PackageAPI's observer callbacks against a PackageService registered in the same
 * Robolectric application. Requests and answers travel as broadcasts that are delivered only when
 * the main looper runs, so each test makes its calls first and then reads the events through
 * idle(). Each event is "type code name": type 0 is an install answer and type 1 a delete answer.
 */
package com.syvelio.packagemanager;

import static android.content.pm.PackageManager.DELETE_FAILED_INTERNAL_ERROR;
import static android.content.pm.PackageManager.DELETE_SUCCEEDED;
import static android.content.pm.PackageManager.INSTALL_FAILED_INVALID_APK;
import static android.content.pm.PackageManager.INSTALL_SUCCEEDED;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageAPITest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the observer set in setUp, in the order the answers arrive.
	 */
	private final List<String> events = new ArrayList<>();
	private PackageAPI api;

	@Before
	public void setUp() {
		// Registers the receiver for PackageAPI's install and delete broadcasts; without it no
		// answer, and so no event, would come back.
		new PackageService(context);
		api = new PackageAPI(context);
		api.setOnPMObserver((type, code, name) -> events.add(type + " " + code + " " + name));
	}

	private static Uri apk(String name) {
		// Resolves against the test classpath root; for a missing resource getResource returns
		// null and this throws NullPointerException.
		return Uri.fromFile(new File(PackageAPITest.class.getResource("/" + name).getPath()));
	}

	/**
	 * Returns the live list, not a copy, so callers can clear it to drop answers they have already
	 * checked.
	 */
	private List<String> idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return events;
	}

	@Test
	public void installReportsThePackageOfTheArchive() {
		api.Install(apk("first.apk"));
		assertEquals(List.of("0 " + INSTALL_SUCCEEDED + " com.example.first"), idle());
	}

	@Test
	public void installOfAFileThatIsNoApkFails() throws Exception {
		File junk = File.createTempFile("junk", ".apk");
		junk.deleteOnExit();
		Files.writeString(junk.toPath(), "no archive");
		api.Install(Uri.fromFile(junk));
		// The failed answer carries no package name, and string concatenation prints that null as
		// "null".
		assertEquals(List.of("0 " + INSTALL_FAILED_INVALID_APK + " null"), idle());
	}

	@Test
	public void deleteSucceedsOnlyForAnInstalledPackage() {
		api.Install(apk("first.apk"));
		// Drops the install answer so only the delete answers are compared.
		idle().clear();
		api.Delete("com.example.first");
		api.Delete("com.example.never");
		assertEquals(List.of("1 " + DELETE_SUCCEEDED + " com.example.first",
				"1 " + DELETE_FAILED_INTERNAL_ERROR + " com.example.never"), idle());
	}

	@Test
	public void deleteAllDeletesEachInstalledPackage() {
		api.Install(apk("first.apk"));
		api.Install(apk("second.apk"));
		idle().clear();
		// Expected in install order, because the service deletes its installed names in the order
		// they were added.
		api.DeleteAll();
		assertEquals(List.of("1 " + DELETE_SUCCEEDED + " com.example.first",
				"1 " + DELETE_SUCCEEDED + " com.example.second"), idle());
	}

	@Test
	public void receiverIgnoresOtherSendersAndStopsAfterRelease() {
		Intent other = new Intent("PackageService.RETURN_INSTALL");
		other.putExtra("package_sender", "com.example.other");
		// Names another sender, so PackageAPI is expected to pass nothing to the observer.
		context.sendBroadcast(other);
		assertEquals(List.of(), idle());
		api.release();
		// After release no event is expected, even from a request that succeeded before.
		api.Install(apk("first.apk"));
		assertEquals(List.of(), idle());
	}
}
