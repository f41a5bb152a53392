/*
 * Holds identifiers in the 0x7F11 range as mutable static ints, each the decimal form of the hex
 * digits in its name.
 */
package resource.ids;

public abstract class StyleIds {
    /**
     * 0x7F110000 (2131820544) plus 0x13E (318) gives 2131820862.
     */
    public static int STYLE_7F11013E = 2131820862;
    public static int STYLE_7F110176 = 2131820918;
    public static int STYLE_7F110177 = 2131820919;
    public static int STYLE_7F110252 = 2131821138;
    public static int STYLE_7F110258 = 2131821144;
    public static int STYLE_7F110259 = 2131821145;
    public static int STYLE_7F110265 = 2131821157;
    public static int STYLE_7F110266 = 2131821158;
    public static int STYLE_7F11026E = 2131821166;
    public static int STYLE_7F110280 = 2131821184;
    /**
     * This field is listed after 0x7F110280 although its value is smaller, and the order of
     * declaration has no effect because each field is read by name.
     */
    public static int STYLE_7F11027C = 2131821180;
    public static int STYLE_7F110281 = 2131821185;
    public static int STYLE_7F110282 = 2131821186;
    public static int STYLE_7F110285 = 2131821189;
    public static int STYLE_7F1102B2 = 2131821234;
}
