/*
 * Turns a selection of a branch node in a tree into a selection of all the leaves below it.
 * valueChanged collects every newly added non-leaf path, adds its leaf descendants through
 * addChildren, and then removes the branch path itself from the selection.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class TreeSelectionHierarchichalLeaves implements TreeSelectionListener {
    private final TreeModel treeModel;
    private final TreeSelectionModel selectionModel;

    public TreeSelectionHierarchichalLeaves(TreeModel treeModel, TreeSelectionModel selectionModel) {
        this.treeModel = treeModel;
        this.selectionModel = selectionModel;
    }

    /**
     * Walks the subtree depth-first and appends only leaf paths, so nested branches never end up
     * in toAdd.
     */
    void addChildren(TreePath p, List<TreePath> toAdd) {
        Object node = p.getLastPathComponent();
        int childCount = treeModel.getChildCount(node);
        for (int i=0; i<childCount; i++) {
            Object child = treeModel.getChild(node,i);
            if (treeModel.isLeaf(child)) {
                toAdd.add(p.pathByAddingChild(child));
            } else {
                addChildren(p.pathByAddingChild(child), toAdd);
            }
        }
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        List<TreePath> toRemove = new ArrayList<>();
        List<TreePath> toAdd = new ArrayList<>();
        for (TreePath p: e.getPaths()) {
            // The listener's own changes trigger this method again, but those added paths are all
            // leaves and the removed ones aren't added paths, so the second call does nothing. A
            // branch with no leaves is simply deselected.
            if (e.isAddedPath(p) && !treeModel.isLeaf(p.getLastPathComponent())) {
                toRemove.add(p);
                addChildren(p, toAdd);
            }
        }
        if (toAdd.size() > 0) {
            selectionModel.addSelectionPaths(toAdd.toArray(new TreePath[0]));
        }
        if (toRemove.size() > 0) {
            selectionModel.removeSelectionPaths(toRemove.toArray(new TreePath[0]));
        }
    }
}
