/*
 * Writes progress lines to standard output and error lines to standard error. enter and exit
 * bracket a nested step, so the lines logged between them are indented one level deeper.
 */
package Utils;

public class Log {
  private static String indent = "";

  public static void log( String msg ) {
    System.out.println( indent + msg );
  }
  public static void err( String msg ) {
    System.err.println( indent + msg );
  }
  public static void enter() {
    indent = indent + "  ";
  }
  public static void exit() {
    if (indent.length()>0) indent = indent.substring(2);
  }
}
