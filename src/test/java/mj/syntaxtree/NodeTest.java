package mj.syntaxtree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import mj.visitor.GJNoArguVisitor;
import mj.visitor.GJVisitor;
import mj.visitor.GJVoidVisitor;
import mj.visitor.Visitor;

public class NodeTest {
    /** Records which visit each node reached, and answers with it. */
    static class Recorder implements Visitor, GJVisitor<String, String> {
        final List<String> seen = new ArrayList<String>();

        String saw(String what) { seen.add(what); return what; }

        public void visit(MainClass n) { saw("main"); }
        public void visit(MethodDeclaration n) { saw("method"); }
        public void visit(PackageName n) { saw("package"); }
        public String visit(MainClass n, String a) { return saw("main " + a); }
        public String visit(MethodDeclaration n, String a) { return saw("method " + a); }
        public String visit(PackageName n, String a) { return saw("package " + a); }
    }

    static class OtherRecorder implements GJNoArguVisitor<String>, GJVoidVisitor<String> {
        final Recorder r;

        OtherRecorder(Recorder r) { this.r = r; }

        public String visit(MainClass n) { return r.saw("main!"); }
        public String visit(MethodDeclaration n) { return r.saw("method!"); }
        public String visit(PackageName n) { return r.saw("package!"); }
        public void visit(MainClass n, String a) { r.saw("void main " + a); }
        public void visit(MethodDeclaration n, String a) { r.saw("void method " + a); }
        public void visit(PackageName n, String a) { r.saw("void package " + a); }
    }

    @Test
    public void nodesDispatchToEachVisitorKind() {
        NodeOptional o = new NodeOptional();
        NodeListOptional l = new NodeListOptional();
        Identifier id = new Identifier();
        NodeToken t = new NodeToken("x");
        Node[] nodes = {
            new MainClass(o, t, id, t, o, t, t, t, t, t, t, t, t, id, t, t, l, l, t, t),
            new MainClass(o, id, o, id, l, l),
            new MethodDeclaration(o, t, new Type(), id, t, o, t, t, l, l, t, new Expression(), t, t),
            new MethodDeclaration(o, new Type(), id, o, l, l, new Expression()),
            new PackageName(t, l),
        };
        String[] names = { "main", "main", "method", "method", "package" };
        for (int i = 0; i < nodes.length; i++) {
            Recorder r = new Recorder();
            OtherRecorder other = new OtherRecorder(r);
            nodes[i].accept((Visitor) r);
            assertEquals(names[i] + " 1", nodes[i].accept((GJVisitor<String, String>) r, "1"));
            assertEquals(names[i] + "!", nodes[i].accept((GJNoArguVisitor<String>) other));
            nodes[i].accept((GJVoidVisitor<String>) other, "2");
            assertEquals(List.of(names[i], names[i] + " 1", names[i] + "!", "void " + names[i] + " 2"), r.seen);
        }
        assertEquals("return", ((MethodDeclaration) nodes[3]).nodeToken4.tokenImage);
    }
}
