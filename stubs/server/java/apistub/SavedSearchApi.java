/*
 * Part of the stand-in for the app's own HTTP API: saved searches (savedSearch/*,
 * contact/savedSearchCells) with their criteria, options, counts and changes.
 */
package apistub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiServer.Reply;
import apistub.ApiServer.Req;
import apistub.Store.Contact;
import apistub.Store.Search;

import static apistub.ApiServer.cell;
import static apistub.ApiServer.list;
import static apistub.ApiServer.map;
import static apistub.ApiServer.section;

/** Saving, listing, counting, running the changes of and deleting saved searches. */
final class SavedSearchApi {
    /** Change kinds (Store.KINDS) as the saved-search changes screen titles them. */
    static final String[] TITLES = {"New Listings", "Open Houses", "Price Changes", "Status Changes", "Sold"};

    private SavedSearchApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("savedSearch/saveSearch", SavedSearchApi::save);
        m.put("savedSearch/saveSearchCellDefinitions", SavedSearchApi::definitions);
        m.put("savedSearch/getCountsForSavedSearch", SavedSearchApi::counts);
        m.put("savedSearch/changesSinceDaysBack", SavedSearchApi::changes);
        m.put("savedSearch/deleteSearch", SavedSearchApi::delete);
        m.put("savedSearch/addPreviousReleaseSearches", SavedSearchApi::previous);
        m.put("contact/savedSearchCells", SavedSearchApi::cells);
    }

    static String enc(Search s) {
        return "s" + Integer.toString(s.id * 7919, 36);
    }

    /** The search of the request's contact, or null. */
    private static Search own(Req r, Contact me, String param) {
        Search s = r.store.searches.get(r.i(param));
        return s != null && s.contact == me.id ? s : null;
    }

    /** savedSearch/saveSearch: the criteria params, the form's {CN: V} values, cd_SearchID to overwrite. */
    static Object save(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Map<String, String> criteria = new LinkedHashMap<>(), options = new LinkedHashMap<>();
        for (String k : r.params.keySet()) {
            if (k.startsWith("MSS_FG_")) {
                options.put(k, r.p(k));
            }
        }
        Search old = r.store.searches.get(r.i("cd_SearchID"));
        if (old != null && old.contact == me.id) {
            criteria.putAll(old.criteria);
        }
        for (String k : Store.CRITERIA) {
            if (r.params.containsKey(k)) {
                criteria.put(k, r.p(k));
            }
        }
        Search s = r.store.saveSearch(me, r.i("cd_SearchID"), r.p("MSS_NM_SEARCH"), criteria, options);
        return map("cd_SearchID", s.id, "enc_cd_SearchID", enc(s), "MSS_NM_SEARCH", s.name, "criteria", Store.describe(s.criteria));
    }

    /** savedSearch/saveSearchCellDefinitions: the save form; cells carrying CN and V1 (an edit cell) or V are posted back. */
    static Object definitions(Req r) {
        Contact me = r.me();
        Search s = me == null ? null : own(r, me, "cd_SearchID");
        String name = s != null ? s.name : r.p("suggestedName");
        String notify = s != null ? s.options.getOrDefault("MSS_FG_NOTIFY", "YES") : "YES";
        int results = r.i("results"), max = r.i("maxResults");
        String found = results > max && max > 0 ? "This search finds " + results + " listings; the map shows " + max + "."
                : "This search finds " + results + " listing" + (results == 1 ? "." : "s.");
        return map("sections", list(
                section(list(cell("VPOneColumnTableViewCell", "V1", s != null ? "Edit Saved Search" : "Save Search", "BB", "YES"),
                        cell("VPSingleValueEditTableViewCell", "PH1", "Search name", "V1", name, "CN", "MSS_NM_SEARCH"),
                        cell("VPOneColumnTableViewCell", "V1", found))),
                section(list(cell("VPToggleCell", "L", "Notify me of new listings and changes", "V", notify.startsWith("N") ? "NO" : "YES", "CN", "MSS_FG_NOTIFY"))),
                section(list(cell("VPSingleButtonTableViewCell", "BT", "Save", "TC", "YES", "FC", "#FFFFFF", "BA", "doneSaving")))));
    }

    /** savedSearch/getCountsForSavedSearch?cdSearchID=: counts per status of the listings meeting the criteria. */
    static Object counts(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Search s = own(r, me, "cdSearchID");
        if (s == null) {
            return new Reply(404, map("message", "No such saved search"));
        }
        int active = 0, contract = 0, sold = 0, off = 0;
        for (Store.Listing l : r.store.listings.values()) {
            if (r.store.matches(l, s.criteria)) {
                active += l.status.equals("Active") ? 1 : 0;
                contract += l.status.equals("Pending") ? 1 : 0;
                sold += l.status.equals("Sold") ? 1 : 0;
                off += l.status.equals("Off Market") ? 1 : 0;
            }
        }
        return map("active", String.valueOf(active), "contract", String.valueOf(contract), "sold", String.valueOf(sold),
                "offmarket", String.valueOf(off), "criteria", Store.describe(s.criteria));
    }

    /** The change groups (non-empty ones) of listing ids per kind, as listing rows. */
    static List<Object> groups(Store st, Map<String, List<Integer>> ids, Contact me) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Store.KINDS.length; i++) {
            List<Object> rows = new ArrayList<>();
            for (int id : ids.getOrDefault(Store.KINDS[i], new ArrayList<>())) {
                rows.add(SearchApi.row(st, st.listings.get(id), me));
            }
            if (!rows.isEmpty()) {
                out.add(map("title", TITLES[i], "listings", rows));
            }
        }
        return out;
    }

    /** savedSearch/changesSinceDaysBack: the search's changes of the last 1, 7 or 30 days. */
    static Object changes(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Search s = own(r, me, "cd_SearchID");
        if (s == null) {
            return new Reply(404, map("message", "No such saved search"));
        }
        int days = Math.max(1, r.i("daysBack"));
        return map("title", s.name + ": changes in the last " + (days == 1 ? "24 hours" : days + " days"),
                "listingUpdates", groups(r.store, r.store.changes(s.criteria, System.currentTimeMillis() - days * Store.DAY), me));
    }

    static Object delete(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Search s = own(r, me, "cd_SearchID");
        if (s != null) {
            r.store.searches.remove(s.id);
            r.store.searchNotes.values().removeIf(n -> n.search == s.id);
        }
        return map();
    }

    /** savedSearch/addPreviousReleaseSearches: searches = JSON array of {MARKET_NAME, query params}. */
    static Object previous(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<?> list;
        try {
            list = ApiServer.GSON.fromJson(r.p("searches"), List.class);
        } catch (RuntimeException e) {
            list = null;
        }
        if (list == null) {
            return map("message", "The searches could not be read.");
        }
        for (Object o : list) {
            Map<String, String> criteria = new LinkedHashMap<>();
            Map<?, ?> q = o instanceof Map ? (Map<?, ?>) o : new LinkedHashMap<>();
            for (String k : Store.CRITERIA) {
                if (q.get(k) != null) {
                    criteria.put(k, String.valueOf(q.get(k)));
                }
            }
            r.store.saveSearch(me, 0, q.get("MARKET_NAME") == null ? "" : String.valueOf(q.get("MARKET_NAME")), criteria, new LinkedHashMap<>());
        }
        return map();
    }

    /** contact/savedSearchCells: the saved searches, typed by C. */
    static Object cells(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<Object> cells = new ArrayList<>();
        for (Search s : r.store.searches.values()) {
            if (s.contact == me.id) {
                cells.add(map("C", "VPSavedSearchesCell", "N", s.name, "S", "Saved " + ApiServer.date(s.created), "DT", "Delete",
                        "VA", "didSelectSearchRowWithValues", "DA", "deleteSearch", "CC", "searchCounts",
                        "cd_SearchID", s.id, "enc_site", SearchApi.SITE, "enc_cd_SearchID", enc(s)));
            }
        }
        return map("SAVEDSEARCHES", cells.isEmpty()
                ? map("FOUNDSEARCH", "NO", "CELLS", list(map("C", "VPOneColumnTableViewCell", "V1", "You have no saved searches yet.")))
                : map("FOUNDSEARCH", "YES", "CELLS", cells));
    }
}
