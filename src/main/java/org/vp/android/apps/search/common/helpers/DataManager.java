package org.vp.android.apps.search.common.helpers;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.vp.android.apps.search.listingsearch.helpers.ContextManager;

/**
 * DataManager class that will hold any data as member variables that needs to be passed from one Activity to another within our app
 */
public class DataManager {
    public static final String _LAST_KNOWN_LAT = "LAST_KNOWN_LAT";
    public static final String _LAST_KNOWN_LON = "LAST_KNOWN_LON";

    /**
     * DataHelper.deleteInstanceStateItemsOlderThan skips rows with this instance key. The
     * "DataManager" literals used below must stay equal to it for stored settings to survive that
     * purge.
     */
    public static final String INSTANCE_STATE_KEY = "DataManager";

    private static final String _TAG = DataManager.class.getName();

    /**
     * Created eagerly when the class loads. Every caller shares this one instance.
     */
    private static DataManager ourInstance = new DataManager();

    /**
     * Held only in memory, with no size limit, and gone when the process ends.
     */
    private HashMap<String, String> googleDirectionCache = new HashMap<String, String>();
    private ArrayList<HashMap<String, Object>> recentlyViewed;
    private String ascDesc;
    private String site;
    /**
     * Starts non-empty, so getSort only reads stored state after sort has been set to an empty
     * string.
     */
    private String sort = "L_LISTING_PRICE";
    private Double lastKnownLatitude;
    private Double lastKnownLongitude;

    private boolean isNotificationPromptVisible;
    private String incomingSearch;
    private String client_id;
    private String clientAgent;
    private String clientAgentImage;
    private String cd_SearchNotificationID;


    /**
     * Instantiates a new Data manager.
     */
    private DataManager() {
    }

    /**
     * Gets google directions for location.
     *
     * @param overviewPolyline the overview polyline
     * @return the google directions for location
     */
    public String getGoogleDirectionsForLocation(String overviewPolyline) {
        return StringHelper.strSafe(googleDirectionCache.get(overviewPolyline));
    }

    /**
     * Sets google directions for location.
     *
     * @param overviewPolyline the overview polyline
     * @param encodedPoints    the encoded points
     */
    public void setGoogleDirectionsForLocation(String overviewPolyline,
                                               String encodedPoints) {
        googleDirectionCache.put(overviewPolyline, encodedPoints);
    }

    /**
     * Sets last known location.
     *
     * @param location the location
     */
    public void setLastKnownLocation(Location location) {
            // location must not be null.
            lastKnownLatitude = location.getLatitude();
            lastKnownLongitude = location.getLongitude();
    }

    /**
     * Get last known latitude.
     *
     * @return the latitude, or null if none is known
     */
    public Double getLastKnownLatitude() {
        // 0.0 is treated as unknown, so a real fix lying exactly on the equator reads back as
        // null. The same applies to longitude 0.0 below.
        if (this.lastKnownLatitude != null && this.lastKnownLatitude != 0.0) {
            return this.lastKnownLatitude;
        } else {
            return null;
        }

    }

    public Double getLastKnownLongitude() {
        if (this.lastKnownLongitude != null && this.lastKnownLongitude != 0.0) {
            return this.lastKnownLongitude;
        } else {
            return null;

        }
    }


    /**
     * Gets asc desc.
     *
     * @return the asc desc
     */
    public String getAscDesc() {

        // An in-memory value wins. A null or empty one falls back to the stored value, which may
        // itself be absent.
        if (this.ascDesc != null && this.ascDesc.length() > 0) {
            return this.ascDesc;
        } else {
            return InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "ascDesc");
        }
    }

    /**
     * Sets asc desc.
     *
     * @param ascDesc the asc desc
     */
    public void setAscDesc(String ascDesc) {
        this.ascDesc = ascDesc;

        // A null is kept in memory only and the stored value is left alone, so getAscDesc then
        // returns the previously saved value.
        if (this.ascDesc != null) {
            // Long.MAX_VALUE milliseconds is the latest time a Date can hold.
            InstanceStateHelper.saveString(ContextManager.getContext(), "DataManager", "ascDesc", this.ascDesc, new Date(Long.MAX_VALUE));
        }

    }

    /**
     * Gets sort.
     *
     * @return the sort
     */
    public String getSort() {

        if (this.sort != null && this.sort.length() > 0) {
            return this.sort;
        } else {
            return InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "sort");
        }

    }

    /**
     * Sets sort.
     *
     * @param sort the sort
     */
    public void setSort(String sort) {
        this.sort = sort;

        if (this.sort != null) {
            InstanceStateHelper.saveString(ContextManager.getContext(), "DataManager", "sort", this.sort, new Date(Long.MAX_VALUE));
        }
    }


    /**
     * Gets site.
     *
     * @return the site
     */
    public String getSite() {
        if (this.site != null && this.site.length() > 0) {
            return this.site;
        } else {
            return InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "site");
        }

    }

    /**
     * Gets recently viewed set.
     *
     * @return the recently viewed set
     */
    public ArrayList<String> getRecentlyViewedSet() {
        VPLog.d(_TAG, "--- Start getRecentlyViewSet ---");
        ArrayList<String> idSet = new ArrayList<String>();

        // A null list yields an empty result and only logs a warning.
        if (recentlyViewed != null) {
            for (int i = 0; i < recentlyViewed.size(); i++) {
                HashMap<String, Object> map = recentlyViewed.get(i);

                // Duplicates are kept, and the order follows recentlyViewed.
                String cd_MLS = HashMapHelper.getString(map, "L_CD_MLS");
                idSet.add(cd_MLS);
            }
        } else {
            VPLog.w(_TAG, "recentlyViewed is null");
        }


        return idSet;
    }

    public boolean isNotificationPromptVisible() {
        return isNotificationPromptVisible;
    }

    public void setNotificationPromptVisible(boolean isNotificationPromptVisible) {
        this.isNotificationPromptVisible = isNotificationPromptVisible;
    }

    public String getIncomingSearch() {
        return incomingSearch;
    }

    public void setIncomingSearch(String incomingSearch) {
        this.incomingSearch = incomingSearch;
        if (this.incomingSearch != null) {
            InstanceStateHelper.saveString(ContextManager.getContext(), "DataManager", "incomingSearch", this.incomingSearch, new Date(Long.MAX_VALUE));
        }
    }

    public void setClientId(String clientId) {
        this.client_id = clientId;

        // Unlike setAscDesc, a null here also removes the stored copy, so getClientId cannot bring
        // the old id back.
        if (this.client_id != null) {
            InstanceStateHelper.saveUniqueString(ContextManager.getContext(), "DataManager", "client_id", this.client_id, new Date(Long.MAX_VALUE));
        } else {
            InstanceStateHelper.deleteWithInstanceStateKeyAndItemKey(ContextManager.getContext(), "DataManager", "client_id");
        }
    }

    public void setClientAgent(String clientAgent) {
        this.clientAgent = clientAgent;

        if (this.clientAgent == null) {
            InstanceStateHelper.deleteWithInstanceStateKeyAndItemKey(ContextManager.getContext(), "DataManager", "clientAgent");
        } else {
            InstanceStateHelper.saveUniqueString(ContextManager.getContext(), "DataManager", "clientAgent", this.clientAgent, new Date(Long.MAX_VALUE));
        }
    }

    public String getClientAgent() {

        if (this.clientAgent != null && this.clientAgent.length() > 0) {
            return this.clientAgent;
        } else {
            return InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "clientAgent");
        }
    }

    public String getClientAgentImage() {
        if (this.clientAgentImage != null && this.clientAgentImage.length() > 0) {
            return this.clientAgentImage;
        } else {
            return InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "clientAgentImage");
        }
    }

    public String getClientId() {

        if (this.client_id != null && this.client_id.length() > 0) {
            return client_id;
        } else {

            // The restored value is cached in memory, so later calls skip storage, unlike the
            // other getters.
            this.client_id = InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "client_id");

            return client_id;
        }
    }

    /**
     * Sets the cd_SearchNotificationID for a user
     *
     * @param cd_SearchNotificationID "cd_SearchNotificationID" to be set in memory
     */
    public void setSearchNotificationID(String cd_SearchNotificationID) {
        this.cd_SearchNotificationID = cd_SearchNotificationID;

        // A null leaves the stored ID in place, so getSearchNotificationId still returns the
        // previous one.
        if (this.cd_SearchNotificationID != null) {
            InstanceStateHelper.saveUniqueString(ContextManager.getContext(),
                    "DataManager",
                    "cd_SearchNotificationID",
                    this.cd_SearchNotificationID,
                    new Date(Long.MAX_VALUE));
        }
    }

    public void setClientAgentImage(String clientAgentImage) {
        VPLog.d(_TAG, "--- Start setClientAgentImage ---");
        this.clientAgentImage = clientAgentImage;

        if (this.clientAgentImage == null) {
            InstanceStateHelper.deleteWithInstanceStateKeyAndItemKey(ContextManager.getContext(), "DataManager", "clientAgentImage");
        } else {
            InstanceStateHelper.saveUniqueString(ContextManager.getContext(), "DataManager", "clientAgentImage", this.clientAgentImage, new Date(Long.MAX_VALUE));
        }
    }

    /**
     * Get the <code>DataManager</code> instance for all data to persist among activities
     *
     * @return the instance of <code>DataManager</code>
     */
    public static DataManager getInstance() {
        return ourInstance;
    }

    /**
     * Set a <code>ArrayList</code> that contains a <Code>HashMap</Code> for recently viewed items.
     *
     * @param value an <code>ArrayList</code> that contains a <Code>HashMap</Code> for recently viewed items.
     */
    public void setRecentlyViewed(ArrayList value) {
        // Stores the caller's list reference, so later changes the caller makes to that list are
        // seen here.
        recentlyViewed = value;
    }

    /**
     * Returns the "cd_SearchNotificationID" for the session
     *
     * @return the ID held in memory, otherwise the stored one if any
     */
    public String getSearchNotificationId() {
        if (cd_SearchNotificationID != null && cd_SearchNotificationID.length() > 0) {
            return cd_SearchNotificationID;
        } else {
            return InstanceStateHelper.restoreString(ContextManager.getContext(), "DataManager", "cd_SearchNotificationID");
        }
    }
}
