/*
 * Holds identifiers in the 0x7F0C range, each matching its hex name.
 */
package resource.ids;

public abstract class IntegerIds {
    /**
     * 0x7F0C0000 (2131492864) plus 0x2D (45) gives 2131492909.
     */
    public static int INTEGER_7F0C002D = 2131492909;
    public static int INTEGER_7F0C002E = 2131492910;
    public static int INTEGER_7F0C0035 = 2131492917;
    public static int INTEGER_7F0C0036 = 2131492918;
    public static int INTEGER_7F0C0037 = 2131492919;
}
