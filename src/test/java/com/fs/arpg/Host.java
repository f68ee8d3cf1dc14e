package com.fs.arpg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test harness that boots MicroEmulator's 320x240 device in the test JVM without a window. */
final class Host implements EmulatorContext {
	/**
	 * Shared by boot and startGame, so the device is set up once per JVM.
	 */
	private static boolean booted;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	private Host() {
	}

	/** Sets up the 320x240 device, its fonts and an in-memory RMS, once per JVM. */
	static synchronized void boot() {
		if (booted) {
			return;
		}
		// --rms memory keeps record stores in memory, so saves do not outlive the JVM.
		new Common(new Host()).initParams(
				new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		booted = true;
	}

	/** Starts GameMidlet on a fresh device in this JVM, sharing the tests' class loader. */
	static synchronized void startGame() {
		Common common = new Common(new Host());
		// --usesystemclassloader loads the MIDlet through the tests' loader, so the statics the
		// tests read are the game's own.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240",
				"--usesystemclassloader", "com.fs.arpg.GameMidlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.initMIDlet(true);
		// Set so a later boot() does not build a second device over this one.
		booted = true;
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	/** No MIDlet is running, so resources come from the test classpath. */
	public InputStream getResourceAsStream(String name) {
		return Host.class.getResourceAsStream(name);
	}

	/** The last address the game asked the platform to open. */
	static String lastRequest;

	public boolean platformRequest(String url) {
		lastRequest = url;
		// false tells the MIDlet it need not exit for the request; the address is only recorded.
		return false;
	}
}
