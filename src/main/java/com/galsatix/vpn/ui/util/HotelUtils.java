/*
 * Null-safe emptiness check: a null collection counts as empty, like one with no elements.
 */
package com.galsatix.vpn.ui.util;

import java.util.Collection;

public final class HotelUtils {

    private HotelUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
