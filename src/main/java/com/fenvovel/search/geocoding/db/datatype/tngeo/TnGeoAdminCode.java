/*
 * Packs administrative metadata into one int bit field: the top byte holds one flag per level L1
 * to L7, bits 8 to 15 hold city and center flags, and the low byte holds a one-bit sub-index.
 * Codes are built from geocoder keys or by OR-ing constants, then read back by masking out the
 * byte of interest and comparing it with the constants.
 */
package com.fenvovel.search.geocoding.db.datatype.tngeo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum TnGeoAdminCode
{
    L1(0x01000000), L2(0x02000000), L3(0x04000000), L4(0x08000000), L5(0x10000000), L6(0x20000000), L7(0x40000000),

    STATE_CAPITAL(0x00001000), CAPITAL(0x00002000), IMPORTANT_CITY(0x00004000), MOST_IMPORTANT_CITY(
            0x00008000), CITY_CENTER(0x00000100), ZIP_CENTER(0x00000200), STATE_CENTER(
            0x00000400), COUNTRY_CENTER(0x00000800), INVALID(0x00000000);

    private int code = 0;

    private TnGeoAdminCode(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    private static final Pattern KEY_PATTERN = Pattern.compile("^L(\\d{1})$");
    private static final Pattern KEY_WITH_SUB_KEY_PATTERN = Pattern.compile("^L(\\d{1})_(\\d{1})$");

    /**
     * 
     * @param key
     *            key is from geocoder front result regexp pattern value ^L(\d{1})$ | ^L(\d{1})_(\d{1})$, e.g. L1,L2
     *            or L1_1,L1_2
     */
    public static int getCodeByGeoCoderKey(String key)
    {
        // Level n maps to L1 shifted left n-1 bits, so "L3" gives 0x04000000, the L3 constant.
        // Only single digits match, so "L10" falls through to INVALID.
        Matcher matcher = KEY_PATTERN.matcher(key);
        if (matcher.matches())
        {
            int adminLevel = Integer.parseInt(matcher.group(1));
            return L1.code << (adminLevel - 1);
        }

        matcher = KEY_WITH_SUB_KEY_PATTERN.matcher(key);
        if (matcher.matches())
        {
            int adminLevel = Integer.parseInt(matcher.group(1));
            int indexCode = Integer.parseInt(matcher.group(2));
            // Sub-index k sets bit k-1 of the low byte, so "L4_2" gives 0x08000000 | 0x2.
            return (L1.code << (adminLevel - 1)) | (1 << (indexCode - 1));
        }
        return INVALID.code;
    }

    public static int getSubCodeIndex(int code)
    {
        // Only a single set bit counts: low byte 0x04 returns 3, while 0 or several set bits
        // return 0.
        code = code & 0x000000FF;
        for (int i = 1; i <= 8; i++)
        {
            if ((1 << (i - 1)) == code)
            {
                return i;
            }
        }
        return 0;
    }

    public static TnGeoAdminCode getMainCodeIndex(int mainCode)
    {
        // What remains must equal one constant exactly, so a level combined with a CAPITAL flag
        // matches none and yields INVALID.
        mainCode = mainCode & 0xFFFFFF00;
        for (TnGeoAdminCode adminCode : TnGeoAdminCode.values())
        {
            if (adminCode.code == mainCode)
            {
                return adminCode;
            }
        }
        return INVALID;
    }

    public static int setCode(int code, TnGeoAdminCode adminCode)
    {
        code = code | adminCode.code;
        return code;
    }

    public static boolean contain(int code, TnGeoAdminCode adminCode)
    {
        return (code & adminCode.code) == adminCode.code;
    }

    public static int compareLevel(int sourceLevelCode, int targetLevelCode)
    {
        sourceLevelCode = sourceLevelCode & 0xFF000000;
        targetLevelCode = targetLevelCode & 0xFF000000;
        // Compares only the level bits, as signed ints; source L2 and target L4 give 1, and the
        // reverse gives -1.
        return targetLevelCode > sourceLevelCode ? 1 : (targetLevelCode == sourceLevelCode) ? 0 : -1;
    }

}
