/*
 * An empty syntax-tree class that declares no fields, constructors or methods.
 */
package mj.syntaxtree;

public class Expression {
}
