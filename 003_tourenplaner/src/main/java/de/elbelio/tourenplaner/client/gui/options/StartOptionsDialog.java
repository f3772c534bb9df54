/*
 * Shows three startup options as checkboxes preloaded from the settings and writes all three back
 * in onOK before closing.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class StartOptionsDialog extends TPOptionsDialog {
	
	private static final long serialVersionUID = -1L;
	final JCheckBox chkTipofDay;
	final JCheckBox chkRestoreLastExtent;
	final JCheckBox chkLoadLastRegions;
	
	public StartOptionsDialog(Frame owner) {
		super(owner);
		setTitle(TPStrings.get("DLG_START_TITLE"));
		
		JPanel panelCenter = new JPanel();
		
		// Empty spacer above the checkboxes, given the same 370-pixel width they use.
		JPanel topMargin = new JPanel();
		topMargin.setPreferredSize(new Dimension(370,20));
		panelCenter.add(topMargin);

		chkTipofDay = new JCheckBox(TPStrings.get("DLG_START_SHOWTIPOFDAY"),settings.key_STARTUP_TIPOFDAY.getBoolean());
		chkTipofDay.setPreferredSize(new Dimension(370,20));
		panelCenter.add(chkTipofDay);
		
		chkRestoreLastExtent = new JCheckBox(TPStrings.get("DLG_START_RESTORELASTVIEW"),settings.key_STARTUP_SHOWLASTEXTENT.getBoolean());
		chkRestoreLastExtent.setPreferredSize(new Dimension(370,20));
		panelCenter.add(chkRestoreLastExtent);
		
		chkLoadLastRegions = new JCheckBox(TPStrings.get("DLG_START_LOADLASTREGIONS"),settings.key_STARTUP_LOADLASTREGIONS.getBoolean());
		chkLoadLastRegions.setPreferredSize(new Dimension(370,20));
		panelCenter.add(chkLoadLastRegions);
		
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		
	}
	
	@Override
	void onOK() {
		// Each box is written to the key it was read from, so a box the user did not touch stores
		// its old value again.
		settings.key_STARTUP_TIPOFDAY.set(chkTipofDay.isSelected());
		settings.key_STARTUP_SHOWLASTEXTENT.set(chkRestoreLastExtent.isSelected());
		settings.key_STARTUP_LOADLASTREGIONS.set(chkLoadLastRegions.isSelected());
		
		dispose();
	}

}
