package rtl.syntaxtree;

/**
 * A token of the RTL text and where it stands. Lines and columns count from 1.
 */
public class NodeToken {
    public final String tokenImage;
    public final int beginLine;
    public final int beginColumn;
    public final int endLine;

    public NodeToken(String tokenImage, int line, int column) {
        this.tokenImage = tokenImage;
        this.beginLine = line;
        this.beginColumn = column;
        this.endLine = line;
    }

    @Override public String toString() { return tokenImage; }
}
