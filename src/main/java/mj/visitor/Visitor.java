/*
 * Visits three syntax-tree node types, with neither an extra argument nor a result.
 */
package mj.visitor;

import mj.syntaxtree.MainClass;
import mj.syntaxtree.MethodDeclaration;
import mj.syntaxtree.PackageName;

public interface Visitor {
    public void visit(MainClass n);
    public void visit(MethodDeclaration n);
    public void visit(PackageName n);
}
