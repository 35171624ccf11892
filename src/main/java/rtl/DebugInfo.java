/*
 * Records the line and starting column of a source token for messages, rejecting tokens that span
 * several lines with an ErrorException.
 */
package rtl;

import rtl.interpreter.ErrorException;
import rtl.syntaxtree.NodeToken;

public class DebugInfo {
	
	private int line;
	private int beginColumn;
	
	public DebugInfo(NodeToken token) {
		line = token.beginLine;
		if (token.endLine != line)
			throw new ErrorException("internal error: nodeToken "+token.toString() + " belongs to several lines", null);
		beginColumn = token.beginColumn;
	}
	
	public String toString() {
		return "at line " + line + ", column " + beginColumn;
	}

	public int line(){
		return line;
	}
}
