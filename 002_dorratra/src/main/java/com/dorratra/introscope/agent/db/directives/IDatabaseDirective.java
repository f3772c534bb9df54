package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.IDirective;

import java.util.List;

/**
 * The type of directives that come from the database.
 * 
 */
public interface IDatabaseDirective extends IDirective {

	/**
	 * Gets the locally used text representation of this directive.
	 */
	String getText();

	/**
	 * Gets the locally used text representation of this directive as a list of lines.
	 */
	List getTextLines();

	/**
	 * Gets the label name for this directive
	 */
	String getLabel();
}
