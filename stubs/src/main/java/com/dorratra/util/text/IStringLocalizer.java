// Stand-in for the host agent's string localizer; the plug-in only passes it along.
package com.dorratra.util.text;

public interface IStringLocalizer {
}
