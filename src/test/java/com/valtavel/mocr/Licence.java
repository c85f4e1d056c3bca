package com.valtavel.mocr;

import org.robolectric.util.ReflectionHelpers;

/**
 * No licence ships, so tests begin behind the check: they set the check's cached result, as a
 * valid licence would have left it, or clear it so that the check runs again.
 */
public class Licence {
    public static void setExpired(Boolean expired) throws Exception {
        ReflectionHelpers.setStaticField(Class.forName("com.valtavel.mocr.engine.AbstractEngine"),
                "licenseExpired", expired);
    }
}
