/*
 * Parses the pull parser in a single pass into two maps, which XmlData keeps under "orders" and
 * "clients". The getters cast them back and return empty maps when parsing failed.
 */
package com.cf.common.android;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The CPI ad XML:
 * {@code <cpiad><unixtime>..</unixtime><order>id,id,..</order><referrer>..</referrer>
 * <client id=".."><service>..</service><pkgname>..</pkgname><apilevel>..</apilevel></client>..</cpiad>}
 */
public class CpiAdXmlData extends XmlData {

    public CpiAdXmlData(XmlPullParser parser) {
        super(parser);
    }

    @Override
    protected Map<String, Object> parseData(XmlPullParser parser) throws CommonException {
        HashMap<String, String> orders = new HashMap<String, String>();
        LinkedHashMap<String, HashMap<String, String>> clients = new LinkedHashMap<String, HashMap<String, String>>();
        try {
            // Points at the map of the client element being read, so its child elements go there;
            // outside a client it is null and unknown tags are skipped.
            HashMap<String, String> client = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("client".equals(name)) {
                        client = new HashMap<String, String>();
                        // Clients are keyed by their id attribute in a LinkedHashMap to keep
                        // document order. A repeated id replaces the earlier map but keeps the
                        // first position, and a missing id gives a null key.
                        clients.put(parser.getAttributeValue(null, "id"), client);
                    } else if ("unixtime".equals(name) || "order".equals(name) || "referrer".equals(name)) {
                        // These three names go into orders wherever they appear, even inside a
                        // client, because this check comes before the client one. nextText leaves
                        // the parser on the end tag, so the next() below moves past it.
                        orders.put(name, parser.nextText().trim());
                    } else if (client != null) {
                        client.put(name, parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "client".equals(parser.getName())) {
                    client = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Any parser or I/O failure becomes code 501, which XmlData's constructor catches,
            // leaving getData() null.
            throw new CommonException(501, "xml parse error.");
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("orders", orders);
        data.put("clients", clients);
        return data;
    }

    /** unixtime, order and referrer, as far as the XML has them. */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getOrders() {
        if (getData() == null) {
            return new HashMap<String, String>();
        }
        return (HashMap<String, String>) getData().get("orders");
    }

    /** Each client's service, pkgname and apilevel under its id, in the XML's order. */
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, HashMap<String, String>> getClients() {
        if (getData() == null) {
            return new LinkedHashMap<String, HashMap<String, String>>();
        }
        return (LinkedHashMap<String, HashMap<String, String>>) getData().get("clients");
    }
}
