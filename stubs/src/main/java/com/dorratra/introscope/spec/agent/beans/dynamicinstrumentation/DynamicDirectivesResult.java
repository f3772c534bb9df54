// Stand-in for the host's result bean holding directives, or one PBD line of an export.
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.util.Collection;
import java.util.List;

public class DynamicDirectivesResult extends DynamicInstrumentationResult {

	private static final long serialVersionUID = 1L;

	private Collection fDirectives;

	private List<String> fCheckedDirectives;

	private boolean fEmpty;

	private boolean fLastResult;

	private String fLabel;

	private String fPbdLine;

	public DynamicDirectivesResult() {
	}

	public DynamicDirectivesResult(int status) {
		super(status);
	}

	/** A copy of another result's status, exception and directives. */
	public DynamicDirectivesResult(DynamicDirectivesResult other) {
		importAll(other);
		fDirectives = other.fDirectives;
		fCheckedDirectives = other.fCheckedDirectives;
		fEmpty = other.fEmpty;
		fLastResult = other.fLastResult;
		fLabel = other.fLabel;
		fPbdLine = other.fPbdLine;
	}

	public Collection getDynamicDirectiveCollection() {
		return fDirectives;
	}

	public void setDynamicDirectiveCollection(Collection directives) {
		fDirectives = directives;
	}

	public void setCheckdDynamicDirectiveCollection(List<String> texts) {
		fCheckedDirectives = texts;
	}

	public List<String> getCheckdDynamicDirectiveCollection() {
		return fCheckedDirectives;
	}

	public void setEmpty() {
		fEmpty = true;
	}

	public boolean isEmpty() {
		return fEmpty;
	}

	public void setLastResult(boolean last) {
		fLastResult = last;
	}

	public boolean isLastResult() {
		return fLastResult;
	}

	public void setLabel(String label) {
		fLabel = label;
	}

	public String getLabel() {
		return fLabel;
	}

	public void setPbdLine(String line) {
		fPbdLine = line;
	}

	public String getPbdLine() {
		return fPbdLine;
	}
}
