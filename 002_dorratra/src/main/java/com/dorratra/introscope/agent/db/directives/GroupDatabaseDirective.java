/*
 * Represents one tracer-group directive read from the database. It applies the directive to
 * compiler settings by declaring the group and then either enabling it or locking it disabled. It
 * renders the same state as SetFlag/TurnOn or SetFlag/TurnOff text, either as one string or as
 * separate lines. For a group F that is active, getText gives "SetFlag: F\nTurnOn: F \n" and
 * getTextLines gives "SetFlag: F" and "TurnOn: F".
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder;
import com.dorratra.diagnos.cmp.directives.builder.TracerGroupBuilder;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidFlagNameException;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationImplementationConstants;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.validate.ValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
* A Group Directive from the database.
*/
public class GroupDatabaseDirective implements IDatabaseDirective,
		IDynamicInstrumentationImplementationConstants {

	/**
	 * Message key used when the stored group name cannot be resolved to a flag name; the raw
	 * stored name is its argument.
	 */
	private static final String kInvalidFlag = "Diagnos_Parsing_Invalid_Flag_Name_Key";
	/**
	 * Single-string form, each statement ending in a newline; the second statement has a space
	 * before its newline.
	 */
	private static final MessageFormat kTurnOnTextFormat = new MessageFormat(
			"SetFlag: {0}\nTurnOn: {0} \n");
	/**
	 * Line-by-line form of the same statements, with no trailing whitespace or newline, used by
	 * getTextLines.
	 */
	private static final MessageFormat[] kTurnOnTextFormatLines = { new MessageFormat(
			"SetFlag: {0}"), new MessageFormat("TurnOn: {0}") };
	private static final MessageFormat kTurnOffTextFormat = new MessageFormat(
			"SetFlag: {0}\nTurnOff: {0} \n");
	private static final MessageFormat[] kTurnOffTextFormatLines = {
			new MessageFormat("SetFlag: {0}"),
			new MessageFormat("TurnOff: {0}") };
	final int fLineNumber;
	final String fFlagName;
	private final boolean fPermanent;
	private final String fLabel;
	private final boolean fIsActive;

	/**
	 * The constructor only copies line number, group name, permanence, active state and label from
	 * the element.
	 */
	public GroupDatabaseDirective(IClassSchemaPolicy policy,
			IModuleFeedbackChannel moduleFeedbackChannel,
			DatabaseDirectiveInfo element) throws InvalidClassNameException,
			InvalidMethodDescriptorException, InvalidMethodNameException,
			DGInvalidTracerNameException {
		super();
		fLineNumber = element.getLineNumber();
		fFlagName = element.getGroupName();
		fPermanent = element.isPermanent();
		fIsActive = element.isActive();
		fLabel = element.getLabel();
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see com.dorratra.diagnos.cmp.directives.IDirective#applyToSettings(com.dorratra.diagnos.cmp.directives.builder.CompilerSettingsBuilder)
	 */
	public void IDirective_applyToSettings(CompilerSettingsBuilder builder)
			throws ValidationException {
		TracerGroupBuilder flag = null;
		try {
			// When the name resolves to null, the builder is left untouched.
			if (getFlagName() != null) {
				flag = builder.getTracerGroupBuilder(getFlagName());
				flag.setDeclared(true);
				// An inactive group is locked disabled rather than merely left unenabled.
				if (fIsActive) {
					flag.setEnabled(fIsActive);
				} else {
					flag.lockDisabled();
				}
			}
		} catch (DGInvalidFlagNameException e) {
			// The flag-name parse failure is converted into a ValidationException carrying the
			// localized invalid-flag message.
			throw new ValidationException(new FormattedLocalizableMessage(
					kInvalidFlag, fFlagName));
		}
	}

	/*
	 * Resolves the stored group name to a flag name.
	 */
	private FlagName getFlagName() throws DGInvalidFlagNameException {
		// Re-resolved on every call. It throws DGInvalidFlagNameException for a name that FlagName
		// rejects.
		return FlagName.getFlagName(fFlagName);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see com.dorratra.diagnos.cmp.directives.IDirective#getLineNumber()
	 */
	public int IDirective_getLineNumber() {
		return fLineNumber;
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see com.dorratra.diagnos.cmp.directives.IDirective#getSource()
	 */
	public String IDirective_getSource() {
		// Every directive of this class reports the same fixed source name, regardless of row.
		return "Database";
	}

	/*
	 * (non javadoc)
	 * 
	 * @see com.dorratra.introscope.agent.db.directives.IDatabaseDirective#getText()
	 */
	public String getText() {
		if (fIsActive) {
			return kTurnOnTextFormat.format(new Object[] { fFlagName });
		} else {
			return kTurnOffTextFormat.format(new Object[] { fFlagName });
		}
	}

	/*
	 * (non javadoc)
	 * 
	 * @see com.dorratra.introscope.agent.db.directives.IDatabaseDirective#getTextLines()
	 */
	public List getTextLines() {
		List result = new ArrayList();
		// Always returns exactly two lines, SetFlag first and then TurnOn or TurnOff, matching
		// getText minus the newlines.
		if (fIsActive) {
			result.add(kTurnOnTextFormatLines[0]
					.format(new Object[] { fFlagName }));
			result.add(kTurnOnTextFormatLines[1]
					.format(new Object[] { fFlagName }));
		} else {
			result.add(kTurnOffTextFormatLines[0]
					.format(new Object[] { fFlagName }));
			result.add(kTurnOffTextFormatLines[1]
					.format(new Object[] { fFlagName }));
		}
		return result;
	}

	public String getLabel() {
		return fLabel;
	}


}
