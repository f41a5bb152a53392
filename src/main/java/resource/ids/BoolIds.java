/*
 * Holds identifiers in the 0x7F06 range, each equal to its name's hex suffix.
 */
package resource.ids;

public abstract class BoolIds {
    /**
     * 0x7F060000 (2131099648) plus 0x50 (80) gives 2131099728.
     */
    public static int BOOL_7F060050 = 2131099728;
    public static int BOOL_7F06009D = 2131099805;
    public static int BOOL_7F0600AF = 2131099823;
    public static int BOOL_7F0600B0 = 2131099824;
    public static int BOOL_7F0600B3 = 2131099827;
}
