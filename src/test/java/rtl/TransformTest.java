/*
 * Checks that both transform passes leave a parsed program printing exactly as its source, and
 * that a SimpleTransform subclass overriding the Ident hook renames variables.
 */
package rtl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransformTest {
    /**
     * Holds a phi, a field store, a field load, an operation, a call, a print, a branch and a
     * return, so each kind of instruction passes through the transforms.
     */
    static final String PROGRAM = """
            func F.f(a)
            L0:
              x = phi(L0: a)
              (x,1) = a
              y = (x,1)
              z = Add(y, 2)
              w = call F.f(z)
              Print(w)
              if y then L0 else L1
            L1:
              return w
            """;

    @Test
    public void transformsRebuildTheSameProgram() throws Exception {
        Program p = Run.parse(Run.FACTORIAL + "\n" + PROGRAM);
        Transform.transform(p);
        assertEquals(Run.FACTORIAL + "\n" + PROGRAM, Run.print(p));
        // The second pass runs on the program the first pass already rewrote, so the assertion
        // covers both passes in sequence.
        SimpleTransform.transform(p);
        assertEquals(Run.FACTORIAL + "\n" + PROGRAM, Run.print(p));
    }

    @Test
    public void overridingTransformIdentRenamesInstructionsAndEnds() throws Exception {
        Program p = Run.parse(PROGRAM);
        new SimpleTransform() {
            @Override public Ident transform(Ident v) { return new Ident(v + "_r"); }
        }.transform(p.functions.get(0));
        // Phi targets, phi operands and the parameter keep their names here, while every other
        // definition and use gains _r, including the branch condition and the returned value.
        assertEquals("""
                func F.f(a)
                L0:
                  x = phi(L0: a)
                  (x_r,1) = a_r
                  y_r = (x_r,1)
                  z_r = Add(y_r, 2)
                  w_r = call F.f(z_r)
                  Print(w_r)
                  if y_r then L0 else L1
                L1:
                  return w_r
                """, Run.print(p));
    }
}
