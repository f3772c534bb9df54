/*
 * Builds directive objects from database rows and exposes them as a directive collection. The
 * constructor filters the rows, picks the directive class from each row's type, and keeps those
 * that construct without error, in their original order. getText lists each directive's text,
 * while getTextLines groups the same lines by label.
 */
package com.dorratra.introscope.agent.db.directives;

import com.dorratra.diagnos.cmp.directives.IDirectiveCollection;
import com.dorratra.diagnos.cmp.directives.parser.DGInvalidTracerNameException;
import com.dorratra.util.classfile.IClassSchemaPolicy;
import com.dorratra.util.classfile.InvalidClassNameException;
import com.dorratra.util.classfile.InvalidMethodDescriptorException;
import com.dorratra.util.classfile.InvalidMethodNameException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseDirectiveCollection implements IDirectiveCollection {
	/**
	 * Holds IDatabaseDirective instances in load order; only the constructor fills it.
	 */
	Collection fElements = new ArrayList();
	List fText;

	/**
	 * Loads every row regardless of permanence.
	 */
	public DatabaseDirectiveCollection(IClassSchemaPolicy policy, IModuleFeedbackChannel moduleFeedbackChannel, Collection<DatabaseDirectiveInfo> dynamicDirectiveCollection) {
		this(policy, false, moduleFeedbackChannel, dynamicDirectiveCollection);
	}

	public DatabaseDirectiveCollection(IClassSchemaPolicy policy, boolean permanentOnly, IModuleFeedbackChannel moduleFeedbackChannel, Collection<DatabaseDirectiveInfo> dynamicDirectiveCollection) {
		super();
		
		// A null input yields an empty collection.
		if (dynamicDirectiveCollection != null) {
		    Iterator<DatabaseDirectiveInfo> i = dynamicDirectiveCollection.iterator();
		    while (i.hasNext()) {
				DatabaseDirectiveInfo info = i.next();
				int directiveTypeInDatabase = info.getDirectiveType();
				// skip non-permanent entries when only permanent ones are wanted, and directive types 2 and 6
				if ((permanentOnly && !info.isPermanent()) 
                    || directiveTypeInDatabase == 2
                    || directiveTypeInDatabase == 6) {
					continue;
				}
				try {
					IDatabaseDirective d = null;
					// Type 0 gives an exact-class tracer, 3 an inherited one, 4 an exact
					// conditional one and 5 an inherited conditional one. Every other type not
					// skipped above becomes a group directive. For types 3 and 5, setInterface
					// changes the caller's row object itself.
					if (info.getDirectiveType() == 0) {
						d = new DatabaseDirective(policy, moduleFeedbackChannel, info);
					} else if (info.getDirectiveType() == 3) {
						info.setInterface(true);
						d = new DatabaseDirective(policy, moduleFeedbackChannel, info);
					} else if(info.getDirectiveType() == 5) {
						info.setInterface(true);
						d = new ConditionalDatabaseDirective(policy, moduleFeedbackChannel, info);						
					} else if(info.getDirectiveType() == 4) {
						d = new ConditionalDatabaseDirective(policy, moduleFeedbackChannel, info);
					} else {
						d = new GroupDatabaseDirective(policy, moduleFeedbackChannel, info);
					} 
					if (d != null) {
						fElements.add(d);
						if (moduleFeedbackChannel.isTraceEnabled()) {
							moduleFeedbackChannel.trace("loaded directive" + d.getText());
						}
					}
				} catch (DGInvalidTracerNameException e) {
					// A row whose names fail to resolve is reported by its stack trace and
					// skipped, and the loop goes on with the next row.
					e.printStackTrace();
				} catch (InvalidClassNameException e) {
					e.printStackTrace();
				} catch (InvalidMethodDescriptorException e) {
					e.printStackTrace();
				} catch (InvalidMethodNameException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Iterator getDirectives() {
		return fElements.iterator();
	}

	public String getName() {
		return "Dynamic Directives From Database";
	}

	/**
	 * One entry per loaded directive, in load order, with no grouping.
	 */
	public List getText() {
		ArrayList result = new ArrayList();
		Iterator i = fElements.iterator();
		while (i.hasNext()) {
			IDatabaseDirective element = (IDatabaseDirective) i.next();
			result.add(element.getText());
		}
		return result;
	}

	/**
	 * Keys are labels, so directives sharing a label have their lines concatenated in load order.
	 * A null label is a valid HashMap key and collects all unlabeled directives.
	 */
	public Map getTextLines() {
		Map result = new HashMap();
		Iterator i = fElements.iterator();
		while (i.hasNext()) {
			IDatabaseDirective element = (IDatabaseDirective) i.next();
			String label = element.getLabel();
			List existingLines = (ArrayList)result.get(label);
			if (existingLines == null) {
				existingLines = new ArrayList();
				result.put(label, existingLines);
			} 
			existingLines.addAll(element.getTextLines());						 
		}
		return result;
	}
}
