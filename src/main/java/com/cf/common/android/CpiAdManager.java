/*
 * Builds a list of client ids from the saved order, or from the XML's "order" entry when nothing
 * is saved, and walks that list round-robin. The next position is kept in CpiAdPref, so the
 * rotation carries on across instances and restarts.
 */
package com.cf.common.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hands out the CPI clients in the saved order, carrying on where the last call stopped.
 */
public class CpiAdManager {
    private final CpiAdPref pref;
    private final CpiAdXmlData data;
    private final ArrayList<String> order = new ArrayList<String>();

    public CpiAdManager(Context context, CpiAdXmlData data) {
        this.pref = new CpiAdPref(context);
        this.data = data;
        String saved = pref.getOrder();
        // A saved order of "" falls back to the XML; if the XML has no order either, the split
        // yields [""], which the blank check drops, leaving the order empty.
        if (saved.equals("") && data.getOrders().get("order") != null) {
            saved = data.getOrders().get("order");
        }
        for (String id : saved.split(",")) {
            if (!id.trim().equals("")) {
                order.add(id.trim());
            }
        }
    }

    public int getOrderLength() {
        return order.size();
    }

    public int getClientsLength() {
        return data.getClients().size();
    }

    /** The client at the next place in the order (empty when the order names an unknown id). */
    public HashMap<String, String> getNextClientData() {
        // The stored index is reduced modulo the size again because the order may be shorter than
        // when it was saved: stored 4 with 3 ids reads index 1 and saves 2. The order needs at
        // least one id, since a size of 0 makes the modulo throw ArithmeticException.
        int index = pref.getNextIndex() % order.size();
        pref.setNextIndex((index + 1) % order.size());
        HashMap<String, String> client = data.getClients().get(order.get(index));
        return client != null ? client : new HashMap<String, String>();
    }
}
