import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: hands the Canvas callbacks to the MIDlet.
 */
public class TCanvas extends Canvas {
	private TMazeMidlet midlet;

	public TCanvas(TMazeMidlet midlet) {
		this.midlet = midlet;
		// full screen before the first paint: MicroEmulator's phone window
		// draws the screen 22 pixels low when the mode changes inside paint
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		midlet.paint(g);
	}

	protected void keyPressed(int keyCode) {
		// The MIDlet gets both the raw key code and the game action this Canvas maps it to, so it
		// can tell digit keys from joystick directions.
		midlet.keyPressed(keyCode, getGameAction(keyCode));
	}

	protected void pointerPressed(int x, int y) {
		midlet.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		midlet.pointerReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		midlet.pointerDragged(x, y);
	}
}
