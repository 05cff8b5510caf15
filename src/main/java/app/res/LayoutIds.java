/*
 * Groups twenty integer identifiers as public static int fields, read by name from other code; the
 * class is abstract, so it cannot be instantiated itself.
 */
package app.res;

/**
 * Values rise in order but are not contiguous, so no identifier can be worked out from its
 * neighbour by adding one; the fields are non-final and can be reassigned.
 */
public abstract class LayoutIds {
  public static int layoutValue1 = 2131427328;
  public static int layoutValue2 = 2131427330;
  public static int layoutValue3 = 2131427331;
  public static int layoutValue4 = 2131427333;
  public static int layoutValue5 = 2131427339;
  public static int layoutValue6 = 2131427340;
  public static int layoutValue7 = 2131427341;
  public static int layoutValue8 = 2131427342;
  public static int layoutValue9 = 2131427343;
  public static int layoutValue10 = 2131427344;
  public static int layoutValue11 = 2131427345;
  public static int layoutValue12 = 2131427346;
  public static int layoutValue13 = 2131427347;
  public static int layoutValue14 = 2131427349;
  public static int layoutValue15 = 2131427350;
  public static int layoutValue16 = 2131427351;
  public static int layoutValue17 = 2131427352;
  public static int layoutValue18 = 2131427353;
  public static int layoutValue19 = 2131427355;
  public static int layoutValue20 = 2131427435;
}
