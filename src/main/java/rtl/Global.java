package rtl;

public final class Global {
	/**
	 * Mutable and shared by the whole program, so any code may reassign it.
	 */
	public static String currentPath = "/Users/dev/git/project/ast/current/src";
	
}
