/*
 * Names the string-array resources that the pages read ring names from, each one a generated
 * R.array id.
 */
package res;

import com.bralerix.ringdownload.R;

/**
 * The ring name lists, by the names the code uses.
 */
public final class StringArrayIds {
    public static final int default_rings = R.array.default_rings;
    public static final int all_rings = R.array.all_rings;
    /**
     * There is one array per category, told apart only by the letter in its name.
     */
    public static final int category_g_rings = R.array.category_g_rings;
    public static final int category_u_rings = R.array.category_u_rings;
    public static final int category_f_rings = R.array.category_f_rings;
    public static final int category_m_rings = R.array.category_m_rings;
    public static final int category_j_rings = R.array.category_j_rings;
    public static final int category_h_rings = R.array.category_h_rings;
    public static final int category_t_rings = R.array.category_t_rings;
    public static final int category_d_rings = R.array.category_d_rings;
    public static final int category_x_rings = R.array.category_x_rings;
    public static final int ringHotNames = R.array.ringHotNames;
    public static final int kidSongs = R.array.kidSongs;
    /**
     * ringListNames, ringCategoryNames and ring_names are aliases: the first reads default_rings
     * and the other two read all_rings, so editing those arrays changes every page that uses an
     * alias.
     */
    public static final int ringListNames = R.array.default_rings;
    public static final int ringCategoryNames = R.array.all_rings;
    public static final int ring_names = R.array.all_rings;
}
