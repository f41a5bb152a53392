/*
 * Holds integer identifiers in the 0x7F04 range as public static fields, each equal in decimal to
 * the hex suffix of its name. The class is abstract and has no members besides these fields, so
 * callers read them by name. Because the fields are not final, they are not compile-time
 * constants: reads fetch the current value at run time, and any code can reassign them.
 */
package resource.ids;

public abstract class AttrIds {
    /**
     * Worked value: 0x7F040000 is 2130968576, and adding 0x44 (68) gives 2130968644.
     */
    public static int ATTR_7F040044 = 2130968644;
    public static int ATTR_7F040058 = 2130968664;
    public static int ATTR_7F040079 = 2130968697;
    public static int ATTR_7F040084 = 2130968708;
    public static int ATTR_7F040093 = 2130968723;
    public static int ATTR_7F0400A5 = 2130968741;
    public static int ATTR_7F0400A6 = 2130968742;
    public static int ATTR_7F0400AE = 2130968750;
    public static int ATTR_7F0400AF = 2130968751;
    public static int ATTR_7F0400B2 = 2130968754;
    public static int ATTR_7F0400B5 = 2130968757;
    public static int ATTR_7F0400FB = 2130968827;
    public static int ATTR_7F0400FD = 2130968829;
    public static int ATTR_7F0400FE = 2130968830;
    public static int ATTR_7F040157 = 2130968919;
    public static int ATTR_7F0401CC = 2130969036;
    public static int ATTR_7F0401D6 = 2130969046;
    public static int ATTR_7F0401D9 = 2130969049;
    public static int ATTR_7F040206 = 2130969094;
    public static int ATTR_7F040271 = 2130969201;
    public static int ATTR_7F040281 = 2130969217;
    public static int ATTR_7F04028F = 2130969231;
    public static int ATTR_7F040292 = 2130969234;
    public static int ATTR_7F0402AA = 2130969258;
}
