/*
 * Checks TMapData's file handling. load must reject a wrong header or a newer version, save then
 * load must give back every field, and both shipped map resources must load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TMapDataTest {
	/**
	 * Returns null when loading succeeds, otherwise the exception's message.
	 */
	static String loadError(byte[] file) {
		try {
			new TMapData().load(new DataInputStream(new ByteArrayInputStream(file)));
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void loadRefusesAWrongHeaderAndANewerVersion() {
		// The wrong magic fails on format even though the version byte is 3. The right magic with
		// version 4 fails on version.
		assertEquals("Wrong file format", loadError(new byte[] {'m', 'a', 'z', 'x', 3}));
		assertEquals("Unsupported file version", loadError(new byte[] {'m', 'a', 'z', 'e', 4}));
	}

	/**
	 * Writes the maze with save into memory and loads those bytes into a fresh TMapData, so every
	 * field read back comes from the file.
	 */
	static TMapData roundTrip(TMapData m) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.save(new DataOutputStream(out));
		TMapData back = new TMapData();
		back.load(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
		return back;
	}

	@Test
	public void saveAndLoadGiveBackTheMaze() throws Exception {
		TMapData m = new TMapData();
		m.width = 5;
		m.depth = 3;
		m.startCircle = 1;
		m.startFrame = 2;
		m.screenDepthMax = 9;
		m.screenDepthMin = 5;
		m.perspectiveGradientMax = 90;
		m.perspectiveGradientMin = 60;
		m.perspectiveDepthMax = 95;
		m.perspectiveDepthMin = 65;
		m.flags = TMapData.RIGHT_WAY_EN;
		// Some cells use bits above the low two (8 to 11), and with RIGHT_WAY_EN set these must
		// survive the round trip unchanged.
		m.data = new byte[][] {{8, 9, 10, 11, 0}, {1, 2, 3, 0, 9}, {2, 2, 8, 1, 3}};
		m.wallColors = new int[] {0x0b00ffff, 0x0500ff00};
		m.cursorColors = new int[] {0x0fff0000};
		m.rightWayColors = new int[] {0x0b0000ff, 0x09000080, 0x07000040};
		m.trackWayColors = new int[] {0x0bffffff};
		m.name = "Ring";
		m.author = "Jane Doe";
		m.www = "www.maze-games.example";
		m.email = "jane@maze-games.example";
		m.date = "01.12.2026";
		TMapData back = roundTrip(m);
		assertArrayEquals(new int[] {5, 3, 1, 2, 9, 5, 90, 60, 95, 65, 1}, new int[] {back.width, back.depth,
				back.startCircle, back.startFrame, back.screenDepthMax, back.screenDepthMin,
				back.perspectiveGradientMax, back.perspectiveGradientMin, back.perspectiveDepthMax,
				back.perspectiveDepthMin, back.flags});
		assertEquals("Ring Jane Doe www.maze-games.example jane@maze-games.example 01.12.2026",
				back.name + " " + back.author + " " + back.www + " " + back.email + " " + back.date);
		assertArrayEquals(m.data, back.data);
		assertArrayEquals(m.wallColors, back.wallColors);
		assertArrayEquals(m.cursorColors, back.cursorColors);
		assertArrayEquals(m.rightWayColors, back.rightWayColors);
		assertArrayEquals(m.trackWayColors, back.trackWayColors);

		m.flags = 0;	// without the right way flag the file keeps only the walls
		// Each cell keeps only its low two bits, for example 9 (binary 1001) becomes 1 and 10
		// becomes 2, while values 0 to 3 are unchanged.
		assertArrayEquals(new byte[][] {{0, 1, 2, 3, 0}, {1, 2, 3, 0, 1}, {2, 2, 0, 1, 3}}, roundTrip(m).data);
	}

	@Test
	public void bothShippedMazesLoad() throws Exception {
		TMapData demo = new TMapData();
		demo.load(new DataInputStream(getClass().getResourceAsStream("/map01.bin")));
		assertEquals("Demo maze", demo.name);
		// map01.bin holds the same grid the TMapData constructor builds, and the menu tests rely
		// on this as the demo maze.
		assertArrayEquals(new TMapData().data, demo.data);
		TMapData small = new TMapData();
		small.load(new DataInputStream(getClass().getResourceAsStream("/map02.bin")));
		// The small maze has flags 0 and a 16*10 grid, the size the Select maze list shows.
		assertEquals("16*10 Small pipe 0", small.width + "*" + small.depth + " " + small.name + " " + small.flags);
	}
}
