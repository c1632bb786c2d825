import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator without a window, on the 240x320 device, so that Canvas, Image, Font
 * and RecordStore work inside a JUnit test.
 */
public final class MicroEmu {

	public static final String DEVICE = "org/microemu/device/large/device.xml";
	public static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
	public static Common common;

	private MicroEmu() {
	}

	public static synchronized void setUp() throws IOException {
		if (common != null)
			return;
		EmulatorContext ctx = new EmulatorContext() {
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return DISPLAY; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		common = new Common(ctx);
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		common.setDevice(DeviceImpl.create(ctx, MicroEmu.class.getClassLoader(), DEVICE, J2SEDevice.class));
		MIDletBridge.setCurrentMIDlet(new MIDlet() {
			protected void startApp() { }
			protected void pauseApp() { }
			protected void destroyApp(boolean unconditional) { }
		});
	}

	/**
	 * Starts MIDlet class midlet as the emulator's command line does, with the attributes of the
	 * file jad, and returns its display once the MIDlet shows a screen.
	 */
	public static DisplayAccess start(String midlet, String jad) throws Exception {
		setUp();
		common.initParams(new ArrayList(Arrays.asList("--appclassloader", "system", "--propertiesjad", jad, midlet)),
				new DeviceEntry("Large", null, DEVICE, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		for (int i = 0; i < 500; i++) {
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			if (display != null && display.getCurrent() != null)
				return display;
			Thread.sleep(20);
		}
		throw new IllegalStateException(midlet + " shows no screen");
	}

	/** The frame on the device's screen. */
	public static BufferedImage frame() {
		return (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
	}
}
