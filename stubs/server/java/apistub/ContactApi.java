/*
 * Part of the stand-in for the app's own HTTP API: the account home and the contact profile
 * (contact/*: details, addresses, phones, label lists, preferred agent).
 */
package apistub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import apistub.ApiServer.Req;
import apistub.Store.Contact;

import static apistub.ApiServer.cell;
import static apistub.ApiServer.list;
import static apistub.ApiServer.map;
import static apistub.ApiServer.section;

/** Account home cells, the editable contact document and the preferred agent. */
final class ContactApi {
    private static final String[][] PHONE_LABELS = {{"mobile", "Mobile"}, {"home", "Home"}, {"work", "Work"}};
    private static final String[][] ADDRESS_LABELS = {{"home", "Home"}, {"work", "Work"}, {"other", "Other"}};
    private static final String[][] EMAIL_LABELS = {{"personal", "Personal"}, {"work", "Work"}};

    private ContactApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("contact/refreshContactSimpleRiver", ContactApi::home);
        m.put("contact/contactDetailWithCellDefinition", r -> r.me() == null ? ApiServer.expired() : document(r.store, r.me()));
        m.put("contact/contactLists", r -> r.me() == null ? ApiServer.expired()
                : map("LIST_CM_ADDRESS_TYPES", labels(ADDRESS_LABELS), "LIST_CM_PHONE", labels(PHONE_LABELS), "LIST_CM_EMAIL", labels(EMAIL_LABELS)));
        m.put("contact/addPhoneCell", r -> r.me() == null ? ApiServer.expired() : ec("VPSingleValueEditTableViewCell", "PH1", "Phone number",
                "V1", "", "KTA", 3, "LV", "mobile", "L", "Mobile", "A", "changePhoneLabel", "KEYS", map("PHONES", map("CPHONE_PHONENUM", "V1", "CPHONE_LABEL", "LV"))));
        m.put("contact/addAddressCell", r -> r.me() == null ? ApiServer.expired() : ec("VPTwoValueEditTableViewCell", "PH1", "Street",
                "V1", "", "PH2", "City, State ZIP", "V2", "", "LV", "home", "L", "Home",
                "KEYS", map("ADDRESSES", map("CADDR_STREET", "V1", "CADDR_CITYSTATEZIP", "V2", "CADDR_LABEL", "LV"))));
        m.put("contact/deleteAddress", ContactApi::deleteAddress);
        m.put("contact/saveContactV2", ContactApi::save);
        m.put("contact/selectPreferredAgent", ContactApi::preferredAgent);
    }

    /** A cell of the contact screen, which is always in edit mode: typed by EC, never by N. */
    static Map<String, Object> ec(String type, Object... kv) {
        Map<String, Object> m = map(kv);
        m.put("EC", type);
        m.put("C", "VPOneColumnTableViewCell");
        return m;
    }

    private static List<Object> labels(String[][] l) {
        List<Object> out = new ArrayList<>();
        for (String[] x : l) {
            out.add(map("LIST_NAME", x[0], "LIST_VALUE", x[1]));
        }
        return out;
    }

    private static String label(String[][] l, Object code) {
        for (String[] x : l) {
            if (x[0].equals(code)) {
                return x[1];
            }
        }
        return String.valueOf(code);
    }

    /** contact/refreshContactSimpleRiver: the account home rows with counts. */
    static Object home(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Store s = r.store;
        int searches = 0, trackers = 0, notes = 0, unseen = 0, favNotes = 0, cols = 0;
        for (Store.Search x : s.searches.values()) {
            searches += x.contact == me.id ? 1 : 0;
        }
        for (Store.Tracker x : s.trackers.values()) {
            trackers += x.contact == me.id ? 1 : 0;
        }
        for (Store.SearchNote x : s.searchNotes.values()) {
            notes += x.contact == me.id ? 1 : 0;
            unseen += x.contact == me.id && x.viewed == 0 ? 1 : 0;
        }
        for (Store.FavNote x : s.favNotes.values()) {
            favNotes += x.contact == me.id ? 1 : 0;
        }
        for (Store.Collection x : s.collections.values()) {
            cols += s.mayView(x, me) ? 1 : 0;
        }
        return map("CONNECTIONCELLS", map("CELLS", list(
                cell("VPOneColumnTableViewCell", "V1", "Welcome, " + (me.first + " " + me.last).trim(), "BB", "YES"),
                row("Saved Searches (" + searches + ")", "searchesClicked"),
                row("Favorites (" + me.favorites.size() + ")", "favoritesClicked"),
                row("Price Trackers (" + trackers + ")", "priceTrackersClicked"),
                row("Search Notifications (" + unseen + " new of " + notes + ")", "notificationsClicked"),
                row("Favorite Notifications (" + favNotes + ")", "favoriteNotificationsClicked"),
                row("Collections (" + cols + ")", "collectionsClicked"),
                row("Settings", "settingsClicked"))));
    }

    private static Map<String, Object> row(String text, String action) {
        return cell("PAConnectionTableViewCell", "L1", text, "ACC", "YES", "VA", action);
    }

    /** The contact document (contact/contactDetailWithCellDefinition and saveContactV2). */
    static Map<String, Object> document(Store s, Contact c) {
        List<Object> phones = list(ec("VPOneColumnTableViewCell", "V1", "Phones", "BB", "YES"));
        for (Map<String, Object> p : c.phones) {
            phones.add(ec("VPSimpleSwipeItemTableViewCell", "V", label(PHONE_LABELS, p.get("CPHONE_LABEL")) + ": " + p.get("CPHONE_PHONENUM"),
                    "NUM", p.get("CPHONE_PHONENUM"), "LV", p.get("CPHONE_LABEL"), "L", label(PHONE_LABELS, p.get("CPHONE_LABEL")),
                    "VA", "changePhoneLabel", "B1T", "Delete", "B1C", "#D32F2F", "B1A", "deletePhone",
                    "KEYS", map("PHONES", map("CPHONE_PHONENUM", "NUM", "CPHONE_LABEL", "LV"))));
        }
        phones.add(ec("VPSingleButtonTableViewCell", "BT", "Add Phone", "BA", "addPhone"));
        List<Object> addresses = list(ec("VPOneColumnTableViewCell", "V1", "Addresses", "BB", "YES"));
        for (Map<String, Object> a : c.addresses) {
            addresses.add(ec("VPSimpleSwipeItemTableViewCell", "V", label(ADDRESS_LABELS, a.get("CADDR_LABEL")) + ": " + a.get("CADDR_STREET") + ", "
                            + a.get("CADDR_CITY") + ", " + a.get("CADDR_STATE") + " " + a.get("CADDR_ZIP"),
                    "CADDR_CD_ADDRESS", String.valueOf(a.get("CADDR_CD_ADDRESS")), "LV", a.get("CADDR_LABEL"), "L", label(ADDRESS_LABELS, a.get("CADDR_LABEL")),
                    "VA", "changeAddressLabel", "B1T", "Delete", "B1C", "#D32F2F", "B1A", "deleteAddress",
                    "KEYS", map("ADDRESSES", map("CADDR_CD_ADDRESS", "CADDR_CD_ADDRESS", "CADDR_LABEL", "LV"))));
        }
        addresses.add(ec("VPSingleButtonTableViewCell", "BT", "Add Address", "BA", "addAddress"));
        List<Object> sections = list(
                section(list(ec("VPOneColumnTableViewCell", "V1", "Name", "BB", "YES"),
                        ec("VPSingleValueEditTableViewCell", "PH1", "First name", "V1", c.first, "KEYS", map("CC_FIRSTNAME", "V1")),
                        ec("VPSingleValueEditTableViewCell", "PH1", "Last name", "V1", c.last, "KEYS", map("CC_LASTNAME", "V1")))),
                section(list(ec("VPOneColumnTableViewCell", "V1", "Email", "BB", "YES"),
                        ec("VPSingleValueEditTableViewCell", "PH1", "Email", "V1", c.email, "KTA", 33, "KEYS", map("CE_EMAIL", "V1")))),
                section(phones), section(addresses),
                section(list(ec("VPSingleButtonTableViewCell", "BT", "Change Password", "BA", "changePassword"),
                        ec("VPSingleButtonTableViewCell", "BT", "Log Out", "TC", "YES", "FC", "#FFFFFF", "BA", "logoutClicked"))));
        return map("cd_Contact", c.id, "contactInfo", sections, "extras", map("cd_Contact", String.valueOf(c.id), "hashedPass", c.hash));
    }

    static Object deleteAddress(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        me.addresses.removeIf(a -> String.valueOf(a.get("CADDR_CD_ADDRESS")).equals(r.p("cd_Address")));
        return map();
    }

    /** contact/saveContactV2: one field "context", the JSON of the screen's postback; answers the document again. */
    static Object save(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Map<?, ?> ctx;
        try {
            ctx = ApiServer.GSON.fromJson(r.p("context"), Map.class);
        } catch (RuntimeException e) {
            ctx = null;
        }
        if (ctx == null || ApiServer.num(String.valueOf(ctx.get("cd_Contact"))) != me.id) {
            return map("E", 310, "M", "The contact could not be found.");
        }
        String email = ctx.get("CE_EMAIL") == null ? me.email : String.valueOf(ctx.get("CE_EMAIL")).trim().toLowerCase(Locale.US);
        Contact other = r.store.byEmail(email);
        if (!AccountApi.validEmail(email) || other != null && other != me) {
            return map("E", 310, "M", "The email " + email + " is not valid or is used by another account.");
        }
        me.email = email;
        me.first = ctx.get("CC_FIRSTNAME") == null ? me.first : String.valueOf(ctx.get("CC_FIRSTNAME"));
        me.last = ctx.get("CC_LASTNAME") == null ? me.last : String.valueOf(ctx.get("CC_LASTNAME"));
        me.phones.clear();
        for (Map<?, ?> p : maps(ctx.get("PHONES"))) {
            if (p.get("CPHONE_PHONENUM") != null) {
                me.phones.add(map("CPHONE_PHONENUM", p.get("CPHONE_PHONENUM"), "CPHONE_LABEL", p.get("CPHONE_LABEL") == null ? "mobile" : p.get("CPHONE_LABEL")));
            }
        }
        for (Map<?, ?> a : maps(ctx.get("ADDRESSES"))) {
            String lbl = a.get("CADDR_LABEL") == null ? "home" : String.valueOf(a.get("CADDR_LABEL"));
            if (a.get("CADDR_CD_ADDRESS") != null) {
                for (Map<String, Object> x : me.addresses) {
                    if (String.valueOf(x.get("CADDR_CD_ADDRESS")).equals(a.get("CADDR_CD_ADDRESS"))) {
                        x.put("CADDR_LABEL", lbl);
                    }
                }
            } else if (a.get("CADDR_STREET") != null) {
                String[] csz = String.valueOf(a.get("CADDR_CITYSTATEZIP") == null ? "" : a.get("CADDR_CITYSTATEZIP")).split(",", 2);
                String[] sz = csz.length > 1 ? csz[1].trim().split("\\s+", 2) : new String[]{""};
                r.store.addAddress(me, lbl, String.valueOf(a.get("CADDR_STREET")), csz[0].trim(), sz[0], sz.length > 1 ? sz[1] : "");
            }
        }
        return document(r.store, me);
    }

    private static List<Map<?, ?>> maps(Object o) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) {
                if (x instanceof Map) {
                    out.add((Map<?, ?>) x);
                }
            }
        }
        return out;
    }

    /** contact/selectPreferredAgent: a contact's agent cannot be reassigned. */
    static Object preferredAgent(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Store.Agent a = r.store.agents.get(r.i("cd_Agent"));
        if (a == null || !a.active) {
            return map("msg", "That agent is not available.");
        }
        if (me.agent != 0 && me.agent != a.id) {
            return map("msg", "You cannot reassign a previously assigned preferred agent.");
        }
        me.agent = a.id;
        return map("cd_Agent", a.id, "agentPhoto", ConnectApi.agentPhoto(a), "A_FULLNAME", a.name());
    }
}
