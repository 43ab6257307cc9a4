import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TMapTest {
	@BeforeClass
	public static void device() {
		Phone.boot();	// TMap's spots are MIDP images
	}

	/** Three rings of four frames; the cursor stands on ring 2, frame 1 of the screen. */
	static TMap map(int x, int y) {
		return map(x, y, 1);
	}

	static TMap map(int x, int y, int startFrame) {
		TMapData d = new TMapData();
		d.width = 4;
		d.depth = 3;
		d.startCircle = 2;
		d.startFrame = startFrame;
		d.data = new byte[][] {
			{2, 0, 0, 1},	// inner edge walled at frame 0; a wall between frames 3 and 0
			{2, 1, 0, 0},	// a wall between rings 0 and 1 at frame 0; a wall between frames 1 and 2
			{0, 0, 0, 0}
		};
		TMap map = new TMap();
		map.setMap(d);
		// x is the frame and y is the ring.
		map.setPosX(x);
		map.setPosY(y);
		return map;
	}

	@Test
	public void wallsBlockMovesAndFramesWrapRoundTheRing() {
		TMap map = map(0, 0);
		assertFalse(map.moveDown());	// the inner edge's wall
		// The wall between rings 0 and 1 at frame 0.
		assertFalse(map.moveUp());
		assertFalse(map.moveRight());	// the wall between frames 3 and 0, across the wrap
		// Left raises the frame number and right lowers it.
		assertTrue(map.moveLeft());
		assertTrue(map.moveUp());
		// The wall between frames 1 and 2 on ring 1.
		assertFalse(map.moveLeft());
		assertTrue(map.moveDown());
		assertTrue(map.moveUp());
		assertTrue(map.moveRight());
		assertTrue(map.moveRight());
		assertEquals(3, map.getPosX());	// frame 0 wraps to the last frame
		assertTrue(map.moveLeft());
		assertEquals(0, map.getPosX());	// and the last frame to frame 0
		assertEquals(1, map.getPosY());
	}

	@Test
	public void walkingOutOfTheLastRingSolvesAndEndsTheWalk() {
		TMap map = map(2, 2);
		assertFalse(map.getSolved());
		assertTrue(map.moveUp());
		assertTrue(map.getSolved());
		// Ring 3 is one past the last ring, and from there no move succeeds.
		assertEquals(3, map.getPosY());
		assertFalse(map.moveUp());
		assertFalse(map.moveDown());
	}

	@Test
	public void aCursorOnTheFirstFrameIsDrawnInThatFrame() {
		TMap map = map(0, 0, 0);	// frame 0 is the quarter from the top round to the right
		map.setScreen(176, 208, 10, 10, 10, 10);
		map.setView(85, 85, 12);
		map.prepare();
		map.draw();
		// Read by reflection, as TMap has no getter for it.
		int centerY = ((Integer) Phone.get(map, "screenCenterY")).intValue();
		// Right of the 176-pixel screen's middle and above its centre.
		assertTrue(map.getScreenPosX() > 88);
		assertTrue(map.getScreenPosY() < centerY);
	}
}
