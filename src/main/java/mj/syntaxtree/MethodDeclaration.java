/*
 * Holds one parsed method declaration as a syntax-tree node. It keeps the optional leading
 * element, the "public" token, return type, name, optional parameters, local variable
 * declarations, statements and a required final return expression, in source order. Both
 * constructors fill all fields, and the accept overloads hand the node to a visitor that reads
 * them.
 */
package mj.syntaxtree;

public class MethodDeclaration implements Node {

    /**
     * Optional element before the "public" token, stored exactly as passed.
     */
    public NodeOptional nodeOptional;
    public NodeToken nodeToken; // "public"
    public Type type; // return type
    public Identifier identifier; // method name
    public NodeToken nodeToken1; // "("
    public NodeOptional nodeOptional1; // parameters
    public NodeToken nodeToken2; // ")"
    public NodeToken nodeToken3; // "{"
    public NodeListOptional nodeListOptional; // variable declarations
    public NodeListOptional nodeListOptional1; // statements
    public NodeToken nodeToken4; // "return"
    /**
     * Required in this form: the node always ends in one return of this expression, and no field
     * allows a method without it.
     */
    public Expression expression; // returned value
    public NodeToken nodeToken5; // ";"
    public NodeToken nodeToken6; // "}"

    /**
     * Stores each caller-supplied token and child one-to-one in field order, with no null checks.
     * This lets a node built from read tokens keep them.
     */
    public MethodDeclaration(NodeOptional prefixOptional, NodeToken publicKeyword, Type returnType, Identifier methodName, NodeToken openParen, NodeOptional parametersOptional, NodeToken closeParen, NodeToken openBrace, NodeListOptional varDeclarations, NodeListOptional statements, NodeToken returnKeyword, Expression returnValue, NodeToken semicolon, NodeToken closeBrace) {
        this.nodeOptional = prefixOptional;
        this.nodeToken = publicKeyword;
        this.type = returnType;
        this.identifier = methodName;
        this.nodeToken1 = openParen;
        this.nodeOptional1 = parametersOptional;
        this.nodeToken2 = closeParen;
        this.nodeToken3 = openBrace;
        this.nodeListOptional = varDeclarations;
        this.nodeListOptional1 = statements;
        this.nodeToken4 = returnKeyword;
        this.expression = returnValue;
        this.nodeToken5 = semicolon;
        this.nodeToken6 = closeBrace;
    }

    /**
     * Takes only the seven variable parts and creates the fixed tokens from their literal text, so
     * nodeToken4 is always a new "return" token and nodeToken5 a new ";".
     */
    public MethodDeclaration(NodeOptional prefixOptional, Type returnType, Identifier methodName, NodeOptional parametersOptional, NodeListOptional varDeclarations, NodeListOptional statements, Expression returnValue) {
        this.nodeOptional = prefixOptional;
        this.nodeToken = new NodeToken("public");
        this.type = returnType;
        this.identifier = methodName;
        this.nodeToken1 = new NodeToken("(");
        this.nodeOptional1 = parametersOptional;
        this.nodeToken2 = new NodeToken(")");
        this.nodeToken3 = new NodeToken("{");
        this.nodeListOptional = varDeclarations;
        this.nodeListOptional1 = statements;
        this.nodeToken4 = new NodeToken("return");
        this.expression = returnValue;
        this.nodeToken5 = new NodeToken(";");
        this.nodeToken6 = new NodeToken("}");
    }

    /**
     * Double dispatch to the visitor's MethodDeclaration overload.
     */
    @Override
    public void accept(mj.visitor.Visitor v) {
        v.visit(this);
    }

    /**
     * Passes the argument through and returns whatever the visitor returns.
     */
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
