import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: runs TMazeMidlet in MicroEmulator's headless device and
 * presses its keys, taps and soft-key commands the way the host hands them on.
 */
public class Phone {
	public TMazeMidlet midlet;

	/** A new headless device, with an empty in-memory record store, running the game. */
	public static Phone start() {
		return boot().started();
	}

	/** A new headless device running the game, still on its splash screen. */
	public static Phone boot() {
		if (MIDletBridge.getCurrentMIDlet() != null) {
			MIDletBridge.getCurrentMIDlet().notifyDestroyed();	// the last test's game ends unsaved
		}
		// With the system class loader, the game's TMazeMidlet is the same class that found casts
		// to.
		Headless.main(new String[] {"--usesystemclassloader", "TMazeMidlet"});
		return new Phone().found(null);
	}

	/** Starts the game again in the same device, as the launcher's Start does. */
	public Phone restart() {
		((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return new Phone().found(midlet).started();
	}

	private Phone found(final TMazeMidlet old) {
		waitFor("the game", new Check() { public boolean ok() {
			return MIDletBridge.getCurrentMIDlet() instanceof TMazeMidlet
					&& MIDletBridge.getCurrentMIDlet() != old; }});
		midlet = (TMazeMidlet) MIDletBridge.getCurrentMIDlet();
		return this;
	}

	/** Waits for the maze screen: the game thread in its command loop, the canvas current. */
	public Phone started() {
		waitFor("the maze screen", new Check() { public boolean ok() {
			// appState 5 is taken as the game thread's command loop.
			return state() == 5 && current() == get("canvas"); }});
		settle();
		return this;
	}

	public int state() {
		return ((Integer) get("appState")).intValue();
	}

	public TMap map() {
		return (TMap) get("map");
	}

	/** The colour of a pixel of the phone's screen, as the host shows it. */
	public int pixel(int x, int y) {
		// Row-major over the 176-pixel-wide screen.
		return screen()[y * 176 + x];
	}

	/** Whether the host shows the splash logo: the middle of logo.png. */
	public boolean showsLogo() {
		// The screen's centre pixel.
		return pixel(88, 110) == 0x3060c0;
	}

	/** The phone's 176*220 screen, as the host shows it. */
	public int[] screen() {
		int[] rgb = new int[176 * 220];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 176, 0, 0, 176, 220);
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is dropped so pixels compare as 0xRRGGBB.
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	/** The colour a spot of this colour has on the screen: TSpot scales it by the white image's 255. */
	public static int spotColor(int color) {
		// Each channel becomes c*255>>8: 0xff shows as 0xfe, so 0xffff00 gives 0xfefe00.
		return (((color >> 16) & 0xff) * 255 >> 8) << 16 | (((color >> 8) & 0xff) * 255 >> 8) << 8 | (color & 0xff) * 255 >> 8;
	}

	/** Opens the menu with * and picks an entry of it. */
	public Phone menu(String entry) {
		key(Canvas.KEY_STAR);
		return choose(entry);
	}

	/** Picks the entry of the current list that starts with this text, as the select key does. */
	public Phone choose(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				return command("Select");
			}
		}
		throw new AssertionError("no " + entry + " in " + list.getTitle());
	}

	public interface Check {
		boolean ok();
	}

	public static void waitFor(String what, Check check) {
		// Ten seconds at most, polled every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try { Thread.sleep(20); } catch (InterruptedException e) {}
		}
	}

	/** Waits until the host has handed on every event and the game thread has run every command. */
	public void settle() {
		if (ended()) {
			return;
		}
		// Key handlers must have run, and queued their commands, before the command queue is
		// checked.
		events();
		waitFor("the game thread", new Check() { public boolean ok() {
			return ((Vector) get("commands")).isEmpty()
					&& ((Thread) get("gameThread")).getState() == Thread.State.TIMED_WAITING; }});
		events();	// and the repaint that the game thread asked for
	}

	private void events() {
		final boolean[] done = new boolean[1];
		// callSerially runs after the events queued before it, so done means all of them were
		// handled.
		display().callSerially(new Runnable() { public void run() { done[0] = true; }});
		waitFor("the event queue", new Check() { public boolean ok() { return done[0]; }});
	}

	/** Whether the host has destroyed this game. */
	public boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	public Phone key(int keyCode) {
		access().keyPressed(keyCode);
		settle();
		return this;
	}

	public Phone tap(int x, int y) {
		access().pointerPressed(x, y);
		// Press and release at one point, with no drag between them.
		access().pointerReleased(x, y);
		settle();
		return this;
	}

	/** Picks the command of the current screen with this label, as a soft key does. */
	public Phone command(String label) {
		Displayable d = current();
		Vector ui = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < ui.size(); i++) {
			Command c = ((CommandUI) ui.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				// The command goes to the screen read before the lookup.
				access().commandAction(c, d);
				settle();
				return this;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	public Displayable current() {
		return display().getCurrent();
	}

	public Display display() {
		return Display.getDisplay(midlet);
	}

	private DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** A private field of the game, read as the game holds it. */
	public Object get(String name) {
		return get(midlet, name);
	}

	public static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			// getDeclaredField finds only fields declared on the object's own class, not on its
			// superclasses.
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
