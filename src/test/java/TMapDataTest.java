import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class TMapDataTest {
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
		assertEquals("Wrong file format", loadError(new byte[] {'m', 'a', 'z', 'x', 3}));
		assertEquals("Unsupported file version", loadError(new byte[] {'m', 'a', 'z', 'e', 4}));
	}
}
