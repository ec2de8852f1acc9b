package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.b.GetMapRequest;
import com.esri.core.internal.tasks.b.MapTask;
import com.esri.core.internal.tasks.b.CapabilitiesRequest;
import com.esri.core.internal.tasks.b.WmsCrs;
import com.esri.core.internal.tasks.b.WmsLayer;
import com.esri.core.internal.tasks.b.WmsService;
import com.esri.core.internal.tasks.b.CapabilitiesTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.io.UserCredentials;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;

/**
 * Dynamic layer that draws a WMS service. Capabilities are read once in internalInit, and every
 * map image is then fetched with a GetMap request built from the visible layer names, the chosen
 * CRS name and the image format.
 */
public class WmsDynamicMapServiceLayer extends DynamicLayer {

	private List<WmsLayerInfo> layerInfos;

	/**
	 * CRS names the service lists, filled in internalInit. Insertion order is kept, so the first
	 * name that matches the map's spatial reference wins in updateSpatialReferenceStatus.
	 */
	private Set<String> supportedCrsNames = new LinkedHashSet<String>();
	
	/**
	 * CRS name sent with every GetMap request.
	 */
	private String crs;

	/**
	 * Null means defaultLayerNames are used. A non-null array, even an empty one, overrides them.
	 */
	private String[] visibleLayers = null;

	private boolean transparent = true;

	/**
	 * Names of all named layers found during init. Stays null until init finds at least one layer.
	 */
	private String[] defaultLayerNames = null;

	private String imageFormat = "image/png";

	private String version = null;

	private String[] supportedImageFormats = null;

	protected SpatialReference[] supportedSRs = null;

	/**
	 * Constructor
	 * 
	 * @param url
	 *            the url of the wms image server.
	 */
	public WmsDynamicMapServiceLayer(String url) {
        this(url, null, true, null, null);
	}
	
	 /**
     * Constructor
     * @param url the url of the web mapping service image server
     * @param visibleLayerNames the layer names that makes only these layer(s) visible
     */
    public WmsDynamicMapServiceLayer(String url, String[] visibleLayerNames) {
        this(url, null, true, visibleLayerNames,null);
    }

	/**
	 * Constructor. Enables the layer to override the initial spatial reference.
	 * 
	 * @param url
	 *            the url of the wms image server.
	 * @param spatialReference
	 *            the spatial reference of the layer
	 */
	public WmsDynamicMapServiceLayer(String url, SpatialReference spatialReference) {
		this(url, spatialReference, true, null, null);
	}

	/**
	 * Constructor
	 * @param url the url of the web mapping service image server
	 * @param buildSupportedSRs if true, the list of supported spatial references of the web mapping service will be built. 
	 */
	public WmsDynamicMapServiceLayer(String url, boolean buildSupportedSRs) {
		this(url, null, buildSupportedSRs, null, null);
	}
	
   /**
     * Constructor
     * @param url the url of the web mapping service image server
     * @param spatialRef  if given, is used as layer reference system
     * @param buildSupportedSRs if true, the list of supported spatial references of the web mapping service will be built
     * @param visibleLayerNames the layer names that makes only these layer(s) visible   
     * @param credentials credential for named user
     */
	public WmsDynamicMapServiceLayer(String url, SpatialReference spatialRef, boolean buildSupportedSRs,
			String[] visibleLayerNames, UserCredentials credentials) {
        super(url,credentials);
        visibleLayers = visibleLayerNames;
		// Field initializers have already run after super(), so this assignment replaces the
		// default of true.
		this.buildSupportedSRs = buildSupportedSRs;
			setDefaultSpatialReference(spatialRef);

        // A given spatial reference means internalInit keeps it instead of the service's own
        // reference and extent, and updateSpatialReferenceStatus does not re-pick the CRS.
        if (spatialRef != null) {
            useCustomSR = true;
        }
	}
	
	
	/**
	 * 
	 * Constructor
	 * @deprecated use {@link #WmsDynamicMapServiceLayer(String, String[])} instead.
      *
	 */
	@Deprecated
	public WmsDynamicMapServiceLayer(String endpointUrl, List<String> layers, List<String> styles) {
		// layers must not be null. Its entries become the visible layer names.
		this(endpointUrl,layers.toArray(new String[] {}));
	}

	/**
	 * Returns the list of {@link WmsLayerInfo} of the associated web mapping service
	 */
	public WmsLayerInfo[] getLayers() {
	    // Returns null rather than an empty array when no layers are known, including before init.
	    if(this.layerInfos==null || this.layerInfos.size()==0){
	        return null;
	    }
	    return this.layerInfos.toArray(new WmsLayerInfo[] {});
	}

	/**
	 * Returns a list of layer names which considered as visible
	 * @return the layer names which are visible
	 */
	public String[] getVisibleLayers() {
		// Explicit names win once set. Otherwise the defaults from init are returned, which may
		// still be null.
		return this.visibleLayers==null?this.defaultLayerNames:this.visibleLayers;
	}

	/**
	 * Specifies the layers which are visible
	 * @param layerNames the layer names, of which the layer is visible
	 */
	public void setVisibleLayers(String[] layerNames) {
		// Takes effect on the next image request and does not refresh by itself. Null falls back
		// to the default names.
		this.visibleLayers = layerNames;
	}

   /**
     * @return the imageFormats
     */
    public String[] getSupportedImageFormats() {
        return supportedImageFormats;
    }

   /**
     * @return the supported spatial references
     */
    public SpatialReference[] getSupportedSpatialReferences() {
        return supportedSRs;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }
    
	/**
	 * Returns a flag which indicates if the layer is transparent or not.
	 * @return the flag which indicates if the layer is transparent or not.
	 */
	public boolean isTransparent() {
		return transparent;
	}

	/**
	 * Sets the flag which indicates if the layer is transparent or not.
	 * @param transparent the flag which indicates if the layer is transparent or not.
	 */
	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Returns the image format (usually <code>image/png</code>)
	 * @return the image format (usually <code>image/png</code>)
	 */
	public String getImageFormat() {
		return imageFormat;
	}

	/**
	 * Returns the version of the wms service
	 * @return the version of the wms service
	 */
	public String getVersion() {
		return version;
	}
	
	private boolean buildSupportedSRs = true;

   /**
     * True when a spatial reference was given to the constructor.
     */
    private boolean useCustomSR = false;
    
    /**
     * Picks the supported CRS name that matches the layer's spatial reference.
     */
    @Override
    protected void updateSpatialReferenceStatus(int status) {
        // Skipped when the constructor fixed a spatial reference, since crs was then chosen from
        // it in internalInit.
        if (!useCustomSR) {
            if (status == 2) {
                if (supportedCrsNames != null) {
                    boolean crsFound = false;
                    for (String crsName : supportedCrsNames) {
                        int wkid = WmsCrs.parseEpsgCode(crsName);
                        int latestWkid = getSpatialReference().getLatestID();
                        if(latestWkid==3857){
                            // Web Mercator and its equivalent codes
                            if (wkid == 3857 || wkid == 3785 || wkid == 102100 || wkid == 102113) {
                                crs = crsName;
                                crsFound = true;
                                break;
                            }
                        }
                        else if (wkid == latestWkid) {
                                crs = crsName;
                                crsFound = true;
                                break;
                            }
                    }
                    // With no listed match, the name is derived from the spatial reference itself,
                    // even though the service did not list it.
                    if (!crsFound) {
                        crs = WmsCrs.getSrsName(getSpatialReference(), null);
                    }
                }
            }
        }
        // crs is updated before the base class handles the status.
        super.updateSpatialReferenceStatus(status);
    };
	
	@Override
	protected void internalInit() {
	    // The native layer is created at most once. A zero handle after creation marks the layer
	    // errored without contacting the service.
	    if(this.layerHandle==0){
	        this.createNativeLayer();
	    }
	    
        if(this.layerHandle==0){
            this.setStatus(LayerStatus.ERRORED);
        }else{
		try {
			SpatialReference sr = this.getDefaultSpatialReference();
			// An ID of -1 cannot be turned into a CRS name, so init fails early through the catch
			// below.
			if(sr!=null && sr.getID()==-1){
			    String errorMsg="The Spatial reference has to have a valid id";
			    throw new RuntimeException(errorMsg);
			}
			
			CapabilitiesTask serviceTask;
	    	WmsService service=null;
	    	// Service info that is already loaded is reused instead of sending a second
	    	// capabilities request.
	    	if(this.serviceInfo!=null){
	            service=(WmsService)this.serviceInfo;
	    	}
	    	else{
	           serviceTask = new CapabilitiesTask(new CapabilitiesRequest(), this.getUrl(),this._credentials);
	           service=serviceTask.execute(); 
	    	}
            	
			version = service.getVersion();
			supportedCrsNames.addAll(service.getCrsList());
			supportedImageFormats=service.getKeywords().toArray(new String[0]);
			
			// Without a custom reference, the service's own reference, envelope and bounding-box
			// CRS are used.
			if(!useCustomSR){
			    this.setDefaultSpatialReference(service.getSpatialReference());
			    this.setFullExtent(service.getEnvelope());
			    this.setInitialExtent(service.getEnvelope());
			    crs=service.getBoundingBox().getSrs();
			}
			else{
			    // With a custom reference, the CRS name is chosen from the service list, and the
			    // extent for that CRS is looked up on the root layer.
			    crs = WmsCrs.getSrsName(this.getDefaultSpatialReference(), service.getCrsList());
                Envelope envelope=service.findLayerEnvelope(service.getRootLayer(), crs, this.getDefaultSpatialReference(), version);
                this.setFullExtent(envelope);
                this.setInitialExtent(envelope);
			}
			
			if (buildSupportedSRs) {
            		int[] codes = WmsCrs.toEpsgCodes(supportedCrsNames);
            		// The list is built only when more than one code is found. With one or none,
            		// supportedSRs stays null.
            		if (codes != null && codes.length > 1) {
            			supportedSRs=new SpatialReference[codes.length];
            			for(int i=0;i<codes.length;i++){
            				supportedSRs[i]=SpatialReference.create(codes[i]);
            			}
            		}
            	}
			
			// A flat layer list from the service takes precedence over walking the root-layer
			// tree.
			if(service.getLayers()!=null){
				if(service.getLayers().size()>0){
					int id=0;
					 this.layerInfos = new ArrayList<WmsLayerInfo>();
					 String[] initialNames=this.visibleLayers==null?this.defaultLayerNames:this.visibleLayers;
					 ArrayList<String> layerNames=initialNames==null?null:new ArrayList<String>(Arrays.asList(initialNames));
					for (WmsLayer wmsLayer : service.getLayers()) {
						WmsLayerInfo layerInfo = new WmsLayerInfo();
						layerInfo.setName(wmsLayer.getName());
						layerInfo.setTitle(wmsLayer.getTitle());
		                layerInfo.setLegendURL(wmsLayer.getLegendUrl());
		                // IDs follow list order, starting at 0.
		                layerInfo.setId(id++);
		                layerInfo.setVisible(layerNames==null || layerNames.contains(wmsLayer.getName()));
		                // Visibility changes reach the request list only while the layer is on a
		                // map.
		                layerInfo.addPropertyChangeListener(new PropertyChangeListener(){
		                    @Override
		                    public void propertyChange(PropertyChangeEvent evt) {
		                        if(evt.getPropertyName()=="visible"){
		                            if(WmsDynamicMapServiceLayer.this.getMap()!=null){
		                                onLayerVisibilityChanged(evt);
		                            }
		                        }
		                    }});
						
						this.layerInfos.add(layerInfo);
					}
				}
			}
			else{
				if(service.getRootLayer()!=null){
					this.layerInfos=buildLayerTree(service.getRootLayer());
				}
			}
			
			// Default names include every named layer. Unnamed entries are skipped, so this array
			// can be shorter than layerInfos.
			if(this.layerInfos!=null && this.layerInfos.size()>0){
			    ArrayList<String> names=new ArrayList<>();
			    for(WmsLayerInfo li:this.layerInfos){
			        if(li.getName()!=null){
			            names.add(li.getName());
			        }
			    }
			    this.defaultLayerNames=names.toArray(new String[]{});
			}
			
			
			// Status is set before native initialization, and the create-complete event fires
			// last.
			this.setStatus(LayerStatus.INITIALIZED);
            
		    this.initializeNativeLayer();
		    this.fireLayerCreateCompleteEvent();

		} catch (Exception e) {
	         // Any failure, including the spatial reference check above, ends as ERRORED plus an
	         // error event instead of propagating.
	         this.setStatus(LayerStatus.ERRORED);
	         this.fireLayerCreateErrorEvent(e);		}
	}
        
    }
	
    /**
     * Walks the tree breadth-first and returns every node in one flat list, root first. Each node
     * also keeps its children as subLayers. Example: root A with children B and C, where B has
     * child D, gives [A, B, C, D] with ids 0 to 3.
     */
    private List<WmsLayerInfo> buildLayerTree(WmsLayer rootLayer) {
		if (rootLayer == null) {
			return null;
		}
		ArrayList<WmsLayerInfo> wmsLayerInfos = new ArrayList<WmsLayerInfo>();
		boolean allLayersVisible=false;
		LinkedList<WmsLayer> wmsLayers = new LinkedList<WmsLayer>();
		// Kept in step with wmsLayers. The head of this queue is the info created for the head of
		// that one, so both must be added to and polled together.
		LinkedList<WmsLayerInfo> wmsLayerInfoList = new LinkedList<WmsLayerInfo>();
		wmsLayers.add(rootLayer);
		WmsLayerInfo emptyRootLayerInfo = new WmsLayerInfo();
        wmsLayerInfoList.add(emptyRootLayerInfo);
		WmsLayer wmsLayer;
		
		int id=0;
		ArrayList<String> layerNames=new ArrayList<String>();
		// With no explicit visible names, every node starts visible.
		if(this.visibleLayers!=null) layerNames.addAll(Arrays.asList(this.visibleLayers));
		else allLayersVisible=true;
		
		while ((wmsLayer = wmsLayers.poll()) != null) {
		    WmsLayerInfo childLayerInfo = wmsLayerInfoList.poll();
		    childLayerInfo.setName(wmsLayer.getName());
		    childLayerInfo.setTitle(wmsLayer.getTitle());
            childLayerInfo.setLegendURL(wmsLayer.getLegendUrl());
            childLayerInfo.setExtent(wmsLayer.getEnvelope());
            childLayerInfo.setSpatialReference(wmsLayer.getSpatialReference());
            childLayerInfo.setId(id++);
            childLayerInfo.setVisible(allLayersVisible?true:layerNames.contains(wmsLayer.getName()));
            childLayerInfo.addPropertyChangeListener(new PropertyChangeListener(){
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if(evt.getPropertyName()=="visible"){
                        if(WmsDynamicMapServiceLayer.this.getMap()!=null){
                            onLayerVisibilityChanged(evt);
                        }
                    }
                }});
			if (wmsLayer.getChildLayers() != null && wmsLayer.getChildLayers().size() > 0) {
				ArrayList<WmsLayerInfo> childLayerInfos = new ArrayList<WmsLayerInfo>();
				for (WmsLayer childWmsLayer : wmsLayer.getChildLayers()) {
					// Child infos are created now so the parent can hold them, and they are filled
					// in when the queue reaches them.
					WmsLayerInfo childWmsLayerInfo = new WmsLayerInfo();
					childLayerInfos.add(childWmsLayerInfo);
					wmsLayers.add(childWmsLayer);
					wmsLayerInfoList.add(childWmsLayerInfo);
				}
				childLayerInfo.setSubLayers(childLayerInfos);
			}
			wmsLayerInfos.add(childLayerInfo);
		}
		return wmsLayerInfos;
	}
    
    
     @Override
    protected void createNativeLayer() {
        this.setLayerHandle( this.nativeCreateLayer());
    }
    
    
    @Override
    ServiceTask<byte[]> createImageRequest(int width, int height, Envelope extent, SpatialReference spatialReference) {
				// Explicit visible names are used if set, otherwise the defaults. Size and extent
				// come from the caller.
				GetMapRequest mapRequest=new GetMapRequest(
					this.getVersion(),this.visibleLayers==null? this.defaultLayerNames:this.visibleLayers, 
				    this.crs, extent, width,height, this.imageFormat!=null?this.imageFormat:null,
				    transparent);
		
				return new MapTask(mapRequest,this.getUrl(), this._credentials);
    }
    
    @Override
    protected void initializeNativeLayer() {
        // Needs the full extent and default spatial reference set by internalInit. Either being
        // null throws here.
        Envelope  fullExtent=this.getFullExtent();
    	SpatialReference sp=this.getDefaultSpatialReference();
          nativeInitialize(this.getLayerHandle(),sp.getID(),sp.getText(),fullExtent.getXMin(),fullExtent.getYMin(),fullExtent.getXMax(),fullExtent.getYMax());
       
          // The first refresh is queued on the Swing event thread after native initialization.
          javax.swing.SwingUtilities.invokeLater(new Runnable(){
              @Override
            public void run() {
                WmsDynamicMapServiceLayer.this.refresh();
            }});
    }
    
    @Override
    protected void init(boolean isVisible, int[] visibleLayers,
        String layerTitle, float opacity) {
        
    }
    
    /**
     * Retrieves and returns the legend of this map service.
     * 
     * @return the legend info collection
     */
    @Override
    public LayerLegendInfoCollection getLegend() {
        // A failure while building or parsing the legend yields an empty collection. If that also
        // fails, null is returned.
        LayerLegendInfoCollection result = null;
        try {
            result = LayerLegendInfoCollection.fromJson(JsonUtils.createParser(this.buildLegendJson()), "");
        } catch (Exception ex) {
            try {
                // create en empty Info collection
                result = LayerLegendInfoCollection.fromJson(null, "");
            } catch (Exception e) {
            }
        }
        return result;
    }
    
    /**
     * Writes one entry per layer, each with a single legend item. url and contentType are written
     * only when the layer has a legend URL, and the type is always image/png. On error, the trace
     * is printed and whatever was written so far is returned.
     */
    private String buildLegendJson() {
        StringWriter writer = new StringWriter();
            JsonGenerator gen;
            try {
                gen = JsonUtils.createGenerator(writer);

        gen.writeStartObject();
        {
            // layers start
            gen.writeArrayFieldStart("layers");
            for (WmsLayerInfo layerInfo: this.getLayers()) {
                // MapServiceLayerLegendElement start
                gen.writeStartObject();
                {
                    gen.writeNumberField("layerId", layerInfo.getId());
                    gen.writeStringField("layerName", layerInfo.getName());
                    gen.writeStringField("LayerType", "WMS Layer");
                    gen.writeNumberField("minScale", this.getMinScale());
                    gen.writeNumberField("maxScale", this.getMaxScale());

                    gen.writeArrayFieldStart("legend");
                    {
                        gen.writeStartObject();
                        // MapServiceLegendElementItem start

                        String url = layerInfo.getLegendURL();
                        if (url != null && url.length() > 0) {
                            gen.writeStringField("url", url);
                            gen.writeStringField("contentType", "image/png");
                        }

                        gen.writeEndObject();
                        // MapServiceLegendElementItem end
                    }
                    gen.writeEndArray();
                }
                gen.writeEndObject();
                // MapServiceLayerLegendElement end
            }
            gen.writeEndArray();
            // layers end
        }
        gen.writeEndObject();
        // collection end

        gen.close();
            } catch (IOException e) {
                e.printStackTrace();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        return writer.toString();
    }

    private void onLayerVisibilityChanged(PropertyChangeEvent evt){
        // Starts from the effective names, so the first toggle turns the defaults into an explicit
        // list.
        ArrayList<String> currentVisibleLayers=new ArrayList<String>(Arrays.asList(this.visibleLayers==null?this.defaultLayerNames:this.visibleLayers));
        LayerInfo wmsLayerInfo=(LayerInfo) evt.getSource();
        if(wmsLayerInfo.isVisible()){
           // Adding is guarded against duplicates. List.remove drops only the first matching name.
           if(!currentVisibleLayers.contains(wmsLayerInfo.getName())){
               currentVisibleLayers.add(wmsLayerInfo.getName());
           }
        }
        else{
            currentVisibleLayers.remove(wmsLayerInfo.getName());
        } 
        this.visibleLayers=currentVisibleLayers.toArray(new String[0]);
        this.refresh();
        
    }
	native boolean nativeInitialize(long handle, int srid, String srWKT, double xmin, double ymin,
			double xmax, double ymax);

	@Override
	native long nativeCreateLayer();
	
	@Override
	native void nativeSetImage(long handle, double xmin, double ymin, double xmax, double ymax, byte[] imageData,
			int status);

    @Override
    native void nativeRefresh(long handle);
	
    

}
