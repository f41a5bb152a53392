/*
 * Holds identifiers in the 0x7F09 range, each the decimal form of its name's hex suffix.
 */
package resource.ids;

public abstract class IdIds {
    /**
     * 0x7F090000 (2131296256) plus 0x4B (75) gives 2131296331.
     */
    public static int ID_7F09004B = 2131296331;
    public static int ID_7F09005B = 2131296347;
    public static int ID_7F090068 = 2131296360;
    public static int ID_7F090069 = 2131296361;
    public static int ID_7F090145 = 2131296581;
    public static int ID_7F090146 = 2131296582;
    public static int ID_7F09016A = 2131296618;
    public static int ID_7F09016B = 2131296619;
    public static int ID_7F09016C = 2131296620;
}
