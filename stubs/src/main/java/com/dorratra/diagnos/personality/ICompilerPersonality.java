// Stand-in for the host compiler's language personality; gives the name parser.
package com.dorratra.diagnos.personality;

import com.dorratra.util.classfile.IClassSchemaPolicy;

public interface ICompilerPersonality {

	IClassSchemaPolicy getClassSchemaPolicy();
}
