package cb.jdynamite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the JDynamiTe template engine (no registry serves it), with only the members the
 * print package calls. Template syntax: {NAME} is a variable; a dynamic block is written
 * <!-- BEGIN DYNAMIC : name --> ... <!-- END DYNAMIC : name -->. parseDynElem(name) appends one
 * copy of the block filled with the current values; parse() fills the whole document, each block
 * standing for the copies appended so far (none: empty). Variables never set become empty.
 */
public class JDynamiTe {
    private static final Pattern BLOCK = Pattern.compile(
        "<!--\\s*BEGIN DYNAMIC\\s*:\\s*([\\w.\\-]+)\\s*-->(.*?)<!--\\s*END DYNAMIC\\s*:\\s*\\1\\s*-->", Pattern.DOTALL);
    private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.\\-]+)\\}");

    private String template = "";
    /** block bodies, by name, with inner blocks replaced by a marker */
    private Map<String, String> blocks = new HashMap<String, String>();
    private Map<String, StringBuilder> blockResults = new HashMap<String, StringBuilder>();
    private Map<String, String> variables = new LinkedHashMap<String, String>();
    private Map<String, String> values = new HashMap<String, String>();
    private String result = "";

    public JDynamiTe() {
    }

    public void setInput(InputStream in) throws IOException {
        if (in == null)
            throw new IOException("template not found");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n != -1; n = in.read(buf))
            out.write(buf, 0, n);
        in.close();
        template = extractBlocks(out.toString("UTF-8"));
        collectVariables(template);
        for (String body : blocks.values())
            collectVariables(body);
    }

    /** Replaces each outermost block by a marker {#name}, keeping its body (done inside out). */
    private String extractBlocks(String text) {
        Matcher m = BLOCK.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            blocks.put(name, extractBlocks(m.group(2)));
            blockResults.put(name, new StringBuilder());
            m.appendReplacement(sb, Matcher.quoteReplacement("{#" + name + "}"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private void collectVariables(String text) {
        Matcher m = VARIABLE.matcher(text);
        while (m.find())
            variables.put(m.group(1), m.group(1));
    }

    /** The names of all variables of the template, those inside blocks included. */
    public Enumeration getVariableKeys() {
        return new Vector<String>(variables.keySet()).elements();
    }

    public void setVariable(String name, String value) {
        values.put(name, value);
    }

    public void parseDynElem(String blockName) {
        String body = blocks.get(blockName);
        if (body != null)
            blockResults.get(blockName).append(fill(body));
    }

    public void parse() {
        result = fill(template);
    }

    private String fill(String text) {
        Matcher m = Pattern.compile("\\{(#?)([\\w.\\-]+)\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value;
            if (m.group(1).length() > 0) {
                StringBuilder block = blockResults.get(m.group(2));
                value = block == null ? "" : block.toString();
            } else {
                value = values.get(m.group(2));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        return result;
    }
}
