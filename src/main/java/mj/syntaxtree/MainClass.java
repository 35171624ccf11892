/*
 * Holds one parsed main-class declaration as a syntax-tree node, with one public field per grammar
 * element in the order it appears in source text. The fields run from the optional element before
 * "class", through the main method's signature, its variable declarations and statements, to the
 * two closing braces. Either constructor fills every field. The accept overloads then pass this
 * node to a visitor, which reads the fields directly.
 */
package mj.syntaxtree;

public class MainClass implements Node {

    /**
     * Optional element that comes before the "class" token; the constructor stores whatever the
     * caller passes.
     */
    public NodeOptional nodeOptional;
    public NodeToken nodeToken; // "class"
    public Identifier identifier; // class name
    public NodeToken nodeToken1; // "{"
    /**
     * Optional element between the class's opening brace and the main method's "public" token.
     */
    public NodeOptional nodeOptional1;
    public NodeToken nodeToken2; // "public"
    public NodeToken nodeToken3; // "static"
    public NodeToken nodeToken4; // "void"
    public NodeToken nodeToken5; // "main"
    public NodeToken nodeToken6; // "("
    public NodeToken nodeToken7; // "String"
    public NodeToken nodeToken8; // "["
    public NodeToken nodeToken9; // "]"
    public Identifier identifier1; // argument name
    public NodeToken nodeToken10; // ")"
    public NodeToken nodeToken11; // "{"
    public NodeListOptional nodeListOptional; // variable declarations
    public NodeListOptional nodeListOptional1; // statements
    public NodeToken nodeToken12; // "}"
    public NodeToken nodeToken13; // "}"

    /**
     * Takes every token from the caller, so the node can keep the exact tokens that were read.
     * Arguments map one-to-one onto the fields in declaration order, and none of them is checked
     * for null.
     */
    public MainClass(NodeOptional headerOptional, NodeToken classKeyword, Identifier className, NodeToken openBrace, NodeOptional memberOptional, NodeToken publicKeyword, NodeToken staticKeyword, NodeToken voidKeyword, NodeToken mainKeyword, NodeToken openParen, NodeToken stringKeyword, NodeToken openBracket, NodeToken closeBracket, Identifier argsName, NodeToken closeParen, NodeToken bodyOpenBrace, NodeListOptional varDeclarations, NodeListOptional statements, NodeToken bodyCloseBrace, NodeToken closeBrace) {
        this.nodeOptional = headerOptional;
        this.nodeToken = classKeyword;
        this.identifier = className;
        this.nodeToken1 = openBrace;
        this.nodeOptional1 = memberOptional;
        this.nodeToken2 = publicKeyword;
        this.nodeToken3 = staticKeyword;
        this.nodeToken4 = voidKeyword;
        this.nodeToken5 = mainKeyword;
        this.nodeToken6 = openParen;
        this.nodeToken7 = stringKeyword;
        this.nodeToken8 = openBracket;
        this.nodeToken9 = closeBracket;
        this.identifier1 = argsName;
        this.nodeToken10 = closeParen;
        this.nodeToken11 = bodyOpenBrace;
        this.nodeListOptional = varDeclarations;
        this.nodeListOptional1 = statements;
        this.nodeToken12 = bodyCloseBrace;
        this.nodeToken13 = closeBrace;
    }

    /**
     * Builds the node from only the six variable parts. Each fixed keyword and punctuation token
     * is created here from its literal text, so nodeToken5 always becomes a new "main" token and
     * nodeToken12 and nodeToken13 are two separate "}" tokens.
     */
    public MainClass(NodeOptional headerOptional, Identifier className, NodeOptional memberOptional, Identifier argsName, NodeListOptional varDeclarations, NodeListOptional statements) {
        this.nodeOptional = headerOptional;
        this.nodeToken = new NodeToken("class");
        this.identifier = className;
        this.nodeToken1 = new NodeToken("{");
        this.nodeOptional1 = memberOptional;
        this.nodeToken2 = new NodeToken("public");
        this.nodeToken3 = new NodeToken("static");
        this.nodeToken4 = new NodeToken("void");
        this.nodeToken5 = new NodeToken("main");
        this.nodeToken6 = new NodeToken("(");
        this.nodeToken7 = new NodeToken("String");
        this.nodeToken8 = new NodeToken("[");
        this.nodeToken9 = new NodeToken("]");
        this.identifier1 = argsName;
        this.nodeToken10 = new NodeToken(")");
        this.nodeToken11 = new NodeToken("{");
        this.nodeListOptional = varDeclarations;
        this.nodeListOptional1 = statements;
        this.nodeToken12 = new NodeToken("}");
        this.nodeToken13 = new NodeToken("}");
    }

    /**
     * Double dispatch: v.visit(this) picks the visitor's MainClass overload, so each visitor
     * decides how to walk the fields and in what order.
     */
    @Override
    public void accept(mj.visitor.Visitor v) {
        v.visit(this);
    }

    /**
     * Same dispatch, passing the caller's argument through and returning the visitor's result
     * unchanged.
     */
    @Override
    public <R, A> R accept(mj.visitor.GJVisitor<R, A> v, A argu) {
        return v.visit(this, argu);
    }

    /**
     * Variant for visitors that return a value but take no extra argument.
     */
    @Override
    public <R> R accept(mj.visitor.GJNoArguVisitor<R> v) {
        return v.visit(this);
    }

    /**
     * Variant for visitors that take an argument but return nothing.
     */
    @Override
    public <A> void accept(mj.visitor.GJVoidVisitor<A> v, A argu) {
        v.visit(this, argu);
    }

}
