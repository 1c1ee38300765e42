import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs MicroEmulator in the test's JVM with memory record stores and no window: creates a MIDlet
 * as the emulator does, drives its life cycle, keys and commands, and waits for the display's
 * event thread.
 */
public final class EmulatorHarness {

	private static final Set<MIDletContext> DESTROYED = new HashSet<MIDletContext>();
	private static final Map<MIDlet, MIDletContext> CONTEXTS = new HashMap<MIDlet, MIDletContext>();
	private static boolean ready;

	private EmulatorHarness() {
	}

	/** Sets the emulator up once per JVM; notifyDestroyed is recorded instead of starting the launcher. */
	public static synchronized void setUp() {
		if (ready) {
			return;
		}
		EmulatorContext ctx = new EmulatorContext() {
			private final DisplayComponent dc = new NoUiDisplayComponent();
			private final InputMethod im = new J2SEInputMethod();
			private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			private final FontManager fm = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) { return EmulatorHarness.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(ctx) {
			public void notifyDestroyed(MIDletContext context) {
				synchronized (DESTROYED) {
					DESTROYED.add(context);
				}
			}
		};
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		try {
			common.setDevice(DeviceImpl.create(ctx, EmulatorHarness.class.getClassLoader(),
					DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		ready = true;
	}

	/** Creates the MIDlet in a fresh context, as the emulator does, and runs startApp. */
	public static <T extends MIDlet> T start(Class<T> type) {
		setUp();
		try {
			MIDletContext context = new MIDletContext();
			MIDletBridge.setThreadMIDletContext(context);
			T midlet = type.getDeclaredConstructor().newInstance();
			CONTEXTS.put(midlet, context);
			MIDletBridge.setCurrentMIDlet(midlet);
			startApp(midlet);
			return midlet;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void startApp(MIDlet midlet) {
		try {
			access(midlet).startApp();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		sync(midlet);
	}

	public static void pauseApp(MIDlet midlet) {
		access(midlet).pauseApp();
		sync(midlet);
	}

	public static void destroyApp(MIDlet midlet) {
		try {
			access(midlet).destroyApp(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** True once the MIDlet has called notifyDestroyed. */
	public static boolean destroyed(MIDlet midlet) {
		synchronized (DESTROYED) {
			return DESTROYED.contains(CONTEXTS.get(midlet));
		}
	}

	private static MIDletAccess access(MIDlet midlet) {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Waits until the display's event thread has run everything queued before this call. */
	public static void sync(MIDlet midlet) {
		if (destroyed(midlet)) {
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("display event thread did not answer");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Displayable current(MIDlet midlet) {
		sync(midlet);
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Fires the command with this label on the current screen, as its soft key would. */
	public static void command(MIDlet midlet, String label) {
		Displayable d = current(midlet);
		try {
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
			commands.setAccessible(true);
			listener.setAccessible(true);
			for (Object o : (Vector<?>) commands.invoke(d)) {
				Command c = (Command) o;
				if (c.getLabel().equals(label)) {
					((CommandListener) listener.invoke(d)).commandAction(c, d);
					sync(midlet);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException("no command " + label + " on " + d);
	}

	/**
	 * Presses and releases a device button: "0".."9", "*", "#", "UP", "DOWN", "LEFT", "RIGHT",
	 * "SELECT", "SOFT1", "SOFT2".
	 */
	public static void key(MIDlet midlet, String name) {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		char c = name.length() == 1 ? name.charAt(0) : '\0';
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton b = (J2SEButton) o;
			if (b.getName().equals(name)) {
				im.buttonPressed(b, c);
				im.buttonReleased(b, c);
				sync(midlet);
				return;
			}
		}
		throw new IllegalArgumentException("no button " + name);
	}

	/** The emulated screen as last repainted. */
	public static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
				.getDisplayImage()).getImage();
	}

	/** Drops every record store, so the next MIDlet starts as on a new phone. */
	public static void clearStores() {
		setUp();
		MIDletBridge.getRecordStoreManager().deleteStores();
	}
}
