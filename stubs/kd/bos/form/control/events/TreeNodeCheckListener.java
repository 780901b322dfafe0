// Stand-in for the platform's tree node check listener (host program, not rebuilt): told when the user checks nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeEvent evt);
}
