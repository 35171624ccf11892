/*
 * Visits three syntax-tree node types; each visit takes an argument of type A and returns nothing.
 */
package mj.visitor;

import mj.syntaxtree.MainClass;
import mj.syntaxtree.MethodDeclaration;
import mj.syntaxtree.PackageName;

public interface GJVoidVisitor<A> {
    public void visit(MainClass n, A argu);
    public void visit(MethodDeclaration n, A argu);
    public void visit(PackageName n, A argu);
}
