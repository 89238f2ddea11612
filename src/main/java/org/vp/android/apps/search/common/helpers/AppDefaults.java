/*
 * Singleton that holds app-wide configuration: a site and bootstrap version set by init, an API
 * base URL, a display string, and a map of settings whose keys are the _AD_ constants.
 * setVpAgentAPIBaseURLString, setTestVSProductionDisplay and setAppDefaults save their values
 * through InstanceStateHelper under one item key. The string getters fall back to restoring from
 * that storage when the in-memory field is null or empty, and getAppValue reloads the whole map
 * when it is empty. The class also sends incoming links either to a new CollectionsManager or to
 * AgentPromoHelper. It also records whether the app's signing signature hash equals a fixed
 * constant.
 */
package org.vp.android.apps.search.common.helpers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.HashMap;

import org.vp.android.apps.search.accounts.helpers.CollectionsManager;
import org.vp.android.apps.search.listingsearch.helpers.ContextManager;

public class AppDefaults {

    /* Global Fields */
    private static final String INSTANCE_ITEM_KEY = "AppDefaults";

    /* Debug Release Signiture Field */
    private static final int DEBUG_SIGNATURE_HASH = 230912096;

    /* AppDefaults Keys */

    public static final String _AD_APP_REFERER_HEADER = "APP_REFERER_HEADER";
    public static final String _AD_DEFAULT_COLOR = "DEFAULT_COLOR";
    public static final String _AD_DEFAULT_PHONE = "DEFAULT_PHONE";
    public static final String _AD_DEFAULT_EMAIL = "DEFAULT_EMAIL";
    public static final String _AD_EXISTING_ACCOUNT_TEXT = "EXISTING_ACCOUNT_TEXT";
    public static final String _AD_FAVORITES_ACTION_MENU = "FAVORITES_ACTION_MENU";
    public static final String _AD_FAVORITES_CHARTS_ACTION_MENU = "FAVORITES_CHARTS_ACTION_MENU";
    public static final String _AD_GA_ACCOUNT = "GA_ACCOUNT";
    public static final String _AD_GA_DISPATCH_PERIOD = "GA_DISPATCH_PERIOD";
    public static final String _AD_HIDES_AGENTS = "HIDES_AGENTS";
    public static final String _AD_HIDE_SOLD_STATS = "HIDE_SOLD_STATS";
    public static final String _AD_LISTING_DETAIL_ACTION_MENU = "LISTING_DETAIL_ACTION_MENU";
    public static final String _AD_LISTING_SUMMARY_ACTION_MENU = "LISTING_SUMMARY_ACTION_MENU";
    public static final String _AD_LOG_URL = "LOG_URL";
    public static final String _AD_MAIN_MENU = "MAIN_MENU";
    public static final String _AD_MAX_RESULTS = "MAX_RESULTS";
    /**
     * The four bound keys are read by getDefaultBounds: the Y values become latitudes and the X
     * values longitudes.
     */
    public static final String _AD_MAXX = "MAXX";
    public static final String _AD_MAXY = "MAXY";
    public static final String _AD_MINX = "MINX";
    public static final String _AD_MINY = "MINY";
    public static final String _AD_MORTGAGE_CALCULATOR_ACTION_MENU = "MORTGAGE_CALCULATOR_ACTION_MENU";
    public static final String _AD_NAVBAR_COLOR = "NAVBAR_COLOR";
    public static final String _AD_NEW_ACCOUNT_TEXT = "NEW_ACCOUNT_TEXT";
    public static final String _AD_OFFICE_ACTION_MENU = "OFFICE_ACTION_MENU";
    public static final String _AD_PASS_PRES_AGENT = "PASS_PRES_AGENT";
    public static final String _AD_POI_URL = "POI_URL";
    public static final String _AD_PREFERRED_AGENT_INSTRUCTIONS = "PREFERRED_AGENT_INSTRUCTIONS";
    public static final String _AD_RECENTLY_VIEWED_ACTION_MENU = "RECENTLY_VIEWED_ACTION_MENU";
    public static final String _AD_SEARCH_URL = "SEARCH_URL";
    public static final String _AD_CRITERIA_MENU = "CRITERIA_MENU";
    public static final String _AD_SHARE_OPTIONS_MENU = "SHARE_OPTIONS_MENU";
    public static final String _AD_SITE = "SITE";
    public static final String _AD_STREET_VIEW_URL = "STREET_VIEW_URL";
    public static final String _AD_TOOLBARHEIGHT = "TOOLBARHEIGHT";
    public static final String _AD_TOOLBAR_COLOR = "TOOLBAR_COLOR";
    public static final String _AD_VOW_TEXT = "VOW_TEXT";
    public static final String _AD_WEB_REGISTRATION_SUCCESS_URL = "WEB_REGISTRATION_SUCCESS_URL";
    public static final String _AD_WEB_REGISTRATION_URL = "WEB_REGISTRATION_URL";
    public static final String _AD_MAP_PROPCOUNT_BGCOLOR = "MAP_PROPCOUNT_BGCOLOR";
    public static final String _AD_MAP_PROPCOUNT_TEXTCOLOR = "MAP_PROPCOUNT_TEXTCOLOR";
    public static final String _AD_DEFAULT_ICON_TINT = "DEFAULT_ICON_TINT";
    public static final String _AD_DEFAULT_ICON_TINT_ON = "DEFAULT_ICON_TINT_ON";
    public static final String _AD_FAVORITES_ACTION_MENU_TARGETS = "FAVORITES_ACTION_MENU_TARGETS";
    public static final String _AD_FAVORITES_CHARTS_ACTION_MENU_TARGETS = "FAVORITES_CHARTS_ACTION_MENU_TARGETS";
    public static final String _AD_LISTING_DETAIL_ACTION_MENU_TARGETS = "LISTING_DETAIL_ACTION_MENU_TARGETS";
    public static final String _AD_LISTING_SUMMARY_ACTION_MENU_TARGETS = "LISTING_SUMMARY_ACTION_MENU_TARGETS";
    public static final String _AD_MAIN_MENU_TARGETS = "MAIN_MENU_TARGETS";
    public static final String _AD_MAP_SEARCH_ACTION_MENU = "MAP_SEARCH_ACTION_MENU";
    public static final String _AD_MAP_SEARCH_ACTION_MENU_TARGETS = "MAP_SEARCH_ACTION_MENU_TARGETS";
    public static final String _AD_MAP_VIEW_ACTION_MENU = "MAP_VIEW_ACTION_MENU";
    public static final String _AD_MAP_VIEW_ACTION_MENU_TARGETS = "MAP_VIEW_ACTION_MENU_TARGETS";
    public static final String _AD_MORTGAGE_CALCULATOR_ACTION_MENU_TARGETS = "MORTGAGE_CALCULATOR_ACTION_MENU_TARGETS";
    public static final String _AD_OFFICE_ACTION_MENU_TARGETS = "OFFICE_ACTION_MENU_TARGETS";
    public static final String _AD_RECENTLY_VIEWED_ACTION_MENU_TARGETS = "RECENTLY_VIEWED_ACTION_MENU_TARGETS";
    public static final String _AD_REQUEST_INFO_BCC = "REQUEST_INFO_BCC";
    public static final String _AD_REQUEST_INFO_CC = "REQUEST_INFO_CC";
    public static final String _AD_DEFAULT_LISTING_EMAIL_URL = "DEFAULT_LISTING_EMAIL_URL";
    public static final String _AD_SHARE_OPTIONS_MENU_TARGETS = "SHARE_OPTIONS_MENU_TARGETS";
    /**
     * Unlike its neighbours, the key string keeps the AD_ prefix, so the map entry must use
     * exactly "AD_SHARE_ROOT_DOMAIN".
     */
    public static final String _AD_SHARE_ROOT_DOMAIN = "AD_SHARE_ROOT_DOMAIN";
    public static final String _AD_SHOWING_REQUEST_BCC = "SHOWING_REQUEST_BCC";
    public static final String _AD_SHOWING_REQUEST_CC = "SHOWING_REQUEST_CC";
    public static final String _AD_SMS_INFO_REQUEST = "SMS_INFO_REQUEST";
    public static final String _AD_SMS_SHOWING_REQUEST = "SMS_SHOWING_REQUEST";
    public static final String _AD_FACEBOOK_BODY = "FACEBOOK_BODY";
    public static final String _AD_TWITTER_BODY = "TWITTER_BODY";
    public static final String _AD_SMS_BODY = "SMS_BODY";
    public static final String _HIDE_DOM_STATS = "HIDE_DOM_STATS";
    public static final String _AGENT_BRANDING_HEADER = "AGENT_BRANDING_HEADER";
    public static final String _AGENT_BRANDING_HEADER_TITLE = "AGENT_BRANDING_HEADER_TITLE";
    public static final String _MC_BRANDING_TOGGLE = "MC_BRANDING_TOGGLE";
    public static final String _MC_APP_URL = "MC_APP_URL";
    public static final String _MC_APP_CHART_URL = "MC_APP_CHART_URL";

    /**
     * Display labels rather than map keys.
     */
    public static final String _BRANDING_ADD_TO_AB_LABEL  = "Add Agent To Contacts";
    public static final String _RECOMMEND_AGENT_LABEL = "Recommend This Agent";

    /* Global Constants */

    public static final String _TARGET_AGENTS = "AGENTS";
    /**
     * Action identifiers rather than map keys; nothing in this class reads them.
     */
    public static final String _TARGET_SAVED_SEARCHES = "SAVED_SEARCHES";
    public static final String _TARGET_OFFICES = "OFFICES";
    public static final String _TARGET_MAP_SEARCH = "MAP_SEARCH";
    public static final String _TARGET_FAVORITES = "FAVORITES";
    public static final String _TARGET_RECENTLY_VIEWED = "RECENTLY_VIEWED";
    public static final String _TARGET_MAP_SEARCH_CRITERIA = "MAP_SEARCH_CRITERIA";
    public static final String _TARGET_CRITERIA_SEARCH = "CRITERIA_SEARCH";
    public static final String _TARGET_CALL_AGENT = "CALL_AGENT";
    public static final String _TARGET_SMS_AGENT = "SMS_AGENT";
    public static final String _TARGET_SHARE = "SHARE";
    public static final String _TARGET_SHARE_SMS = "SHARE_SMS";
    public static final String _TARGET_SHARE_FACEBOOK = "SHARE_FACEBOOK";
    public static final String _TARGET_SHARE_EMAIL = "SHARE_EMAIL";
    public static final String _TARGET_SHARE_TWITTER = "SHARE_TWITTER";
    public static final String _TARGET_STREETVIEW = "STREETVIEW";
    public static final String _TARGET_SHOW_ON_MAP = "SHOW_ON_MAP";
    public static final String _TARGET_VIEW_STATISTICS = "VIEW_STATISTICS";
    public static final String _TARGET_LIFESTYLE = "LIFESTYLE";
    public static final String _TARGET_VIEW_VIDEO = "VIEW_VIDEO";
    public static final String _TARGET_VIEW_SUMMARY = "VIEW_SUMMARY";
    public static final String _TARGET_VOW = "VOW";
    public static final String _TARGET_DIRECTIONS = "DIRECTIONS";
    public static final String _TARGET_CALL = "CALL";
    public static final String _TARGET_MAP_SEARCH_SAVE = "MAP_SEARCH_SAVE";
    public static final String _TARGET_FAVORITES_COMPARE = "FAVORITES_COMPARE";
    public static final String _TARGET_SEARCH_FOR_LOCATION = "SEARCH_FOR_LOCATION";
    public static final String _TARGET_MAP_STYLE = "MAP_STYLE";
    public static final String _TARGET_LISTING_SUMMARY_SAVE_SEARCH = "LISTING_SUMMARY_SAVE_SEARCH";
    public static final String _TARGET_VIEW_DETAILS = "VIEW_DETAILS";
    public static final String _TARGET_INFO_REQUEST = "INFO_REQUEST";
    public static final String _TARGET_CHOOSE_CHART = "CHOOSE_CHART";
    public static final String _TARGET_OPEN_HOUSE_MAP_SEARCH = "OPEN_HOUSE_MAP_SEARCH";
    public static final String _TARGET_CONTACT = "CONTACT";
    public static final String _TARGET_FAVORITES_SORT_SUMMARY = "FAVORITES_SORT_SUMMARY";
    public static final String _TARGET_LISTING_SUMMARY_SORT_SUMMARY = "LISTING_SUMMARY_SORT_SUMMARY";
    public static final String _TARGET_RESET_MAP_VIEW = "RESET_MAP_VIEW";
    public static final String _TARGET_SHOWING_REQUEST = "SHOWING_REQUEST";
    public static final String _TARGET_SHOWING_REQUEST_URL = "SHOWING_REQUEST_URL";
    public static final String _TARGET_INFO_REQUEST_URL = "INFO_REQUEST_URL";
    public static final String _TARGET_BRANDING_PHONE = "BRANDING_PHONE";
    public static final String _TARGET_BRANDING_EMAIL = "BRANDING_EMAIL";
    public static final String _TARGET_BRANDING_ADDCONTACT = "BRANDING_ADDCONTACT";
    public static final String _TARGET_BRANDING_VIDEO = "BRANDING_VIDEO";
    public static final String _TARGET_BRANDING_WEB = "BRANDING_WEB";
    public static final String _TARGET_BRANDING_SMS = "BRANDING_SMS";
    public static final String _TARGET_RECOMMEND_THIS_AGENT = "RECOMMEND_THIS_AGENT";
    public static final String _TARGET_BRANDING_ADD_TO_AB = "BRANDING_ADD_TO_AB";
    /**
     * The stored value "MORTGAGE_APP" does not follow the constant's name, so any match must use
     * the constant.
     */
    public static final String _TARGET_VIEW_MORTGAGE_CALCULATOR = "MORTGAGE_APP";


    
    private static final String _TAG = AppDefaults.class.getName();

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance returns this
     * one object every time.
     */
    private static AppDefaults ourInstance = new AppDefaults();

    public static AppDefaults getInstance() {
        return ourInstance;
    }

    /**
     * site and bootstrapVersion are assigned only by init; appDefaults stays null until
     * setAppDefaults or the first getAppValue call that restores it.
     */
    private String site;
    private String vpAgentAPIBaseURLString;
    private String testVSProductionDisplay;
    private HashMap<String, Object> appDefaults;
    private String bootstrapVersion;
    /**
     * Kept in memory only and never saved; init resets all three to false.
     */
    private boolean hideDOMStats, usesAppsFlyerTracking, usesLeadBoosterTracking;
    private CollectionsManager collectionsManager;

    /**
     * Stays false until setDebugRelease finds a matching signature.
     */
    private boolean isDebugRelease;

    /**
     * An empty string counts as unset, so a null or empty field is replaced by the value restored
     * under "site". The restored value is returned without being cached in the field.
     */
    public String getSite(){
        if (site==null || site.length() == 0){
            return InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "site");
        } else {
            return site;
        }
    }

    /**
     * Same fallback as getSite. The setter saves this value, so a restore can find it after the
     * field is lost.
     */
    public String getVpAgentAPIBaseURLString(){
        if (vpAgentAPIBaseURLString==null || vpAgentAPIBaseURLString.length() == 0){
            return InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "vpAgentAPIBaseURLString");
        } else {
            return vpAgentAPIBaseURLString;
        }
    }

    /**
     * Same restore-on-empty fallback as getSite, reading the value saved by
     * setTestVSProductionDisplay.
     */
    public String getTestVSProductionDisplay(){
        if (testVSProductionDisplay==null || testVSProductionDisplay.length() == 0){
            return InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "testVSProductionDisplay");
        } else {
            return testVSProductionDisplay;
        }
    }


    /**
     * Writes nothing to storage. The getters' fallback finds "site" or "bootstrapVersion" only if
     * a value was saved earlier under this item key. Calling init after the tracking setters turns
     * all three flags back to false.
     */
    public void init(String aSite, String aBootstrapVersion){
        this.site = aSite;
        this.bootstrapVersion = aBootstrapVersion;
        this.hideDOMStats = false;
        this.usesAppsFlyerTracking = false;
        this.usesLeadBoosterTracking = false;
    }

    /**
     * The expiry is new Date(Long.MAX_VALUE), the latest possible date, so the saved copy is not
     * meant to expire.
     */
    public void setVpAgentAPIBaseURLString(String aVpAgentAPIBaseURLString){
        this.vpAgentAPIBaseURLString = aVpAgentAPIBaseURLString;
        InstanceStateHelper.saveString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "vpAgentAPIBaseURLString", this.vpAgentAPIBaseURLString, new Date(Long.MAX_VALUE));
    }

    public void setTestVSProductionDisplay(String aTestVSProductionDisplay){
        this.testVSProductionDisplay = aTestVSProductionDisplay;
        InstanceStateHelper.saveString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "testVSProductionDisplay", this.testVSProductionDisplay, new Date(Long.MAX_VALUE));
    }

    /**
     * Same restore-on-empty fallback as getSite, under the name "bootstrapVersion".
     */
    public String getBootstrapVersion(){
        if (bootstrapVersion ==null || bootstrapVersion.length() == 0){
            return InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "bootstrapVersion");
        } else {
            return bootstrapVersion;
        }
    }

    /**
     * Returns the live map, which may be null. Unlike getAppValue, it never reloads from storage.
     */
    public HashMap<String, Object> getAppDefaults(){
        return this.appDefaults;
    }

    private AppDefaults(){
    }

    /**
     * The manager of the last collection link, or null when none was opened.
     */
    public CollectionsManager getCollectionsManager() {
        return collectionsManager;
    }

    /**
     * Checks only the in-memory map: it is false for both a null map and an empty map, even when a
     * saved copy exists.
     */
    public boolean hasAppDefaults(){
        if (this.appDefaults != null && this.appDefaults.size() > 0){
            return true;
        }
        return false;
    }

    /**
     * Replaces the in-memory map and saves it with the same far-future expiry as the string
     * setters.
     */
    public void setAppDefaults(HashMap<String, Object> anAppDefaults){
        this.appDefaults = anAppDefaults;
        InstanceStateHelper.saveHashMap(ContextManager.getContext(), INSTANCE_ITEM_KEY, "appDefaults", this.appDefaults, new Date(Long.MAX_VALUE));
    }

    public void setHideDOMStats(boolean aHideDOMStats){
        this.hideDOMStats = aHideDOMStats;
    }

    public boolean hideDomStats(){
        return this.hideDOMStats;
    }

    public void setUsesAppsFlyerTracking(boolean aUsesAppsFlyerTracking){
        this.usesAppsFlyerTracking = aUsesAppsFlyerTracking;
    }

    public boolean usesAppsFlyerTracking(){
        return this.usesAppsFlyerTracking;
    }

    public void setUsesLeadBoosterTracking(boolean aUsesLeadBoosterTracking){
        this.usesLeadBoosterTracking = aUsesLeadBoosterTracking;
    }

    public boolean usesLeadBoosterTracking(){
        return this.usesLeadBoosterTracking;
    }

    /**
     * When the in-memory map has entries, the lookup uses it directly. Otherwise the field is
     * replaced by the map restored under "appDefaults", so later calls use that copy. A missing
     * key or a null value returns "", so callers never receive null. For example,
     * getAppValue("NO_SUCH_KEY") on a loaded map returns "".
     */
    public Object getAppValue(String aKey){
        if (this.appDefaults !=null && this.appDefaults.size() > 0){
            if (this.appDefaults.get(aKey) != null){
                return this.appDefaults.get(aKey);
            }
        } else {
            this.appDefaults = InstanceStateHelper.restoreHashMap(ContextManager.getContext(), INSTANCE_ITEM_KEY, "appDefaults");
            if (this.appDefaults.get(aKey) != null){
                return this.appDefaults.get(aKey);
            }
        }
        return "";
    }

    /**
     * Converts the looked-up value with StringHelper.strSafe. If that throws ClassCastException,
     * the value's runtime type is logged and "" is returned. getAppValue never returns null, so
     * val.getClass() in the handler has an object to work on.
     */
    public String getAppValueAsString(String aKey){
        Object val = getAppValue(aKey);

        try {
            return StringHelper.strSafe(val);
        }
        catch (ClassCastException ex){
            VPLog.w(_TAG, "Could not cast app value with type " + val.getClass().getName() + " to string: " +  ex.toString());
        }

        return "";
    }

    /**
     * Builds the rectangle with the southwest corner at (MINY, MINX) and the northeast corner at
     * (MAXY, MAXX). For example, MINY 40.5, MAXY 41.0, MINX -74.3 and MAXX -73.7 give southwest
     * (40.5, -74.3) and northeast (41.0, -73.7). LatLngBounds rejects a southwest latitude above
     * the northeast latitude.
     */
    public LatLngBounds getDefaultBounds(){
        float maxy = StringHelper.floatValue(getAppValue(_AD_MAXY));
        float miny = StringHelper.floatValue(getAppValue(_AD_MINY));
        float maxx = StringHelper.floatValue(getAppValue(_AD_MAXX));
        float minx = StringHelper.floatValue(getAppValue(_AD_MINX));

        return new LatLngBounds(new LatLng(miny, minx), new LatLng(maxy, maxx));
    }

    /**
     * A valid "cid" query parameter takes priority. It replaces any earlier collectionsManager
     * with a new one, which then handles the link.
     */
    public void handleUniversalLink(final Context context, Uri uri){

        String cid = uri.getQueryParameter("cid");
        String path = uri.getPath();

        if (StringHelper.isStringValid(cid)){
            collectionsManager = new CollectionsManager();
            collectionsManager.handleUniversalLink(context, uri);
        } else if (path!=null){
            // A path such as "/app/123" splits into ["", "app", "123"] because of the leading
            // slash, so the marker is at index 1 and the id at index 2. It reaches
            // processAgentPromoURL only when StringHelper.intValue of that id is above zero.
            String[] segs = path.split("/");
            if (segs.length >=3){
                if (segs[1].equals("app")){
                    if (StringHelper.intValue(segs[2]) > 0){
                        AgentPromoHelper.processAgentPromoURL(context, segs[2]);
                    }
                }
            }
        }
    }

    /**
     * Asks PackageManager for this package's signatures and logs each hash. On the first hash
     * equal to DEBUG_SIGNATURE_HASH it sets the flag and returns early.
     */
    public void setDebugRelease(Application application) {

        VPLog.d(_TAG,"--- Start setDebugRelease ---");

        try {
            PackageManager manager = application.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;

            for (int intSignature = 0; intSignature < signatures.length; intSignature++) {
                VPLog.d(_TAG, "Signiture:" + signatures[intSignature].hashCode());

                if (signatures[intSignature].hashCode() == DEBUG_SIGNATURE_HASH) {
                    isDebugRelease = true;
                    return;
                }
            }

        } catch(PackageManager.NameNotFoundException nnfe){
            // A failed package lookup is logged, and control falls through to set the flag to
            // false.
            VPLog.e(_TAG, "Package name not found: " +  nnfe.toString());
        }

        // Reached when no signature matched or the lookup failed. Either way, a true value from an
        // earlier call is cleared.
        isDebugRelease = false;
    }

    public boolean getIsDebugRelease(){
        return isDebugRelease;
    }

}
