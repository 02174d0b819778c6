/*
 * Stand-in for the phone's record store (outside code): each store keeps its records in one file
 * under the folder named by the system property "rms.dir" (default: .rms in the user's home).
 * Only the members the game's save calls. Record ids start at 1.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordStore {
	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file) {
		this.file = file;
	}

	private static File fileOf(String name) {
		String dir = System.getProperty("rms.dir", System.getProperty("user.home") + File.separator + ".rms");
		return new File(dir, name + ".rms");
	}

	public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
		RecordStore rs = new RecordStore(fileOf(name));
		if (!rs.file.exists()) {
			if (!create)
				throw new RecordStoreException("no record store " + name);
			return rs;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
			try {
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					rs.records.add(b);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		return rs;
	}

	public static void deleteRecordStore(String name) throws RecordStoreException {
		File f = fileOf(name);
		// A missing store is skipped here without error, unlike MIDP, which throws
		// RecordStoreNotFoundException.
		if (f.exists() && !f.delete())
			throw new RecordStoreException("can't delete " + name);
	}

	public int getNumRecords() {
		return records.size();
	}

	public byte[] getRecord(int id) throws RecordStoreException {
		if (id < 1 || id > records.size())
			throw new RecordStoreException("no record " + id);
		return records.get(id - 1).clone();
	}

	public int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		records.add(copy(data, offset, length));
		write();
		return records.size();
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
		if (id < 1 || id > records.size())
			throw new RecordStoreException("no record " + id);
		records.set(id - 1, copy(data, offset, length));
		write();
	}

	/**
	 * Empty body here, so the store stays usable after closing, unlike MIDP.
	 */
	public void closeRecordStore() {
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] b = new byte[length];
		System.arraycopy(data, offset, b, 0, length);
		return b;
	}

	private void write() throws RecordStoreException {
		try {
			file.getParentFile().mkdirs();
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeInt(records.size());
				for (int i = 0; i < records.size(); i++) {
					out.writeInt(records.get(i).length);
					out.write(records.get(i));
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}
}
