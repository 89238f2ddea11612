/*
 * Part of the stand-in for the app's own HTTP API: the seed data (listings, agents, offices, the
 * company, points of interest, a demo account) and the state it keeps in memory.
 */
package apistub;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static apistub.ApiServer.money;
import static apistub.ApiServer.num;

/** Seed data and in-memory state of the API stand-in; answers are computed from it. */
public final class Store {
    static final long DAY = 86_400_000L;
    /** The search criteria parameters (app-defaults CRITERIA_MENU). */
    static final String[] CRITERIA = {"minPrice", "maxPrice", "minBeds", "minBaths", "propType"};
    /** The change kinds of a saved search, in the order the client shows them. */
    static final String[] KINDS = {"NEW", "OPEN", "PRICE", "STATUS", "SOLD"};

    /** A listing; price and status change through {@link #changeListing}. */
    public static final class Listing {
        public int id, price, sale, beds, sqft, year, photos, taxes, agent, listed;
        public double baths, lat, lon;
        public String addr, status, type;
        /** A virtual tour's web link and a video's link, where the listing has them. */
        String tour, video;
        List<List<Object>> oh, chg;
        transient long listedAt;
        /** {time, "price"|"status", old, new}. */
        final transient List<Object[]> changes = new ArrayList<>();
        /** {start, finish}. */
        final transient List<long[]> openHouses = new ArrayList<>();
    }

    /** An agent. */
    public static final class Agent {
        public int id, office;
        public boolean active;
        public String first, last, phone, web = "", fb = "", tw = "", li = "", pin = "", about;
        List<List<String>> tst;

        String name() {
            return first + " " + last;
        }

        String email() {
            return (first + "." + last).toLowerCase(Locale.US) + "@pinecrest-realty.example";
        }
    }

    /** An office; a company; a point of interest. */
    static final class Office {
        int id;
        String name, addr, phone, misc;
        double lat, lon;
    }

    static final class Company {
        String name, phone, email, addr, web, about;
        double lat, lon;
    }

    static final class Poi {
        String id, name, type, addr, phone, web;
        double lat, lon;
    }

    /** An account. */
    public static final class Contact {
        public int id, agent;
        public String email, first = "", last = "", resetToken = "";
        String salt, hash;
        /** {CPHONE_PHONENUM, CPHONE_LABEL}; {CADDR_CD_ADDRESS, CADDR_LABEL, CADDR_STREET, CADDR_CITY, ...}. */
        final List<Map<String, Object>> phones = new ArrayList<>(), addresses = new ArrayList<>();
        /** Listing id to the time it was added. */
        public final Map<Integer, Long> favorites = new LinkedHashMap<>();
        public final Set<String> tokens = new LinkedHashSet<>();

        /** The client's secret (x-app-secret); null while the account has no password. */
        public String hashedPass() {
            return hash;
        }
    }

    /** A price tracker of a contact on a listing. */
    public static final class Tracker {
        public int key, contact, mls, target;
        final List<String> history = new ArrayList<>();
    }

    /** A saved search: criteria and notification options. */
    public static final class Search {
        public int id, contact;
        public String name;
        long created;
        public final Map<String, String> criteria = new LinkedHashMap<>(), options = new LinkedHashMap<>();
    }

    /** A saved-search notification: listing ids per change kind. */
    public static final class SearchNote {
        public int id, contact, search;
        public long run, viewed;
        final Map<String, List<Integer>> lists = new LinkedHashMap<>();
    }

    /** A favourite notification. */
    public static final class FavNote {
        public int id, contact, mls;
        public String message;
        public long created, viewed;
    }

    /** A collection of listings shared with collaborators (by email). */
    public static final class Collection {
        public int id, creator, comments;
        public String name, desc = "", share;
        long created, updated;
        final List<Integer> listings = new ArrayList<>();
        final Set<String> collaborators = new LinkedHashSet<>();
    }

    private static final class Seed {
        Map<String, String> town;
        Company company;
        List<Listing> listings;
        List<Agent> agents;
        List<Office> offices;
        List<Poi> pois;
        List<SeedContact> contacts;
        List<SeedCollection> collections;
    }

    private static final class SeedContact {
        String email, password, first, last;
        int agent;
        List<List<String>> phones, addresses;
        List<Integer> favorites;
        List<List<Integer>> trackers;
        List<Search> searches;
    }

    private static final class SeedCollection {
        String name, desc, creator;
        List<Integer> listings;
        List<String> collaborators;
    }

    Map<String, String> town;
    Company company;
    public final Map<Integer, Listing> listings = new LinkedHashMap<>();
    public final Map<Integer, Agent> agents = new LinkedHashMap<>();
    final Map<Integer, Office> offices = new LinkedHashMap<>();
    final Map<String, Poi> pois = new LinkedHashMap<>();
    public final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    public final Map<Integer, Tracker> trackers = new LinkedHashMap<>();
    public final Map<Integer, Search> searches = new LinkedHashMap<>();
    public final Map<Integer, SearchNote> searchNotes = new LinkedHashMap<>();
    public final Map<Integer, FavNote> favNotes = new LinkedHashMap<>();
    public final Map<Integer, Collection> collections = new LinkedHashMap<>();
    public final List<Map<String, Object>> leads = new ArrayList<>(), statusLog = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 5000;

    /** Reads the seed file from the class path. */
    static Store load() {
        Store s = new Store();
        Seed seed;
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/apistub/seed.json"), StandardCharsets.UTF_8)) {
            seed = ApiServer.GSON.fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("apistub/seed.json could not be read", e);
        }
        long now = System.currentTimeMillis();
        s.town = seed.town;
        s.company = seed.company;
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US);
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        for (Listing l : seed.listings) {
            l.listedAt = now - l.listed * DAY;
            for (List<Object> c : l.chg == null ? new ArrayList<List<Object>>() : l.chg) {
                Object old = c.get(2) instanceof Double ? (Object) ((Double) c.get(2)).intValue() : c.get(2);
                Object nu = c.get(3) instanceof Double ? (Object) ((Double) c.get(3)).intValue() : c.get(3);
                l.changes.add(new Object[]{now - ((Double) c.get(0)).longValue() * DAY, c.get(1), old, nu});
            }
            for (List<Object> o : l.oh == null ? new ArrayList<List<Object>>() : l.oh) {
                long day = ((Double) o.get(0)).longValue() * DAY;
                try {
                    l.openHouses.add(new long[]{f.parse(today + " " + o.get(1)).getTime() + day, f.parse(today + " " + o.get(2)).getTime() + day});
                } catch (java.text.ParseException e) {
                    throw new IllegalStateException(e);
                }
            }
            s.listings.put(l.id, l);
        }
        for (Agent a : seed.agents) {
            s.agents.put(a.id, a);
        }
        for (Office o : seed.offices) {
            s.offices.put(o.id, o);
        }
        for (Poi p : seed.pois) {
            s.pois.put(p.id, p);
        }
        for (SeedContact sc : seed.contacts) {
            Contact c = s.createContact(sc.email, sc.password, sc.first, sc.last, sc.agent);
            for (List<String> p : sc.phones) {
                c.phones.add(ApiServer.map("CPHONE_PHONENUM", p.get(1), "CPHONE_LABEL", p.get(0)));
            }
            for (List<String> a : sc.addresses) {
                s.addAddress(c, a.get(0), a.get(1), a.get(2), a.get(3), a.get(4));
            }
            for (int mls : sc.favorites) {
                c.favorites.put(mls, now);
            }
            for (List<Integer> t : sc.trackers) {
                s.setTracker(c, t.get(0), t.get(1));
            }
            for (Search q : sc.searches) {
                s.saveSearch(c, 0, q.name, q.criteria, new LinkedHashMap<>());
            }
        }
        for (SeedCollection sc : seed.collections) {
            Collection col = s.newCollection(s.byEmail(sc.creator), sc.name);
            col.desc = sc.desc;
            col.listings.addAll(sc.listings);
            col.collaborators.addAll(sc.collaborators);
        }
        return s;
    }

    int id() {
        return nextId++;
    }

    // ---- accounts ----

    /** Creates an account; a null password leaves it without one (it cannot log in). */
    public synchronized Contact createContact(String email, String password, String first, String last, int agent) {
        Contact c = new Contact();
        c.id = id();
        c.email = email;
        c.first = first == null ? "" : first;
        c.last = last == null ? "" : last;
        c.agent = agents.containsKey(agent) ? agent : 0;
        if (password != null) {
            setPassword(c, password);
        }
        contacts.put(c.id, c);
        return c;
    }

    /** Stores a new salted hash; the hash is also the client's secret (hashedPass). */
    void setPassword(Contact c, String password) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        c.salt = hex(salt);
        c.hash = hash(c.salt, password);
        c.resetToken = "";
    }

    boolean checkPassword(Contact c, String password) {
        return c.hash != null && c.hash.equals(hash(c.salt, password));
    }

    private static String hash(String salt, String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return hex(b);
    }

    /** The contact whose id and secret match the request headers, else null. */
    Contact auth(String userId, String secret) {
        Contact c = contacts.get(num(userId));
        return c != null && c.hash != null && c.hash.equals(secret) ? c : null;
    }

    public synchronized Contact byEmail(String email) {
        for (Contact c : contacts.values()) {
            if (c.email.equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    void addAddress(Contact c, String label, String street, String city, String state, String zip) {
        c.addresses.add(ApiServer.map("CADDR_CD_ADDRESS", id(), "CADDR_LABEL", label, "CADDR_STREET", street,
                "CADDR_CITY", city, "CADDR_STATE", state, "CADDR_ZIP", zip));
    }

    // ---- listings and searches ----

    boolean hasOpenHouse(Listing l) {
        long now = System.currentTimeMillis();
        for (long[] o : l.openHouses) {
            if (o[1] > now) {
                return true;
            }
        }
        return false;
    }

    /** Whether a listing meets the criteria (its status aside). */
    boolean matches(Listing l, Map<String, String> c) {
        int minPrice = num(c.get("minPrice")), maxPrice = num(c.get("maxPrice"));
        String type = c.getOrDefault("propType", "");
        return (minPrice == 0 || l.price >= minPrice) && (maxPrice == 0 || l.price <= maxPrice)
                && l.beds >= num(c.get("minBeds")) && l.baths >= num(c.get("minBaths"))
                && (type.isEmpty() || type.equalsIgnoreCase(l.type));
    }

    /** Listings for sale (active or under contract) meeting the criteria, cheapest first. */
    List<Listing> search(Map<String, String> criteria, boolean openHouses) {
        List<Listing> out = new ArrayList<>();
        for (Listing l : listings.values()) {
            if ((l.status.equals("Active") || l.status.equals("Pending")) && matches(l, criteria) && (!openHouses || hasOpenHouse(l))) {
                out.add(l);
            }
        }
        out.sort(Comparator.comparingInt(l -> l.price));
        return out;
    }

    /** Human text for criteria, e.g. "$200,000 - $400,000, 3+ Beds, Condo". */
    static String describe(Map<String, String> c) {
        List<String> parts = new ArrayList<>();
        int min = num(c.get("minPrice")), max = num(c.get("maxPrice"));
        if (min > 0 || max > 0) {
            parts.add(min > 0 && max > 0 ? money(min) + " - " + money(max) : min > 0 ? money(min) + "+" : "Up to " + money(max));
        }
        if (num(c.get("minBeds")) > 0) {
            parts.add(num(c.get("minBeds")) + "+ Beds");
        }
        if (num(c.get("minBaths")) > 0) {
            parts.add(num(c.get("minBaths")) + "+ Baths");
        }
        if (!c.getOrDefault("propType", "").isEmpty()) {
            parts.add(c.get("propType"));
        }
        return parts.isEmpty() ? "All listings" : String.join(", ", parts);
    }

    /** Listing ids per change kind (KINDS) of the listings meeting the criteria since a time. */
    Map<String, List<Integer>> changes(Map<String, String> criteria, long since) {
        Map<String, List<Integer>> out = new LinkedHashMap<>();
        for (String k : KINDS) {
            out.put(k, new ArrayList<>());
        }
        for (Listing l : listings.values()) {
            if (!matches(l, criteria)) {
                continue;
            }
            if (l.listedAt >= since) {
                out.get("NEW").add(l.id);
            }
            if (hasOpenHouse(l)) {
                out.get("OPEN").add(l.id);
            }
            for (Object[] ch : l.changes) {
                String kind = ch[1].equals("price") ? "PRICE" : "Sold".equals(ch[3]) ? "SOLD" : "STATUS";
                if ((long) ch[0] >= since && !out.get(kind).contains(l.id)) {
                    out.get(kind).add(l.id);
                }
            }
        }
        return out;
    }

    /** Stores (or, with an id of the contact's, overwrites) a saved search. */
    public Search saveSearch(Contact c, int id, String name, Map<String, String> criteria, Map<String, String> options) {
        Search s = searches.get(id);
        if (s == null || s.contact != c.id) {
            s = new Search();
            s.id = id();
            s.contact = c.id;
            s.created = System.currentTimeMillis();
            searches.put(s.id, s);
        }
        if (name != null && !name.isEmpty() || s.name == null) {
            s.name = name == null || name.isEmpty() ? describe(criteria) : name;
        }
        s.criteria.clear();
        for (String k : CRITERIA) {
            if (criteria.get(k) != null && !criteria.get(k).isEmpty()) {
                s.criteria.put(k, criteria.get(k));
            }
        }
        s.options.putAll(options);
        return s;
    }

    // ---- price trackers, notifications, collections ----

    Tracker tracker(int contact, int mls) {
        for (Tracker t : trackers.values()) {
            if (t.contact == contact && t.mls == mls) {
                return t;
            }
        }
        return null;
    }

    Tracker setTracker(Contact c, int mls, int target) {
        Tracker t = tracker(c.id, mls);
        if (t == null) {
            t = new Tracker();
            t.key = id();
            t.contact = c.id;
            t.mls = mls;
            trackers.put(t.key, t);
        }
        t.target = target;
        t.history.add(ApiServer.date(System.currentTimeMillis()) + ": target set to " + money(target)
                + " (list price " + money(listings.get(mls).price) + ")");
        return t;
    }

    /**
     * Changes a listing's price (0 = unchanged) and/or status (null or "" = unchanged), records the
     * change, and notifies: favourites and price trackers of it, and saved searches it meets.
     */
    public synchronized void changeListing(int mls, int price, String status) {
        Listing l = listings.get(mls);
        long now = System.currentTimeMillis();
        List<String> kinds = new ArrayList<>();
        String msg = "";
        if (price > 0 && price != l.price) {
            l.changes.add(new Object[]{now, "price", l.price, price});
            msg = "Price changed from " + money(l.price) + " to " + money(price) + ".";
            l.price = price;
            kinds.add("PRICE");
        }
        if (status != null && !status.isEmpty() && !status.equals(l.status)) {
            l.changes.add(new Object[]{now, "status", l.status, status});
            msg = (msg + " Status changed from " + l.status + " to " + status + ".").trim();
            kinds.add(status.equals("Sold") ? "SOLD" : "STATUS");
            l.sale = status.equals("Sold") ? l.price : l.sale;
            l.status = status;
        }
        if (kinds.isEmpty()) {
            return;
        }
        for (Contact c : contacts.values()) {
            if (c.favorites.containsKey(mls)) {
                addFavoriteNotification(c.id, mls, msg);
            }
        }
        for (Tracker t : trackers.values()) {
            if (t.mls == mls && kinds.contains("PRICE")) {
                t.history.add(ApiServer.date(now) + ": price changed to " + money(l.price));
                if (l.price <= t.target) {
                    addFavoriteNotification(t.contact, mls, "The price is now " + money(l.price) + ", at or below your target of " + money(t.target) + ".");
                }
            }
        }
        for (Search s : searches.values()) {
            if (!s.options.getOrDefault("MSS_FG_NOTIFY", "YES").startsWith("N") && matches(l, s.criteria)) {
                SearchNote n = newSearchNote(s);
                for (String k : kinds) {
                    n.lists.get(k).add(mls);
                }
            }
        }
    }

    private SearchNote newSearchNote(Search s) {
        SearchNote n = new SearchNote();
        n.id = id();
        n.contact = s.contact;
        n.search = s.id;
        n.run = System.currentTimeMillis();
        for (String k : KINDS) {
            n.lists.put(k, new ArrayList<>());
        }
        searchNotes.put(n.id, n);
        return n;
    }

    /**
     * Creates a notification of a saved search for its owner, listing the given ids as new
     * listings, or, with none given, the search's changes of the last 7 days. Returns its id.
     */
    public synchronized int addSearchNotification(int searchId, int... newListingIds) {
        Search s = searches.get(searchId);
        SearchNote n = newSearchNote(s);
        if (newListingIds.length == 0) {
            n.lists.putAll(changes(s.criteria, n.run - 7 * DAY));
        }
        for (int id : newListingIds) {
            n.lists.get("NEW").add(id);
        }
        return n.id;
    }

    /** Creates a favourite notification for a contact about a listing. Returns its id. */
    public synchronized int addFavoriteNotification(int contactId, int mls, String message) {
        FavNote n = new FavNote();
        n.id = id();
        n.contact = contactId;
        n.mls = mls;
        n.message = message;
        n.created = System.currentTimeMillis();
        favNotes.put(n.id, n);
        return n.id;
    }

    public Collection newCollection(Contact c, String name) {
        Collection col = new Collection();
        col.id = id();
        col.creator = c.id;
        col.name = name;
        col.share = "c" + token().substring(0, 10);
        col.created = col.updated = System.currentTimeMillis();
        collections.put(col.id, col);
        return col;
    }

    /** A collection by its id or its shared code. */
    Collection collection(String idOrShare) {
        for (Collection c : collections.values()) {
            if (String.valueOf(c.id).equals(idOrShare) || c.share.equals(idOrShare)) {
                return c;
            }
        }
        return null;
    }

    boolean mayView(Collection col, Contact c) {
        return col.creator == c.id || col.collaborators.contains(c.email.toLowerCase(Locale.US));
    }
}
