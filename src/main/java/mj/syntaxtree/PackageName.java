/*
 * Represents a package name as the package keyword token followed by an optional list of further
 * elements. Its accept overloads send this node to the matching visit method of each visitor kind.
 */
package mj.syntaxtree;

public class PackageName implements Node {

    public NodeToken nodeToken;
    public NodeListOptional nodeListOptional;

    public PackageName(NodeToken packageKeyword, NodeListOptional nameParts) {
        this.nodeToken = packageKeyword;
        this.nodeListOptional = nameParts;
    }

    @Override
    public void accept(mj.visitor.Visitor v) {
        v.visit(this);
    }

    @Override
    public <R, A> R accept(mj.visitor.GJVisitor<R, A> v, A argu) {
        return v.visit(this, argu);
    }

    @Override
    public <R> R accept(mj.visitor.GJNoArguVisitor<R> v) {
        return v.visit(this);
    }

    @Override
    public <A> void accept(mj.visitor.GJVoidVisitor<A> v, A argu) {
        v.visit(this, argu);
    }

}
