/*
 * Pairs four key kinds with integer codes in a private enum.
 */
package com.fenvovel.search.geocoding.db.utils;

public class TnGeoOSMKeyUtils {

    private static enum MainKeyCode {
        /**
         * Codes step by 1000, from 1000 up to 4000.
         */
        NAME(1000), SHORT_NAME(2000), ALT_NAME(3000), REF(4000);
        private int code = 0;

        MainKeyCode(int code) {
            this.code = code;
        }
    }
}
