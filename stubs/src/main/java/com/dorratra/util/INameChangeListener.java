// Stand-in for the host agent's listener on the agent's negotiated name.
package com.dorratra.util;

public interface INameChangeListener {

	void INameChangeListener_nameChanged(String newName);
}
