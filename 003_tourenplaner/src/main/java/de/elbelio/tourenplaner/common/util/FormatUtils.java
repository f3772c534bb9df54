package de.elbelio.tourenplaner.common.util;

import java.text.DecimalFormat;

public class FormatUtils {

    /**
     * At least two digits with grouping, so 5 gives "05" and 1234 hours gives "1,234" (the
     * separator depends on the locale).
     */
    private static final DecimalFormat fmtTime = new DecimalFormat("#,#00");

    /**
     * Wandelt Html-Codierungen (derzeit nur &amp;apos;) wieder in die entsprechenden Zeichen zurück
     * @param in Quellstring
     * @return String mit decodierten Zeichen
     */
    public static String decodeHTMLCodes(String in) {
        if (in == null)
            return null;
        String rc = in;

        // replaceAll treats its pattern as a regex, but "&apos;" contains no regex metacharacters.
        if (rc.indexOf("&apos;") >= 0) {
            rc = rc.replaceAll("&apos;", "'");
        }

        return rc;
    }

    /**
     * Normalisiert einen Namen: Kleinschreibung, Umlaute und Akzente ersetzt, Sonderzeichen entfernt
     * @param in Name
     * @return normalisierter Name
     */
    public static String normalizeName(String in) {
        in = FormatUtils.decodeHTMLCodes(in).toLowerCase();

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);

            switch (ch) {

                case 'ä':
                case 'æ':
                    sb.append("ae");
                    break;

                case 'ö':
                    sb.append("oe");
                    break;

                case 'ü':
                    sb.append("ue");
                    break;

                case 'š':
                case 'Š':
                    sb.append('s');
                    break;

                case 'ß':
                    sb.append("ss");
                    break;

                case 'č':
                case 'ç':
                    sb.append('c');
                    break;

                case 'è':
                case 'é':
                case 'ê':
                case 'ë':
                    sb.append('e');
                    break;

                case 'ì':
                case 'í':
                case 'î':
                case 'ï':
                    sb.append('i');
                    break;

                case 'ñ':
                    sb.append('n');
                    break;

                case 'ò':
                case 'ó':
                case 'ô':
                case 'õ':
                case 'ø':
                    sb.append('o');
                    break;

                case 'ù':
                case 'ú':
                case 'û':
                    sb.append('u');
                    break;

                case 'à':
                case 'á':
                case 'â':
                case 'ã':
                case 'å':
                    sb.append('a');
                    break;

                case 'ý':
                case 'ÿ':
                    sb.append('y');
                    break;

                case '.':
                case '\'':
                    sb.append(ch);
                    break;

                // Hyphens become spaces, so "Col-du" matches "Col du".
                case '-':
                    sb.append(' ');
                    break;

                case '(':
                case ')':
                case '´':
                    // mal weglassen
                    break;

                // Letters and digits with no mapping above are kept unchanged. Whitespace becomes
                // a plain space, and every other character is dropped.
                default:
                    if (Character.isLetterOrDigit(ch)) {
                        sb.append(ch);
                        break;
                    }
                    if (Character.isWhitespace(ch)) {
                        sb.append(' ');
                    }

            }
        }
        return sb.toString();
    }

    /**
     * Formatiert eine Zeitdauer als Text (Stunden:Minuten[:Sekunden])
     * @param seconds Zeit in Sekunden
     * @param showSeconds Sekunden mit ausgeben
     * @return Zeit als Text
     */
    public static String formatTime(double seconds, boolean showSeconds) {

        StringBuffer sb = new StringBuffer();

        // Works by truncation, so fractions of a second are lost. Example: 3725.9 s gives
        // 01:02:05.
        int hours = (int)(seconds / 3600);
        seconds = seconds - hours * 3600.0;
        int minutes = (int)(seconds / 60);
        seconds = seconds - minutes * 60.0;

        sb.append(fmtTime.format(hours));
        sb.append(":");
        sb.append(fmtTime.format(minutes));
        if (showSeconds) {
            sb.append(":");
            sb.append(fmtTime.format((int)(seconds)));
        }

        return sb.toString();
    }

    /**
     * Nimmt einen String und wandelt diesen in ein wohlgeformtes XML um per CDATA
     * @param in Orginal String
     * @return	XML-ready String
     */
    public static String toStringAsCDATA(String in) {
        StringBuffer sbRes = new StringBuffer();

        if (in == null)
            in = "";

        // Null and empty input both give "" without any CDATA wrapper.
        if ("".equals(in))
            return in;

        // Input that already contains a CDATA marker anywhere is returned unchanged, which keeps
        // repeated calls from double-wrapping.
        if (in.indexOf("<![CDATA[") == -1) {
            sbRes.append("<![CDATA[");
            sbRes.append(in.replace("]]>", "]]]]><![CDATA[>"));
            sbRes.append("]]>");
            return sbRes.toString();
        }
        else {
            return in;
        }
    }

    /**
     * Nimmt einen String und wandelt diesen aus einem XML zurück in einen String
     * @param in Orginal String
     * @return	de-XML-ed String
     */
    public static String toStringFromCDATA(String in) {

        if (in == null)
            return in;

        if (in.indexOf("<![CDATA[") == -1) {
            return in;
        }

        // Everything before the first CDATA start is discarded, and everything from the first
        // "]]>" on. Without a closing marker, the rest is kept.
        int idx = in.indexOf("<![CDATA[");
        in = in.substring(idx + "<![CDATA[".length());

        idx = in.indexOf("]]>");
        if (idx >= 0)
            in = in.substring(0, idx);

        return in;
    }

}
