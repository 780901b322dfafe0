// Stand-in for the platform's tree node click listener (host program, not rebuilt).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent evt);
}
