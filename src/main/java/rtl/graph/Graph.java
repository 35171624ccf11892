package rtl.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Undirected graph. Each edge remembers the direction addEdge was given, which adj(Node) tells.
 */
public class Graph {
    private final List<Node> nodes = new ArrayList<Node>();

    public class Node {
        private final int number;
        /** Every neighbour. */
        private final Set<Node> adj = new LinkedHashSet<Node>();
        /** The neighbours m of the edges made as addEdge(this, m). */
        private final Set<Node> out = new LinkedHashSet<Node>();

        public Node() {
            number = nodes.size();
            nodes.add(this);
        }

        public Set<Node> adj() { return Collections.unmodifiableSet(adj); }

        /** Whether the edge to m was made as addEdge(this, m). */
        public boolean adj(Node m) { return out.contains(m); }

        /** The creation number, so that sets and tables of nodes keep one order from run to run. */
        @Override public int hashCode() { return number; }

        @Override public String toString() { return "n" + number; }
    }

    /** The nodes in creation order. */
    public List<Node> nodes() {
        return Collections.unmodifiableList(nodes);
    }

    /** Joins a and b unless they are joined already, in either direction. */
    public void addEdge(Node a, Node b) {
        if (a.adj.contains(b))
            return;
        a.adj.add(b);
        a.out.add(b);
        b.adj.add(a);
    }
}
