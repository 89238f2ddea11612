/*
 * A plain mutable bean for one saved instance-state row: its id, the instance key it belongs to, a
 * key and value pair, and a creation date. The setters store values as given, and only
 * getCreatedAsEpoch derives anything.
 */
package org.vp.android.apps.search.common.model;

import java.util.Date;

/**
 * One row of the instance_state_item table.
 */
public class InstanceStateItem {
    private long id;
    private String instanceKey;
    private String key;
    private String value;
    private Date created;

    public InstanceStateItem() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * created in epoch seconds, as DataHelper's purge compares it; null counts as now.
     */
    public long getCreatedAsEpoch() {
        // Integer division drops the milliseconds, so 1500 ms gives 1. A null date reads as the
        // current time, which makes an unset row look newly created.
        return (created == null ? new Date() : created).getTime() / 1000;
    }
}
