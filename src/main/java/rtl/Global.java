/*
 * Holds a mutable program-wide source path, defaulting to the main source folder.
 */
package rtl;

public final class Global {
	public static String currentPath = "src/main/java";
	
}
