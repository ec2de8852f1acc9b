package com.esri.client.local;

import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.internal.value.TableInfo;

/**
 * LayerDetails provides information about layers available at the LocalFeatureService
 */
public class LayerDetails {
    private int id;
    private String url;
    private String name;
    private boolean table;
    /**
     * queryable and editable are never assigned here, so both stay false.
     */
    private boolean queryable;
    private boolean editable;
    private LocalService parentService;

    public LayerDetails(LayerInfo2 descr, String url, LocalService service) {
        this.id = descr.getId();
        // Layer URL is the service URL plus the id, for example ".../FeatureServer" with id 3
        // becomes ".../FeatureServer/3".
        this.url = url + '/' + Integer.valueOf(this.id).toString();
        this.name = descr.getName();
        this.table = false;
        this.parentService = service;
    }

    public LayerDetails(TableInfo descr, String url, LocalService service) {
        this.id = descr.getId();
        this.url = url + '/' + Integer.valueOf(this.id).toString();
        this.name = descr.getName();
        this.table = true;
        this.parentService = service;
    }

    /**
     * Integer ID of the layer/table within the LocalFeatureService
     */
    public int getId() {
        return id;
    }

    /**
     * The url for this layer/table
     */
    public String getUrl() {
        return url;
    }

    /**
     * The name of the layer/table
     */
    public String getName() {
        return name;
    }

    /**
     * Whether this is a table or a layer
     */
    public boolean isTable() {
        return table;
    }

    /**
     * Whether the layer/table can be queried
     */
    public boolean isQueryable() {
        return queryable;
    }

    /**
     * Whether the layer/table can be edited
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Parent service of this layer/table
     */
    public LocalService getParentService() {
        return parentService;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(String.format("%s (%d): %s", table ? "Table" : "Layer", id, name));
        if(editable) b.append(", editable");
        else b.append(", readonly");
        if(queryable) b.append(", queryable");
        return b.toString();
    }
}
