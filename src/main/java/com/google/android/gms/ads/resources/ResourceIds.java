/*
 * Holds seven integer resource identifiers as compile-time constants, grouped in a nested class.
 */
package com.google.android.gms.ads.resources;

public final class ResourceIds {
    public static final class ResourceIdGroup {
        /**
         * The seven values are consecutive, each exactly one greater than the one before.
         */
        public static final int resIdOne = 2131755280;
        public static final int resIdTwo = 2131755281;
        public static final int resIdThree = 2131755282;
        public static final int resIdFour = 2131755283;
        public static final int resIdFive = 2131755284;
        public static final int resIdSix = 2131755285;
        public static final int resIdSeven = 2131755286;
    }
}
