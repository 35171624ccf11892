package mj.syntaxtree;

/**
 * A token of the MiniJava text.
 */
public class NodeToken {
    public String tokenImage;

    public NodeToken(String s) {
        tokenImage = s;
    }
}
