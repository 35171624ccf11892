/*
 * An empty syntax-tree class with no fields, constructors or methods of its own.
 */
package mj.syntaxtree;

public class NodeOptional {
}
