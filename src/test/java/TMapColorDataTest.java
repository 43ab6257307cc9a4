/*
 * Checks the wall and cursor spots of the default colour scheme, how a spot merges with pixels
 * already drawn, and loading a scheme from a stream. TSpot needs MIDP images, so the class boots a
 * device first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import org.junit.BeforeClass;
import org.junit.Test;

public class TMapColorDataTest {
	@BeforeClass
	public static void device() {
		Phone.boot();	// TSpot's images are MIDP images
	}

	/** Draws the spot on black and checks that it fills a size*size square in the colour, as TSpot scales it. */
	static void assertSpot(TSpot spot, int size, int color) {
		int[] dst = new int[16 * 16];
		// A pixel counts as painted only when it is no longer 0, so the buffer must start black.
		spot.draw(dst, 16, 8);
		int painted = 0;
		for (int i = 0; i < dst.length; i++) {
			if (dst[i] != 0) {
				assertEquals(Phone.spotColor(color), dst[i]);
				painted++;
			}
		}
		assertEquals(size, spot.getSize());
		// Every non-zero pixel must be the scaled colour, and there must be size*size of them, so
		// a spot is a solid square. For example spotColor(0xff0000) is 0xfe0000, because
		// 255*255>>8 = 254.
		assertEquals(size * size, painted);
	}

	@Test
	public void defaultSchemeDrawsItsSpotsInItsColours() {
		TMapColorData scheme = new TMapColorData();
		TSpot[] walls = scheme.getWallSpots();
		int[] wallSizes = {11, 11, 9, 9, 9, 7, 7, 7, 7, 5};
		// Sizes step down from 11 to 5, and the yellow dims by 8 in red and green at each step.
		int[] wallColors = {0xffff00, 0xf8f800, 0xf0f000, 0xe8e800, 0xe0e000, 0xd8d800, 0xd0d000, 0xc8c800, 0xc0c000, 0xb8b800};
		assertEquals(10, walls.length);
		for (int i = 0; i < walls.length; i++) {
			assertSpot(walls[i], wallSizes[i], wallColors[i]);
		}
		TSpot[] cursor = scheme.getCursorSpots();
		assertEquals(4, cursor.length);
		assertSpot(cursor[0], 15, 0xff0000);
		assertSpot(cursor[1], 13, 0xc04040);
		assertSpot(cursor[2], 11, 0x808080);
		assertSpot(cursor[3], 13, 0xc04040);
	}

	@Test
	public void aSpotKeepsTheBrighterOfEachChannel() {
		TSpot spot = new TSpot(5, 0x20c040);
		int[] dst = new int[8 * 8];
		dst[3 * 8 + 4] = 0xff80403f;	// within the spot: brighter red and alpha, darker green, equal blue
		dst[3 * 8 + 3] = 0x40f080;	// brighter in every channel
		spot.draw(dst, 8, 2 * 8 + 4);
		int c = Phone.spotColor(0x20c040);
		// c is 0x1fbf3f, since green 0xc0*255>>8 = 191 = 0xbf. Taking each channel's maximum keeps
		// red 0x80 and alpha 0xff from the pixel, green 0xbf from c, and blue 0x3f from either.
		assertEquals(0xff80003f | c & 0xff00, dst[3 * 8 + 4]);
		assertEquals(0x40f080, dst[3 * 8 + 3]);
		// A black pixel under the spot simply takes c.
		assertEquals(c, dst[3 * 8 + 5]);
	}

	@Test
	public void loadTakesEveryColourWithItsSpotSizeAndFailsOnAShortFile() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The stream holds the wall and cursor counts as single bytes, then the colours as ints in
		// that order.
		out.write(12);
		out.write(5);
		for (int i = 0; i < 12; i++) {
			out.writeInt(0x0b000000 | i * 0x10);	// as in a map file: the spot size in the top byte
		}
		for (int i = 0; i < 5; i++) {
			out.writeInt(0x07000000 | 0x800000 + i);
		}
		TMapColorData scheme = new TMapColorData();
		scheme.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		TSpot[] walls = scheme.getWallSpots();
		assertEquals(12, walls.length);
		// Wall 11 is 11*0x10 = 0xb0, with spot size 0x0b = 11 taken from the top byte.
		assertSpot(walls[11], 11, 0xb0);
		TSpot[] cursor = scheme.getCursorSpots();
		assertEquals(5, cursor.length);
		assertSpot(cursor[4], 7, 0x800004);

		try {
			// An empty stream must throw EOFException instead of leaving a partial scheme.
			new TMapColorData().load(new DataInputStream(new ByteArrayInputStream(new byte[0])));
			fail("a file that ends early loads");
		} catch (EOFException e) {
		}
	}
}
