/*
 * Drives the whole game through Phone's headless device and checks that the splash gives way to
 * the maze, that keys and taps walk it, that walls block moves, that rotation turns the keys, that
 * the view keys clamp, and that walking out solves the maze. Each test starts its own game with
 * Phone.boot or Phone.start and then reads the game's private fields and screen pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class TMazeMidletTest {
	@Test
	public void startShowsTheSplashThenTheMaze() {
		final Phone p = Phone.boot();
		// The test expects appState 4 while the splash shows, and Phone.started then waits for 5.
		Phone.waitFor("the splash", new Phone.Check() { public boolean ok() { return p.state() == 4; }});
		Phone.waitFor("the logo", new Phone.Check() { public boolean ok() { return p.showsLogo(); }});
		p.started();
		assertSame(p.get("canvas"), p.current());
		// The grey pixel in the bottom-left corner is where tapping (4, 216) later opens the menu.
		assertEquals(0x808080, p.pixel(2, 217));	// the menu icon
		assertFalse(p.showsLogo());
	}

	@Test
	public void keysWalkTheMazeAndWallsBlock() {
		Phone p = Phone.start();
		TMap map = p.map();
		p.key(-1);	// joystick up
		assertPos(map, 0, 1);
		p.key(Canvas.KEY_NUM2);
		assertPos(map, 0, 2);
		p.key(Canvas.KEY_NUM2);	// a wall stands between rings 2 and 3
		assertPos(map, 0, 2);
		p.key(Canvas.KEY_NUM4);
		assertPos(map, 1, 2);
		p.key(Canvas.KEY_NUM6);
		assertPos(map, 0, 2);
		p.key(Canvas.KEY_POUND);	// rotated: every key turns by 90 degrees
		p.key(Canvas.KEY_NUM2);
		assertPos(map, 1, 2);
		p.key(Canvas.KEY_NUM8);
		assertPos(map, 0, 2);
		p.key(Canvas.KEY_NUM4);
		assertPos(map, 0, 1);
		p.key(Canvas.KEY_NUM6);
		assertPos(map, 0, 2);
	}

	@Test
	public void tapsWalkBesideTheCursorAndOpenTheMenu() {
		Phone p = Phone.start();
		TMap map = p.map();
		// A tap 40 pixels above the cursor walks one ring out, 0:0 to 0:1. A tap 40 to its right
		// steps back across frame 0, so x wraps to 23.
		p.tap(map.getScreenPosX(), map.getScreenPosY() - 40);
		assertPos(map, 0, 1);
		p.tap(map.getScreenPosX() + 40, map.getScreenPosY());
		assertPos(map, 23, 1);
		p.tap(4, 216);
		assertEquals("Menu", ((List) p.current()).getTitle());
	}

	@Test
	public void viewKeysStayWithinTheMazeLimits() {
		Phone p = Phone.start();
		assertEquals(85, p.get("perspectiveGradient"));
		// Sixteen presses from 85 would reach 101, but the value stops at 100. Likewise 31 presses
		// of 7 stop at 70, and 17 presses of 9 from 86 stop at 70 instead of 69.
		for (int i = 0; i < 16; i++) {
			p.key(Canvas.KEY_NUM1);
		}
		assertEquals(100, p.get("perspectiveGradient"));
		for (int i = 0; i < 31; i++) {
			p.key(Canvas.KEY_NUM7);
		}
		assertEquals(70, p.get("perspectiveGradient"));
		p.key(Canvas.KEY_NUM3);
		assertEquals(86, p.get("perspectiveDepth"));
		for (int i = 0; i < 17; i++) {
			p.key(Canvas.KEY_NUM9);
		}
		assertEquals(70, p.get("perspectiveDepth"));
		p.key(Canvas.KEY_NUM0);
		assertEquals(false, p.get("animationEn"));
		p.key(Canvas.KEY_NUM5);
		assertEquals(true, p.get("trackWayEn"));
	}

	@Test
	public void walkingOutPastTheLastRingSolvesTheMaze() throws Exception {
		Phone p = Phone.start();
		TMap map = p.map();
		// Ring 23 is the demo maze's last of 24, so one step out with 2 solves it.
		map.setPosX(3);
		map.setPosY(23);
		p.key(Canvas.KEY_NUM2);
		assertTrue(map.getSolved());
		assertEquals(0xffd000, p.pixel(88, 35));	// the solved image
		int[] screen = p.screen();
		boolean text = false;
		for (int x = 0; x < 176; x++) {
			text |= screen[65 * 176 + x] == 0xff0000;	// "Solution time:"
		}
		assertTrue(text);
		String time = solutionTime(p);
		// The sleep is over a second, so a clock still running would change the shown seconds.
		Thread.sleep(1100);
		assertEquals("the clock stops at the solve", time, solutionTime(p));
		p.menu("Exit");
		// "Solution Time: 00:00:" is 21 characters, so substring(21) leaves only the seconds, for
		// example "03" gives 3. This holds only while the time is under a minute.
		assertEquals(Integer.valueOf(time.substring(21)), p.restart().get("solutionTime"));	// and so does the saved time
	}

	/**
	 * Opens Maze details, reads item 8 and closes it with Ok, so the canvas is current again for
	 * the next key.
	 */
	static String solutionTime(Phone p) {
		p.menu("Maze details");
		String time = MenuTest.text((Form) p.current(), 8);
		p.command("Ok");
		return time;
	}

	/**
	 * Joining x and y into one string makes a failure show both coordinates at once.
	 */
	static void assertPos(TMap map, int x, int y) {
		assertEquals(x + ":" + y, map.getPosX() + ":" + map.getPosY());
	}
}
