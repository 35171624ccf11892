/*
 * Contract for a liveness analysis: build, then query live-in and live-out identifier sets per
 * node.
 */
package rtl;

import java.util.Set;

import rtl.graph.DiGraph;

public abstract class AbstractLiveness {
    public abstract void build();

    public abstract Set<Ident> liveIn(DiGraph.Node n);
    public abstract Set<Ident> liveOut(DiGraph.Node n);
}
