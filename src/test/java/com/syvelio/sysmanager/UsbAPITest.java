/*
 * Tests UsbAPI through files in /tmp/usbhub: "hubs" holds one "bus device" line per hub for the
 * usbhub tool, and "power" is read back as the log of port switches. Before each test the hubs
 * file lists devices 2 and 5 on bus 001, the log is deleted and UsbAPI's cached device list is
 * cleared. The tests then check the listed device numbers, the return codes and the switches
 * logged.
 */
package com.syvelio.sysmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the board's /sbin/usbhub: the README's test command installs stubs/usbhub there. */
@RunWith(RobolectricTestRunner.class)
public class UsbAPITest {
	private static final Path DIR = Path.of("/tmp/usbhub");

	@Before
	public void setUp() throws IOException {
		Files.createDirectories(DIR);
		Files.write(DIR.resolve("hubs"), List.of("001 002", "001 005"));
		Files.deleteIfExists(DIR.resolve("power"));
		// Without this, a list cached in the static field by an earlier test would hide the new
		// hubs file.
		UsbAPI.mIdxArray = null;
	}

	private static List<String> power() throws IOException {
		Path power = DIR.resolve("power");
		// No file means no port was switched, which gives an empty list.
		return Files.exists(power) ? Files.readAllLines(power) : List.of();
	}

	@Test
	public void getDeviceNumListsTheDevicesInOrder() {
		assertArrayEquals(new int[] {2, 5}, UsbAPI.getDeviceNum());
	}

	@Test
	public void resetUsbPortSwitchesThePortOffThenOn() throws IOException {
		assertEquals(0, UsbAPI.resetUsbPort(5, 3));
		// Device 5 on bus 001, port 3, zero-padded, switched off first and then on.
		assertEquals(List.of("001:005 03 off", "001:005 03 on"), power());
	}

	@Test
	public void resetUsbPortFailsWhenTheToolRefusesTheHub() throws IOException {
		assertArrayEquals(new int[] {2, 5}, UsbAPI.getDeviceNum());
		// The cache still holds 2 and 5, so device 5 passes the check, but the tool no longer
		// lists that hub and the reset fails.
		Files.write(DIR.resolve("hubs"), List.of("001 002"));
		assertEquals(UsbAPI.ERR_USB_RESET_FAIL, UsbAPI.resetUsbPort(5, 1));
	}

	@Test
	public void resetUsbPortRejectsAPortOutOfRangeOrADeviceNotListed() throws IOException {
		assertEquals(UsbAPI.ERR_USB_INVALID_PARAM, UsbAPI.resetUsbPort(2, 5));
		assertEquals(UsbAPI.ERR_USB_INVALID_PARAM, UsbAPI.resetUsbPort(7, 1));
		Files.write(DIR.resolve("hubs"), List.of());
		// Cleared again so the empty list is read and device 5 becomes unknown.
		UsbAPI.mIdxArray = null;
		assertEquals(UsbAPI.ERR_USB_INVALID_PARAM, UsbAPI.resetUsbPort(5, 1));
		// None of the rejected calls switched a port.
		assertEquals(List.of(), power());
	}
}
