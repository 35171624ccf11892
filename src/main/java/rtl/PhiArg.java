package rtl;

/**
 * The value a phi takes when control comes from the block with this label.
 */
public class PhiArg {
    public final Ident label;
    public final Operand operand;

    public PhiArg(Ident label, Operand operand) {
        this.label = label;
        this.operand = operand;
    }

    @Override public String toString() { return label + ": " + operand; }
}
