/*
 * Part of the stand-in for the app's own HTTP API: saved-search and favourite notifications
 * (contact/fetch*, contact/remove*, account/set*NotificationViewed).
 */
package apistub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import apistub.ApiServer.Req;
import apistub.Store.Contact;
import apistub.Store.FavNote;
import apistub.Store.SearchNote;

import static apistub.ApiServer.map;

/** Lists, opens, marks viewed and removes the notifications of a contact. */
final class NotificationsApi {
    /** Keys of fetchNotification's groups and of the counts of a row, in Store.KINDS order. */
    private static final String[] GROUPS = {"NEW_LISTINGS", "OPEN_LISTINGS", "PRICE_LISTINGS", "STATUS_LISTINGS", "SOLD_LISTINGS"};
    private static final String[] COUNTS = {"MSSN_JSONNEWLISTINGSLIST_COUNT", "MSSN_JSONOPENHOUSELIST_COUNT",
            "MSSN_JSONPRICECHANGELIST_COUNT", "MSSN_JSONSTATUSCHANGELIST_COUNT", "MSSN_JSONSOLDLIST_COUNT"};

    private NotificationsApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("contact/fetchActiveNotifications", NotificationsApi::searchNotes);
        m.put("contact/fetchNotification", NotificationsApi::searchNote);
        m.put("contact/removeActiveNotification", r -> remove(r, true));
        m.put("contact/fetchFavoriteNotifications", NotificationsApi::favNotes);
        m.put("contact/removeFavoriteNotification", r -> remove(r, false));
        m.put("account/setSearchNotificationViewed", r -> viewed(r, true));
        m.put("account/setFavoriteNotificationViewed", r -> viewed(r, false));
    }

    static Object searchNotes(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<Object> rows = new ArrayList<>();
        for (SearchNote n : r.store.searchNotes.values()) {
            if (n.contact != me.id) {
                continue;
            }
            Set<Integer> all = new LinkedHashSet<>();
            Map<String, Object> row = map("MSSN_CD_SEARCHNOTIFICATIONID", n.id, "MSS_NM_SEARCH", r.store.searches.get(n.search).name,
                    "MSSN_DT_RUN", ApiServer.date(n.run), "MSSN_DT_LASTVIEWED", n.viewed == 0 ? "" : ApiServer.date(n.viewed));
            for (int i = 0; i < COUNTS.length; i++) {
                List<Integer> ids = n.lists.get(Store.KINDS[i]);
                all.addAll(ids);
                row.put(COUNTS[i], ids.size());
            }
            row.put("MSSN_TOTALCOUNT", all.size());
            if (all.size() == 1) {
                row.put("MSSN_SINGLE_CD_MLS", all.iterator().next());
            }
            rows.add(0, row);
        }
        return map("searchNotifications", rows);
    }

    /** contact/fetchNotification: the listings of one search notification, per group. */
    static Object searchNote(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        SearchNote n = r.store.searchNotes.get(r.i("cd_SearchNotificationID"));
        if (n == null || n.contact != me.id) {
            return map("SEARCH_NAME", "");
        }
        Map<String, Object> out = map("SEARCH_NAME", r.store.searches.get(n.search).name);
        for (int i = 0; i < GROUPS.length; i++) {
            List<Object> rows = new ArrayList<>();
            for (int id : n.lists.get(Store.KINDS[i])) {
                Map<String, Object> row = SearchApi.row(r.store, r.store.listings.get(id), me);
                row.putAll(map("C", "ListingTableViewCell", "VA", "didSelectNotificationRowWithValues"));
                rows.add(row);
            }
            out.put(GROUPS[i], rows);
        }
        return out;
    }

    static Object favNotes(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<Object> rows = new ArrayList<>();
        for (FavNote n : r.store.favNotes.values()) {
            if (n.contact == me.id) {
                Map<String, Object> row = SearchApi.row(r.store, r.store.listings.get(n.mls), me);
                row.putAll(map("MSFN_CD_FAVORITENOTIFICATIONID", n.id, "MSFN_DS_MESSAGE", n.message,
                        "MSFN_DT_LASTVIEWED", n.viewed == 0 ? "" : ApiServer.date(n.viewed)));
                rows.add(0, row);
            }
        }
        return map("favoriteNotifications", rows);
    }

    static Object remove(Req r, boolean search) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        boolean gone = search
                ? r.store.searchNotes.values().removeIf(n -> n.contact == me.id && n.id == r.i("cd_SearchNotificationID"))
                : r.store.favNotes.values().removeIf(n -> n.contact == me.id && n.id == r.i("cd_FavoriteNotificationID"));
        return gone ? map() : map("msg", "That notification has already been removed.");
    }

    static Object viewed(Req r, boolean search) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        long now = System.currentTimeMillis();
        if (search) {
            SearchNote n = r.store.searchNotes.get(r.i("cd_SearchNotificationID"));
            if (n != null && n.contact == me.id) {
                n.viewed = now;
            }
        } else {
            FavNote n = r.store.favNotes.get(r.i("cd_FavoriteNotificationID"));
            if (n != null && n.contact == me.id) {
                n.viewed = now;
            }
        }
        return map();
    }
}
