/*
 * A tree node that pairs an option with a value; its child set is created on the first addChildren
 * call. validate pushes a false value down the tree.
 */
package com.fennerix.discovery;

import java.util.HashSet;
import java.util.Set;

public class OptionNode {

    private final Option<?> option;
    private Object nodeValue;
    private Set<OptionNode> children;

    public OptionNode(Option<?> option, Object nodeValue) {
        this.option = option;
        this.nodeValue = nodeValue;
    }

    public synchronized void addChildren(OptionNode childNode) {
        if (children == null) {
            children = new HashSet<OptionNode>();
        }
        children.add(childNode);
    }

    public Option<?> getOption() {
        return option;
    }

    public Set<OptionNode> getChildren() {
        return children;
    }

    public Object getNodeValue() {
        return nodeValue;
    }

    /**
     * Call this on the root with null. If the parent's value equals Boolean false, this node
     * becomes false before recursing, so one false turns its whole subtree false. Example: root
     * false, child true, grandchild true ends with both descendants false.
     */
    public void validate(OptionNode curNode) {
        if (curNode != null && curNode.getNodeValue().equals(false)) {
            this.nodeValue = false;
        }
        if (children == null) {
            return; // no children;
        }
        for (OptionNode node : children) {
            node.validate(this);
        }
    }
}
