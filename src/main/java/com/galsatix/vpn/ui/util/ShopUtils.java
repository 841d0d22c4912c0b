/*
 * Orders shop items in place by their sort value, highest first.
 */
package com.galsatix.vpn.ui.util;

import com.galsatix.vpn.bean.ShopMo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ShopUtils {

    private ShopUtils() {
    }

    /**
     * Sorts the list in place by sort, larger first.
     */
    public static void sortShopList(List<ShopMo> list) {
        Collections.sort(list, new Comparator<ShopMo>() {
            @Override
            public int compare(ShopMo first, ShopMo second) {
                // The arguments are swapped to get descending order, so sort 5 comes before sort
                // 2; Integer.compare cannot overflow as a subtraction could.
                return Integer.compare(second.getSort(), first.getSort());
            }
        });
    }
}
