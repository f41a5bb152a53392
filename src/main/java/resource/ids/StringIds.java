/*
 * Holds a single identifier in the 0x7F0E range.
 */
package resource.ids;

public abstract class StringIds {
    /**
     * Its low half is zero, so the value is exactly 0x7F0E0000.
     */
    public static int STRING_7F0E0000 = 2131623936;
}
