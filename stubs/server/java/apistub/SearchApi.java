/*
 * Part of the stand-in for the app's own HTTP API: listings and search (search/*), favourites and
 * price trackers (favorites/*), and the account listing lists (contact/favoritesCells, ...).
 */
package apistub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import apistub.ApiServer.Reply;
import apistub.ApiServer.Req;
import apistub.Store.Contact;
import apistub.Store.Listing;
import apistub.Store.Tracker;

import static apistub.ApiServer.cell;
import static apistub.ApiServer.list;
import static apistub.ApiServer.map;
import static apistub.ApiServer.money;
import static apistub.ApiServer.num;
import static apistub.ApiServer.section;

/** Listing search, listing detail, favourites, price trackers and listing lists. */
final class SearchApi {
    static final String SITE = "pinecrest";
    static final String TINT = "#1F5F8B";

    private SearchApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("search/listings", SearchApi::listings);
        m.put("search/getDetail", SearchApi::detail);
        m.put("search/listingHistory", SearchApi::history);
        m.put("search/getPOICellsFromMapItems", SearchApi::poiCells);
        m.put("search/setPriceTracker", SearchApi::setTracker);
        m.put("search/removePriceTracker", SearchApi::removeTracker);
        m.put("favorites/addFavorite", r -> favorite(r, true));
        m.put("favorites/removeFavorite", r -> favorite(r, false));
        m.put("favorites/addFavoritesBulk", SearchApi::favoritesBulk);
        m.put("favorites/updatePriceTracker", SearchApi::updateTracker);
        m.put("favorites/removePriceTracker", SearchApi::removeTracker);
        m.put("contact/favoritesCells", SearchApi::favoritesCells);
        m.put("contact/priceTrackerCells", SearchApi::trackerCells);
        m.put("contact/collectionListingsCells", SearchApi::collectionCells);
        m.put("connect/agentListingsCells", SearchApi::agentCells);
    }

    // ---- listing rows ----

    static String mlsNo(Listing l) {
        return "PC" + l.id;
    }

    static String photo(Listing l, int i) {
        return ApiServer.base() + "photos/" + mlsNo(l) + (char) ('a' + i) + ".png";
    }

    static String baths(double b) {
        return b == (int) b ? String.valueOf((int) b) : String.valueOf(b);
    }

    static String place(Store s) {
        return s.town.get("city") + ", " + s.town.get("state") + " " + s.town.get("zip");
    }

    static String openHouseText(Listing l) {
        long now = System.currentTimeMillis();
        for (long[] o : l.openHouses) {
            if (o[1] > now) {
                return new SimpleDateFormat("EEE MM/dd h:mm a", Locale.US).format(new Date(o[0]));
            }
        }
        return "";
    }

    /** A listing row as every list, gallery, map and notification screen reads it (api.md 7.1). */
    static Map<String, Object> row(Store s, Listing l, Contact c) {
        boolean sold = l.status.equals("Sold");
        Map<String, Object> m = map("L_CD_MLS", l.id, "cd_MLS", l.id, "L_MLS_NUMBER", mlsNo(l), "HEADER", l.addr,
                "INFORMATION_LINE", place(s), "L_LISTING_PRICE", money(l.price),
                "L_LISTING_PRICE_UNFORMATTED", String.valueOf(l.price), "L_LISTINGSTATUS", l.status,
                "LINE1", l.beds > 0 ? l.beds + " Beds, " + baths(l.baths) + " Baths" : l.type,
                "LINE2", l.sqft > 0 ? String.format(Locale.US, "%,d Sq Ft", l.sqft) : "",
                "LINE3", l.type, "MAP_TITLE", l.addr, "MAP_SUBTITLE", sold ? "Sold " + money(l.sale) : money(l.price),
                "PHOTO", photo(l, 0), "LP_PHOTO_URL", ApiServer.base().replaceFirst("^http://", "") + "photos/",
                "LSEARCH_NO_PHOTOS", l.photos, "LL_RES_LAT", l.lat, "LL_RES_LONG", l.lon, "L_LISTINGADDR1", l.addr,
                "enc_site", SITE, "GALLERYOVERLAYLABEL", l.status, "GALLERYOVERLAYCOLOR", sold ? "#9E9E9E" : TINT);
        if (sold) {
            m.put("LSALE_AMT_SALE_PRICE", money(l.sale));
            m.put("LSALE_AMT_SALE_PRICE_UNFORMATTED", String.valueOf(l.sale));
        }
        String oh = openHouseText(l);
        if (!oh.isEmpty()) {
            m.putAll(map("LINE4", "Open House " + oh, "OVERLAY1LABEL", "Open House", "OVERLAY1VALUE", oh, "OVERLAY1COLOR", "#2E7D32"));
        }
        if (c != null && c.favorites.containsKey(l.id)) {
            m.put("ISFAVORITE", "YES");
        }
        return m;
    }

    /** The answer of the listing lists: {"LISTINGS": {"FOUNDPROPERTY", "CELLS"}}. */
    static Map<String, Object> listingsAnswer(List<Map<String, Object>> rows, String none) {
        return map("LISTINGS", rows.isEmpty()
                ? map("FOUNDPROPERTY", "No", "CELLS", list(map("C", "VPOneColumnTableViewCell", "V1", none)))
                : map("FOUNDPROPERTY", "Yes", "CELLS", rows));
    }

    // ---- search ----

    /** search/listings: the criteria (and a saved search's, by cd_SearchID) filter the listings. */
    static Object listings(Req r) {
        Map<String, String> criteria = new LinkedHashMap<>();
        Store.Search saved = r.store.searches.get(r.i("cd_SearchID"));
        if (saved != null) {
            criteria.putAll(saved.criteria);
        }
        for (String k : Store.CRITERIA) {
            if (!r.p(k).isEmpty()) {
                criteria.put(k, r.p(k));
            }
        }
        Contact me = r.me();
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Listing> found = r.store.search(criteria, ApiServer.yes(r.p("openHouses")));
        for (Listing l : found) {
            if (rows.size() < 250) {
                rows.add(row(r.store, l, me));
            }
        }
        Map<String, Object> out = listingsAnswer(rows, "No listings match your search.");
        out.put("FOUNDPROPERTY", found.size());
        out.put("criteria", Store.describe(criteria));
        return out;
    }

    /** search/getDetail: the listing detail document, sections of cells built from the listing. */
    static Object detail(Req r) {
        Store s = r.store;
        Listing l = s.listings.get(r.i("cd_MLS"));
        if (l == null) {
            return new Reply(404, map("message", "Listing not found"));
        }
        Contact me = r.me();
        Store.Agent agent = s.agents.get(l.agent);
        boolean fav = me != null && me.favorites.containsKey(l.id);
        Tracker t = me == null ? null : s.tracker(me.id, l.id);
        List<Object> images = new ArrayList<>();
        for (int i = 0; i < l.photos; i++) {
            images.add(photo(l, i));
        }
        List<Object> table = new ArrayList<>();
        List<Object> summary = list(
                cell("VPOneColumnTableViewCell", "V1", (l.status.equals("Sold") ? "Sold " + money(l.sale) : money(l.price)) + " - " + l.status, "FS", 20),
                cell("VPOneColumnTableViewCell", "V1", l.addr + ", " + place(s)),
                cell("VPThreeColumnTableViewCell", "V1", l.beds > 0 ? l.beds + " Beds" : l.type, "V2", l.beds > 0 ? baths(l.baths) + " Baths" : "",
                        "V3", l.sqft > 0 ? String.format(Locale.US, "%,d Sq Ft", l.sqft) : ""),
                cell("VPSingleButtonTableViewCell", "BT", "View Photos (" + l.photos + ")", "BA", "proceedToNextViewController"),
                cell("VPLeftImageLabelTableViewCell", "V", fav ? "Saved to Favorites" : "Save to Favorites", "IS_FAVORITE", fav ? "YES" : "NO",
                        "I", fav ? "favorite_icon_sel.png" : "favorite_icon.png", "IF", "favorite_icon_sel.png", "INF", "favorite_icon.png", "A", "didTapFavorite"),
                trackerCell(t),
                cell("VPTwoColumnTableViewCell", "V1", "Est. Payment", "V2", "<MORT_REPLACEME>/mo", "HAS_MORTGAGE", "YES", "A", "jumpToFinanceForm"));
        if (l.tour != null) {
            summary.add(cell("VPTwoColumnTableViewCell", "V1", "Virtual Tour", "V2", ">", "A", "launchWebLink", "WL", l.tour));
        }
        if (l.video != null) {
            summary.add(cell("VPTwoColumnTableViewCell", "V1", "Video", "V2", ">", "A", "launchListingMedia", "L", l.video));
        }
        table.add(section(summary, "ID", "SUMMARY", "COLLAPSED", "NO"));
        List<Object> oh = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
        for (long[] o : l.openHouses) {
            if (o[1] > System.currentTimeMillis()) {
                oh.add(cell("VPTwoColumnTableViewCell", "V1", "Open House", "V2", f.format(new Date(o[0])), "A", "didRequestAddToCalendar",
                        "TITLE", "Open House: " + l.addr, "NOTES", money(l.price) + " " + l.type, "LOCATION", l.addr + ", " + place(s),
                        "START", f.format(new Date(o[0])), "FINISH", f.format(new Date(o[1]))));
            }
        }
        if (!oh.isEmpty()) {
            table.add(section(oh, "ID", "OPENHOUSE", "COLLAPSED", "NO"));
        }
        table.add(section(list(cell("VPOneColumnTableViewCell", "V1", "Description", "BB", "YES", "COLLAPSED", "NO", "A", "toggleSectionCollapse"),
                cell("VPMultilineLabelViewCell", "L", description(s, l))), "ID", "DESCRIPTION", "COLLAPSED", "NO"));
        List<Object> details = list(cell("VPOneColumnTableViewCell", "V1", "Property Details", "BB", "YES", "COLLAPSED", "YES", "A", "toggleSectionCollapse"),
                cell("VPTwoColumnTableViewCell", "V1", "Type", "V2", l.type), cell("VPTwoColumnTableViewCell", "V1", "Status", "V2", l.status),
                cell("VPTwoColumnTableViewCell", "V1", "MLS #", "V2", mlsNo(l)), cell("VPTwoColumnTableViewCell", "V1", "Yearly Taxes", "V2", money(l.taxes)),
                cell("VPTwoColumnTableViewCell", "V1", "Days on Market", "V2", String.valueOf((System.currentTimeMillis() - l.listedAt) / Store.DAY)));
        if (l.year > 0) {
            details.add(cell("VPTwoColumnTableViewCell", "V1", "Year Built", "V2", String.valueOf(l.year)));
        }
        details.add(cell("VPTwoColumnTableViewCell", "V1", "Listing Information", "V2", ">", "A", "showTextWithViewController", "TITLE", "Listing Information",
                "INFOTEXT", "Listing courtesy of " + (agent != null ? agent.name() : "the listing office") + ". Information deemed reliable but not guaranteed."));
        table.add(section(details, "ID", "DETAILS", "COLLAPSED", "YES"));
        table.add(map("ID", "HISTORY", "N", "VPOneColumnTableViewCell", "V1", "Loading history...", "ASYNC", "YES",
                "URL", "search/listingHistory?cd_MLS=" + l.id, "CELLS", list()));
        table.add(section(list(cell("VPMapTableViewCell", "LL_RES_LAT", l.lat, "LL_RES_LONG", l.lon, "SELECTED", 0, "price", String.valueOf(l.price)),
                cell("VPTwoColumnTableViewCell", "V1", "Driving Directions", "V2", ">", "A", "driveDirectionsTap", "LL_RES_LAT", l.lat, "LL_RES_LONG", l.lon),
                cell("VPTwoColumnTableViewCell", "V1", "Walking Directions", "V2", ">", "A", "walkDirectionsTap", "LL_RES_LAT", l.lat, "LL_RES_LONG", l.lon),
                cell("VPPOIMapTableViewCell", "LL_RES_LAT", l.lat, "LL_RES_LONG", l.lon, "POIS", list(map("T", "Schools", "TC", "school"),
                        map("T", "Parks", "TC", "park"), map("T", "Restaurants", "TC", "restaurant"), map("T", "Groceries", "TC", "grocery_or_supermarket"),
                        map("T", "Hospitals", "TC", "hospital")))), "ID", "MAP", "COLLAPSED", "NO"));
        table.add(section(list(cell("VPOneColumnTableViewCell", "V1", "Mortgage Calculator", "BB", "YES", "COLLAPSED", "YES", "A", "toggleSectionCollapse"),
                cell("VPInlineMortgageCell", "TAXES", String.valueOf(l.taxes), "PRICE", String.valueOf(l.price))), "ID", "MORTGAGE", "COLLAPSED", "YES"));
        if (agent != null) {
            table.add(section(list(cell("VPTwoColumnTableViewCell", "V1", "Listed by", "V2", agent.name(), "A", "pushAgentDetail", "cd_Agent", agent.id),
                    cell("VPTwoColumnTableViewCell", "V1", "Call", "V2", agent.phone, "A", "callAgent", "phone", agent.phone),
                    cell("VPTwoColumnTableViewCell", "V1", "Email", "V2", agent.email(), "A", "emailAgent", "email", agent.email())), "ID", "AGENT", "COLLAPSED", "NO"));
        }
        table.add(contactSection(s, l, me));
        Store.Agent mine = me != null ? s.agents.get(me.agent) : s.agents.get(r.i("cd_Agent"));
        Map<String, Object> doc = map("cd_MLS", l.id, "enc_site", SITE, "SHARE_TXT", l.addr + ", " + place(s) + " - " + money(l.price),
                "IMAGES", images, "HEADER", l.addr, "TAXES", String.valueOf(l.taxes), "PRICE", String.valueOf(l.price),
                "CONTACT", "Contact " + (mine != null ? mine.first : agent != null ? agent.first : "Us"), "CBFC", "#FFFFFF",
                "CONTACT_BUTTON_SUBHEADER", "For Information or a Showing", "HEADER_CONTAINER_STYLE", map("BG", TINT, "ICT", "#FFFFFF"), "TABLE", table);
        if (mine != null) {
            doc.put("HEADER_PHOTO", ConnectApi.agentPhoto(mine));
        }
        return doc;
    }

    static String description(Store s, Listing l) {
        return l.type.equals("Land") ? "A building lot on " + l.addr.replaceFirst("^\\d+ ", "") + " in " + s.town.get("city") + ", ready for your new home."
                : String.format(Locale.US, "A %d bedroom, %s bath %s of %,d square feet on %s in %s%s.", l.beds, baths(l.baths), l.type.equals("Condo") ? "condo" : l.type.toLowerCase(Locale.US) + " home",
                l.sqft, l.addr.replaceFirst("^\\d+ ", ""), s.town.get("city"), l.year > 0 ? ", built in " + l.year : "");
    }

    static Map<String, Object> trackerCell(Tracker t) {
        return cell("VPOneColumnTableViewCell", "V1", t == null ? "Set a Price Tracker" : "Price Tracker: " + money(t.target),
                "PT", t == null ? "" : String.valueOf(t.target), "LT_CD_KEY", t == null ? "" : String.valueOf(t.key), "A", "setPriceTracker");
    }

    /** The lead form of a listing (ID CONTACT); it posts to connect/loggedInWebLead or notLoggedInWebLead. */
    static Map<String, Object> contactSection(Store s, Listing l, Contact me) {
        List<Object> cells = list(cell("VPOneColumnTableViewCell", "V1", "Request Information", "BB", "YES"),
                cell("VPTwoValueEditTableViewCell", "PH1", "First name", "V1", me == null ? "" : me.first, "PH2", "Last name",
                        "V2", me == null ? "" : me.last, "KEYS", map("CC_FIRSTNAME", "V1", "CC_LASTNAME", "V2")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Email", "V1", me == null ? "" : me.email, "KTA", 33, "KEYS", map("CE_EMAIL", "V1")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Phone", "V1", me == null || me.phones.isEmpty() ? "" : me.phones.get(0).get("CPHONE_PHONENUM"),
                        "KTA", 3, "KEYS", map("CPHONE_PHONENUM", "V1")),
                cell("VPSingeValueTextViewEditTableViewCell", "L1", "Message", "V1", "I would like more information about " + l.addr + ".", "KEYS", map("CI_DS_NOTES", "V1")),
                cell("VPToggleCell", "L", "I would like to see this home", "V", "NO", "KEYS", map("IS_SHOWING", "V")));
        if (me == null || me.agent == 0) {
            cells.add(cell("VPReadOnlyTextPickerCell", "PH1", "Choose an agent (optional)", "V", "", "V1", "", "BA", "pickAgent", "KEYS", map("cd_Agent", "V1")));
        }
        cells.add(cell("VPSingleButtonTableViewCell", "BT", "Send", "TC", "YES", "FC", "#FFFFFF", "BA", "submitWebleadForm", "MLS", String.valueOf(l.id),
                "KEYS", map("cd_MLS", "MLS")));
        return section(cells, "ID", "CONTACT", "COLLAPSED", "NO", "R", map("CE_EMAIL", "Email"));
    }

    /** The ASYNC section URL of the detail: price and status history. */
    static Object history(Req r) {
        Listing l = r.store.listings.get(r.i("cd_MLS"));
        if (l == null) {
            return new Reply(404, map("message", "Listing not found"));
        }
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        List<Object> cells = list(cell("VPOneColumnTableViewCell", "V1", "History", "BB", "YES"),
                cell("VPTwoColumnTableViewCell", "V1", f.format(new Date(l.listedAt)), "V2", "Listed"));
        for (Object[] c : l.changes) {
            cells.add(cell("VPTwoColumnTableViewCell", "V1", f.format(new Date((long) c[0])), "V2", c[1].equals("price")
                    ? "Price " + money(((Number) c[2]).longValue()) + " to " + money(((Number) c[3]).longValue()) : c[2] + " to " + c[3]));
        }
        return map("CELLS", cells, "COLLAPSED", "NO");
    }

    /** search/getPOICellsFromMapItems: one row per place found by the nearby search. */
    static Object poiCells(Req r) {
        Map<?, ?> p;
        try {
            p = ApiServer.GSON.fromJson(r.p("jsonParms"), Map.class);
        } catch (RuntimeException e) {
            p = null;
        }
        if (p == null || !(p.get("mapItems") instanceof List)) {
            return new Reply(400, map("message", "jsonParms must hold mapItems"));
        }
        List<Map<?, ?>> items = new ArrayList<>();
        for (Object o : (List<?>) p.get("mapItems")) {
            items.add((Map<?, ?>) o);
        }
        items.sort((a, b) -> Double.compare(ApiServer.GSON.fromJson(String.valueOf(a.get("distance")), double.class),
                ApiServer.GSON.fromJson(String.valueOf(b.get("distance")), double.class)));
        List<Object> cells = new ArrayList<>();
        for (Map<?, ?> it : items) {
            String name = String.valueOf(it.get("name")), addr = String.valueOf(it.get("address"));
            double miles = ApiServer.GSON.fromJson(String.valueOf(it.get("distance")), double.class);
            cells.add(cell("VPTwoColumnTableViewCell", "V1", (name.contains("%") ? ApiServer.dec(name) : name) + " - "
                    + (addr.contains("%") ? ApiServer.dec(addr) : addr), "V2", String.format(Locale.US, "%.1f mi", miles),
                    "BG", "#FFFFFF", "A", "rowMenu", "place_id", String.valueOf(it.get("place_id"))));
        }
        return map("CELLS", cells);
    }

    // ---- price trackers ----

    /** search/setPriceTracker: adds or updates; the answer is merged into the detail's tracker cell. */
    static Object setTracker(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Listing l = r.store.listings.get(r.i("cd_MLS"));
        int price = num(r.p("price"));
        if (l == null || price <= 0) {
            return new Reply(400, map("message", "A listing and a target price are needed."));
        }
        return trackerCell(r.store.setTracker(me, l.id, price));
    }

    /** search/removePriceTracker (detail cell) and favorites/removePriceTracker (tracker row). */
    static Object removeTracker(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Tracker t = r.store.tracker(me.id, r.i("cd_MLS"));
        if (t != null) {
            r.store.trackers.remove(t.key);
        }
        return r.path.startsWith("favorites/") ? map() : trackerCell(null);
    }

    /** favorites/updatePriceTracker: a message means it was not changed. */
    static Object updateTracker(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Tracker t = r.store.trackers.get(r.i("LT_CD_KEY"));
        int price = num(r.p("LT_TARGETPRICE"));
        if (t == null || t.contact != me.id) {
            return map("message", "That price tracker no longer exists.");
        }
        if (price <= 0) {
            return map("message", "Please enter a target price.");
        }
        r.store.setTracker(me, t.mls, price);
        return map();
    }

    // ---- favourites ----

    static Object favorite(Req r, boolean add) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        int mls = r.i("cd_MLS");
        if (!r.store.listings.containsKey(mls)) {
            return new Reply(404, map("message", "Listing not found"));
        }
        if (add) {
            me.favorites.putIfAbsent(mls, System.currentTimeMillis());
        } else {
            me.favorites.remove(mls);
        }
        return map("cd_MLS", mls, "ISFAVORITE", add ? "YES" : "");
    }

    /** favorites/addFavoritesBulk: cd_MLS_List = "id1,id2" (possibly still URL-encoded). */
    static Object favoritesBulk(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        String ids = r.p("cd_MLS_List");
        for (String id : (ids.contains("%") ? ApiServer.dec(ids) : ids).split(",")) {
            if (r.store.listings.containsKey(num(id))) {
                me.favorites.putIfAbsent(num(id), System.currentTimeMillis());
            }
        }
        return map();
    }

    // ---- listing lists (api.md 5.D) ----

    static Object favoritesCells(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int id : me.favorites.keySet()) {
            Map<String, Object> m = row(r.store, r.store.listings.get(id), me);
            m.putAll(map("VA", "didSelectFavoriteRowWithValues", "DA", "deleteFavorite"));
            rows.add(m);
        }
        return listingsAnswer(rows, "You have no favorites yet.");
    }

    static Object trackerCells(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Tracker t : r.store.trackers.values()) {
            if (t.contact == me.id) {
                Map<String, Object> m = row(r.store, r.store.listings.get(t.mls), me);
                m.putAll(map("LT_CD_KEY", t.key, "priceTracker", "Target: " + money(t.target), "TRACKERHISTORY", String.join("<br>", t.history),
                        "VA", "didSelectPriceTrackerRowWithValues", "DA", "deletePriceTracker"));
                rows.add(m);
            }
        }
        return listingsAnswer(rows, "You have no price trackers yet.");
    }

    /** The listings of the collection MSC_CD_COLLECTION; an unknown or empty one is not available. */
    static Object collectionCells(Req r) {
        Contact me = r.me();
        if (me == null) {
            return ApiServer.expired();
        }
        Store.Collection col = r.store.collection(r.p("MSC_CD_COLLECTION"));
        if (col == null || !r.store.mayView(col, me)) {
            Map<String, Object> out = listingsAnswer(new ArrayList<>(), "This collection is not available.");
            out.put("MSC_NM_COLLECTION", "Collection");
            return out;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int id : col.listings) {
            Map<String, Object> m = row(r.store, r.store.listings.get(id), me);
            m.put("VA", "didSelectFavoriteRowWithValues");
            rows.add(m);
        }
        Map<String, Object> out = listingsAnswer(rows, "This collection has no listings yet.");
        out.put("MSC_NM_COLLECTION", col.name);
        return out;
    }

    /** connect/agentListingsCells: an agent's listings for sale, or sold ones with SoldListings=true. */
    static Object agentCells(Req r) {
        boolean sold = ApiServer.yes(r.p("SoldListings"));
        Contact me = r.me();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Listing l : r.store.listings.values()) {
            if (l.agent == r.i("cd_Agent") && (sold ? l.status.equals("Sold") : l.status.equals("Active") || l.status.equals("Pending"))) {
                Map<String, Object> m = row(r.store, l, me);
                m.put("VA", "didSelectFavoriteRowWithValues");
                rows.add(m);
            }
        }
        return listingsAnswer(rows, sold ? "No sold listings." : "No listings for sale right now.");
    }
}
