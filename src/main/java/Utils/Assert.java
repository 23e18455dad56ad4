/*
 * Fails with the given message, as an unchecked exception, when a condition does not hold.
 */
package Utils;

public class Assert {
  public static void Msg( boolean condition, String message ) {
    if (!condition) throw new RuntimeException( message );
  }
}
