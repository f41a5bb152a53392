/*
 * Holds identifiers in the 0x7F07 range as mutable static ints, each matching the hex digits in
 * its name, with the same layout as the other classes in this package.
 */
package resource.ids;

public abstract class DrawableIds {
    /**
     * 0x7F070000 is 2131165184, and adding 0x6A (106) gives 2131165290.
     */
    public static int DRAWABLE_7F07006A = 2131165290;
    public static int DRAWABLE_7F070074 = 2131165300;
    public static int DRAWABLE_7F070082 = 2131165314;
    public static int DRAWABLE_7F070083 = 2131165315;
    public static int DRAWABLE_7F070086 = 2131165318;
    public static int DRAWABLE_7F070088 = 2131165320;
    public static int DRAWABLE_7F070089 = 2131165321;
    /**
     * The low halves have gaps, for example 0x89 is followed by 0xA3, so they do not form a dense
     * sequence and do not work as array positions.
     */
    public static int DRAWABLE_7F0700A3 = 2131165347;
    public static int DRAWABLE_7F0700A4 = 2131165348;
    public static int DRAWABLE_7F0700A5 = 2131165349;
    public static int DRAWABLE_7F0700A6 = 2131165350;
    public static int DRAWABLE_7F0700A8 = 2131165352;
    public static int DRAWABLE_7F0700F6 = 2131165430;
    public static int DRAWABLE_7F0700F8 = 2131165432;
    public static int DRAWABLE_7F070120 = 2131165472;
    public static int DRAWABLE_7F070128 = 2131165480;
    public static int DRAWABLE_7F070129 = 2131165481;
    public static int DRAWABLE_7F07012A = 2131165482;
}
