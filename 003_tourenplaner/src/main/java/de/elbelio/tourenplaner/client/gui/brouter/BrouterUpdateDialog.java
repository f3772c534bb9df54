/*
 * A non-modal window that lists segment tiles in a three-level tree (group, region, tile) and
 * queues the selected tiles for download. showBrTiles rebuilds the tree from the embedding's
 * current, view and leftover tile keys. Each leaf is a TileNode registered as a UI callback on its
 * tile, so download threads report progress and results into it. Each callback updates the node's
 * state text and posts a nodeChanged through refresh. The Load button enqueues the selected leaves
 * and then resumes the embedding's queue.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import de.elbelio.tourenplaner.downloader.Sidecar;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Zeigt die BRouter-Segmentkacheln der geladenen und sichtbaren Regionen (Baum Region -&gt; Kachel)
 * mit lokalem und entferntem Stand und laedt die ausgewaehlten herunter.
 */
public class BrouterUpdateDialog extends JDialog implements BrouterEmbedding.BrLoaderUI {
	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private final BrouterEmbedding embedding;
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("BRouter");
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final JTree tree = new JTree(model);

	/** Blatt des Baums: eine Kachel */
	private class TileNode implements BrouterEmbedding.TilePresentation {
		final BrouterEmbedding.TileInfo tile;
		/**
		 * The TileNode itself is the user object, so the tree shows it through toString. Passing
		 * false forbids children, which keeps tiles as leaves.
		 */
		final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this, false);
		/**
		 * The last download status, shown at the end of the label; it stays empty until a callback
		 * arrives.
		 */
		String state = "";

		TileNode(BrouterEmbedding.TileInfo tile) {
			this.tile = tile;
		}

		@Override
		public void remoteInfoUpdated() {
			refresh(treeNode);
		}

		@Override
		public void onProgress(double progress, int loadedBytes, int expectedBytes) {
			// Turns the fraction into a percentage: 0.437 gives 44%.
			state = Math.round(progress * 100) + "%";
			refresh(treeNode);
		}

		@Override
		public void onResult(int loadedBytes, boolean finished, IOException orException, boolean startedNext) {
			// An exception takes precedence over finished; a result that is neither counts as
			// aborted.
			state = orException != null ? "Fehler: " + orException.getMessage() : (finished ? "geladen" : "abgebrochen");
			refresh(treeNode);
		}

		@Override
		public String toString() {
			Sidecar local = tile.downloadable.getLocalMeta();
			Sidecar remote = tile.getRemoteMeta();
			// The local part shows the date from the local metadata, a plain present note when
			// that date is missing or 0, or a missing note when there is no file.
			String sLocal = tile.downloadable.getFile().exists()
					? "lokal " + (local != null && local.lastModified > 0 ? DATE.format(new Date(local.lastModified)) : "vorhanden")
					: "fehlt";
			String sRemote = remote == null ? "" : ", Server " + DATE.format(new Date(remote.lastModified));
			String sQueue = tile.isEnqueued() ? ", wartet" : "";
			return tile.key + " (" + sLocal + sRemote + sQueue + ") " + state;
		}
	}

	public BrouterUpdateDialog(JFrame owner, BrouterEmbedding embedding) {
		super(owner, "BRouter-Daten", false);
		this.embedding = embedding;
		embedding.addDialog(this);
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionHierarchichalLeaves(model, tree.getSelectionModel()));

		JButton btnLoad = new JButton("Laden");
		btnLoad.addActionListener(e -> onLoad());
		JButton btnPause = new JButton("Pause");
		btnPause.addActionListener(e -> embedding.pauseAll());
		JButton btnClose = new JButton("Schließen");
		btnClose.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnLoad);
		buttons.add(btnPause);
		buttons.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(480, 400);
		setLocationRelativeTo(owner);
		showBrTiles();
	}

	/** true, wenn eine Kachel der geladenen Regionen lokal fehlt */
	public boolean updateNecessary() {
		Map<String, BrouterEmbedding.TileInfo> tiles = embedding.getAllTiles();
		// Only tiles of loaded regions count; keys without a TileInfo are skipped.
		for (String key : embedding.getCurrentTiles()) {
			BrouterEmbedding.TileInfo tile = tiles.get(key);
			if (tile != null && !tile.downloadable.getFile().exists()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void showBrTiles() {
		// The whole tree is rebuilt each time. A tile listed in several groups gets a separate
		// leaf and callback in each.
		root.removeAllChildren();
		Map<String, BrouterEmbedding.TileInfo> tiles = embedding.getAllTiles();
		addGroup("Geladene Regionen", embedding.getCurrentTiles(), tiles);
		addGroup("Sichtbarer Ausschnitt", embedding.getViewTiles(), tiles);
		addGroup("Weitere Downloads", embedding.getLeftoverTiles(), tiles);
		model.reload();
		// getRowCount grows as rows expand, so the loop also reaches and expands the region rows
		// that appear under each group.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
	}

	private void addGroup(String title, Iterable<String> keys, Map<String, BrouterEmbedding.TileInfo> tiles) {
		Map<String, DefaultMutableTreeNode> regions = new TreeMap<>();
		for (String key : keys) {
			BrouterEmbedding.TileInfo tile = tiles.get(key);
			if (tile == null) {
				continue;
			}
			TileNode node = new TileNode(tile);
			tile.addUiCallback(node);
			tile.requestRemoteMeta();
			// Tiles are grouped by the joined list of their regions, and the TreeMap sorts those
			// labels. Tiles with no region go under -.
			String region = tile.regions.isEmpty() ? "-" : String.join(", ", tile.regions);
			regions.computeIfAbsent(region, DefaultMutableTreeNode::new).add(node.treeNode);
		}
		// Groups with no known tile are left out.
		if (!regions.isEmpty()) {
			DefaultMutableTreeNode group = new DefaultMutableTreeNode(title);
			for (DefaultMutableTreeNode region : regions.values()) {
				group.add(region);
			}
			root.add(group);
		}
	}

	/** Reiht die ausgewaehlten Kacheln ein und startet den ersten Download. */
	private void onLoad() {
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null) {
			return;
		}
		List<TileNode> selected = new ArrayList<>();
		for (TreePath path : paths) {
			Object user = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
			// Group and region rows carry plain strings, so selecting them adds nothing; only
			// leaves are queued.
			if (user instanceof TileNode) {
				selected.add((TileNode) user);
			}
		}
		for (TileNode node : selected) {
			node.tile.enqueueDownload();
			refresh(node.treeNode);
		}
		// Runs once, after every selected tile has been enqueued.
		embedding.resumeEnqueued();
	}

	/** Text eines Blatts neu anzeigen (auch aus Download-Threads). */
	private void refresh(DefaultMutableTreeNode node) {
		// Callbacks arrive from download threads, so the tree model is only changed on the event
		// thread.
		SwingUtilities.invokeLater(() -> model.nodeChanged(node));
	}
}
