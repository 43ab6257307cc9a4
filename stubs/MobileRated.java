/*
 * Stand-in for MobileRated, the outside ad and rating SDK that wraps the
 * MIDlet's startApp, destroyApp and notifyDestroyed. It shows no ads and
 * uses no network: it only answers the three calls the game makes.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class MobileRated {
	private static Vector started = new Vector();

	/** 0: first start of this MIDlet, build and start the game; 2: resume after a pause. */
	public static int mr_startApp(MIDlet midlet) {
		if (started.contains(midlet)) {
			return 2;
		}
		started.addElement(midlet);
		return 0;
	}

	/** false: the SDK never refuses to be destroyed. */
	public static boolean mr_destroyApp(boolean unconditional) {
		return false;
	}

	/** false: the MIDlet calls notifyDestroyed itself. */
	public static boolean mr_notifyDestroyed() {
		return false;
	}
}
