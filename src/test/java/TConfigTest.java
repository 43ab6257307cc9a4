/*
 * Checks that TConfig writes typed values to a record store and reads them back, with each
 * getter's default when a record is missing. It also checks that its int and char byte conversions
 * invert each other.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TConfigTest {
	@BeforeClass
	public static void device() {
		Phone.boot();	// the record store is the host's
	}

	@Test
	public void typedRecordsReadBackAsWrittenOrTheDefault() {
		TConfig config = new TConfig("TConfigTest");
		config.open();
		// Id -1 appends, so the five writes land on ids 1 to 5, and record 1 is then overwritten
		// with false.
		config.setRecord(-1, true);
		config.setRecord(-1, -123456789);
		config.setRecord(-1, 0x123456789abcdefL);
		config.setRecord(-1, "Demo maze");
		config.setRecord(-1, new byte[] {1, 2, 3});
		config.setRecord(1, false);
		assertEquals(false, config.getRecord(1, true));
		assertEquals(-123456789, config.getRecord(2, 0));
		assertEquals(0x123456789abcdefL, config.getRecord(3, 0L));
		assertEquals("Demo maze", config.getRecord(4, ""));
		assertArrayEquals(new byte[] {1, 2, 3}, config.getRecord(5, (byte[]) null));
		// Record 6 was never written, so each getter returns the default it was given.
		assertEquals(true, config.getRecord(6, true));
		assertEquals(7, config.getRecord(6, 7));
		assertEquals(7L, config.getRecord(6, 7L));
		assertEquals("none", config.getRecord(6, "none"));
		assertNull(config.getRecord(6, (byte[]) null));
		config.close();
		config.delete();
	}

	@Test
	public void byteConversionsGiveBackWhatTheyWereGiven() {
		byte[] b = new byte[6];
		// Offset 1 checks the conversions at an offset other than 0, and the four int bytes fit in
		// b[1..4].
		TConfig.intToBytes(b, 1, 0x80ff0102);
		assertEquals(0x80ff0102, TConfig.bytesToInt(b, 1));
		char[] c = {'x', '\u00e9', '\u4e2d'};
		// The three chars fit in the six bytes of b.
		TConfig.charsToBytes(b, 0, c, 0, 3);
		char[] back = new char[4];
		TConfig.bytesToChars(b, 0, 3, back, 1);
		assertEquals("x\u00e9\u4e2d", new String(back, 1, 3));
	}
}
