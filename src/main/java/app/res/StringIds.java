/*
 * Holds four integer identifiers in mutable public static int fields.
 */
package app.res;

public abstract class StringIds {
  public static int stringValue1 = 2131820548;
  public static int stringValue2 = 2131821070;
  public static int stringValue3 = 2131821082;
  public static int stringValue4 = 2131821083;
}
