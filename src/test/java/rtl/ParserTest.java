package rtl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import rtl.interpreter.ErrorException;

public class ParserTest {
    @Test
    public void printReadsBackToTheSameText() throws Exception {
        String withPhi = "func F.f(a)\nL0:\n  goto L1\nL1:\n  x = phi(L0: a, L1: -2)\n  x = (a,4)\n  (x,0) = a\n  goto L1\n";
        for (String text : new String[] { Run.FACTORIAL, withPhi })
            assertEquals(text, Run.print(Run.parse(text + "  # a comment\n")));
    }

    @Test
    public void jumpsHoldTheBlocksOfTheirLabels() throws Exception {
        Function f = Run.parse("func F.f()\nL0:\n  goto L1\nL1:\n  return\nL2:\n  return\n").functions.get(0);
        assertSame(f.blocks.get(1), ((Goto) f.getEntry().getEnd()).target);
        assertNotSame(f.blocks.get(1).getEnd(), f.blocks.get(2).getEnd());
        assertEquals("at line 2, column 1", f.getEntry().label.debug.toString());
    }

    @Test
    public void malformedTextIsReportedWithItsPosition() throws Exception {
        String[][] cases = {
            { "func F.f()\nL0:\n  x = Add(a, )\n  return x\n", "unexpected \")\" at line 3, column 14" },
            { "func F.f()\nL0:\n  x = 1\n", "block L0 has no end at line 2, column 1" },
            { "func F.f()\n  x = 1\nL0:\n  return x\n", "instruction before any label at line 2, column 3" },
            { "func F.f()\nL0:\n  goto L9\n", "undeclared label L9 at line 3, column 8" },
            { "func F.f()\nL0:\n  return x y\n", "unexpected \"y\" at line 3, column 12" },
            { "func F.f()\nL0:\n  x = 1 ;\n", "unexpected \";\" at line 3, column 9" },
        };
        for (String[] c : cases) {
            try {
                Run.parse(c[0]);
                fail(c[0]);
            } catch (ErrorException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        assertEquals("Register allocation construction failed: unexpected \")\" at line 3, column 14\n",
                Run.main(RegAllocSimple::main, cases[0][0]).out);
    }
}
