/*
 * Describes one layer of a WMS service on top of LayerInfo: name, title, legend URL, extent,
 * spatial reference and nested sub-layers. Setters and the constructor are package-private, so
 * only code in this package fills an instance in. Equality uses only sub-layers, name and title.
 */
package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.List;

public class WmsLayerInfo extends LayerInfo {

    private static final long serialVersionUID = 1L;
    private List<WmsLayerInfo> subLayers = null;
    private String title = null;
    private String legendURL = null;
    private Envelope extent = null;
    public List<WmsLayerInfo> getSubLayers() {
        return subLayers;
    }
    /**
     * Stores the given list itself, so getSubLayers hands out that same list and changes to it
     * show in both places.
     */
    void setSubLayers(List<WmsLayerInfo> subLayers) {
        this.subLayers = subLayers;
    }
    
    /**
     * Code in this package sets name and id afterwards through setName and setId, which write the
     * inherited _name and _id fields.
     */
    WmsLayerInfo(){
        super("",-1,false);
    }
    /**
     * @return the extent
     */
    public Envelope getExtent() {
        return extent;
    }
    /**
     * @param extent the extent to set
     */
    void setExtent(Envelope extent) {
        this.extent = extent;
    }
    
    public SpatialReference getSpatialReference(){
        return this.spatialReference;
    }
    
    void setSpatialReference(SpatialReference spatialReference){
        this.spatialReference=spatialReference;
    }
    
    private SpatialReference spatialReference=null;

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return _name;
    }
    /**
     * @param name the name to set
     */
    void setName(String name) {
        this._name = name;
    }
    
    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }
    /**
     * @param title the title to set
     */
    void setTitle(String title) {
        this.title = title;
    }
    
    public String getLegendURL() {
        return legendURL;
    }
    void setLegendURL(String legendURL) {
        this.legendURL = legendURL;
    }
    void setId(int id){
       this._id=id; 
    }
    
    /**
     * Mixes sub-layers, name and title with prime 31, matching the fields equals compares. With
     * all three null the result is 31*(31*(31*1)) = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((subLayers == null) ? 0 : subLayers.hashCode());
        result = prime * result + ((_name== null) ? 0 : _name.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof WmsLayerInfo)) {
            return false;
        }
        WmsLayerInfo other = (WmsLayerInfo) obj;
        // Sub-layers compare through List.equals, element by element in order, so the check
        // recurses down the whole tree. Id, extent, legend URL, spatial reference and visibility
        // are ignored, so two infos differing only there are equal.
        if (subLayers == null) {
            if (other.subLayers != null) {
                return false;
            }
        } else if (!subLayers.equals(other.subLayers)) {
            return false;
        }
        if (_name == null) {
            if (other._name != null) {
                return false;
            }
        } else if (!_name.equals(other._name)) {
            return false;
        }
        if (title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!title.equals(other.title)) {
            return false;
        }
        return true;
    }
}
