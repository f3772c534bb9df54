/*
 * Accepts files dragged onto the application and loads a single dropped file into the UI. It
 * registers itself as the app's transfer handler when constructed and advertises support only for
 * Java file-list data. In importData a copy drop loads with isAdd true, while any other drop
 * action first calls checkSaveTour and then loads with isAdd false.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDropHandler extends TransferHandler {

	private static final Logger LOG = LoggerFactory.getLogger(FileDropHandler.class);

	final TourenplanerApp tpa;	
	
	public FileDropHandler(TourenplanerApp tpa) {
		this.tpa = tpa;
        tpa.setTransferHandler(this);
	}


	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			return false;
		return true;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		// Pastes and other transfers that are not drops are refused.
		if (!support.isDrop()) {
			return false;
		}

		final Transferable t = support.getTransferable();

		try {
			@SuppressWarnings("unchecked")
			final List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			// Lists with zero or several files fall through to super.importData, and so does any
			// read or cast failure once its stack trace has been printed.
			if (files.size() == 1) {
				int dropAction = support.getDropAction();
				LOG.debug("dropACtion = {} for {}", dropAction, files.get(0).getAbsoluteFile());
				boolean isAdd = dropAction == TransferHandler.COPY;
				if (! isAdd) {
					tpa.checkSaveTour();
				}
				tpa.loadFileIntoUi(isAdd, files.get(0).getAbsolutePath());
				return true; 
			}
		} catch (final UnsupportedFlavorException | IOException | ClassCastException e) {
			e.printStackTrace();
		}

		return super.importData(support);
	}



}
