import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;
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
	 * Starts a MIDlet as the emulator does: the attributes of the META-INF/MANIFEST.MF beside its
	 * class become its application properties, then its constructor and startApp run in a context
	 * of its own, and its current screen is painted.
	 */
	public static MIDlet startMIDlet(Class midletClass) throws Exception {
		setUp();
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		URL classes = midletClass.getProtectionDomain().getCodeSource().getLocation();
		JadProperties properties = (JadProperties) jad.get(common);
		properties.clear();
		properties.read(new URL(classes, "META-INF/MANIFEST.MF").openStream());
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDlet midlet = (MIDlet) midletClass.newInstance();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.startApp();
		// a paint asked for before startApp made the MIDlet current went to the previous one
		if (access.getDisplayAccess() != null)
			access.getDisplayAccess().repaint();
		return midlet;
	}

	/** The frame on the device's screen. */
	public static BufferedImage frame() {
		return (BufferedImage) ((J2SEMutableImage) DISPLAY.getDisplayImage()).getImage();
	}
}
