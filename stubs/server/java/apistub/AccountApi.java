/*
 * Part of the stand-in for the app's own HTTP API: start-up (utility/plistToJson, the mortgage
 * defaults) and accounts (account/*): passwords are kept as salted hashes.
 */
package apistub;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import apistub.ApiServer.Req;
import apistub.Store.Agent;
import apistub.Store.Contact;
import apistub.Store.Listing;

import static apistub.ApiServer.cell;
import static apistub.ApiServer.list;
import static apistub.ApiServer.map;
import static apistub.ApiServer.money;

/** App defaults, mortgage defaults, login, registration, passwords and notification tokens. */
final class AccountApi {

    private AccountApi() {
    }

    static void register(Map<String, ApiServer.Route> m) {
        m.put("utility/plistToJson", AccountApi::appDefaults);
        m.put("utility/mortgageDefaults", r -> map("RATE", 6.5, "TERM", 30, "TERMS", list(10, 15, 20, 30), "MIN_RATE", 2,
                "MAX_RATE", 12, "DOWN_PAYMENT_PERCENT", 20, "INSURANCE", 1200, "PMI_RATE", 0.5, "PMI_THRESHOLD", 20));
        m.put("account/validateEncryptedAccount", AccountApi::validate);
        m.put("account/getVOWLoginCells", AccountApi::loginCells);
        m.put("account/createNewAccount", AccountApi::create);
        m.put("account/authenticateExistingAccount", AccountApi::login);
        m.put("account/resendPassword", AccountApi::resendPassword);
        m.put("account/getPasswordChangeCells", r -> map("PASSWORDCELLS", map("CELLS", list(
                cell("VPSingleValueEditTableViewCell", "PH1", "New password", "V1", "", "STE", "YES", "KEYS", map("CC_PASSWORD", "V1")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Repeat new password", "V1", "", "STE", "YES", "KEYS", map("CC_PASSWORD2", "V1")),
                cell("VPSingleButtonTableViewCell", "BT", "Change Password", "TC", "YES", "FC", "#FFFFFF", "BA", "changePassword")))));
        m.put("account/updatePassword", AccountApi::updatePassword);
        m.put("account/updatePasswordWithToken", AccountApi::updatePassword);
        m.put("account/addNotificationToken", AccountApi::addToken);
        m.put("account/removeNotificationToken", AccountApi::removeToken);
        m.put("account/selectPromoAgent", AccountApi::promoAgent);
    }

    /** utility/plistToJson: the app-defaults map (api.md 6, /work/contract.md). */
    static Object appDefaults(Req r) {
        Store s = r.store;
        double minX = 180, maxX = -180, minY = 90, maxY = -90;
        for (Listing l : s.listings.values()) {
            minX = Math.min(minX, l.lon);
            maxX = Math.max(maxX, l.lon);
            minY = Math.min(minY, l.lat);
            maxY = Math.max(maxY, l.lat);
        }
        List<Object> prices = list(map("NAME", "Any", "VALUE", ""));
        for (int p = 100000; p <= 1000000; p += p < 500000 ? 50000 : 100000) {
            prices.add(map("NAME", money(p), "VALUE", String.valueOf(p)));
        }
        List<Object> beds = list(map("NAME", "Any", "VALUE", "")), bathOptions = list(map("NAME", "Any", "VALUE", ""));
        for (int i = 1; i <= 5; i++) {
            beds.add(map("NAME", i + "+", "VALUE", String.valueOf(i)));
            if (i <= 4) {
                bathOptions.add(map("NAME", i + "+", "VALUE", String.valueOf(i)));
            }
        }
        List<Object> types = list(map("NAME", "Any", "VALUE", ""));
        for (String t : new String[]{"Single Family", "Condo", "Multi-Family", "Land"}) {
            types.add(map("NAME", t, "VALUE", t));
        }
        return map("SITE", SearchApi.SITE, "SEARCH_URL", "search/listings", "MAX_RESULTS", 250, "MC_APP_URL", "utility/mortgageDefaults",
                "GA_ACCOUNT", "", "DEFAULT_ICON_TINT", SearchApi.TINT, "DEFAULT_ICON_TINT_ON", "#F2A900", "NAVBAR_COLOR", SearchApi.TINT,
                "TOOLBAR_COLOR", "#263238", "DEFAULT_COLOR", SearchApi.TINT, "MAP_PROPCOUNT_BGCOLOR", SearchApi.TINT, "MAP_PROPCOUNT_TEXTCOLOR", "#FFFFFF",
                "AD_SHARE_ROOT_DOMAIN", ApiServer.base().replaceFirst("/$", ""), "DEFAULT_PHONE", s.company.phone, "DEFAULT_EMAIL", s.company.email,
                "MINX", Math.floor(minX * 100) / 100, "MAXX", Math.ceil(maxX * 100) / 100, "MINY", Math.floor(minY * 100) / 100, "MAXY", Math.ceil(maxY * 100) / 100,
                "CRITERIA_MENU", list(menu("minPrice", "Min Price", prices), menu("maxPrice", "Max Price", prices),
                        menu("minBeds", "Beds", beds), menu("minBaths", "Baths", bathOptions), menu("propType", "Property Type", types)));
    }

    private static Map<String, Object> menu(String param, String title, List<Object> options) {
        return map("PARAM", param, "TITLE", title, "DEFAULT", "", "OPTIONS", options);
    }

    /** The fields the client stores after a login or registration. */
    static Map<String, Object> credentials(Store s, Contact c) {
        Agent a = s.agents.get(c.agent);
        return map("cd_Contact", c.id, "hashedPass", c.hash, "email", c.email, "cd_Agent", c.agent,
                "agentPhoto", a == null ? "" : ConnectApi.agentPhoto(a), "CC_FIRSTNAME", c.first, "CC_LASTNAME", c.last);
    }

    /** account/validateEncryptedAccount: cd_Contact 0 means the stored credentials are no longer valid. */
    static Object validate(Req r) {
        Contact c = r.store.byEmail(r.p("email"));
        if (c == null || c.hash == null || !c.hash.equals(r.p("hashedPass"))) {
            return map("cd_Contact", 0, "cd_Agent", 0, "agentPhoto", "");
        }
        Map<String, Object> m = credentials(r.store, c);
        m.keySet().retainAll(List.of("cd_Contact", "cd_Agent", "agentPhoto"));
        return m;
    }

    /** account/getVOWLoginCells: the registration and login forms. */
    static Object loginCells(Req r) {
        Agent a = r.store.agents.get(r.i("cd_Agent"));
        Object toggleNew = cell("VPStatelessSegmentedControlCell", "SV", list("New Account", "Existing Account"), "V1", "New Account", "TC", "YES", "BA", "toggleAccountType");
        Object toggleOld = cell("VPStatelessSegmentedControlCell", "SV", list("New Account", "Existing Account"), "V1", "Existing Account", "TC", "YES", "BA", "toggleAccountType");
        List<Object> reg = list(toggleNew,
                cell("VPSingleValueEditTableViewCell", "PH1", "First name", "V1", "", "KEYS", map("CC_FIRSTNAME", "V1")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Last name", "V1", "", "KEYS", map("CC_LASTNAME", "V1")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Email", "V1", "", "KTA", 33, "KEYS", map("CE_EMAIL", "V1")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Password", "V1", "", "STE", "YES", "KEYS", map("CC_PASSWORD", "V1")),
                cell("VPReadOnlyTextPickerCell", "PH1", ApiServer.yes(r.p("isPromo")) ? "Your agent from the link" : "Choose your agent (optional)",
                        "V", a == null ? "" : a.name(), "V1", a == null ? "" : String.valueOf(a.id), "BA", "pickAgent", "KEYS", map("cd_Agent", "V1")),
                cell("VPSingleButtonTableViewCell", "BT", "Create Account", "TC", "YES", "FC", "#FFFFFF", "BA", "loginClicked"),
                cell("VPSingleButtonTableViewCell", "BT", "Cancel", "BA", "done"));
        List<Object> login = list(toggleOld,
                cell("VPSingleValueEditTableViewCell", "PH1", "Email", "V1", "", "KTA", 33, "KEYS", map("CE_EMAIL", "V1")),
                cell("VPSingleValueEditTableViewCell", "PH1", "Password", "V1", "", "STE", "YES", "KEYS", map("CC_PASSWORD", "V1")),
                cell("VPSingleButtonTableViewCell", "BT", "Log In", "TC", "YES", "FC", "#FFFFFF", "BA", "loginClicked"),
                cell("VPSingleButtonTableViewCell", "BT", "Email me a password reset", "BA", "passwordReminderClicked"),
                cell("VPSingleButtonTableViewCell", "BT", "Cancel", "BA", "done"));
        return map("REGISTRATIONCELLS", map("CELLS", reg, "R", map("CC_FIRSTNAME", "First name", "CC_LASTNAME", "Last name",
                        "CE_EMAIL", "Email", "CC_PASSWORD", "Password")),
                "LOGINCELLS", map("CELLS", login, "R", map("CE_EMAIL", "Email", "CC_PASSWORD", "Password")));
    }

    static boolean validEmail(String e) {
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** account/createNewAccount: a refusal is a message; "Please login" makes the form switch to login. */
    static Object create(Req r) {
        String email = r.p("CE_EMAIL").toLowerCase(Locale.US), pw = r.p("CC_PASSWORD");
        if (!validEmail(email)) {
            return map("message", "Please enter a valid email address.");
        }
        if (r.store.byEmail(email) != null) {
            return map("message", "An account already exists for " + email + ". Please login.");
        }
        if (pw.length() < 4) {
            return map("message", "The password must have at least 4 characters.");
        }
        Contact c = r.store.createContact(email, pw, r.p("CC_FIRSTNAME"), r.p("CC_LASTNAME"), r.i("cd_Agent"));
        return credentials(r.store, c);
    }

    /** account/authenticateExistingAccount: a wrong email or password is refused with a message. */
    static Object login(Req r) {
        Contact c = r.store.byEmail(r.p("CE_EMAIL"));
        if (c == null || !r.store.checkPassword(c, r.p("CC_PASSWORD"))) {
            return map("message", "The email or password is incorrect.");
        }
        if (c.agent == 0 && r.store.agents.containsKey(r.i("cd_Agent"))) {
            c.agent = r.i("cd_Agent");
        }
        return credentials(r.store, c);
    }

    /** account/resendPassword: always answers a msg; a known email gets a reset token. */
    static Object resendPassword(Req r) {
        Contact c = r.store.byEmail(r.p("CE_EMAIL"));
        if (c != null) {
            c.resetToken = r.store.token();
        }
        return map("msg", "If an account exists for " + r.p("CE_EMAIL") + ", instructions to reset its password have been sent.");
    }

    /**
     * account/updatePassword (logged in, or an invited contact without a password yet) and
     * account/updatePasswordWithToken (CMPRT_CD_TOKEN from resendPassword). Answers the new hashedPass.
     */
    static Object updatePassword(Req r) {
        boolean withToken = r.path.endsWith("WithToken");
        Contact c = null;
        if (withToken) {
            for (Contact x : r.store.contacts.values()) {
                if (!x.resetToken.isEmpty() && x.resetToken.equals(r.p("CMPRT_CD_TOKEN"))) {
                    c = x;
                }
            }
            if (c == null) {
                return map("message", "This password reset link has expired.");
            }
        } else {
            c = r.me();
            Contact invited = r.store.contacts.get(r.i("cd_Contact"));
            if (c == null && invited != null && invited.hash == null && invited.id == ApiServer.num(r.h("x-app-userid"))) {
                c = invited;
            }
            if (c == null) {
                return ApiServer.expired();
            }
        }
        String pw = r.p("CC_PASSWORD");
        if (pw.length() < 4) {
            return map("message", "The password must have at least 4 characters.");
        }
        if (!pw.equals(r.p("CC_PASSWORD2"))) {
            return map("message", "Passwords do not match. Please re-enter.");
        }
        r.store.setPassword(c, pw);
        return withToken ? map("hashedPass", c.hash, "message", "Your password has been changed.") : map("hashedPass", c.hash);
    }

    /** account/addNotificationToken: the token comes in the x-app-notificationtoken header. */
    static Object addToken(Req r) {
        Contact me = r.me();
        String token = r.h("x-app-notificationtoken");
        if (me != null && !token.isEmpty()) {
            removeToken(r);
            me.tokens.add(token);
        }
        return map();
    }

    /** account/removeNotificationToken: removed by the header token alone (api.md 10.17). */
    static Object removeToken(Req r) {
        for (Contact c : r.store.contacts.values()) {
            c.tokens.remove(r.h("x-app-notificationtoken"));
        }
        return map();
    }

    /** account/selectPromoAgent: a logged-out user opened an agent's link. */
    static Object promoAgent(Req r) {
        Agent a = r.store.agents.get(r.i("cd_Agent"));
        if (a == null || !a.active) {
            return map("msg", "That agent could not be found.");
        }
        return map("cd_Agent", a.id, "agentPhoto", ConnectApi.agentPhoto(a), "A_FULLNAME", a.name());
    }
}
