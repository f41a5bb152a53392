/*
 * Holds identifiers in the 0x7F10 range, each equal to its name's hex suffix.
 */
package resource.ids;

public abstract class LayoutIds {
    /**
     * 0x7F100000 (2131755008) plus 0x21 (33) gives 2131755041.
     */
    public static int LAYOUT_7F100021 = 2131755041;
    public static int LAYOUT_7F100022 = 2131755042;
    public static int LAYOUT_7F100023 = 2131755043;
    public static int LAYOUT_7F100025 = 2131755045;
    public static int LAYOUT_7F10002B = 2131755051;
    public static int LAYOUT_7F10002C = 2131755052;
    public static int LAYOUT_7F100033 = 2131755059;
    public static int LAYOUT_7F100034 = 2131755060;
    public static int LAYOUT_7F100035 = 2131755061;
    /**
     * The number jumps from 0x35 to 0x55 here, so the values are not contiguous.
     */
    public static int LAYOUT_7F100055 = 2131755093;
}
