package rtl.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Directed graph. A node belongs to the graph that creates it and is listed by nodes() from then
 * on, with or without edges.
 */
public class DiGraph {
    private final List<Node> nodes = new ArrayList<Node>();

    public class Node {
        private final int number;
        private final Set<Node> succ = new LinkedHashSet<Node>();
        private final Set<Node> pred = new LinkedHashSet<Node>();

        public Node() {
            number = nodes.size();
            nodes.add(this);
        }

        public Set<Node> succ() { return Collections.unmodifiableSet(succ); }

        public Set<Node> pred() { return Collections.unmodifiableSet(pred); }

        /** The creation number, so that sets and tables of nodes keep one order from run to run. */
        @Override public int hashCode() { return number; }

        @Override public String toString() { return toStringNode(this); }
    }

    /** The nodes in creation order. */
    public List<Node> nodes() {
        return Collections.unmodifiableList(nodes);
    }

    public void addEdge(Node from, Node to) {
        from.succ.add(to);
        to.pred.add(from);
    }

    /** A short name, n and the creation number. */
    public String toStringNode(Node n) {
        return "n" + n.number;
    }
}
