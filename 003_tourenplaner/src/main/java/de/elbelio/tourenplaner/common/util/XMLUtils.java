package de.elbelio.tourenplaner.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads simple XML held in strings (the tour format): element contents are returned as raw text,
 * CDATA sections included.
 */
public class XMLUtils {

	/** one tag found while scanning: name, whether it closes, whether it is empty, its bounds */
	private static final class Tag {
		String name;
		boolean closing;
		boolean empty;
		int start;
		int end;
	}

	/**
	 * The next tag at or after pos, skipping comments, CDATA sections, processing instructions and
	 * declarations; null when there is none.
	 */
	private static Tag nextTag(String xml, int pos) {
		while (true) {
			int lt = xml.indexOf('<', pos);
			if (lt < 0)
				return null;
			if (xml.startsWith("<!--", lt)) {
				pos = skipPast(xml, lt, "-->");
			} else if (xml.startsWith("<![CDATA[", lt)) {
				pos = skipPast(xml, lt, "]]>");
			} else if (xml.startsWith("<?", lt)) {
				pos = skipPast(xml, lt, "?>");
			} else if (xml.startsWith("<!", lt)) {
				pos = skipPast(xml, lt, ">");
			} else {
				int gt = xml.indexOf('>', lt);
				if (gt < 0)
					return null;
				Tag tag = new Tag();
				tag.start = lt;
				tag.end = gt + 1;
				String inner = xml.substring(lt + 1, gt).trim();
				tag.closing = inner.startsWith("/");
				tag.empty = inner.endsWith("/");
				if (tag.closing)
					inner = inner.substring(1);
				if (tag.empty)
					inner = inner.substring(0, inner.length() - 1);
				int ws = 0;
				while (ws < inner.length() && !Character.isWhitespace(inner.charAt(ws)))
					ws++;
				tag.name = inner.substring(0, ws);
				return tag;
			}
			if (pos < 0)
				return null;
		}
	}

	private static int skipPast(String xml, int from, String end) {
		int idx = xml.indexOf(end, from);
		return idx < 0 ? -1 : idx + end.length();
	}

	/**
	 * The direct child elements of the xml text, in order, as {name, content} pairs.
	 */
	private static List<String[]> children(String xml) {
		List<String[]> rc = new ArrayList<>();
		if (xml == null)
			return rc;
		int pos = 0;
		Tag open;
		while ((open = nextTag(xml, pos)) != null) {
			if (open.closing) {
				pos = open.end;
				continue;
			}
			if (open.empty) {
				rc.add(new String[] { open.name, "" });
				pos = open.end;
				continue;
			}
			int depth = 1;
			int p = open.end;
			Tag t = null;
			while (depth > 0 && (t = nextTag(xml, p)) != null) {
				if (t.name.equals(open.name) && !t.empty)
					depth += t.closing ? -1 : 1;
				p = t.end;
			}
			if (depth > 0 || t == null) {
				rc.add(new String[] { open.name, xml.substring(open.end) });
				break;
			}
			rc.add(new String[] { open.name, xml.substring(open.end, t.start) });
			pos = t.end;
		}
		return rc;
	}

	/**
	 * @return the name of the first element at or after pos, null when there is none
	 */
	public static String getFirstTag(String xml, int pos) {
		if (xml == null)
			return null;
		Tag tag = nextTag(xml, pos);
		while (tag != null && tag.closing)
			tag = nextTag(xml, tag.end);
		return tag == null ? null : tag.name;
	}

	/**
	 * @return the content of the first element named tag at the top level of xml, or of the first
	 *         one nested deeper; null when there is none
	 */
	public static String getContent(String xml, String tag) {
		if (xml == null)
			return null;
		for (String[] child : children(xml)) {
			if (child[0].equals(tag))
				return child[1];
		}
		for (String[] child : children(xml)) {
			String inner = getContent(child[1], tag);
			if (inner != null)
				return inner;
		}
		return null;
	}

	/**
	 * @return the direct child elements of xml by name (a later one of the same name wins); empty
	 *         for null
	 */
	public static Map<String, String> getElementsAsHashmap(String xml) {
		Map<String, String> rc = new LinkedHashMap<>();
		for (String[] child : children(xml))
			rc.put(child[0], child[1]);
		return rc;
	}

	/**
	 * @return the contents of the direct child elements named tag, in order; empty for null
	 */
	public static List<String> getElementsAsList(String xml, String tag) {
		List<String> rc = new ArrayList<>();
		for (String[] child : children(xml)) {
			if (child[0].equals(tag))
				rc.add(child[1]);
		}
		return rc;
	}
}
