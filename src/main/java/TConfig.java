import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 配置类
 */
public class TConfig{
	public int index, offset;
	private String storeName;
	private RecordStore store;

	public static void bytesToChars(byte[] b, int offB, int n, char[] c, int offC) {
		for (int i = 0; i < n; i++) {
			c[i + offC] = (char) (((b[(i << 1) + offB] & 0xFF) << 8) | (b[(i << 1) + offB + 1] & 0xFF));
		}
	}

	public static int bytesToInt(byte[] b, int offB) {
		int n = 0;
		for (int i = 0; i < 4; i++) {
			n <<= 8;
			n |= (b[i + offB] & 0xFF);
		}
		return n;
	}

	public static void charsToBytes(byte[] b, int offB, char[] c, int offC, int n) {
		for (int i = 0; i < n; i++) {
			char ch = c[i + offC];
			b[(i << 1) + offB] = (byte) (0xFF & (ch >> 8));
			b[(i << 1) + offB + 1] = (byte) (0xFF & ch);
		}
	}

	public static void intToBytes(byte[] b, int offB, int n) {
		for (int i = 3; i >= 0; i--) {
			b[i + offB] = (byte) (0xFF & n);
			n >>= 8;
		}
	}

	public TConfig(String rsName) {
		storeName = rsName;
	}

	public void open() {
		try {
			store = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException rse) {
			System.out.println(rse.getMessage());
		}
	}

	public void setRecord(int id, boolean b) {
		try {
			byte[] data = new byte[1];
			if (b) data[0] = 1;
			else data[0] = 0;
			if (id < 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(id, data, 0, data.length);
			}
		} catch (RecordStoreException rse) {
		}
	}

	public void setRecord(int id, int n) {
		try {
			byte[] data = new byte[4];
			for (int i = 3; i >= 0; i--) {
				data[i] = (byte) (n & 0xFF);
				n >>= 8;
			}
			if (id < 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(id, data, 0, data.length);
			}
		} catch (RecordStoreException rse) {
		}
	}
	
	public void setRecord(int id, long l) {
		try {
			byte[] data = new byte[8];
			for (int i = 7; i >= 0; i--) {
				data[i] = (byte) (l & 0xFF);
				l >>= 8;
			}
			if (id < 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(id, data, 0, data.length);
			}
		} catch (RecordStoreException rse) {
		}
	}

	public void setRecord(int id, String str) {
		try {
			if (str == null) str = "\u0000";
			int len = str.length();
			byte[] data = new byte[len << 1];
			for (int i = 0; i < len; i++) {
				char ch = str.charAt(i);
				data[i << 1] = (byte) ((ch >> 8) & 0xFF);
				data[(i << 1) + 1] = (byte) (ch & 0xFF);
			}
			if (id < 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(id, data, 0, data.length);
			}
		} catch (RecordStoreException rse) {
		}
	}

	public void setRecord(int id, byte[] data) {
		try {
			if (data != null) {
				if (id < 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(id, data, 0, data.length);
				}
			}
		} catch (RecordStoreException rse) {
		}
	}

	public boolean getRecord(int id, boolean b) {
		try {
			byte[] data = store.getRecord(id);
			if (data == null || data.length < 1) {
				return b;
			} else {
				return data[0] == 1;
			}
		} catch (RecordStoreException rse) {
			return b;
		}
	}

	public int getRecord(int id, int n) {
		try {
			byte[] data = store.getRecord(id);
			if (data == null || data.length < 4) {
				return n;
			} else {
				int v = 0;
				for (int i = 0; i < 4; i++) {
					v <<= 8;
					v |= (data[i] & 0xFF);
				}
				return v;
			}
		} catch (RecordStoreException rse) {
			return n;
		}
	}
	
	public long getRecord(int id, long l) {
		try {
			byte[] data = store.getRecord(id);
			if (data == null || data.length < 8) {
				return l;
			} else {
				long v = 0;
				for (int i = 0; i < 8; i++) {
					v <<= 8;
					v |= (data[i] & 0xFF);
				}
				return v;
			}
		} catch (RecordStoreException rse) {
			return l;
		}
	}

	public String getRecord(int id, String str) {
		try {
			byte[] data = store.getRecord(id);
			if (data == null || data.length < 1) {
				return str;
			} else {
				int len = data.length >> 1;
				char[] c = new char[len];
				for (int i = 0; i < len; i++) {
					c[i] = (char) (((data[i << 1] & 0xFF) << 8) | (data[(i << 1) + 1] & 0xFF));
				}
				return new String(c);
			}
		} catch (RecordStoreException rse) {
			return str;
		}
	}

	public byte[] getRecord(int id, byte[] data) {
		try {
			return store.getRecord(id);
		} catch (RecordStoreException rse) {
		}
		return data;
	}

	public void delete() {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreException rse) {
			System.out.println(rse.getMessage());
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse.getMessage());
		}
	}
}
