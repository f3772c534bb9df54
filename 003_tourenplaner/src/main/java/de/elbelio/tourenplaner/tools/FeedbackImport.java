/*
 * Reads a server log line by line and inserts each non-blank line as one FeedbackInfos row through
 * a single prepared statement. A bad line is reported and skipped without stopping the import, but
 * it makes the result false. A failure to open the file or prepare the statement returns false at
 * once.
 */
package de.elbelio.tourenplaner.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Uebernimmt das Protokoll des Feedback-Servers in die Tabelle FeedbackInfos (State 'N'). Je
 * Zeile ein empfangenes Feedback: "&lt;yyyy-MM-dd HH-mm-ss&gt;TAB&lt;Query&gt;", die Query wie vom
 * Client gesendet (OBJECTTYPE=..&amp;ID=..&amp;MODE=..&amp;VAL=..&amp;QID=..).
 */
public class FeedbackImport {

	/**
	 * @return true, wenn alle Zeilen uebernommen wurden
	 */
	public static boolean doImport(String filename, Connection con) {
		boolean rc = true;
		// Taken once, so every row of one import shares the same DateReceived; it also stands in
		// as the sent date for lines without a timestamp.
		String received = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
				PreparedStatement pstmt = con.prepareStatement("INSERT INTO FeedbackInfos (Type, Subtype, ObjektID, ValueString, ValueLong, "
						+ "ValueDouble, DateSent, DateReceived, Author, CommentAuthor, State) Values (?, ?, ?, ?, 0, 0, ?, ?, ?, '', 'N')")) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					int tab = line.indexOf('\t');
					Map<String, String> params = new HashMap<>();
					// Without a tab, indexOf yields -1 and the whole line is parsed as the query.
					// A tab at position 0 likewise means no timestamp, and in both cases DateSent
					// gets the received time.
					for (String pair : line.substring(tab + 1).split("&")) {
						int eq = pair.indexOf('=');
						// Pairs without a name or without '=' are ignored, and a repeated name
						// keeps its last value.
						if (eq > 0) {
							params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
						}
					}
					pstmt.setString(1, params.get("OBJECTTYPE"));
					pstmt.setString(2, params.get("MODE"));
					// A missing or non-numeric ID throws here, which rejects the line.
					pstmt.setInt(3, Integer.parseInt(params.get("ID")));
					pstmt.setString(4, params.get("VAL"));
					pstmt.setString(5, tab > 0 ? line.substring(0, tab) : received);
					pstmt.setString(6, received);
					String qid = params.get("QID");
					// QID goes into the Author column. An absent or empty QID stores 0; otherwise
					// the value is parsed as long and narrowed to int.
					pstmt.setInt(7, qid == null || qid.isEmpty() ? 0 : (int) Long.parseLong(qid));
					pstmt.executeUpdate();
				} catch (Exception e) {
					System.out.println("Feedback-Zeile nicht uebernommen: " + line);
					e.printStackTrace();
					rc = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return rc;
	}
}
