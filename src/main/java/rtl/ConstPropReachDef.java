/*
 * Rewrites each function, replacing an identifier operand with an integer literal when exactly one
 * definition reaches that use and that definition assigns a literal. The constructor builds the
 * control-flow graph and the use-def map from ReachableDef; the inherited transform walk then
 * calls the per-instruction overloads. Each overload rebuilds its instruction with operands passed
 * through a TransformOperand bound to that node. Defined targets, callees and memory references
 * are kept; only read operands change.
 */
package rtl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph;
import rtl.graph.RtlCFG;

/**
   Transforms a program with respect to the result of the Const+Reachable definition analysis (AD).
*/

public class ConstPropReachDef extends Transform{
    
    private RtlCFG cfg;
    /**
     * For each node, maps an identifier to the nodes whose definitions of it reach that node.
     */
    private Map<DiGraph.Node, Map<Ident, Set<DiGraph.Node>>> ud;

    /**
     * Reads a program from standard input, rewrites it and prints it; a failure prints only its
     * message.
     */
    public static void main(String[] args){
	try{
	    Program prog1 = Parser.run(System.in);
			
	    //Compute the reachable definition analysis and transform the program using the result of the analysis
	    
	    ConstPropReachDef.transform(prog1);

	    //Print the resulting program on stream out

	    prog1.print();
	}
	catch(Throwable e){
	    System.out.println("Transformation failed: " + e.getMessage() );
	}
  
    }
    
    public static void transform(Program p){
	for(Function f : p.functions){
	    new ConstPropReachDef(f).transform(f);
	}
    }

  
    /**
     * The use-def map is computed once, before any rewrite, so every decision refers to the input
     * program's graph.
     */
    ConstPropReachDef(Function f){
	cfg = new RtlCFG(f);      
	ud = (new ReachableDef(cfg)).UseDef();
    }

    public Transform.TransformInstrResult transform(final Assign instruction){
	DiGraph.Node node = cfg.node(instruction);
	Operand operand = instruction.operand.accept(new TransformOperand(node));
  
	return new Transform.TransformInstrResult(new Assign(instruction.ident, operand));
    }

    public Transform.TransformInstrResult transform(final BuiltIn instruction){
	DiGraph.Node node = cfg.node(instruction);
	List<Operand> args = transform(node, instruction.args);
    
	return new Transform.TransformInstrResult(new BuiltIn(instruction.operator, instruction.target, args));
    }

    public Transform.TransformInstrResult transform(final Call instruction){
	DiGraph.Node node = cfg.node(instruction);
	List<Operand> args = transform(node, instruction.args);
    
	return new Transform.TransformInstrResult(new Call(instruction.target, instruction.getCallee(), args));
    }

    public Transform.TransformInstrResult transform(final MemWrite instruction){
	DiGraph.Node node = cfg.node(instruction);
	Operand operand = instruction.operand.accept(new TransformOperand(node));
	return new Transform.TransformInstrResult(new MemWrite(instruction.memRef, operand));
    }
  
    public Transform.TransformEndInstrResult transform(final Return instruction){
	// A return without operand is passed through and never looked up in the graph.
	if (instruction.operand == null) return new Transform.TransformEndInstrResult(instruction);
	DiGraph.Node node = cfg.node(instruction);
	Operand operand = instruction.operand.accept(new TransformOperand(node));
	return new Transform.TransformEndInstrResult(new Return(operand));
    }


    /**
     * Returns the first element in iteration order, or null when empty; it is called here only on
     * one-element sets.
     */
    static DiGraph.Node choose(Set<DiGraph.Node> set){
	for(DiGraph.Node n : set){
	    return n;
	}
	return null;
    }

    List<Operand> transform(DiGraph.Node node, List<Operand> operands){
	List<Operand> res = new ArrayList<Operand>();
	for(Operand a : operands){
	    Operand newOperand = a.accept(new TransformOperand(node));
	    res.add(newOperand);
	}
	return res;
    }

    class TransformOperand implements OperandVisitor<Operand> {

	DiGraph.Node currentNode;
	TransformOperand(DiGraph.Node n){
	    super();
	    currentNode = n;
	}

	public Operand visit(final Ident ident){
	    Set<DiGraph.Node> definingNodes = ud.get(currentNode).get(ident);
	    // Zero or several reaching definitions keep the identifier, e.g. x = 1 on one branch and x
	    // = 2 on the other.
	    if (definingNodes.size() != 1) return ident;
      
	    DiGraph.Node uniqueDefiningNode = choose(ud.get(currentNode).get(ident));

	    Object nodeInstruction = cfg.instr(uniqueDefiningNode);
	    // The single definition must be an Assign of a literal; a BuiltIn, call, memory read or
	    // copy from another identifier leaves the use unchanged.
	    if (!(nodeInstruction instanceof Assign)) return ident;
      
	    Assign assignInstruction = (Assign) nodeInstruction;
	    if (!(assignInstruction.operand instanceof LitInt)) return ident;
      
	    LitInt literal = (LitInt) assignInstruction.operand;
      
	    // Each replacement is logged to standard error.
	    System.err.println("constprop replaces " + ident + " by " + literal + " " + ident.debug);

      
	    return literal;
	}
	public Operand visit(final LitInt literal) {
	    return literal;
	}
    }
}
