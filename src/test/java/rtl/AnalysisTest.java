package rtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import rtl.constant.BotOrIntOrTop;
import rtl.constant.ConstMap;
import rtl.constant.IntOrTop;
import rtl.graph.RtlCFG;

public class AnalysisTest {
    static final String COPIES = """
            func Main.main(a, b)
            L0:
              x = a
              y = Add(x, 1)
              c = Lt(y, b)
              if c then L1 else L2
            L1:
              z = x
              a = 5
              w = Add(z, 2)
              v = Add(x, 3)
              goto L3
            L2:
              w = 3
              goto L3
            L3:
              k = 7
              u = Add(k, w)
              return u
            """;

    @Test
    public void reachingDefinitionsOfTheFactorialExample() throws Exception {
        String out = Run.main(ReachableDef::main, "", "short").out;
        assertTrue(out, out.startsWith("func Fac.ComputeFac(this, num)\n  pass 2\n    n0: entry  in []  out [(num,n0), (this,n0)]\n"));
        assertTrue(out, out.contains("    n9: return r  in [(num,n0), (this,n0), (r1,n6), (r,n7), (t1,n1), (n1,n5), (r,n3)]"));
        assertFalse(out, out.contains("pass 1"));
        assertTrue(Run.main(ReachableDef::main, "").out.contains("  pass 1\n"));
    }

    @Test
    public void constantsOfTheExCp1Example() throws Exception {
        String out = Run.main(ConstPropagation::main, "", "short").out;
        // x is 5 on both paths, d is 3 or 4, d * 0 is 0
        assertTrue(out, out.matches("(?s).*    n20: return z  in \\{[^}]*\\bx=5, y=6, i=Top, z=0}.*"));
        assertTrue(out, out.matches("(?s).*    n11: y = Add\\(x, a\\)  in \\{[^}]*\\bd=Top\\b.*"));
        assertTrue(out, out.contains("    n21: w = 7  in Bot  out Bot\n"));
    }

    @Test
    public void ssaConstantsOfTheExCpSSAExample() throws Exception {
        String out = Run.main(SSAConstPropagation::main, "").out;
        String main = out.substring(out.indexOf("  a = 1\n"), out.indexOf("func F.f"));
        for (String line : new String[] { "x3 = 5", "y = 6", "z = 0", "d3 = Top", "i1 = Top", "i0 = 0" })
            assertTrue(main, main.contains("  " + line + "\n"));
        assertTrue(out, out.contains("[m]\nm <- 0\n[k]\nk <- Top\n"));
    }

    @Test
    public void availableExpressionsOfTheChallengeExample() throws Exception {
        String out = Run.main(AvailableExpressions::main, "").out;
        assertTrue(out, out.contains("  CSE possible at node n12 with nodes [n5, n9] and expression Add(a, b)\n"));
        assertTrue(out, out.contains("  CSE possible at node n6 with nodes [n2] and expression (p,0)\n"));
        // killed by a redefinition, a write and a call
        assertTrue(out, out.contains("    n8: a = Sub(a, 1)  in [(p,0), Lt(a, b), Add(a, b)]  out [(p,0)]\n"));
        assertFalse(out, out.contains("at node n13 "));
        assertFalse(out, out.contains("at node n15 "));
    }

    @Test
    public void exampleReadersReportAMissingFile() throws Exception {
        String path = Global.currentPath;
        Global.currentPath = "nowhere";
        try {
            String missing = ": nowhere/rtl/examples/";
            assertTrue(Run.main(ReachableDef::main, "").out.startsWith("Reaching definitions analysis failed" + missing + "Factorial.rtl"));
            assertTrue(Run.main(ConstPropagation::main, "").out.startsWith("Constant analysis failed" + missing + "ExCp1.rtl"));
            assertTrue(Run.main(SSAConstPropagation::main, "").out.startsWith("SSA constant analysis failed" + missing + "ExCpSSA.rtl"));
            assertTrue(Run.main(AvailableExpressions::main, "").out.startsWith("Available expressions analysis failed" + missing + "ChallengeTP4.rtl"));
        } finally {
            Global.currentPath = path;
        }
    }

    @Test
    public void copiesAreReportedUntilTheirSourceIsRedefined() throws Exception {
        Run run = Run.main(CopyPropagation::main, COPIES);
        assertEquals("func Main.main(a, b)\n", run.out);
        // x = a reaches y and z, but not v: a is redefined before it
        assertFalse(run.err, run.err.contains("copy x=a"));
        assertTrue(run.err, run.err.contains(
                "  copy propagation possible at node n5 (line 8) with nodes {n7 (line 10)} and copy z=x\n"));
        String reachable = Run.main(CopyPropagation::main, COPIES.replace("  v = Add(x, 3)\n", "")).err;
        assertTrue(reachable, reachable.contains(
                "  copy propagation possible at node n1 (line 3) with nodes {n2 (line 4), n5 (line 8)} and copy x=a\n"));
    }

    @Test
    public void constantsWithOneReachingDefinitionAreReplaced() throws Exception {
        Run run = Run.main(ConstPropReachDef::main, COPIES);
        assertTrue(run.out, run.out.contains("  u = Add(7, w)\n"));
        assertTrue(run.out, run.out.contains("  v = Add(x, 3)\n"));
        assertEquals("constprop replaces k by 7 at line 18, column 11\n", run.err);
    }

    @Test
    public void cseCopiesRecomputationsFromFreshIdentifiers() throws Exception {
        Program p = Parser.run(new java.io.FileInputStream(Global.currentPath + "/rtl/examples/ChallengeTP4.rtl"));
        CSE.transform(p);
        String out = Run.print(p);
        Matcher w = Pattern.compile("  w = (cse\\d+)\n").matcher(out);
        assertTrue(out, w.find());
        assertTrue(out, out.matches("(?s).*  y = cse\\d+\n.*"));
        assertTrue(out, out.contains("  " + w.group(1) + " = y\n"));
        assertTrue(out, out.contains("  z = Add(a, b)\n  " + w.group(1) + " = z\n"));
        assertTrue(out, out.contains("  q = (p,0)\n"));
    }

    @Test
    public void livenessAndFlowGraphShowTheirSets() throws Exception {
        Function f = Run.parse(Run.FACTORIAL).functions.get(0);
        RtlCFG cfg = new RtlCFG(f);
        DataFlowDebug debug = new DataFlowDebug(f, cfg);
        new Liveness(cfg, debug).build();
        String live = Run.main(args -> debug.show(System.out, false), "").out;
        assertTrue(live, live.contains("    n6: r1 = call Fac.ComputeFac(this, n1)  in [n1, num, this]  out [num, r1]\n"));
        assertTrue(live, live.contains("    n9: return r  in [r]  out []\n"));
        String flow = Run.main(args -> cfg.show(System.out), "").out;
        assertTrue(flow, flow.contains("  n2: [] [t1]; goto [n3, n5]\n"));
        assertTrue(flow, flow.contains("  n6: [r1] [n1, this]; goto [n7]\n"));
    }

    @Test
    public void latticeJoins() {
        Ident a = new Ident("a"), b = new Ident("b"), c = new Ident("c");
        ConstMap m = ConstMap.buildTop(java.util.Set.of(a, b)).set(a, IntOrTop.buildInt(1)).set(b, IntOrTop.buildInt(2));
        ConstMap n = m.set(b, IntOrTop.buildInt(3)).set(c, IntOrTop.buildInt(4));
        assertEquals(IntOrTop.buildInt(2), m.get(b));
        assertEquals(m, ConstMap.buildBot().join(m));
        assertEquals(m, m.join(ConstMap.buildBot()));
        ConstMap j = m.join(n);
        assertEquals(IntOrTop.buildInt(1), j.get(a));
        assertTrue(j.get(b).isTop());
        assertTrue(j.get(c).isTop());
        assertTrue(n.join(m).get(c).isTop());

        BotOrIntOrTop bot = BotOrIntOrTop.buildBot(), five = BotOrIntOrTop.buildInt(5);
        assertEquals(five, bot.join(five));
        assertEquals(five, five.join(bot));
        assertEquals(five, five.join(BotOrIntOrTop.buildInt(5)));
        assertTrue(five.join(BotOrIntOrTop.buildInt(6)).isTop());
        assertTrue(bot.join(bot).isBot());
    }
}
