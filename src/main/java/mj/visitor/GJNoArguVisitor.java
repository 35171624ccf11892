/*
 * Visits three syntax-tree node types; each visit returns an R and takes no extra argument.
 */
package mj.visitor;

import mj.syntaxtree.MainClass;
import mj.syntaxtree.MethodDeclaration;
import mj.syntaxtree.PackageName;

public interface GJNoArguVisitor<R> {
    public R visit(MainClass n);
    public R visit(MethodDeclaration n);
    public R visit(PackageName n);
}
