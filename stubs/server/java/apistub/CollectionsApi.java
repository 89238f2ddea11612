/*
 * Part of the stand-in for the app's own HTTP API: collections of listings shared with
 * collaborators (collections/*).
 */
package apistub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import apistub.ApiServer.Req;
import apistub.Store.Collection;
import apistub.Store.Contact;

import static apistub.ApiServer.list;
import static apistub.ApiServer.map;

/** Lists, opens (or creates), deletes and checks access to collections; records status posts. */
final class CollectionsApi {

    private CollectionsApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("collections/collectionsCells", CollectionsApi::cells);
        m.put("collections/editCollectionCells", CollectionsApi::edit);
        m.put("collections/deleteCollection", CollectionsApi::delete);
        m.put("collections/checkCollectionAccess", CollectionsApi::access);
        m.put("collections/postStatus", CollectionsApi::status);
    }

    private static String k(int price) {
        return price >= 1000000 ? String.format(Locale.US, "$%.1fM", price / 1e6) : "$" + price / 1000 + "K";
    }

    static Map<String, Object> row(Store s, Collection c) {
        List<Object> listings = new ArrayList<>();
        int min = Integer.MAX_VALUE, max = 0;
        for (int id : c.listings) {
            Store.Listing l = s.listings.get(id);
            listings.add(map("L_CD_MLS", id));
            min = Math.min(min, l.price);
            max = Math.max(max, l.price);
        }
        return map("C", "PAMyCollectionCell", "N", c.name, "DT_C", ApiServer.date(c.created), "DT_LU", ApiServer.date(c.updated),
                "PR", listings.isEmpty() ? "" : k(min) + " - " + k(max), "CGC", c.comments, "listings", listings,
                "PHOTO", listings.isEmpty() ? "" : SearchApi.photo(s.listings.get(c.listings.get(0)), 0),
                "MSC_CD_COLLECTION", c.id, "VA", "editExistingCollection");
    }

    static Object cells(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<Object> mine = new ArrayList<>(), shared = new ArrayList<>();
        for (Collection c : r.store.collections.values()) {
            if (c.creator == me.id) {
                mine.add(row(r.store, c));
            } else if (r.store.mayView(c, me)) {
                shared.add(row(r.store, c));
            }
        }
        return map("myCollectionCells", mine, "collectionCells", shared, "messageCells", mine.isEmpty() && shared.isEmpty()
                ? list(map("C", "VPOneColumnTableViewCell", "V1", "You have no collections yet. Tap + to start one.")) : list());
    }

    /** collections/editCollectionCells: an empty MSC_CD_COLLECTION creates a collection. */
    static Object edit(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Collection c = r.p("MSC_CD_COLLECTION").isEmpty() ? r.store.newCollection(me, "New Collection") : r.store.collection(r.p("MSC_CD_COLLECTION"));
        if (c == null || !r.store.mayView(c, me)) {
            return map("MSC_CD_COLLECTION", r.p("MSC_CD_COLLECTION"), "cells", list(), "msg", "You do not have access to this collection.");
        }
        List<Object> listings = list(map("C", "VPOneColumnTableViewCell", "V1", c.desc.isEmpty() ? c.name : c.desc));
        for (int id : c.listings) {
            Map<String, Object> row = SearchApi.row(r.store, r.store.listings.get(id), me);
            row.putAll(map("C", "ListingTableViewCell", "SA", ""));
            listings.add(row);
        }
        List<Object> people = list(map("C", "VPOneColumnTableViewCell", "V1", "Shared with", "BB", "YES"));
        for (String email : c.collaborators) {
            people.add(map("C", "VPOneColumnTableViewCell", "V1", email));
        }
        people.add(map("C", "PAAddCollaboratorsTableViewCell"));
        return map("MSC_CD_COLLECTION", c.id, "MSC_NM_COLLECTION", c.name, "MSC_DS_DESCRIPTION", c.desc,
                "cells", list(listings, list(map("C", "PAAddPropertiesTableViewCell")), people));
    }

    static Object delete(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Collection c = r.store.collection(r.p("MSC_CD_COLLECTION"));
        if (c == null) {
            return map();
        }
        if (c.creator != me.id) {
            return map("msg", "Only the creator can delete this collection.");
        }
        r.store.collections.remove(c.id);
        return map();
    }

    /** The request's contact, or the posted one when the stored credentials have no secret yet. */
    private static Contact who(Req r, String param) {
        return r.me() != null ? r.me() : r.store.contacts.get(r.i(param));
    }

    /** collections/checkCollectionAccess: ds_ID is the collection's shared code (link cid). */
    static Object access(Req r) {
        Contact c = who(r, "cd_Contact");
        Collection col = r.store.collection(r.p("ds_ID"));
        if (col == null) {
            return map("msg", "This collection is no longer available.");
        }
        if (c == null || !r.store.mayView(col, c) && !col.collaborators.contains(r.p("email").toLowerCase(Locale.US))) {
            return map("msg", "You do not have access to this collection.");
        }
        return map("MSC_DS_COLLECTION", String.valueOf(col.id));
    }

    /** collections/postStatus: logs the contact's status for the collection. */
    static Object status(Req r) {
        Contact c = who(r, "MSCC_CD_CONTACT");
        Collection col = r.store.collection(r.p("MSCC_CD_COLLECTION"));
        if (c != null && col != null) {
            r.store.statusLog.add(map("MSCC_CD_CONTACT", c.id, "MSCC_DS_STATUS", r.p("MSCC_DS_STATUS"), "MSCC_CD_COLLECTION", col.id,
                    "time", ApiServer.date(System.currentTimeMillis())));
        }
        return map();
    }
}
