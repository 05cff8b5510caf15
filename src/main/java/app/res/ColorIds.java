/*
 * Holds a fixed set of integer identifiers as public static int fields that other code reads by
 * name.
 */
package app.res;

/**
 * The fields are not final, so any code can reassign them at runtime.
 */
public abstract class ColorIds {
    public static int colorValue1 = 2131099670;
  public static int colorValue2 = 2131099671;
  public static int colorValue3 = 2131099689;
  public static int colorValue4 = 2131099690;
  public static int colorValue5 = 2131099702;
  public static int colorValue6 = 2131099703;
  public static int colorValue7 = 2131099707;
  public static int colorValue8 = 2131099708;
  public static int colorValue9 = 2131099709;
  public static int colorValue10 = 2131100438;
  public static int colorValue11 = 2131100439;
  public static int colorValue12 = 2131100441;
  public static int colorValue13 = 2131100442;
}
