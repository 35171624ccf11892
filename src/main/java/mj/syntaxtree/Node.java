package mj.syntaxtree;

/**
 * A node of the MiniJava syntax tree, which hands itself to each kind of visitor.
 */
public interface Node {
    public void accept(mj.visitor.Visitor v);
    public <R, A> R accept(mj.visitor.GJVisitor<R, A> v, A argu);
    public <R> R accept(mj.visitor.GJNoArguVisitor<R> v);
    public <A> void accept(mj.visitor.GJVoidVisitor<A> v, A argu);
}
