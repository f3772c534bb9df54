/*
 * Reads a whole FIT file into memory, checks its header and walks the messages once. Definition
 * messages are stored per local type in a 16-slot table. Each data message is decoded with the
 * definition last stored for its local type. Only record messages yield points, which are passed
 * to addPath as one path named after the file.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Importfilter fuer Garmin FIT-Dateien (*.fit): liest die record-Nachrichten (globale Nummer 20)
 * mit position_lat/position_long (Feld 0/1, Semicircles) und altitude (Feld 2) bzw.
 * enhanced_altitude (Feld 78, je Skalierung 5, Offset 500 m) und liefert sie als einen Weg.
 */
public class FITDecoder extends GPSImport {
	private static final int MESG_RECORD = 20;
	/**
	 * 2^31 semicircles equal 180 degrees, so 2^30 semicircles become 90.0.
	 */
	private static final double SEMICIRCLES_TO_DEGREES = 180.0 / 2147483648.0;

	/** Definition einer lokalen Nachrichtenart */
	private static class Definition {
		boolean bigEndian;
		int globalNum;
		int[] fieldNum;
		int[] fieldSize;
		int devDataSize;
	}

	@Override
	protected void readFile() throws Exception {
		byte[] data;
		File file = new File(filename);
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			data = new byte[(int) file.length()];
			in.readFully(data);
		}
		// A FIT header carries the text ".FIT" at bytes 8 to 11; files shorter than 12 bytes are
		// rejected before those bytes are read.
		if (data.length < 12 || data[8] != '.' || data[9] != 'F' || data[10] != 'I' || data[11] != 'T') {
			throw new IOException("keine FIT-Datei: " + filename);
		}
		int headerSize = data[0] & 0xff;
		long dataSize = u32(data, 4, false);
		// Stops at the declared end of data so the trailing file CRC is not parsed as messages.
		// For example, header 14 and data size 1000 give end 1014, capped by the real file length.
		int end = (int) Math.min(data.length, headerSize + dataSize);
		Definition[] definitions = new Definition[16];
		List<Position3D> points = new ArrayList<>();

		int pos = headerSize;
		while (pos < end) {
			int header = data[pos++] & 0xff;
			int local;
			if ((header & 0x80) != 0) {
				// compressed timestamp header: Datensatz der lokalen Art in Bit 5-6
				local = (header >> 5) & 0x03;
			} else if ((header & 0x40) != 0) {
				local = header & 0x0f;
				Definition def = new Definition();
				// Layout after the header byte: reserved, architecture (1 = big endian), global
				// number in two bytes, then field count; hence pos += 5.
				def.bigEndian = data[pos + 1] == 1;
				def.globalNum = u16(data, pos + 2, def.bigEndian);
				int count = data[pos + 4] & 0xff;
				pos += 5;
				def.fieldNum = new int[count];
				def.fieldSize = new int[count];
				for (int i = 0; i < count; i++) {
					def.fieldNum[i] = data[pos] & 0xff;
					def.fieldSize[i] = data[pos + 1] & 0xff;
					// Each field definition is three bytes (number, size, base type), and the
					// developer field definitions below have the same width.
					pos += 3;
				}
				if ((header & 0x20) != 0) {
					int devCount = data[pos++] & 0xff;
					for (int i = 0; i < devCount; i++) {
						def.devDataSize += data[pos + 1] & 0xff;
						pos += 3;
					}
				}
				definitions[local] = def;
				continue;
			} else {
				local = header & 0x0f;
			}
			Definition def = definitions[local];
			if (def == null) {
				throw new IOException("Datensatz ohne Definition an Position " + (pos - 1));
			}
			Long lat = null;
			Long lon = null;
			Double alt = null;
			for (int i = 0; i < def.fieldNum.length; i++) {
				if (def.globalNum == MESG_RECORD) {
					int num = def.fieldNum[i];
					if ((num == 0 || num == 1) && def.fieldSize[i] == 4) {
						// The int cast makes the value signed, so southern and western positions
						// come out negative; 0x7fffffff marks an invalid coordinate.
						long v = (int) u32(data, pos, def.bigEndian);
						if (v != 0x7fffffffL) {
							if (num == 0) {
								lat = v;
							} else {
								lon = v;
							}
						}
					} else if (num == 2 && def.fieldSize[i] == 2 && alt == null) {
						int v = u16(data, pos, def.bigEndian);
						if (v != 0xffff) {
							// Raw 4000 gives 4000 / 5 - 500 = 300 m.
							alt = v / 5.0 - 500.0;
						}
					} else if (num == 78 && def.fieldSize[i] == 4) {
						long v = u32(data, pos, def.bigEndian);
						if (v != 0xffffffffL) {
							alt = v / 5.0 - 500.0;
						}
					}
				}
				// Every field is stepped over, decoded or not, so the offset stays aligned with
				// the next field.
				pos += def.fieldSize[i];
			}
			pos += def.devDataSize;
			if (lat != null && lon != null) {
				points.add(new Position3D(lon * SEMICIRCLES_TO_DEGREES, lat * SEMICIRCLES_TO_DEGREES, alt == null ? 0.0 : alt));
			}
		}
		addPath(points, file.getName());
	}

	private static int u16(byte[] b, int pos, boolean bigEndian) {
		return bigEndian ? ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff) : ((b[pos + 1] & 0xff) << 8) | (b[pos] & 0xff);
	}

	private static long u32(byte[] b, int pos, boolean bigEndian) {
		long rc = 0;
		for (int i = 0; i < 4; i++) {
			int idx = bigEndian ? pos + i : pos + 3 - i;
			rc = (rc << 8) | (b[idx] & 0xff);
		}
		return rc;
	}
}
