/*
 * Part of the stand-in for the app's own HTTP API: agents, offices, the company and web leads
 * (connect/*).
 */
package apistub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import apistub.ApiServer.Reply;
import apistub.ApiServer.Req;
import apistub.Store.Agent;
import apistub.Store.Contact;

import static apistub.ApiServer.cell;
import static apistub.ApiServer.list;
import static apistub.ApiServer.map;
import static apistub.ApiServer.section;

/** Agent and office lists, agent detail cells, branding checks, web leads and company cells. */
final class ConnectApi {

    private ConnectApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("connect/loadAgents", ConnectApi::agents);
        m.put("connect/loadActiveAgents", ConnectApi::agents);
        m.put("connect/loadOffices", ConnectApi::offices);
        m.put("connect/fetchPreferredAgentDetail", r -> detail(r, true));
        m.put("connect/fetchNonPreferredAgentDetail", r -> detail(r, false));
        m.put("connect/isAgentActive", ConnectApi::isActive);
        m.put("connect/fetchAgentAboutMeCells", ConnectApi::aboutMe);
        m.put("connect/fetchAgentTestimonialsCells", ConnectApi::testimonials);
        m.put("connect/loggedInWebLead", r -> lead(r, true));
        m.put("connect/notLoggedInWebLead", r -> lead(r, false));
        m.put("connect/companyCells", ConnectApi::company);
    }

    static String agentPhoto(Agent a) {
        return ApiServer.base() + "photos/agent" + a.id + ".png";
    }

    /** An agent row (api.md 7.3); rows carry no N or C. */
    static Map<String, Object> agentRow(Store s, Agent a) {
        Store.Office o = s.offices.get(a.office);
        return map("A_CD_AGENT", a.id, "cd_Agent", a.id, "A_FULLNAME", a.name(), "A_FIRSTNAME", a.first, "A_LASTNAME", a.last,
                "A_EMAIL", a.email(), "A_PRIMARYPHONE", a.phone, "PHOTO", agentPhoto(a), "O_NM_OFFICE", o.name, "O_ADDRESS_01", o.addr,
                "O_CITY", s.town.get("city"), "O_CD_STATE", s.town.get("state"), "O_ZIPCODE", s.town.get("zip"),
                "A_FACEBOOKURL", a.fb, "A_TWITTERURL", a.tw, "A_LINKEDINURL", a.li, "A_PINTERESTURL", a.pin, "A_MISC_TEXT", o.name);
    }

    /** connect/loadAgents (searchString, cd_Office) and connect/loadActiveAgents: active agents. */
    static Object agents(Req r) {
        String q = r.p("searchString").toLowerCase(Locale.US);
        List<Object> out = new ArrayList<>();
        for (Agent a : r.store.agents.values()) {
            if (a.active && a.name().toLowerCase(Locale.US).contains(q) && (r.i("cd_Office") == 0 || a.office == r.i("cd_Office"))) {
                out.add(agentRow(r.store, a));
            }
        }
        return map("agents", out);
    }

    static Object offices(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        for (Store.Office o : s.offices.values()) {
            out.add(map("O_CD_OFFICE", o.id, "O_NM_OFFICE", o.name, "O_ADDRESS_01", o.addr, "O_CITY", s.town.get("city"),
                    "O_CD_STATE", s.town.get("state"), "O_ZIPCODE", s.town.get("zip"), "O_TELEPHONE1", o.phone,
                    "PHOTO", ApiServer.base() + "photos/office" + o.id + ".png", "O_MISC_TEXT", o.misc, "O_RES_LAT", o.lat, "O_RES_LONG", o.lon));
        }
        return map("offices", out);
    }

    private static int count(Store s, Agent a, boolean sold) {
        int n = 0;
        for (Store.Listing l : s.listings.values()) {
            n += l.agent == a.id && (sold ? l.status.equals("Sold") : l.status.equals("Active") || l.status.equals("Pending")) ? 1 : 0;
        }
        return n;
    }

    /** The contact form of the agent screen; its AGENT map is the postback section. */
    private static List<Object> form(Contact me, String who) {
        List<Object> cells = list(cell("VPOneColumnTableViewCell", "V1", "Contact " + who, "BB", "YES"));
        if (me == null) {
            cells.add(cell("VPTwoValueEditTableViewCell", "PH1", "First name", "V1", "", "PH2", "Last name", "V2", "",
                    "KEYS", map("CC_FIRSTNAME", "V1", "CC_LASTNAME", "V2")));
            cells.add(cell("VPSingleValueEditTableViewCell", "PH1", "Email", "V1", "", "KTA", 33, "KEYS", map("CE_EMAIL", "V1")));
            cells.add(cell("VPSingleValueEditTableViewCell", "PH1", "Phone", "V1", "", "KTA", 3, "KEYS", map("CPHONE_PHONENUM", "V1")));
        }
        cells.add(cell("VPSingeValueTextViewEditTableViewCell", "L1", "Message", "V1", "Please contact me.", "KEYS", map("CI_DS_NOTES", "V1")));
        cells.add(cell("VPSingleButtonTableViewCell", "BT", "Send", "TC", "YES", "FC", "#FFFFFF", "BA", me == null ? "sendNotLoggedInWL" : "sendLoggedInWL"));
        return cells;
    }

    /** fetchPreferredAgentDetail (the contact's agent, else the company) and fetchNonPreferredAgentDetail. */
    static Object detail(Req r, boolean preferred) {
        Store s = r.store;
        Contact me = r.me();
        Agent a = s.agents.get(preferred && me != null && me.agent != 0 ? me.agent : r.i("cd_Agent"));
        Map<String, Object> data;
        List<Object> cells = list(cell("AgentDetailHeaderCell"));
        if (a == null && !preferred) {
            return new Reply(404, map("message", "No such agent"));
        } else if (a == null) {
            data = map("A_CD_AGENT", 0, "A_FULLNAME", s.company.name, "A_FIRSTNAME", s.company.name, "A_LASTNAME", "", "A_EMAIL", s.company.email,
                    "A_PRIMARYPHONE", s.company.phone, "PHOTO", ApiServer.base() + "photos/company.png", "A_WWWSITE", s.company.web,
                    "BRANDING_LOGO", "logo_transparent.png", "O_ADDRESS_01", s.company.addr, "O_CITY", s.town.get("city"),
                    "O_CD_STATE", s.town.get("state"), "O_ZIPCODE", s.town.get("zip"));
            cells.addAll(list(contactCell(s.company.phone, "callOrText"), contactCell(s.company.email, "emailProc"), contactCell(s.company.web, "visitWebsite"),
                    cell("VPMultilineLabelViewCell", "L", "Choose a preferred agent on the Agents tab, or send us a message below.")));
        } else {
            data = agentRow(s, a);
            data.putAll(map("A_WWWSITE", a.web, "BRANDING_LOGO", "logo_transparent.png",
                    "PL", ApiServer.base().replaceFirst("/$", "") + "/app/" + a.id, "PT", "Find your next home with " + a.name()));
            cells.addAll(list(contactCell(a.phone, "callOrText"), contactCell(a.email(), "emailProc")));
            if (!a.web.isEmpty()) {
                cells.add(contactCell(a.web, "visitWebsite"));
            }
            cells.addAll(list(cell("AgentDetailSocialCell"), contactCell("Listings for Sale (" + count(s, a, false) + ")", "myListings"),
                    contactCell("Sold Listings (" + count(s, a, true) + ")", "mySoldListings"), contactCell("About Me", "myAboutMe"),
                    contactCell("Testimonials (" + a.tst.size() + ")", "myTestimonials"), contactCell("Share " + a.first + "'s Link", "shareAgentPromoLink")));
        }
        cells.addAll(form(me, a == null ? "Us" : a.first));
        return map("AGENT", map("DATA", data, "CELLS", cells,
                "R", me == null ? map("CE_EMAIL", "Email", "CI_DS_NOTES", "Message") : map("CI_DS_NOTES", "Message")));
    }

    private static Map<String, Object> contactCell(String text, String action) {
        return cell("AgentDetailContactCell", "V", text, "I", action.startsWith("my") ? "homefinder_off.png" : "contact_off2.png", "VA", action);
    }

    static Object isActive(Req r) {
        Agent a = r.store.agents.get(r.i("cd_Agent"));
        return a != null && a.active ? map("isActive", "YES")
                : map("isActive", "NO", "message", "The agent from your link is no longer available.");
    }

    static Object aboutMe(Req r) {
        Agent a = r.store.agents.get(r.i("cd_Agent"));
        return a == null ? new Reply(404, map("message", "No such agent")) : map("TABLE", map("CELLS", list(
                cell("VPOneColumnTableViewCell", "V1", a.name(), "BB", "YES"), cell("VPMultilineLabelViewCell", "L", a.about))));
    }

    static Object testimonials(Req r) {
        Agent a = r.store.agents.get(r.i("cd_Agent"));
        if (a == null) {
            return new Reply(404, map("message", "No such agent"));
        }
        List<Object> cells = new ArrayList<>();
        for (List<String> t : a.tst) {
            cells.add(cell("VPMultilineLabelViewCell", "L", "\"" + t.get(1) + "\" - " + t.get(0)));
        }
        if (cells.isEmpty()) {
            cells.add(cell("VPOneColumnTableViewCell", "V1", "No testimonials yet."));
        }
        return map("TABLE", map("CELLS", cells));
    }

    /**
     * connect/loggedInWebLead and connect/notLoggedInWebLead: stores the lead. A logged-out agent
     * contact (WL_ACTION 0 or 1) with a new email creates the account and answers its credentials.
     */
    static Object lead(Req r, boolean loggedIn) {
        Contact me = r.me();
        if (loggedIn && me == null) {
            return ApiServer.expired();
        }
        String email = loggedIn ? me.email : r.p("CE_EMAIL").toLowerCase(Locale.US);
        if (!AccountApi.validEmail(email)) {
            return map("message", "Please enter a valid email address.");
        }
        Map<String, Object> lead = map("id", r.store.id(), "cd_Contact", me == null ? 0 : me.id, "time", ApiServer.date(System.currentTimeMillis()));
        for (String k : r.params.keySet()) {
            lead.put(k, r.p(k));
        }
        r.store.leads.add(lead);
        Map<String, Object> out = map("CELLS", list(cell("VPMultilineLabelViewCell", "L", "Thank you, we will be in contact soon.")), "COLLAPSED", "NO");
        if (!loggedIn && r.i("WL_ACTION") <= 1 && r.store.byEmail(email) == null) {
            Contact c = r.store.createContact(email, r.store.token(), r.p("CC_FIRSTNAME"), r.p("CC_LASTNAME"), r.i("cd_Agent"));
            c.resetToken = r.store.token();
            if (!r.p("CPHONE_PHONENUM").isEmpty()) {
                c.phones.add(map("CPHONE_PHONENUM", r.p("CPHONE_PHONENUM"), "CPHONE_LABEL", "mobile"));
            }
            out.putAll(AccountApi.credentials(r.store, c));
        }
        return out;
    }

    /** connect/companyCells: sections of cells for the Company tab, with a lead form (ID CONTACT). */
    static Object company(Req r) {
        Store s = r.store;
        Store.Company c = s.company;
        Contact me = r.me();
        List<Object> offices = list(cell("VPOneColumnTableViewCell", "V1", "Our Offices", "BB", "YES"));
        for (Store.Office o : s.offices.values()) {
            offices.add(cell("VPTwoColumnTableViewCell", "V1", o.name + " - " + o.addr, "V2", o.phone, "A", "callAgent", "phone", o.phone));
            offices.add(cell("VPTwoColumnTableViewCell", "V1", o.misc, "V2", "Directions", "A", "driveDirectionsTap", "LL_RES_LAT", o.lat, "LL_RES_LONG", o.lon));
        }
        List<Object> form = list(cell("VPOneColumnTableViewCell", "V1", "Send us a message", "BB", "YES"),
                cell("VPTwoValueEditTableViewCell", "PH1", "First name", "V1", me == null ? "" : me.first, "PH2", "Last name", "V2", me == null ? "" : me.last,
                        "KEYS", map("CC_FIRSTNAME", "V1", "CC_LASTNAME", "V2")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Email", "V1", me == null ? "" : me.email, "KTA", 33, "KEYS", map("CE_EMAIL", "V1")),
                cell("VPSingeValueTextViewEditTableViewCell", "L1", "Message", "V1", "", "KEYS", map("CI_DS_NOTES", "V1")),
                cell("VPReadOnlyTextPickerCell", "PH1", "Choose an agent (optional)", "V", "", "V1", "", "BA", "pickAgent", "KEYS", map("cd_Agent", "V1")),
                cell("VPSingleButtonTableViewCell", "BT", "Send", "TC", "YES", "FC", "#FFFFFF", "BA", "submitWebleadForm"));
        return map("sections", list(
                section(list(cell("VPSingleImageCell", "I", ApiServer.base() + "photos/company.png", "H", 120),
                        cell("VPOneColumnTableViewCell", "V1", c.name, "FS", 20, "A1", "1"),
                        cell("VPMultilineLabelViewCell", "L", c.about)), "ID", "ABOUT"),
                section(list(cell("VPTwoColumnTableViewCell", "V1", "Call", "V2", c.phone, "A", "callAgent", "phone", c.phone),
                        cell("VPTwoColumnTableViewCell", "V1", "Email", "V2", c.email, "A", "emailAgent", "email", c.email),
                        cell("VPTwoColumnTableViewCell", "V1", "Website", "V2", c.web, "A", "launchWebLink", "WL", c.web),
                        cell("VPTwoColumnTableViewCell", "V1", c.addr + ", " + SearchApi.place(s), "V2", "Directions", "A", "driveDirectionsTap",
                                "LL_RES_LAT", c.lat, "LL_RES_LONG", c.lon)), "ID", "CONTACTINFO"),
                section(offices, "ID", "OFFICES"),
                section(form, "ID", "CONTACT", "R", map("CE_EMAIL", "Email", "CI_DS_NOTES", "Message"))));
    }
}
