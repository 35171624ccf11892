/*
 * Visits three syntax-tree node types; each visit takes an argument of type A and returns an R.
 */
package mj.visitor;

import mj.syntaxtree.MainClass;
import mj.syntaxtree.MethodDeclaration;
import mj.syntaxtree.PackageName;

public interface GJVisitor<R, A> {
    public R visit(MainClass n, A argu);
    public R visit(MethodDeclaration n, A argu);
    public R visit(PackageName n, A argu);
}
