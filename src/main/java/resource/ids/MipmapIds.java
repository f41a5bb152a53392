/*
 * Holds identifiers in the 0x7F08 range, each matching its hex name.
 */
package resource.ids;

public abstract class MipmapIds {
    /**
     * 0x7F080000 (2131230720) plus 0x7A (122) gives 2131230842.
     */
    public static int MIPMAP_7F08007A = 2131230842;
    public static int MIPMAP_7F080093 = 2131230867;
    public static int MIPMAP_7F080094 = 2131230868;
    public static int MIPMAP_7F080096 = 2131230870;
    public static int MIPMAP_7F08009B = 2131230875;
}
