/*
 * Works the game's menu screens through Phone and reads its private fields to check them. The
 * tests cover the Options form and its Ok and Cancel commands, the way-drawing options counted in
 * screen pixels, the Maze details and About facts, saving on Exit and restoring on restart, and
 * Select maze loading another map file. Each test starts a fresh device with Phone.start, so no
 * state carries over except what the record store keeps between p and its restart.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	/**
	 * These are the labels of the demo maze's first five ChoiceGroups, in form order. The small
	 * maze's form drops two entries, which moves "Show Performance" to index 2.
	 */
	static final String[] OPTIONS = {"Animation", "Screen Rotate", "Show Right Way", "Track My Way", "Show Performance"};

	/**
	 * A cast failure, not an assertion, reports that item i is not a Gauge.
	 */
	static void assertGauge(Form f, int i, String label, int value, int max) {
		Gauge g = (Gauge) f.get(i);
		assertEquals(label, g.getLabel());
		assertEquals(value, g.getValue());
		assertEquals(max, g.getMaxValue());
	}

	static String text(Form f, int i) {
		StringItem s = (StringItem) f.get(i);
		// A null label counts as empty, so the expected strings match the label and text joined
		// together.
		return (s.getLabel() == null ? "" : s.getLabel()) + s.getText();
	}

	/** Pixels of the screen in one of these spot colours, as TSpot draws them on black. */
	static int spots(Phone p, int[] colors) {
		int n = 0;
		int[] rgb = p.screen();
		for (int i = 0; i < rgb.length; i++) {
			for (int j = 0; j < colors.length; j++) {
				if (rgb[i] == Phone.spotColor(colors[j])) {
					n++;
					// The break counts a pixel once even if two of the colours scale to the same
					// screen colour.
					break;
				}
			}
		}
		return n;
	}

	@Test
	public void optionsShowTheViewAndOkAppliesThemWhileCancelDoesNot() {
		Phone p = Phone.start();
		p.menu("Options");
		Form f = (Form) p.current();
		// There are eight items: the five check entries, then the three gauges at 5, 6 and 7.
		assertEquals(8, f.size());
		for (int i = 0; i < OPTIONS.length; i++) {
			assertEquals(OPTIONS[i], ((ChoiceGroup) f.get(i)).getString(0));
		}
		assertGauge(f, 5, "Gradient", 15, 30);
		assertGauge(f, 6, "Perspective", 15, 30);
		assertGauge(f, 7, "Depth", 2, 4);
		((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
		((Gauge) f.get(5)).setValue(0);
		// Cancel must drop both edits. Rotation stays off and the gradient stays at its start
		// value of 85, although the gauge was set to 0.
		p.command("Cancel");
		assertSame(p.get("canvas"), p.current());
		assertEquals(false, p.get("screenRotateEn"));
		assertEquals(85, p.get("perspectiveGradient"));

		p.menu("Options");
		f = (Form) p.current();
		for (int i = 0; i < OPTIONS.length; i++) {
			ChoiceGroup c = (ChoiceGroup) f.get(i);
			// Inverting each box turns Animation off and the other four on, since only Animation
			// starts selected.
			c.setSelectedIndex(0, !c.isSelected(0));
		}
		((Gauge) f.get(5)).setValue(0);
		((Gauge) f.get(6)).setValue(30);
		((Gauge) f.get(7)).setValue(4);
		p.command("Ok");
		assertSame(p.get("canvas"), p.current());
		assertEquals(false, p.get("animationEn"));
		assertEquals(true, p.get("screenRotateEn"));
		assertEquals(true, p.get("rightWayEn"));
		assertEquals(true, p.get("trackWayEn"));
		assertEquals(true, p.get("statusEn"));
		// Gradient 0 gives 70 and Perspective 30 gives 100, while the start value 85 showed as 15,
		// so each gauge step is one unit above 70. The Depth gauge at 4 gives 14, against 2 shown
		// for the start value.
		assertEquals(70, p.get("perspectiveGradient"));
		assertEquals(100, p.get("perspectiveDepth"));
		assertEquals(14, p.get("screenDepth"));
		// The screen is 176*220, so with rotation on the drawn width equals the screen's height.
		assertEquals(220, p.get("screenWidth"));	// redrawn turned
	}

	@Test
	public void wayOptionsDrawTheRightWayOrTheTrackWalked() {
		Phone p = Phone.start();
		TMapData demo = new TMapData();
		int[] right = demo.rightWayColors;
		int[] track = demo.trackWayColors;
		// Walking first leaves a track. Both way options start off, so neither colour set appears
		// on screen.
		p.key(Canvas.KEY_NUM2).key(Canvas.KEY_NUM2).key(Canvas.KEY_NUM4).key(Canvas.KEY_NUM4);
		assertEquals(0, spots(p, right));
		assertEquals(0, spots(p, track));
		p.menu("Options");
		((ChoiceGroup) ((Form) p.current()).get(2)).setSelectedIndex(0, true);
		p.command("Ok");
		assertTrue(spots(p, right) > 0);
		assertEquals(0, spots(p, track));
		p.menu("Options");
		((ChoiceGroup) ((Form) p.current()).get(2)).setSelectedIndex(0, false);
		((ChoiceGroup) ((Form) p.current()).get(3)).setSelectedIndex(0, true);
		p.command("Ok");
		assertEquals(0, spots(p, right));
		assertTrue(spots(p, track) > 0);
	}

	@Test
	public void mazeDetailsAndAboutShowTheirFacts() {
		Phone p = Phone.start();
		// Three steps leave the cursor at 1*2, the position the details show.
		p.key(Canvas.KEY_NUM2).key(Canvas.KEY_NUM2).key(Canvas.KEY_NUM4);
		p.menu("Maze details");
		Form f = (Form) p.current();
		String[] details = {"Name: Demo maze\n", "Author: Maze Author\n", "WWW: www.maze-maker.example\n",
				"Email: author@maze-maker.example\n", "Build Date: 10.05.2010\n", "Size: 24*24\n",
				"Position: 1*2\n", "Solution Progress: 8%\n"};
		for (int i = 0; i < details.length; i++) {
			assertEquals(details[i], text(f, i));
		}
		// The time is only checked to be under ten seconds, since the game has just started.
		assertTrue(text(f, 8).matches("Solution Time: 00:00:0\\d"));
		p.command("Ok");
		assertSame(p.get("canvas"), p.current());

		p.menu("About");
		f = (Form) p.current();
		assertEquals("Version: 1.0\n", text(f, 0));
		assertEquals("Author: Jane Doe\n", text(f, 1));
		assertEquals("WWW: www.maze-games.example\n", text(f, 2));
		assertTrue(text(f, 3).startsWith("Download free maze map editor"));
		p.command("Ok");
		assertSame(p.get("canvas"), p.current());
	}

	@Test
	public void exitSavesProgressAndTheNextStartRestoresIt() throws Exception {
		Phone p = Phone.start();
		p.key(Canvas.KEY_NUM2).key(Canvas.KEY_NUM2).key(Canvas.KEY_NUM4);
		// Key 1 raises the gradient to 86 and 9 lowers the depth to 84. Keys 5, 0 and # toggle the
		// track, animation and rotation, as the restored values below expect.
		p.key(Canvas.KEY_NUM1).key(Canvas.KEY_NUM9).key(Canvas.KEY_NUM5).key(Canvas.KEY_NUM0).key(Canvas.KEY_POUND);
		// Sleeping past a second makes the saved solutionTime at least 1.
		Thread.sleep(1100);
		p.menu("Exit");
		assertTrue(p.ended());
		// Exit writes 14 records to the "MazePipe" store.
		assertEquals(14, RecordStore.openRecordStore("MazePipe", false).getNumRecords());

		Phone q = p.restart();
		assertNotSame(p.midlet, q.midlet);
		assertEquals("/map01.bin", q.get("mapFileName"));
		assertEquals(86, q.get("perspectiveGradient"));
		assertEquals(84, q.get("perspectiveDepth"));
		assertEquals(12, q.get("screenDepth"));
		assertEquals(true, q.get("trackWayEn"));
		assertEquals(false, q.get("animationEn"));
		assertFalse("the logo stays", q.showsLogo());
		assertEquals(true, q.get("screenRotateEn"));
		assertEquals(false, q.get("rightWayEn"));
		assertEquals(false, q.get("statusEn"));
		assertTrue(((Integer) q.get("solutionTime")).intValue() >= 1);
		TMazeMidletTest.assertPos(q.map(), 1, 2);
		byte[] track = q.map().getTrackWay();	// walked: 0:1, then 0:2 and 1:2
		assertEquals(1, track[3]);
		assertEquals(3, track[6]);

		// Rotation was restored, so key 6 now walks out from ring 2 to ring 3.
		q.key(Canvas.KEY_NUM6);	// turned, 6 walks one ring out
		q.menu("Exit");
		// A second Exit still leaves 14 records, so saving rewrites the records instead of adding
		// to them.
		assertEquals(14, RecordStore.openRecordStore("MazePipe", false).getNumRecords());
		TMazeMidletTest.assertPos(q.restart().map(), 1, 3);
	}

	@Test
	public void selectMazeListsTheMazeFilesAndLoadsTheChosenOne() {
		Phone p = Phone.start();
		p.key(Canvas.KEY_NUM2);
		p.menu("Select maze");
		List list = (List) p.current();
		assertEquals(2, list.size());
		// Each entry reads "width*depth - name", and choose matches on that prefix.
		assertEquals("24*24 - Demo maze", list.getString(0));
		assertEquals("16*10 - Small pipe", list.getString(1));
		p.command("Cancel");
		assertSame(p.get("canvas"), p.current());
		assertEquals("Demo maze", ((TMapData) p.get("mapData")).name);
		// Cancel keeps the demo maze and the step already walked.
		TMazeMidletTest.assertPos(p.map(), 0, 1);

		p.menu("Select maze").choose("16*10");
		assertSame(p.get("canvas"), p.current());
		assertEquals("/map02.bin", p.get("mapFileName"));
		// Over 100 pixels in the new maze's wall colours show the canvas was redrawn with it.
		assertTrue(spots(p, ((TMapData) p.get("mapData")).wallColors) > 100);	// the small maze's walls
		p.menu("Maze details");
		Form f = (Form) p.current();
		assertEquals("Name: Small pipe\n", text(f, 0));
		assertEquals("Size: 16*10\n", text(f, 5));
		// The loaded maze starts at 0*0 rather than at the demo's position.
		assertEquals("Position: 0*0\n", text(f, 6));
		p.command("Ok");
		p.menu("Options");
		f = (Form) p.current();
		// This maze's form has two items fewer, and "Show Performance" moves from index 4 to 2.
		assertEquals(6, f.size());
		assertEquals("Show Performance", ((ChoiceGroup) f.get(2)).getString(0));
		p.command("Cancel");
		p.key(Canvas.KEY_NUM5);
		// Key 5 no longer turns the track on with this maze loaded.
		assertEquals(false, p.get("trackWayEn"));
	}
}
