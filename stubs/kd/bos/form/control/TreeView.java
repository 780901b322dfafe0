// Stand-in for the platform's tree control (host program, not rebuilt): the nodes the client shows, which are
// expanded, checked, selected and focused (its tree state), and the click and check events of the user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState state = new TreeState();
    private boolean rootVisible = true;

    /** What the client reports of the tree: the focused, selected and checked nodes. */
    public class TreeState {
        private String focusNodeId;
        private final List<String> selected = new ArrayList<>();
        private final Set<String> checked = new LinkedHashSet<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The focused node as the client sends it: id, parentid and text; empty without focus. */
        public Map<String, Object> getFocusNode() {
            Map<String, Object> map = new HashMap<>();
            TreeNode node = find(focusNodeId);
            if (node != null) {
                map.put("id", node.getId());
                map.put("parentid", node.getParentid());
                map.put("text", node.getText());
            }
            return map;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
        expanded.clear();
        state.focusNodeId = null;
        state.selected.clear();
        state.checked.clear();
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        state.focusNodeId = node == null ? null : node.getId();
    }

    /** Replaces the shown text and colour of nodes with the same ids. */
    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            TreeNode shown = find(n.getId());
            if (shown != null) {
                shown.setText(n.getText());
                shown.setColor(n.getColor());
            }
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        nodes.stream().filter(n -> n != null).forEach(n -> state.checked.add(n.getId()));
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /** A listener from the same place (the same class) replaces the one added on an earlier request. */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.removeIf(l -> l.getClass() == listener.getClass());
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.removeIf(l -> l.getClass() == listener.getClass());
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return state;
    }

    /** A click on a node sent from code: the client focuses it and sends the click back. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        state.selected.clear();
        state.selected.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(evt));
    }

    // ---- what the user does ----

    /** The user clicks a node. */
    public void clickNode(String nodeId) {
        TreeNode node = find(nodeId);
        treeNodeClick(node == null ? null : node.getParentid(), nodeId);
    }

    /** The user selects nodes (the last one gets the focus) without clicking them. */
    public void selectNodes(List<String> nodeIds) {
        state.selected.clear();
        state.selected.addAll(nodeIds);
        state.focusNodeId = nodeIds.isEmpty() ? null : nodeIds.get(nodeIds.size() - 1);
    }

    /** The user ticks the check boxes of nodes. */
    public void checkNodes(List<String> nodeIds) {
        state.checked.addAll(nodeIds);
        for (String id : nodeIds) {
            TreeNode node = find(id);
            TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), id);
            new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(evt));
        }
    }

    // ---- what the client shows ----

    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The shown tree, one node a line, indented by level: + expanded, [x] checked, * focused, (colour). */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        roots.forEach(r -> describe(r, rootVisible ? 0 : -1, lines));
        return lines;
    }

    private void describe(TreeNode node, int depth, List<String> lines) {
        if (depth >= 0) {
            lines.add("  ".repeat(depth) + (expanded.contains(node.getId()) ? "+ " : "- ")
                    + (state.checked.contains(node.getId()) ? "[x] " : "") + node.getId() + " " + node.getText()
                    + (node.getId().equals(state.focusNodeId) ? " *" : "")
                    + (node.getColor() == null || node.getColor().isEmpty() ? "" : " (" + node.getColor() + ")"));
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> describe(c, depth + 1, lines));
        }
    }

    private TreeNode find(String id) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
