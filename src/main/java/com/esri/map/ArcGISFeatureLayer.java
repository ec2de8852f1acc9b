package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.TokenAwareRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.tasks.TaskExecutors;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.service.FeatureEditParams;
import com.esri.core.internal.tasks.service.ApplyEditsTask;
import com.esri.core.internal.tasks.service.AttachmentsTask;
import com.esri.core.internal.tasks.service.AttachmentTaskInput;
import com.esri.core.internal.tasks.service.DynamicLayerParams;
import com.esri.core.internal.tasks.service.FeatureAttachmentAddTask;
import com.esri.core.internal.tasks.service.FeatureAttachmentDeleteTask;
import com.esri.core.internal.tasks.service.LayerInfoTask;
import com.esri.core.internal.tasks.query.QueryParams;
import com.esri.core.internal.tasks.service.query.FeatureQueryTask;
import com.esri.core.internal.tasks.service.query.RelatedQueryParams;
import com.esri.core.internal.tasks.service.query.RelatedQueryTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.DateUtil;
import com.esri.core.internal.value.DrawingInfo;
import com.esri.core.internal.value.DynamicLayerInfo;
import com.esri.core.internal.value.LayerDataSource;
import com.esri.core.internal.value.LayerInfo2;
import com.esri.core.internal.value.LayerRelationship;
import com.esri.core.internal.value.LayerSource;
import com.esri.core.internal.value.RasterDataSource;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

import org.codehaus.jackson.JsonParser;

/**
 * <p>
 * The ArcGIS feature layer is used to add a feature layer that references a
 * single layer of an ArcGIS Server Feature Layer Service or that is a
 * client-side feature collection (such as that obtained from a GeoRSS or KML
 * source).
 * <p>
 * For a Feature Layer Service, the ArcGIS feature layer supports data retrieved
 * via standard REST API queries from the data source. The ArcGIS feature layer
 * supports editing if the underlying service supports editing.
 * <p>
 * The ArcGIS feature layer should be created with {@link #setOperationMode(QueryMode)
 * operation mode} specified (default value is On Demand). The following modes are
 * available:
 * <ul>
 * <li>In the On Demand Mode, features are obtained via server queries based on
 * the current geographic view extent, which means the visible features depend
 * on the extent of the geographic view. Only those features that are within the
 * current extent are obtained, thereby reducing overall payload size, network
 * traffic, and download time. The trade-off when using on-demand data is that
 * additional queries to the server must be performed when the view extent is
 * changed (panning, zooming).
 * <li>In the Snapshot Mode, all the features in a layer are returned at one
 * time.
 * <li>In the Selection Only Mode, the layer will start with no feature and the
 * layer will only contain the features that are queried from the selection-only
 * queries. Selection Only Mode is ideally used when {@link #isEditable()} is <code>true</code>.
 * </ul>
 * <p>
 * When the layer is set to operation mode Snapshot or On Demand, the Snapshot
 * mode suits small datasets and the On Demand mode suits large datasets.
 * <p>
 * By default, all attribute fields from a Feature Layer Service associated
 * with an ArcGIS feature layer are queried from the Feature Layer Service. If
 * you do not need all the attribute values, it is recommended that you specify
 * attribute fields to be queried by calling {@link #setOutFields(String[]) setOutFields}.
 * For example, if a graphic is drawn based on the loan amount of a mortgage
 * feature, the only attribute field required is the loan amount; therefore the
 * only out field needed is the loan amount value. This practice can help you
 * reduce the size of your data and network payload.
 * <p>
 * To update received features or edit their attributes or geometries, obtain
 * them as {@link Graphic graphic objects}. Stylistic edits can also be done on
 * the layer itself. Client-side feature editing operations are supported so
 * long as the underlying service supports editing. Editing supports the
 * following operations:
 * <ul>
 * <li>Add features to a layer
 * <li>Update existing features in a layer
 * <li>Delete a feature
 * <li>Add attachments to an existing feature
 * <li>Remove attachments from an existing feature
 * </ul>
 * <p>
 * Several functions are available to help you create and add new features:
 * {@link #getTypes()}, {@link #getSubTypes()}, and {@link #getFields()}. Use
 * {@link #getFields()} information to set values for the {@link Graphic}.
 * Supply the new {@link Graphic} to the {@link #applyEdits(Graphic[], Graphic[],
 * Graphic[], CallbackListener) applyEdits()} function to add the feature to the
 * layer.
 * <p>
 * Before you can add a new {@link Graphic} feature to a Feature Layer Service
 * associated with an ArcGIS feature layer, you must create it; set its geometry
 * and assign it field values that match the attribute schema of the Feature
 * Layer Service. To create a new feature and add it to the ArcGIS feature
 * layer, perform the following steps:
 * <p>
 * If the ArcGIS feature layer has layer types available:
 * <ol>
 * <li>Obtain the layer types using the {@link #getTypes()} method. If the layer
 * types are available (see {@link FeatureType}), the layer types can be
 * retrieved. If the layer types are not available, proceed to Step 4.
 * <li>Create a new feature using the {@link FeatureType} by calling {@link #createFeatureWithType(FeatureType, Geometry) createFeatureWithType(FeatureType, Geometry)}
 * or a feature template (see {@link FeatureTemplate}) by calling {@link #createFeatureWithTemplate(FeatureTemplate, Geometry)
 * createFeatureWithTemplate(FeatureTemplate, Geometry)}.
 * <li>Set attribute field values of the newly created feature.
 * <li>Create a feature geometry and assign it to the feature.
 * <li>Call {@link #applyEdits(Graphic[], Graphic[], Graphic[],
 * CallbackListener) applyEdits()} to add the feature to the layer in the
 * service.
 * </ol>
 * <p>
 * If the Feature Layer Service associated with the ArcGIS feature layer does
 * not have layer types available:
 * <ol>
 * <li>Obtain the {@link #getFields() field schema} of the ArcGIS feature layer.
 * The {@link Field} information for the layer is returned, providing the
 * attribute field structure of the service layer. This is necessary in the case
 * where an ArcGIS Server Layer is a feature layer with no layer types; you must
 * provide initial values suitable for the field types of the feature layer.
 * <li>Create a new {@link Graphic} object and set all the required field values
 * in the newly created feature for the feature layer.
 * <li>Create a feature geometry and assign it to the feature.
 * <li>Call {@link #applyEdits(Graphic[], Graphic[], Graphic[],
 * CallbackListener) applyEdits()} to add the feature to the layer in the
 * service.
 * </ol>
 * <p>
 * Use the query methods, such as {@link #queryFeatures(Query, CallbackListener)
 * queryFeatures()} and {@link #queryRelatedRecords(int[], int, String[],
 * boolean, CallbackListener) queryRelatedRecords()} for extracting specific
 * feature sets that you can use in graphic editing operations.
 * @nooverridegroup Get and Set Methods for the Properties of a Feature Layer
 * @noextendgroup default Other Feature Layer Methods
 * @groupname default Get and Set Methods for the Properties of a Feature Layer
 * @groupname public Other Feature Layer Methods
 * 
 */
public class ArcGISFeatureLayer extends GraphicsLayer implements TimeAwareLayer {

  final OutFieldsHolder outFieldsHolder = new OutFieldsHolder();

  private static class OutFieldsHolder {
    public String[] fields = null;
  }

  private QueryParams queryParameters;
  LayerInfo2 layerInfo;

  protected boolean _isEditable = false;

  /**
   * <p>
   * Define enumerated values for the operation mode of the ArcGIS
   * feature layer.
   * @enum MODE
   */
  public enum MODE {

    /**
     * <p>
     * A mode in which the client caches the local field data for all features
     * in the layer.
     */
    SNAPSHOT,

    /**
     * <p>
     * A mode in which the client only caches feature data from the extent of
     * current geographic view.
     */
    ON_DEMAND,

    /**
     * <p>
     * A mode in which the client starts without features in the layer and only
     * selected features are added to the graphics layer.
     */
    SELECTION
  };

  /**
   * Describe selection methods supported by the
   * <code>selectFeatures(Query, SELECTION_METHOD, CallbackListener)</code>
   * method.
   * @enum SELECTION_METHOD
   */
  public enum SELECTION_METHOD {

    /**
     * <p>
     * Add selected features to the graphics layer, keep the existing selection,
     * and also add the new features to be selected.
     */
    ADD,

    /**
     * <p>
     * Create a new selection by clearing the selection of previously selected
     * features.
     */
    NEW,

    /**
     * <p>
     * Remove the queried features from the existing selection. If the
     * <code>operationMode</code> property has the value of
     * <code>QueryMode.SELECTION_ONLY</code> then the features will also be removed from
     * the graphics layer. Otherwise, the features will remain in the graphics
     * layer but be unselected.
     */
    SUBTRACT
  };

  /**
   * Creates an instance of the ArcGISFeatureLayer. Used for rendering graphics
   * from a feature layer in a web service.
   * <p>
   * Before you can add a new Graphic feature to the ArcGISFeatureLayer, you
   * must create it; set its geometry and assign it field values that match the
   * attribute schema of the feature service. To create a new feature and add it
   * to the ArcGISFeatureLayer, perform the following steps:
   * </p>
   * <ol>
   * <li>Obtain the {@link #getFields() field schema} of the layer. The Field
   * information for the layer is returned, providing the attribute schema of
   * the service. Use this information to set the attributes on the Graphic.
   * <li>If the layer has a {@link #getTypes() type}, determine which type you
   * are going to add to the layer; such as one of the subtypes available on the
   * current layer. You can create a subtype Graphic using the {@link #createFeatureWithType(FeatureType,
   * Geometry)} method. You can also create a template based subtype using the
   * {@link #createFeatureWithTemplate(FeatureTemplate, Geometry) } method.
   * <li>Create a Graphic object and set all the required field values in the
   * Graphic attributes for the Feature Layer of the ArcGISFeatureLayer
   * <li>Create a Geometry compatible with the feature service first. The
   * spatial reference of feature service may be NOT the same as the
   * spatialReference of map.
   * <li>Set the Geometry on the graphic
   * <li>Once the Graphic is formed, call {@link #applyEdits(Graphic[], Graphic[], Graphic[], CallbackListener) }
   * to add the feature to the underlying Feature Layer Service.
   * </ol>
   * <p>
   * For creating Geometries, the map's SpatialReference, can be retrieved via
   * {@link #getSpatialReference()} and the "out" spatial reference of the
   * feature service, can be retrieved via {@link #getDefaultSpatialReference()}
   * method. If these do not match, you might need to project your geometry
   * before creating the graphic for add
   * @param mapServiceLayerUrl
   *          URL of the REST endpoint of the layer in the ArcGIS Server Feature
   *          Layer Service. The layer is editable if the URL points to a
   *          FeatureServer.
   */
  public ArcGISFeatureLayer(String mapServiceLayerUrl) {
    this();
    setUrl(mapServiceLayerUrl);
    // Any URL whose lower-cased form contains "featureserver" makes the layer editable, so
    // "FeatureServer" and "featureServer" both count. Layers built on any other URL start
    // read-only.
    if (mapServiceLayerUrl.toLowerCase().contains("featureserver"))
            this._isEditable = true;
  }

  public ArcGISFeatureLayer(String mapServiceLayerUrl, UserCredentials creds) {
    this(mapServiceLayerUrl);
    _credentials = creds;
  }

  /**
   * This builds a client-side feature collection, so it has no URL and no server queries. It is
   * never editable. The features are held in pendingFeatureSet and are only added to the layer
   * when internalInit runs.
   */
  ArcGISFeatureLayer(String jSONFeatureLayer, FeatureSet features) throws Exception {
    
    super(false);
    isFeatureCollection = true;
    this._isEditable = false;
    
    pendingFeatureSet = features;
    
    try {
       if (jSONFeatureLayer != null) {
          JsonParser json = JsonUtils.createParser(jSONFeatureLayer);
          layerInfo = LayerInfo2.fromJson(json);
          initLayerInfo(true);
       }
    }
    catch (Exception ex) {
       loadState.set(-1);
    }
  }
  
  /**
   * Facility method to create layer from feature collection created according to layerDefinition schema. 
   * A created layer is only populated with definition layer info (name, geometry type, visibility range, etc.) and layer does not have any content in it.
   * @param layerDefinitionJSON String in JSON format that describes feature collections according to the layer definition schema
   * @return Created feature collection layer, or null if it could not be created
   */
  public static ArcGISFeatureLayer createFromLayerDefinition(String layerDefinitionJSON) {
     ArcGISFeatureLayer ret = null;
     try {
        // The cast to FeatureSet picks the package-private collection constructor over the
        // (String, UserCredentials) constructor. Without it, a null second argument would be
        // ambiguous.
        ret = new ArcGISFeatureLayer(layerDefinitionJSON, (FeatureSet) null);
     } catch (Exception e) {
        e.printStackTrace();
     }
     return ret;
  }


  protected ArcGISFeatureLayer() {
    super(false);
    isFeatureCollection = false;
  }

  ArcGISFeatureLayer(String mapServiceLayerUrl, 
                           double minScale, 
                           double maxScale, 
                           DrawingInfo dinfo, 
                           String source,
                           UserCredentials creds) {
    this(mapServiceLayerUrl, creds);
    setMinScaleOverride(minScale);
    setMaxScaleOverride(maxScale);
    this.drawingInfo = dinfo;
    this.sourceName = source;
  }

  /**
   * Sets the service name. A name that does not contain "Editing" makes the
   * layer read-only.
   * @param serviceName
   *          Name of the service.
   */
  void setServiceName(String serviceName) {
     // A null name changes nothing. A non-null name that lacks "Editing" (the check is
     // case-sensitive) makes the layer read-only, but no name here can make it editable again.
     if (serviceName != null) {
        layerKind = serviceName;
        if (!serviceName.contains("Editing")) {
           _isEditable = false;
        }
     }
  }

  @Override
  protected void internalInit() {

    try {

       if (!isFeatureCollection) {
          if (dynamicLayerInfo == null) {
             layerInfo = loadServiceInfo(new LayerInfoTask(getUrl(), _credentials));
          } else {
             if (getUrl().toLowerCase().contains("featureserver")) {
                setStatus(LayerStatus.ERRORED);
                fireLayerCreateErrorEvent("Feature service does not support dynamic layers");
                return;
             }

             LayerSource ls = dynamicLayerInfo.getLayerSource();
             if (ls instanceof LayerDataSource) {
                LayerDataSource lds = (LayerDataSource) ls;
                if (lds.getDataSource() instanceof RasterDataSource) {
                   setStatus(LayerStatus.ERRORED);
                   fireLayerCreateErrorEvent("Raster data source is not valid for feature layers");
                   return;
                }
             }

             layerInfo = loadServiceInfo(new LayerInfoTask(
                new DynamicLayerParams(dynamicLayerInfo), getUrl() + "/dynamicLayer", _credentials));
          }
          // Scale, drawing and source overrides must be applied to layerInfo before the extent and
          // the native layer are read from it below.
          initLayerInfo(true);
       }
       if (layerInfo != null) {
          MapGeometry extent = layerInfo.getExtent();
          if (extent != null) {
             setFullExtent((Envelope) extent.getGeometry());
             setDefaultSpatialReference(extent.getSpatialReference());
          }

          // The mode is rebuilt after layerInfo exists because SnapshotMode captures
          // isFeatureCollection when it is created.
          createMode();

          if (!isFeatureCollection) {
             queryParameters = new QueryParams();

             String definitionExp = layerInfo.getDefinitionExpression();
             if (definitionExp != null)
                this.definitionExpression = definitionExp;
             // If the service defines its own definition expression, it replaces any expression
             // set on this layer before initialization.
             queryParameters.setWhere(this.definitionExpression);

             queryParameters.setOutFields(new String[] {"*"});

             queryParameters.setReturnZ(hasZ());
             queryParameters.setReturnM(hasM());
					      
             setStatus(LayerStatus.INITIALIZED);
                    
             initializeNativeLayer();
          }
          else {
             //layer is feature collection
             if ((pendingFeatureSet !=null) && (layerInfo.getExtent() == null)) {
               Graphic[] graphics = pendingFeatureSet.getGraphics();
               if ((graphics != null) && (graphics.length > 0)) {
                  SpatialReference sRef = graphics[0].getSpatialReference();
                  if (sRef != null) {
                     MapGeometry mg = new MapGeometry(new Envelope(),sRef);
                     layerInfo.setExtent(mg);
                     setFullExtent((Envelope) mg.getGeometry());
                     setDefaultSpatialReference(sRef);
                  }
               }
               else
                  setFullExtent(new Envelope());
            }
            // The check throws when the two spatial references differ, as the features are not
            // projected. Both must be non-null for the check to run at all.
            if ((pendingFeatureSet != null) && (pendingFeatureSet.getSpatialReference() != null)
                     && (getSpatialReference() != null)
                     && !JsonUtils.isSameSpatialReference(pendingFeatureSet.getSpatialReference(), getSpatialReference())

            ) {
               throw new UnsupportedOperationException("The Feature collection need to be projected.");
            }
	            
            // The order matters. The native layer must exist before any features are added. Fields
            // are filled in first so the graphics carry a schema. The per-graphic "visible"
            // attribute is applied only after the graphics are in place.
            initializeNativeLayer();
            ensureFields(pendingFeatureSet);
            addFeatures(pendingFeatureSet);
            updateGraphicVisibility();
            // Clearing the pending set means a second initialization cannot add the same
            // collection features again.
            pendingFeatureSet = null;

            setStatus(LayerStatus.INITIALIZED);
          }

          fireLayerCreateCompleteEvent();

       } else {
          setStatus(LayerStatus.ERRORED);
          fireLayerCreateErrorEvent("Failed to initialise layer");
       }

    } catch (Exception e) {
       e.printStackTrace();
       setStatus(LayerStatus.ERRORED);
       fireLayerCreateErrorEvent(e);
    }

  }

  /**
   * <p>
   * Return the current mode in which the ArcGIS feature layer operates.
   * @return the mode
   */
  public QueryMode getOperationMode() {
     return operationMode;
  }

  /**
   * <p>
   * Set the <code> operationMode</code> property of the ArcGIS Feature Layer to
   * define the way the ArcGIS Feature Layer behaves. The default value is
   * <code>QueryMode.ON_DEMAND</code>.
   * <p>
   * For a client-side feature collection, the 'operationMode' property should
   * only be set as <code>QueryMode.ON_DEMAND</code>.
   * @param mode
   */
  public void setOperationMode(QueryMode mode) {
     this.operationMode = mode;
     createMode();
  }

  @Override
  protected void validateMapTip(MapTip mapTip) {
     // A field name in the map tip that is not in the layer schema is rejected. If the schema is
     // not loaded yet, the check is skipped.
     if (mapTip == null)
        return;
     Field[] fields = getFields();
     if (fields == null) {
      return;
     }
     Set<String> fieldNames = new HashSet<String>();
     for (Field f : fields) {
      fieldNames.add(f.getName());
     }

     Set<String> specifiedFields = mapTip.getDisplayFields().keySet();
     for (String s : specifiedFields) {
      if (!fieldNames.contains(s)) {
         throw new IllegalArgumentException("Input field name " + s + " does not exist.");
      }
     }
  }

  protected void createMode() {
     // Changing the mode discards the old mode's state: its pending flag, its last queried extent,
     // and whether it has been queried.
     switch (operationMode) {
        case SNAPSHOT:
           mode = new SnapshotMode();
           break;
        case ON_DEMAND:
           mode = new OnDemandMode();
           break;
        case SELECTION_ONLY:
           // SELECTION_ONLY has no break, so it falls into the empty default branch. A null
           // operationMode would throw a NullPointerException from the switch.
           mode = new SelectionOnlyMode();
        default:
     }
  }

  protected LayerInfo2 initLayerInfo(boolean shouldApplyRenderer) throws Exception {

    LayerInfo2 layerInfo = this.layerInfo;

    if (layerInfo != null) {

       String type = layerInfo.getType();
       // A group layer has no features of its own, so initialization stops here with an exception.
       if (type != null && type.equalsIgnoreCase("Group Layer"))
          throw new RuntimeException(
             "Group layer cannot be added as a feature layer");

       // check for scale overrides
       if (!Double.isNaN(getMinScaleOverride()))
          layerInfo.setMinScale(getMinScaleOverride());
       if (!Double.isNaN(getMaxScaleOverride()))
          layerInfo.setMaxScale(getMaxScaleOverride());

       // check for drawing info override
       if (drawingInfo != null)
          layerInfo.setDrawingInfo(drawingInfo);

       // check for variant source name
       if (sourceName != null)
          layerInfo.setSourceName(sourceName);

       if (layerKind != null) {
          layerInfo.setLayerKind(layerKind);
       }

       String layerName = getName();
       // A name the caller has already set is kept. Only a null or empty name is replaced by the
       // service's layer name.
       if (layerName == null || layerName.length() == 0)
          setName(layerInfo.getName());

       if (shouldApplyRenderer)
          applyRenderer();

       editFieldsInfo = layerInfo.getEditFieldsInfo();
       ownershipAccessControl = layerInfo.getOwnershipAccessControl();

    }

    return layerInfo;

  }

  private void applyRenderer() {
    // A renderer the caller set explicitly always wins over the renderer in the service's drawing
    // info.
    if (getRenderer() == null && layerInfo.getDrawingInfo() != null) {
      Renderer rd = layerInfo.getDrawingInfo().getRenderer();
      if (rd != null) {
        setRenderer(rd);
      }
    }
  }

  @Override
  protected void initializeNativeLayer() {

    Envelope extent = getFullExtent();
    if (extent == null) {
      extent =  new Envelope();
    }
    String wkt = null;
    // A wkid of 0 and a null wkt are passed to the native side when no default spatial reference
    // is known. A missing full extent is passed as an empty envelope.
    int wkid = 0;
    SpatialReference srDefault = getDefaultSpatialReference();
    if (srDefault != null) {
      wkt = srDefault.getText();
      wkid = srDefault.getID();
    }
    nativeInitialize(getLayerHandle(),wkt,
            wkid,
        extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
     
    applyScaleOverrides(layerInfo.getMinScale(), layerInfo.getMaxScale());
  }

  // operation mode, ON_DEMAND by default
  QueryMode operationMode = QueryMode.ON_DEMAND;
  SnapshotMode mode = null;
  
  private String layerKind = null;
  private DrawingInfo drawingInfo;
  private String sourceName;
  private DynamicLayerInfo dynamicLayerInfo;
   
  // features of a feature collection, added when the layer initializes
  volatile FeatureSet pendingFeatureSet = null;
  /**
   * Only weak references to the futures are kept, so a finished request can be garbage collected
   * without waiting for cancelPendingQueries to remove it.
   */
  final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingRequests = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();

  int bufferFactor = 1;
  static FileTypeMap contentTypes = MimetypesFileTypeMap.getDefaultFileTypeMap();

  /**
   * This is the base mode. It queries the whole full extent once. Its isStale always returns
   * false, so updateIfReady never treats it as stale. A feature collection starts with queried set
   * to true because it is never fetched from the server.
   */
  class SnapshotMode implements Serializable { 
    private static final long serialVersionUID = 1L; 

    boolean pending = true;
    AtomicBoolean queried =  new AtomicBoolean(isFeatureCollection);


    public boolean isStale() {
       // The first check on a server layer triggers the single full-extent load. For a collection,
       // the same step only marks the features taken from pendingFeatureSet as loaded.
       if (pending) {
	   //if this is regular layer load feature from server
	   if (!isFeatureCollection) 
              loadSnapshot(true);
	   //The feature collection is been populated from pendingFeatureSet 
	   else
	      pending = false;
       }

       return false;

    }

    public void loadSnapshot(boolean useCachedExtent) {
       //a feature collection is not loaded from the server
       if (isFeatureCollection)
	  return;

       // queried is reset before the request goes out. The FeatureSetCallback sets it back to true
       // only after the response has been applied.
       queried.getAndSet(false);
       if (canQuery()) {

	  // Any earlier request still in flight is cancelled, so a late response cannot overwrite the
	  // features of this load.
	  cancelPendingQueries();

	  // pending is cleared only if a query can actually be sent. If the map is not ready, the load
	  // stays pending for the next call.
	  pending = false;

	  loadExtent(getFullExtent(), getDefaultSpatialReference());

       }
    }

    void loadExtent(Envelope env, SpatialReference spaRef) {
       // Progress is reset to 0 even when the envelope is empty and no query follows, so the 100
       // sent by the callback may never arrive.
       fireProgress(0);
       if (env != null && !env.isEmpty()) {
          QueryParams request = new QueryParams();

          request.setGeometry(env);
          request.setInSpatialReference(spaRef);

          submitQuery(
              buildRequest(request),
              new FeatureSetCallback(null, env, false, queried, false, false),
              true);
       }
    }

  }

  class OnDemandMode extends SnapshotMode {

    private static final long serialVersionUID = 1L;
    private Envelope lastExtent = null;

    /**
     * A server layer queries again unless the last queried extent fully contains the current view.
     * For example, a load for (0,0)-(100,100) followed by a pan to (10,10)-(90,90) needs no new
     * query, but a pan to (10,10)-(110,90) does.
     */
    public boolean isStale() {
      Envelope extent = getCurrentExtent();
      boolean recentlyQueried = false;

      // Feature collection load once from previously populated pendingFeatureSet
      if (isFeatureCollection) {
         pending = false;
         recentlyQueried = true;
      }
      // if it is not pending and last query extent contains current
      // extent, layer has not moved
      else if (!pending && lastExtent != null
              && containsExtent(lastExtent, extent)) {
         recentlyQueried = true;
      } else {
         // load the snapshot with the current extent
         loadSnapshot(true);
      }

      return recentlyQueried;

    }

    public void loadSnapshot(boolean useCachedExtent) {
       //a feature collection is not loaded from the server
       if (isFeatureCollection)
	  return;

       Envelope env = getCurrentExtent();

       queried.getAndSet(false);
       cancelPendingQueries();

       if (canQuery() && env != null && !env.isEmpty()) {

	  // copyExtent returns the same object it was given. This is only safe because
	  // getCurrentExtent hands back a fresh Envelope on every call.
	  lastExtent = copyExtent(env);

	  pending = false;

	  loadExtent(lastExtent, getSpatialReference());

       }
    }

    private Envelope copyExtent(Envelope env) {
       return env;
    }

    private boolean containsExtent(Envelope extentA, Envelope extentB) {
       // An empty or null extent never counts as contained, so it always leads to a reload.
       if (extentA == null || extentA.isEmpty() || extentB == null
               || extentB.isEmpty()) {
          return false;
       }

       // The edges are compared inclusively, so a view exactly equal to the last extent counts as
       // contained.
       return (extentA.getXMin() <= extentB.getXMin()
               && extentA.getYMin() <= extentB.getYMin()
               && extentA.getXMax() >= extentB.getXMax() && extentA.getYMax() >= extentB.getYMax());
    }
  }

  class SelectionOnlyMode extends SnapshotMode {

    private static final long serialVersionUID = 1L;

    /**
     * The selection-only mode is never pending and never loads a snapshot. Features appear only
     * through selectFeatures.
     */
    public SelectionOnlyMode() {
      super();
      pending = false;
    }

    @Override
    public void loadSnapshot(boolean useCachedExtent) {
    }

    @Override
    public boolean isStale() {
      return true;
    }
  }
  String definitionExpression = "";

  class FeatureSetCallback implements CallbackListener<FeatureSet> {
    boolean done = true;
    final CallbackListener<FeatureSet> delegate;
    final Envelope envelope;
    final SELECTION_METHOD selectionMethod;
    final AtomicBoolean completed;
    final boolean addOnly;  
    final boolean removeExisting;
    final boolean skipUpdate;


    FeatureSetCallback(CallbackListener<FeatureSet> delegate, Envelope envelope, boolean addOnly, AtomicBoolean completed, boolean removeExisting, boolean skipUpdate) {
      this.delegate = delegate;
      this.envelope = envelope;
      this.selectionMethod = null;
      this.completed = completed;
      this.addOnly = addOnly;
      this.removeExisting = removeExisting;
      this.skipUpdate = skipUpdate;

    }

    FeatureSetCallback(CallbackListener<FeatureSet> delegate,  SELECTION_METHOD selectionMethod,  AtomicBoolean completed, boolean removeExisting, boolean skipUpdate) {
      this.delegate = delegate;
      this.envelope = null;
      this.selectionMethod = selectionMethod;
      this.completed = completed;
      this.addOnly = false;
      this.removeExisting = removeExisting;
      this.skipUpdate = skipUpdate;


    }

    @Override
    public void onError(Throwable e) {
      if (delegate != null)
        delegate.onError(e);
    }

    @Override
    public void onCallback(FeatureSet resp) {
      fireProgress(100);
      // An interrupted worker, for example one whose future was cancelled, skips updating the
      // layer. The delegate is still called afterwards.
      if (!Thread.currentThread().isInterrupted()) {
        try {
          if (!skipUpdate) {
	    // The order of the checks sets the precedence: a selection first, then replace-existing,
	    // then add-only, and otherwise a full replacement through addFeatures.
	    if (selectionMethod != null ) {
	      applySelection(resp, selectionMethod);
	    } else if (removeExisting) {
	      updateGraphics(resp == null? null: resp.getGraphics());
	    } else if (addOnly) {
	      addNewGraphics(resp == null? null: resp.getGraphics());
	    }
	    else 
	    addFeatures(resp);
	  }
	  if (completed != null) {
               completed.getAndSet(true);
          }
        } catch (Exception anyEx) {
          // A failure while applying results goes to the delegate's onError, and then the
          // delegate's onCallback still runs below. A delegate can therefore see both.
          onError(anyEx);
        }
      }

      if (delegate != null) {
        delegate.onCallback(resp);
      }
    }
  }

  // ArcGISFeatureLayer related members
  /**
   * Returns the server-side definition query
   * @return The server-side definition query
   */
  public String getDefinitionExpression() {
    return definitionExpression;
  }

  /**
   * Sets the server-side definition query. When the value changes on an
   * initialized layer, the layer is refreshed.
   * @param expression
   *          a where clause, by which features from the layer will be included
   */
  public void setDefinitionExpression(String expression) {

    // The first test compares references, so an equal but distinct string still goes on to the
    // equals check below. Nothing is refreshed before initialization or while a load is already
    // pending.
    if (definitionExpression != expression) {

      String oldExpression = definitionExpression;

      definitionExpression = expression;

      if (isInitialized() && !mode.pending) {
        // If the new expression is null and the old one is not, the old one is compared with null
        // and reports a change. If both are null, the first reference test has already skipped
        // this block.
        boolean expressionChanged = !((definitionExpression != null) ? definitionExpression
            .equals(oldExpression) : oldExpression.equals(definitionExpression));
        if (expressionChanged) {
          mode.pending = true;
          updateIfReady();
        }

      }
    }

  }

	public int getBufferFactor() {
		return bufferFactor;
	}

	public void setBufferFactor(int bufferFactor) {
		this.bufferFactor = bufferFactor;
	}
  
  /**
   * Retrieves the types stored in this layer.
   * 
   * @return An array of {@link FeatureType} objects representing each type, or
   *         null if none
   */
  public FeatureType[] getSubTypes() {
    if (layerInfo != null)
      return layerInfo.getFeatureTypes();
    return null;
  }

  /**
   * Retrieves the fields stored in this layer
   * 
   * @return An array of {@link Field} objects representing each field
   */
  public Field[] getFields() {
    if (layerInfo != null)
      return layerInfo.getFields();
    return null;
  }

  
  /**
   * Add features to graphics layer (avoiding duplication). Synchronized, so that two loads
   * answered together each clear and add in turn instead of both adding after both cleared.
   * 
   * @param resp
   *          Feature set containing new graphics
   */
  synchronized void addFeatures(FeatureSet resp) {
    // Selected graphics are recorded by object ID before removeAll, so graphics that come back in
    // the response can be selected again.
    final Map<Integer, Graphic> selected = getSelectedGraphicsById();
   
   // featureSet is not incremental meaning removal of old graphics
    if(!isFeatureCollection)
       removeAll();
    if (resp != null) {
      Graphic[] features = resp.getGraphics();
      final List<Graphic> graphics = new ArrayList<Graphic>();
      final List<Graphic> reSelect = new ArrayList<Graphic>();
      for (Graphic g : features) {

        // A feature whose object ID was selected before is added back as selected. The others are
        // added unselected.
        if (!selected.containsKey(g.getAttributeValue(getObjectIdField())))
          graphics.add(g);
        else {
          reSelect.add(g);
        }
      }
      if (!reSelect.isEmpty()) {
        setSelectionIDs(addGraphics(reSelect.toArray(new Graphic[0])), false);
      }
      if (!graphics.isEmpty()) {
        addGraphics(graphics.toArray(new Graphic[0]));
      }
    }
  }

  /**
   * Add graphics to graphics layer (avoiding duplication)
   * 
   * @param oldGraphics
   *          Graphics to add
   */
  void addNewGraphics(Graphic[] oldGraphics) {
    if (oldGraphics == null || oldGraphics.length == 0)
      return;
    Graphic[] features = oldGraphics;
    int[] ids = getSelectionIDs();
    // The replace-by-object-ID step runs when the layer already has graphics, so a graphic with the
    // same object ID is removed before the new one is added. Otherwise every graphic is added as it is.
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> graphicIdsByObjectId = getGraphicIdsByObjectId();
      final List<Graphic> keepers = new ArrayList<Graphic>();
      for (Graphic g : features) {
        Integer objId = (Integer) g.getAttributeValue(getObjectIdField());
        Integer graphicId = graphicIdsByObjectId.get(objId);
        // binarySearch assumes getSelectionIDs returns a sorted array of graphic IDs. A selected
        // feature is left out so that its selected graphic is kept.
        if (objId != null && (ids == null || graphicId == null || Arrays.binarySearch(ids, graphicId) < 0)) {
            if (graphicId != null) {
               removeGraphic(graphicId);
            }
            keepers.add(g);
        }
      }
      features = keepers.toArray(new Graphic[0]);
    }
    addGraphics(features);
  }

  
  /**
   * Update features in the graphics layer
   * 
   * @param oldgraphics
   *          Graphics replacing the ones with the same object IDs
   */
  void updateGraphics(Graphic[] oldgraphics){
    if (oldgraphics == null || oldgraphics.length == 0)
      return;
    Graphic[] features = oldgraphics;
   int[] ids = getSelectionIDs();
    // The update only happens when the layer already has graphics. Graphics whose object ID is not
    // already present, or whose object ID is selected, are dropped rather than added.
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> graphicIdsByObjectId = getGraphicIdsByObjectId();
      final List<Graphic> keepers = new ArrayList<Graphic>();
      for (Graphic g : features) {
        Integer objId = (Integer) g.getAttributeValue(getObjectIdField());
        if (objId != null && (ids == null || Arrays.binarySearch(ids, objId) < 0) ) {
            Integer graphicId = graphicIdsByObjectId.get(objId);
            if (graphicId != null) {
               removeGraphic(graphicId);
               keepers.add(g);
            }
        }

      }

      features = keepers.toArray(new Graphic[0]);
      addGraphics(features);
    }
  }


  /**
   * Apply FeatureSet into selection.
   * 
   * @param featureSet
   *          Feature set containing new graphics list
   * @param selectionMethod
   *          One of non-null SELECTION_METHOD
   */
  void applySelection(FeatureSet featureSet, SELECTION_METHOD selectionMethod) {
    // if we're being asked to start a new selection (or default)...

    if (selectionMethod == null || selectionMethod == SELECTION_METHOD.NEW) {

      // clear all previous selection
      clearSelection();

      // and if we're in selection-only operation mode, remove any previous
      // graphics
      if (getOperationMode() == QueryMode.SELECTION_ONLY) {
        // In selection-only mode, the layer holds nothing but the selection, so starting a new
        // selection also clears the graphics.
        removeAll();
      }
    }

    // now apply new selection...

    Graphic[] featureSetGraphics = featureSet == null ? null : featureSet
        .getGraphics();
    if (featureSetGraphics != null) {

      // graphics already in the layer are looked up by object ID, so they
      // can be replaced, removed or unselected

      Map<Integer, Integer> graphicIDs = getGraphicIdsByObjectId();

      for (Graphic g : featureSetGraphics) {

       Map<String, Object> attrs = g.getAttributes();

       Integer objId = attrs == null? null :(Integer) attrs.get(getObjectIdField());
       Integer gid = graphicIDs.get(objId);

	// A null selectionMethod reaches this switch, which throws a NullPointerException.
	// queryFeatures avoids this by passing addOnly through the envelope constructor instead.
	switch (selectionMethod) {

	case SUBTRACT:
	  if (getOperationMode() == QueryMode.SELECTION_ONLY) {
	    if (gid != null)
	      removeGraphic(gid);
	  } else if (gid != null) {
	    unselect(gid);
	  }
	  break;

	case ADD:
	case NEW:
	  if (gid != null) {
	    // A feature already in the layer is removed and added again through addSelectedGraphic, so
	    // the layer does not keep a duplicate of it.
	    removeGraphic(gid);
	  }
	  addSelectedGraphic(g);
	  break;
	default:
	  break;
	}
      }
    }

  }


  void cancelPendingQueries() {
    for (WeakReference<Future<FeatureSet>> entry : pendingRequests) {
      if (entry == null) {
        continue;
      }
      // Removing entries while iterating is allowed because a ConcurrentLinkedQueue iterator is
      // weakly consistent. Every future, still running or not, is cancelled with interrupt.
      pendingRequests.remove(entry);
      Future<FeatureSet> future = entry.get();
      if (future != null) {
        future.cancel(true);
      }
    }
  }

  // The cached extent will be created in the same spatial reference as the map.
   Envelope cachedExtent = null;

  /**
   * The projected full extent is computed once and then kept. A later change to the full extent or
   * to the map's spatial reference does not refresh it.
   */
  Envelope getProjectedExtent(){

      if(cachedExtent == null){

          Envelope extent = getFullExtent();
          
          //NPE Checking
          if (extent == null || extent.isEmpty()){
              return null;
          }

          SpatialReference layerSr = this.getDefaultSpatialReference();
          SpatialReference mapSr = this.getSpatialReference();
          if((mapSr!= null) && (layerSr!=null) && JsonUtils.isSameSpatialReference(layerSr, mapSr) == false){
              cachedExtent = new Envelope();
              // The extent is projected only when both spatial references are known and differ.
              // Otherwise the layer's own extent object is cached as it is.
              cachedExtent = (Envelope)GeometryEngine.project(extent, layerSr, mapSr);
          }else{
              cachedExtent = extent;
          }

      }
      return cachedExtent;
  }


  void updateIfReady() {

    // Calling isStale is what triggers the reload inside the mode. The result itself is not used.
    if (isVisible() && loadState.get() == LOADED && mode != null
        && mode.isStale()) {
      //ignore
    }

  }

  /**
   * Refresh the {@code ArcGISFeatureLayer} either automatically in on-demand
   * mode or by using this method for others.
   */
  public void refresh() {
    updateIfReady();

  }

  void requeryFeatures(boolean useCachedExtent) {
    if (isInitialized()) {
      // Setting pending forces the next load even if the extent has not changed.
      mode.pending = true;
      mode.loadSnapshot(useCachedExtent);
    }

  }

  void submitQuery(QueryParams request,
                   final CallbackListener<FeatureSet> listener, boolean serial) {
     //feature collection cannot query features
     if (isFeatureCollection) 
	throw new UnsupportedOperationException("The operation is not supported for feature collection.");
     
    String mapServiceLayerUrl = getUrl();
    FeatureQueryTask task = null;
    task = new FeatureQueryTask(request, mapServiceLayerUrl,
            getCredentialsInternal(), new TaskListener<FeatureSet>() {
          @Override
          public void onError(Throwable e) {
            listener.onError(e);
          }

          @Override
          public void onCompletion(short status, FeatureSet response) {
             // Only status 1 is passed on. Any other completion status reaches neither the
             // listener's onCallback nor its onError.
             if (status==TaskListener.ON_OK) {
               ensureFields(response);
               listener.onCallback(response);
            }
          }
        });

    // Serial queries use the request executor and are tracked for cancellation. Non-serial ones
    // are not tracked, and if the executor rejects them the listener gets the error.
    if (serial) {
      pendingRequests.add(new WeakReference<Future<FeatureSet>>(
              TaskExecutors.requestExecutor.submit(task)));
    } else {
      try {
        TaskExecutors.responseExecutor.submit(task);
      } catch (RejectedExecutionException e) {
        listener.onError(e);
      }

    }

  }

  void submitOidQuery(QueryParams request,
                   final CallbackListener<int[]> listener) {
     //feature collection cannot query features
     if (isFeatureCollection) 
	throw new UnsupportedOperationException("The operation is not supported for feature collection.");
     
    // The caller's request is changed in place to ask only for IDs.
    request.setReturnIdsOnly(true);
    final FeatureQueryTask task = new FeatureQueryTask(request, getUrl(),
            getCredentialsInternal(), new TaskListener<FeatureSet>() {

          @Override
          public void onCompletion(short status, FeatureSet response) {
             if (status==TaskListener.ON_OK) {
               ensureFields(response);
               notifyObjectIds(listener, response);
            }
          }

          @Override
          public void onError(Throwable e) {
            listener.onError(e);
          }
        });

    try {
      TaskExecutors.responseExecutor.submit(task);
    } catch (RejectedExecutionException e) {
      listener.onError(e);
    }
  }

  void ensureFields(FeatureSet resp) {
    if (resp != null && resp.getFields() == null && layerInfo != null
        && getFields() != null) {
      // A response with no fields takes the layer's full field list.
      resp.setFields(Arrays.asList(getFields()));
    }
  }

  /**
   * Notifies the objectIds queried with the specified callback listener.
   * 
   * @param listener
   *          the callback listener
   * @param response
   *          the feature set containing the queried features
   * 
   */
  void notifyObjectIds(CallbackListener<int[]> listener, FeatureSet response) {

    int[] qResult = null;

    Integer[] ids = response == null ? null : response.getObjectIds();
    // An empty ID list is reported as null rather than as an empty array.
    if (ids != null && ids.length > 0) {
      qResult = new int[ids.length];
      int i = 0;
      for (int id : ids) {
	qResult[i++] = id;
      }
    }
    listener.onCallback(qResult);
  }

  void executeQuery(final Query query, final CallbackListener<FeatureSet> listener) {
    // The handle is read before the task is submitted, so the query runs against the native layer
    // that existed at call time.
    final long handle = this.layerHandle;
    try {
    	TaskExecutors.responseExecutor.submit(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				if (isInitialized()) {
    					// The field names gathered here are not passed to the native query. It
    					// returns whole graphics, looked up by graphic ID.
    					List<String> fieldNames = new ArrayList<String>();
    					boolean returnAll = false;
    					if (outFieldsHolder.fields != null) {
    						for (String f : outFieldsHolder.fields) {
    							if (f != null && f.equals("*")) {
    								returnAll = true;
    								break;
    							}
    							fieldNames.add(f);
    						}
    						if (returnAll)
    							fieldNames = null;
    					}

                        int[] graphicIds = nativeQueryFeaturesGID(handle,
                                 query.getObjectIds(),
                                 query.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(query.getGeometry()),
                                 getObjectIdField());

                        FeatureSet resultFeatureSet = null;
                        // Lookup the queried graphics
                        if (graphicIds != null && graphicIds.length > 0) {
                           // convert query return to result
                           List<Graphic> returnGraphics = new ArrayList<Graphic>();
                           for (int gid : graphicIds) {
                              Graphic g = getGraphic(gid);
                              if (g != null)
                                 returnGraphics.add(g);
                           }
                           if (!returnGraphics.isEmpty()) {
                              resultFeatureSet = new FeatureSet();
                              resultFeatureSet.setSpatialReference(getSpatialReference());
                              resultFeatureSet.setGraphics(returnGraphics.toArray(new Graphic[0]));
                           }
                        }

                    	listener.onCallback(resultFeatureSet);

    				} else
                        listener.onError(new UnsupportedOperationException("Layer is not initialized."));

    			} catch (Exception e) {
                    listener.onError(e);
    			}
    		}
    	});
    } catch (RejectedExecutionException e) {
      listener.onError(e);
    }
  }

  void executeOidQuery(final Query query, final CallbackListener<int[]> listener) {
    final boolean returnIdsOnly = query.isReturnIdsOnly();
    final long handle = this.layerHandle;
    try {
    	TaskExecutors.responseExecutor.submit(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				if (isInitialized()) {
    					// The object ID field list is built but not used. The native call receives
    					// the field name directly.
    					List<String> fieldNames = null;
    					if (getObjectIdField() != null
    							&& getObjectIdField().length() > 0) {
    						fieldNames = new ArrayList<String>();
    						fieldNames.add(getObjectIdField());
    					}
                        // Native query for object ids
                        int[] graphicIds = nativeQueryOIDs(handle,
                                query.getObjectIds(),
                                query.getGeometry() == null ? null : GeometryEngine.geometryToEsriShape(query.getGeometry()),
                                getObjectIdField());
                        listener.onCallback(graphicIds);

    				} else
                        listener.onError(new UnsupportedOperationException("Layer is not initialized."));

    			} catch (Exception e) {
                    listener.onError(e);
    			}
    		}
    	});
    } catch (RejectedExecutionException e) {
      listener.onError(e);
    }
  }

  /**
   * These take the native layer pointer, optional object IDs, and an optional query geometry as an
   * Esri shape, and return native graphic IDs.
   */
  native int[] nativeQueryOIDs(long pCoreGraphicsLayer, int[] geomServiceIds,
                               byte[] queryGeometry,
                               String objectIdFieldName);
  native int[] nativeQueryFeaturesGID(long pCoreGraphicsLayer, int[] geomServiceIds,
                                 byte[] queryGeometry,
                                 String objectIdFieldName);

  QueryParams buildRequest(QueryParams q) {

    // The request is changed in place and returned. Its own where clause is combined with the
    // layer's definition expression by AND, in the form "def AND where".
    QueryParams request = q;

    StringBuilder sb = new StringBuilder();
    int patCnt = 0;
    if (definitionExpression != null
        && definitionExpression.trim().length() > 0) {
      sb.append(definitionExpression);
      patCnt++;
    }
    String where = request.getWhere();
    if (where != null && where.trim().length() > 0) {
      if (patCnt > 0) {
        sb.append(" AND ");
      }
      sb.append(where);
      patCnt++;
    }
    if (patCnt > 0) {
      request.setWhere(sb.toString());
    }

    // Out fields set on the layer override those in the query. If neither is set, all fields ("*")
    // are requested.
    if (outFieldsHolder.fields != null && outFieldsHolder.fields.length > 0) {
      request.setOutFields(outFieldsHolder.fields);
    } else if (request.getOutFields() == null) {
      request.setOutFields(new String[]{"*"});
    }

    // Results are always asked for in the map's spatial reference when one is known, overriding
    // any out spatial reference on the query.
    if (getSpatialReference() != null) {
      request.setOutSpatialReference(getSpatialReference());
    }
    
    if (dynamicLayerInfo != null) {
      q.setDynamicLayerInfo(dynamicLayerInfo);
    }

    if (isTimeAware()) {
      if(timeInterval!=null) {
        q.setTimeExtent(timeInterval);
      }
    }

    return request;

  }

  /**
   * Selects features from the ArcGIS feature layer by submitting a request to
   * the server.
   * <p>
   * This method can work with ArcGIS feature layers in operational modes, On
   * Demand, Snapshot, or Selection Only. It ensures that selected features are
   * added to your Graphic Layer so you can easily style them for visibility.
   * @param query
   *          The query object containing criteria for selection.
   * @param selectionMethod
   *          The based method that defines how the features are selected.
   * @param callback
   *          An optional callback to execute when selection is complete using
   *          the resulting FeatureSet (which is also added to your Graphic
   *          Layer)
   */
  public void selectFeatures(final Query query,
                             final SELECTION_METHOD selectionMethod,
                             final CallbackListener<FeatureSet> callback) {

       QueryParams request = buildQueryRequest(query);
       this.submitQuery(
          this.buildRequest(request),
           new FeatureSetCallback(callback,  selectionMethod,
		   null, true, false), false);
  }

  /**
   * Returns an array of Graphic objects that are currently selected to a
   * graphics layer.
   * @return An array with the selected features, or null if the layer has no graphics.
   */
  public Graphic[] getSelectedFeatures() {
    // A layer with graphics but no selection returns an empty array, not null.
    if (getNumberOfGraphics() < 1)
      return null;
    List<Graphic> graphics = new ArrayList<Graphic>();
    int[] ids = getSelectionIDs();
    if (ids != null) {
      for (int id : ids) {
        Graphic g = getGraphic(id);
        if (g != null)
          graphics.add(g);
      }
    }
    return graphics.toArray(new Graphic[0]);

  }

  Map<Integer, Graphic> getSelectedGraphicsById() {
    Map<Integer, Graphic> selectedGraphicsById = new HashMap<Integer, Graphic>();
    if (getNumberOfGraphics() > 0
        && getObjectIdField() != null) {
        int[] selectionIDs = getSelectionIDs();
        if (selectionIDs != null) {
           for (int gid : selectionIDs) {
              Graphic g = getGraphic(gid);
              if (g != null) {
                 // A non-Integer object ID would throw a ClassCastException here. Graphics with no
                 // ID are left out of the map.
                 Integer objID = (Integer) g.getAttributeValue(
                     getObjectIdField());
                 if (objID != null)
                    selectedGraphicsById.put(objID, g);
              }
           }
        }
     }

     return selectedGraphicsById;
  }
  
  
  Map<Integer, Integer> getGraphicIdsByObjectId() {
     // The map is keyed by object ID and maps to the graphic ID. If two graphics share an object
     // ID, the last one seen wins.
     Map<Integer, Integer> graphicIdByObjectId = new HashMap<Integer, Integer>();

    if (getNumberOfGraphics() > 0
        && getObjectIdField() != null) {
      int[] graphicIDs = getGraphicIDs();
      if (graphicIDs != null) {
        for (int gid : graphicIDs) {
          Graphic g = getGraphic(gid);
          if (g != null) {
            Integer objID = (Integer) g.getAttributeValue(getObjectIdField());
            if (objID != null)
              graphicIdByObjectId.put(objID, gid);
          }
        }
      }
    }
    return graphicIdByObjectId;
  }

  /**
   * Unselects all previously selected features by clearing any selection that
   * may be in effect.
   */
  @Override
  public void clearSelection() {
	  long p = layerHandle;
	  if (p!=0)
		  nativeRemoveAllSelection(p);
  }

  /**
   * Adds an attachment to a particular feature.
   * 
   * @param featureId
   *          The objectId of the feature.
   * @param file
   *          The file to be uploaded.
   * @param callback
   *          The callback to be used to return the status of the operation
   * 
   */
  public void addAttachment(int featureId, File file,
                            CallbackListener<FeatureEditResult> callback) {

    String contentType = null;
    String fname = file.getName();
    // A MIME type is looked up only when the file name has an extension of at least two characters
    // after the last dot. For example, "a.png" gets one, but "a.x" and "photo" get a null content
    // type.
    if (fname != null && fname.length() > 2) {
      final int pos = fname.lastIndexOf('.') + 1;
      final int len = fname.length();
      if (pos > 0 && pos < len - 1) {

        contentType = contentTypes.getContentType(file);
      }
    }
    addAttachment(featureId, file, contentType, callback);

  }

  /**
   * Adds an attachment to a particular feature.
   * 
   * @param featureId
   *          The objectId of the feature.
   * @param file
   *          The file to be uploaded.
   * @param contentType
   *          The Content-Type
   * @param callback
   *          The callback to be used to return the status of the operation
   * 
   */
  public void addAttachment(int featureId, File file, String contentType,
                            final CallbackListener<FeatureEditResult> callback) {
     //feature collection cannot add attachment features
     if (isFeatureCollection)
	throw new UnsupportedOperationException("The operation is not supported for feature collection.");
     
     AttachmentTaskInput attachmentInfo = new AttachmentTaskInput();
     attachmentInfo.setObjectId(featureId);
     attachmentInfo.setAttachment(file, null);
     if (contentType != null && contentType.length() > 0) {
       attachmentInfo.setContentType(contentType);
     }

     FeatureAttachmentAddTask task = new FeatureAttachmentAddTask(
         attachmentInfo, getUrl(), getCredentialsInternal(),
         new TaskListener<FeatureEditResult>() {

           @Override
           public void onError(Throwable e) {
             callback.onError(e);
           }

           @Override
           public void onCompletion(short status, FeatureEditResult response) {
             if (status==TaskListener.ON_OK) {
                callback.onCallback(response);
             }
           }
         });
     try {
       TaskExecutors.responseExecutor.submit(task);
     } catch (RejectedExecutionException e) {
       callback.onError(e);
     }

  }

  /**
   * Deletes one or more attachments from a particular feature.
   * 
   * @param featureId
   *          The objectId of the feature.
   * @param ids
   *          The attachments to be deleted.
   * @param callback
   *          The callback to be used to return the status of the operation
   */
  public void deleteAttachments(int featureId, int[] ids,
                                final CallbackListener<FeatureEditResult[]> callback) {
     //feature collection cannot delete feature attachments
     if (isFeatureCollection)
	throw new UnsupportedOperationException("The operation is not supported for feature collection.");

     AttachmentTaskInput attachmentInfo = new AttachmentTaskInput();
     attachmentInfo.setObjectId(featureId);
     attachmentInfo.setAttachmentIds(ids);
     FeatureAttachmentDeleteTask task = new FeatureAttachmentDeleteTask(
         attachmentInfo, getUrl(), getCredentialsInternal(),
         new TaskListener<FeatureEditResult[]>() {

           @Override
           public void onError(Throwable e) {
             callback.onError(e);
           }

           @Override
           public void onCompletion(short status, FeatureEditResult[] response) {
             if (status==TaskListener.ON_OK) {
                callback.onCallback(response);
             }
           }
         });
     try {
       TaskExecutors.responseExecutor.submit(task);
     } catch (RejectedExecutionException e) {
       callback.onError(e);
     }

  }

  /**
   * Queries all of the attachment information for a feature.
   * 
   * @param featureId
   *          The objectId of the feature.
   * @param callback
   *          The callback to be used to return the list of attachments
   * 
   */
  public void queryAttachmentInfos(int featureId,
                                   final CallbackListener<AttachmentInfo[]> callback) {
     //feature collection cannot query feature attachments
     if (isFeatureCollection)
	throw new UnsupportedOperationException("The operation is not supported for feature collection.");

     AttachmentTaskInput attachmentInfo = new AttachmentTaskInput();
    attachmentInfo.setObjectId(featureId);
    AttachmentsTask qryAttachmentsTask = new AttachmentsTask(
        attachmentInfo, getUrl(), getCredentialsInternal(),
        new TaskListener<AttachmentInfo[]>() {

          @Override
          public void onError(Throwable e) {
            callback.onError(e);
          }

          @Override
          public void onCompletion(short status, AttachmentInfo[] response) {
             if (status==TaskListener.ON_OK) {
                callback.onCallback(response);
             }
          }

        });
    try {
      TaskExecutors.responseExecutor.submit(qryAttachmentsTask);
    } catch (RejectedExecutionException e) {
      callback.onError(e);
    }
  }

  /**
   * Applies edits to an ArcGIS Feature Layer. Edits included capabilities such
   * as adding or removing a Graphic feature, or updating an existing feature in
   * the underlying feature layer data store.
   * @param adds
   *          An array of {@link Graphic} objects representing new features to
   *          be added.
   * @param deletes
   *          An array of {@link Graphic} objects representing features to
   *          be deleted.
   * @param updates
   *          An array of {@link Graphic} objects representing existing features
   *          to be updated.
   * @param callback
   *          A CallbackListener receiving the FeatureEditResult for the edits of
   *          each category
   */
  public void applyEdits(final Graphic[] adds, Graphic[] deletes,
                         final Graphic[] updates,
                         final CallbackListener<FeatureEditResult[][]> callback) {
     //feature collection cannot apply edits
     if (isFeatureCollection)
	throw new UnsupportedOperationException("The operation is not supported for feature collection.");

     FeatureEditParams editParameters = new FeatureEditParams();
    editParameters.adds = adds;
    editParameters.deletes = getObjectIds(deletes);
    editParameters.updates = updates;
    editParameters.setSpatialReference(getSpatialReference());
    ApplyEditsTask editTask = new ApplyEditsTask(editParameters, getUrl(),
        getCredentialsInternal(), new TaskListener<FeatureEditResult[][]>() {

          @Override
          public void onError(Throwable e) {
            callback.onError(e);
          }

          @Override
          public void onCompletion(short status, FeatureEditResult[][] details) {
             if (status==TaskListener.ON_OK) {
               applyEditResults(adds, deletes, updates, details, callback);
               callback.onCallback(details);
            }
          }
        });
    try {
      TaskExecutors.responseExecutor.submit(editTask);
    } catch (RejectedExecutionException e) {
      callback.onError(e);
    }
  }

  void applyEditResults(Graphic[] adds, Graphic[] deletes, Graphic[] updates,
                        FeatureEditResult[][] details,
                        CallbackListener<FeatureEditResult[][]> callback) {
    try {
      // Results are only used when there are exactly three groups, indexed by EDITED_ADD,
      // EDITED_DELETE and EDITED_UPDATE.
      if (details == null || details.length != 3) {
        return;
      }
      String editor = getCredentialsInternal() == null ? null : getCredentialsInternal()
          .getUserName();

      // One client-side time stamp and the signed-in user name fill in the creator and editor
      // fields locally, so the graphic shows the edit before any requery.
      Long editTimestamp = new Long(System.currentTimeMillis());

      if (adds != null && adds.length > 0) {
        List<Graphic> added = new ArrayList<Graphic>();
        // The loop assumes the server returns results in the same order as the adds. The attribute
        // map of the graphic passed in by the caller is changed in place.
        for (int i = 0; i < details[EDITED_ADD].length; i++) {
          if (details[EDITED_ADD][i].isSuccess()) {
            Map<String, Object> attributes = adds[i].getAttributes();
            attributes.put(getObjectIdField(),
                details[EDITED_ADD][i].getObjectId());
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getCreatorField() != null) {
                attributes.put(editFieldsInfo.getCreatorField(), editor);
              }
              if (editFieldsInfo.getCreationDateField() != null) {
                attributes.put(editFieldsInfo.getCreationDateField(),
                    editTimestamp);
              }
            }
            added.add(new Graphic(adds[i].getGeometry(), null, attributes, null));
          }
        }
        addNewGraphics(added.toArray(new Graphic[0]));
      }

      if (deletes != null && deletes.length > 0) {
        List<Integer> removed = new ArrayList<Integer>();
        for (int i = 0; i < details[EDITED_DELETE].length; i++) {
          if (details[EDITED_DELETE][i].isSuccess()) {
            removed.add(details[EDITED_DELETE][i].getObjectId());
          }
        }
        // Only deletions the server confirmed are removed, and they are matched by the object ID
        // the server returned.
        removeGraphicsByIds(removed);
      }

      if (updates != null && updates.length > 0) {
        List<Graphic> updatedGraphics = new ArrayList<Graphic>();
        for (int i = 0; i < details[EDITED_UPDATE].length; i++) {
          // The updates go through updateGraphics, which skips features that are currently
          // selected.
          if (details[EDITED_UPDATE][i].isSuccess() && updates[i] != null) {
            Map<String, Object> attributes = updates[i].getAttributes();
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getEditorField() != null) {
                attributes.put(editFieldsInfo.getEditorField(), editor);
              }
              if (editFieldsInfo.getEditDateField() != null) {
                attributes.put(editFieldsInfo.getEditDateField(), editTimestamp);
              }
            }
            updatedGraphics.add(new Graphic(updates[i].getGeometry(), null,
                updates[i].getAttributes(), null));
          }
        }
        updateGraphics(updatedGraphics.toArray(new Graphic[0]));
      }

    } catch (Exception e) {
      callback.onError(e);
    }

  }

  /* removed one or more graphics with a list of object IDs */
  void removeGraphicsByIds(List<Integer> removed) {
    if (removed.isEmpty())
      return;
    Map<Integer, Integer> graphicIds = getGraphicIdsByObjectId();
    for (Integer oid : removed) {
      Integer gid = graphicIds.get(oid);
      if (gid != null)
        removeGraphic(gid);
    }
  }

  /**
   * Obtains the OBJECTIDs from a set of graphics.
   * 
   * @param gs
   *          The graphics for which to obtain the OBJECTIDs.
   * @return The OBJECTIDs for each graphic object, -1 where a graphic has none.
   */
  final int[] getObjectIds(Graphic[] gs) {
    int[] ids = null;
    if (gs != null && gs.length > 0) {
      ids = new int[gs.length];
      for (int i = 0; i < gs.length; i++) {
        Integer objID = (Integer) gs[i].getAttributeValue(getObjectIdField());
        // A graphic without an object ID is sent as -1 so that the array stays aligned with the
        // input.
        ids[i] = objID != null ? objID : -1;
      }
    }
    return ids;

  }

  // indexes of the edit result groups
  static final int EDITED_ADD = 0;
  static final int EDITED_DELETE = 1;
  static final int EDITED_UPDATE = 2;

  /**
   * Determines whether an application is editable.
   * @return A Boolean value indicating whether an application is editable. True
   *         if an ArcGIS feature layer is editable; otherwise false.
   */
  public boolean isEditable() {
	return isFeatureCollection ? false : this._isEditable;
  }

  /**
   * <p>
   * Submits a query request to the ArcGIS feature layer and returns the
   * resulting features.
   * @param query
   * @param callback
   */
  public void queryFeatures(Query query, CallbackListener<FeatureSet> callback) {
    // A feature collection has no service: its graphics are queried by the native layer.
    if (isFeatureCollection) {
      executeQuery(query, callback);
      return;
    }
    QueryParams request = buildQueryRequest(query);

    // This uses addOnly with no selection. Because removeExisting is also set, the results only
    // replace graphics already in the layer.
    this.submitQuery(
       this.buildRequest(request),
        new FeatureSetCallback(callback,  null,
		 true,  null, true, false), false);
  }

  private boolean supportsQuery(Query query) {
    return false;
  }

  /**
   * <p>
   * Creates a new {@link Graphic graphic} feature using the given template
   * without assigning it to the layer.
   * @param template
   *          A template used for initialization. If this is null, then the
   *          feature's attributes only contain the object ID field set to null.
   * @param location
   *          A geometry containing the geometry of the feature being created.
   * @return A new {@link Graphic graphic} feature.
   */
  public Graphic createFeatureWithTemplate(FeatureTemplate template,
                                           Geometry location) {
    Map<String, Object> feature = new LinkedHashMap<String, Object>();
    if (template != null) {
      // The template's prototype map is used directly rather than copied, so changes to the new
      // feature's attributes may also reach the template.
      feature = template.getPrototype();
    } else if (getObjectIdField() != null && getObjectIdField().length() > 0) {
      feature.put(getObjectIdField(), null);
    }

    return new Graphic(location, null, feature, null);
  }

  /**
   * <p>
   * Creates a new {@link Graphic graphic} feature using the first template of
   * the type without assigning it to the layer.
   * @param type
   *          A default type of the feature.
   * @param location
   *          A geometry containing the centroid of the feature being created.
   * @return A new {@link Graphic graphic} feature, or null if the type has no
   *         templates.
   */
  public Graphic createFeatureWithType(FeatureType type, Geometry location) {

    FeatureTemplate[] templates = type.getTemplates();
    if (templates != null && templates.length > 0) {
      return createFeatureWithTemplate(templates[0], location);
    } 

    return null;
  }

  /**
   * <p>
   * Returns the types of the ArcGIS feature layer. If not available, returns
   * null if types are not available in the service.
   * @return An array of {@link FeatureType} objects.
   */
  public FeatureType[] getTypes() {
    if (layerInfo != null)
      return layerInfo.getFeatureTypes();
    return null;
  }

  /**
   * <p>
   * Returns the templates of the ArcGIS feature layer. If not available,
   * returns null if templates are not available in the service.
   * @return A list of {@link FeatureTemplate} objects.
   */
  public List<FeatureTemplate> getTemplates() {
    if (layerInfo != null)
      return layerInfo.getTemplates();
    return null;
  }

  /**
   * <p>
   * Gets an array of fields returned in the query results set.
   * @return A String array of field names returned by the query.
   */
  public String[] getOutFields() {
    // The holder's array is returned as it is, not a copy.
    return this.outFieldsHolder.fields == null ? null : this.outFieldsHolder.fields;
  }

  /**
   * <p>
   * Retrieves the name of the field that has the unique object/feature IDs.
   * This value cannot be set. If the layer information is not available, then
   * null is returned.
   * @return The name of the object ID field.
   */
  public String getObjectIdField() {
    return layerInfo != null ? layerInfo.getObjectIdField() : null;
  }

  /**
   * <p>
   * Retrieves the name of the field to use for display.
   * @return The name of the display field.
   */
  public String getDisplayField() {
    if (layerInfo != null)
      return layerInfo.getDisplayField();
    return null;
  }

  /**
   * <p>
   * Sets the list of field names that may be included as feature attributes in
   * the result set returned through data calls.
   * 
   * If blank, a null value will be returned (the default).
   * 
   * @param fields
   *          Identify the fields returned by the query. Sets this with a list
   *          of fields to include in the results. Set this to <code>(*) </code>
   *          for all fields. The object ID field is added when missing.
   */
  public void setOutFields(String[] fields) {
    if (fields == null || fields.length < 1) {
      outFieldsHolder.fields = null;
    } else {
      List<String> fieldList = new ArrayList<String>();
      for (String f : fields) {
        // Names are trimmed, and a null entry throws. The object ID field is added when it is
        // missing, unless "*" is present. It is only known once layerInfo has loaded, so setting
        // out fields before initialization does not add it.
        fieldList.add(f.trim());
      }
      if (getObjectIdField() != null && getObjectIdField().length() > 0
          && !fieldList.contains(getObjectIdField())
          && !fieldList.contains("*")) {
        fieldList.add(getObjectIdField());
      }
      this.outFieldsHolder.fields = fieldList.toArray(new String[0]);
    }
  }

  /**
   * <p>
   * Determine if the layer supports adding attachments to features.
   * @return True, if the layer supports attachments, otherwise, false.
   */
  public boolean hasAttachments() {
    return layerInfo != null ? layerInfo.isHasAttachments() : false;
  }

  /**
   * <p>
   * Retrieves the specified attachment and returns a stream object that can be
   * read from.
   * @param featureId
   *          A unique id for the feature.
   * @param attachmentId
   *          The id of the attachment.
   * @return The input stream containing the contents of the attachment.
   * @exception Exception
   *              On errors.
   */
  public InputStream retrieveAttachment(int featureId, int attachmentId)
                                                                        throws Exception {

	 //feature collection layer cannot retrieve attachments
	 if (isFeatureCollection)
	   throw new UnsupportedOperationException("The operation is not supported for feature collection.");

	 StringBuilder builder = new StringBuilder(getUrl());
    builder.append('/');
    builder.append(featureId);
    builder.append("/attachments/");
    builder.append(attachmentId);

    Map<String, String> params = new HashMap<String, String>();
    // The attachment is requested with f=json.
    params.put("f", "json");

    TokenRequest ph = null;
    ph = TokenRequest.create(getUrl(), _credentials);
    return TokenAwareRequestHandler.getStream(builder.toString(), params, ph);

  }

  /**
   * Clears a graphics layer and causes all graphics to be removed.
   * 
   */
  public void clear() {
    removeAll();

  }

  /**
   * <p>
   * Retrieves the geometry type of features that can be stored in the feature
   * layer.
   * @return The geometry type.
   */
  public Geometry.Type getGeometryType() {
    if (layerInfo != null)
      return layerInfo.getGeometryType();
    return null;
  }

  /**
   * <p>
   * Retrieve if the feature layer has z-value information.
   * @return True, if the feature layer features have z-values, otherwise,
   *         false.
   */
  public boolean hasZ() {
    if (layerInfo != null)
      return layerInfo.isHasZ();
    return false;
  }

  /**
   * <p>
   * Retrieve if the feature layer has m-value information.
   * @return True, if the feature layer features have m-values, otherwise, false
   *         .
   */
  public boolean hasM() {
    if (layerInfo != null)
      return layerInfo.isHasM();
    return false;
  }

  /**
   * <p>
   * Retrieves if the feature layer has a default z-value enabled for features.
   * @return True, if the feature layer has a default z-value enabled, otherwise
   *         false.
   */
  public boolean isDefaultZEnabled() {
    if (layerInfo != null)
      return layerInfo.isEnableZDefaults();
    return false;
  }

  /**
   * <p>
   * Retrieves the value of the default z-value for features in the feature
   * layer.
   * @return The default z-value for features.
   */
  public double getDefaultZ() {
    if (layerInfo != null)
      return layerInfo.getZDefault();
    return 0;
  }

  Envelope getCurrentExtent() {
    Envelope extent = getExtent();
    // A fresh copy is returned each time, so callers may keep it.
    if (extent != null && !extent.isEmpty()) {
      Envelope env = new Envelope();
      extent.queryEnvelope(env);
      return env;
    }
    return null;
  }

  @Override
  protected void finalize() throws Throwable {
    clear();
    super.finalize();
  }

  final boolean canQuery() {
    // A query is only possible when the layer is attached to a map with a non-zero size and has a
    // native handle.
    return this.getMap() != null
        && this.getMap().getWidth() > 0
        && this.getMap().getHeight() > 0
        && layerHandle != 0;
  }

  @Override
  public void recycle() {
    cancelPendingQueries();
    super.recycle();
  }

  @Override
  protected void updateSpatialReferenceStatus(int srStatus) {
     super.updateSpatialReferenceStatus(srStatus);
     markLoaded();
  }

  /**
   * The first call moves from NOT_LOADED to LOADING. The second moves from LOADING to LOADED and
   * starts the first update. So two spatial-reference status updates are needed before any query
   * runs.
   */
  void markLoaded() {
    if (loadState.compareAndSet(LOADING, LOADED)) {
       updateIfReady();
    } else {
       loadState.compareAndSet(NOT_LOADED, LOADING);
    }
  }

  //defaults is query not supported
  private final static String QUERY_NOT_SUPPORTED_MSG = "Feature Collections do not support querying";

  //defaults is attachment not supported
  private final static String ATTACHMENT_NOT_SUPPORTED_MSG = "Feature Collections do not support attachements";

  private boolean attachmentsDisabled = false;

  //true is fature collection
  final boolean isFeatureCollection;

  private final static int NOT_LOADED = 0;
  private final static int LOADING = 1;
  private final static int LOADED = 2;
  final AtomicInteger loadState = new AtomicInteger(NOT_LOADED);

  /**
   * Add a graphic to the set of selected graphics
   * 
   * @param graphic
   *          The graphic to add as selected.
   * @return The ID of the added graphic, or -1 if it was not added.
   */
  public int addSelectedGraphic(Graphic graphic) {

    // Returns -1 when there is no native layer yet or the graphic is null.
    if(layerHandle!=0 && graphic!=null){

         final byte[] geometry = graphic.getGeometry()==null ? null: GeometryEngine.geometryToEsriShape(graphic.getGeometry());

         return nativeAddSelectedGraphic(layerHandle, 
                  geometry,
                  attributesToJson(graphic.getAttributes()));

   
    }
    return -1;
  }

  void updateGraphicVisibility() {
     int[] graphicIDs = getGraphicIDs();
     if (graphicIDs != null) {
        for (int gid : graphicIDs) {
           Graphic g = getGraphic(gid);
           if (g != null) {
              setGraphicVisible(g.getUid(), isVisibleGraphic(g));
           }
        }
     }
   }

   boolean isVisibleGraphic(Graphic g) {
     boolean visible = true;
     Map<String, Object> attributes = g.getAttributes();
     if (attributes != null && attributes.keySet() != null) {
        for (String att : attributes.keySet()) {
           // The "visible" attribute is matched ignoring case. Numeric 0 hides the graphic. A
           // non-numeric value, or a missing attribute, leaves it visible.
           if (att.equalsIgnoreCase("visible")) {
              Object value = attributes.get(att);
              if (value != null) {
                 try {
                    visible = Integer.parseInt(value.toString()) != 0;
                 } catch (NumberFormatException e) {
                    visible = true;
                 }
              }
              break;
           }
        }
     }
     return visible;
   }

   private QueryParams buildQueryRequest(Query query) {
     QueryParams request = new QueryParams();

     request.setWhere(query.getWhere());
     request.setText(query.getText());
     request.setGeometry(query.getGeometry());
     request.setSpatialRelationship(query.getSpatialRelationship());
     request.setInSpatialReference(query.getInSpatialReference());
     request.setOutSpatialReference(query.getOutSpatialReference());
     request.setReturnGeometry(query.isReturnGeometry());
      request.setOutFields(query.getOutFields());
     request.setObjectIds(query.getObjectIds());
     request.setReturnIdsOnly(query.isReturnIdsOnly());
     request.setMaxAllowableOffset(query.getMaxAllowableOffset());
     return request;
   }

   /**
    * Sets dynamic layer info - this must be set before layer is initialized
    */
   public void setDynamicLayerInfo(DynamicLayerInfo dlInfo) {
      // The dynamic source is used only in internalInit, so changing it afterwards would have no
      // effect. Doing so is rejected.
      if (getStatus() != LayerStatus.UNINITIALIZED)
         throw new RuntimeException(
                 "Cannot set dynamic layer info after layer is initialised");
      this.dynamicLayerInfo = dlInfo;
   }
   @Override
   public TimeExtent getTimeExtent() {
      return isTimeAware() ? layerInfo.getTimeInfo().getTimeExtent() : null;
   }

   @Override
   public TimeExtent getTimeInterval() {
      return timeInterval;
   }

   @Override
   public void setTimeInterval(TimeExtent timeInterval) {
      this.timeInterval = timeInterval;
      // A new time interval starts a requery of the whole feature set, except for feature
      // collections.
      requery();
   }

   @Override
   public TimeInfo getTimeInfo() {
      return isTimeAware() ? layerInfo.getTimeInfo() : null;
   }

   @Override
   public boolean isTimeAware() {
      if(layerInfo!=null){
         return layerInfo.getTimeInfo() != null;
      }else{
         return false;
      }
   }

   private TimeExtent timeInterval;

   public void requery() {
      if (!isFeatureCollection)
         requeryFeatures(true);
   }

   MapEventHandler mapEventListener = new MapEventHandler();

   class MapEventHandler extends MapEventListenerAdapter {

      @Override
      public void mapExtentChanged(MapEvent evt) {
         // Only on-demand layers requery when the extent changes. Every mode requeries when the
         // map is ready.
         if (operationMode == QueryMode.ON_DEMAND) {
            requeryFeatures(true);
         } 
      }

      @Override
      public void mapReady(MapEvent event) {
         requeryFeatures(true);
      }
   }

   protected void startlisteningToMapEvents(JMap map) {
      map.addMapEventListener(mapEventListener);
   }

   protected void stopListeningToMapEvents(JMap map) {
      map.removeMapEventListener(mapEventListener);
   }

   /**
    * <p>
    * Asynchronously queries for all of the related features in the ArcGIS
    * feature layer that are related to objectIds given the relationship id.
    * @param objectIds
    *          An array of objectIds of the features for which the related
    *          features are queried.
    * @param relationshipId
    *          Only the related features participated in this relationship would
    *          be queried.
    * @param outFields
    *          The fields to be included in the returned result set.
    * @param returnGeometry
    *          Indicates if the feature geometry is returned with the features.
    *          If false, the result includes only attributes.
    * @param callback
    *          A callback to return the queried features.
    */
   public void queryRelatedRecords(int[] objectIds,
                                   int relationshipId,
                                   String[] outFields,
                                   boolean returnGeometry,
                                   final CallbackListener<Map<Integer, FeatureSet>> callback) {
      //feature collection cannot query feature
      if (isFeatureCollection)
	 throw new RuntimeException(QUERY_NOT_SUPPORTED_MSG);

      RelatedQueryParams params = new RelatedQueryParams();
      params.setObjectIds(objectIds);
      params.setOutFields(outFields);
      params.setRelationshipId(relationshipId);
      params.setReturnGeometry(returnGeometry);

      RelatedQueryTask task = new RelatedQueryTask(params, getUrl(),
                                                       getCredentialsInternal(),
                                                       new TaskListener<Map<Integer, FeatureSet>>() {

                                                          @Override
                                                          public void onError(Throwable e) {
                                                             callback.onError(e);
                                                          }

                                                          @Override
                                                          public void onCompletion(short status, Map<Integer, FeatureSet> response) {
                                                             // The completion status is not checked here, unlike
                                                             // the other tasks. A RejectedExecutionException from
                                                             // submit is also not caught.
                                                             callback.onCallback(response);
                                                          }

                                                       });

      TaskExecutors.responseExecutor.submit(task);
   }

   /**
    * <p>
    * Returns a boolean to indicate that if the layer is a table.
    * <p>
    * Tables are a special case of layers that shouldn't be rendered.
    * @return A boolean to indicate if the layer is a table. The value is true
    *         if the layer is a table; otherwise false.
    */
   public boolean isTable() {
      if (layerInfo != null)
         return "Table".equals(layerInfo.getType());
      else
         return false;
   }

   /**
    * <p>
    * Returns a list of supported relationships that are part of this
    * layer.
    * @return The relationships supported by this layer.
    */
   public List<LayerRelationship> getRelationShips() {
      if (layerInfo != null)
         return layerInfo.getRelationships();
      return null;
   }

   /**
    * <p>
    * Returns a URL to access attachments for a particular feature.
    * @param feature
    *          The graphic feature.
    * @param attachmentID
    *          The attachment ID.
    * @return A URL to access the attachment list for a feature.
    */
   public String getAttachmentURL(Graphic feature, int attachmentID) {
      // Unboxing throws a NullPointerException when the feature has no object ID.
      int featureID = (Integer) feature.getAttributeValue(getObjectIdField());
      return getAttachmentURL(featureID, attachmentID);
   }

   /**
    * <p>
    * Returns a URL to access attachments for a particular feature.
    * @param featureID
    *          Get using getAttributeValue(layer.getObjectIdField).
    * @param attachmentID
    *          The attachment ID.
    * @return A URL to access the attachment for a feature.
    */
   public String getAttachmentURL(int featureID, int attachmentID) {
     //feature collection layer cannot retrieve attachment URLs
      if (attachmentsDisabled)
	 throw new RuntimeException(ATTACHMENT_NOT_SUPPORTED_MSG);

      StringBuilder builder = new StringBuilder(getUrl().toString());
      builder.append('/');
      builder.append(featureID);
      builder.append("/attachments/");
      builder.append(attachmentID);

      return builder.toString();
   }

   @Override
   protected String getLayerType() {
      return "Feature Layer";
   }

   @Override
   protected Geometry getLegendImageGeometry() {
      return getLegendImageGeometryByType(getGeometryType());
   }

   /**
    * <p>
    * Returns information related to edits and attachments for this layer.
    * Returns null if such information is not available.
    * @return Information related to edits and attachments for this layer. Returns null if such information is not available.
    */
   public EditFieldsInfo getEditFieldsInfo() {
      return editFieldsInfo;
   }

   // EditFieldsInfo associated with this layer, null if not available
   EditFieldsInfo editFieldsInfo = null;

   /**
    * <p>
    * Returns the OwnershipBasedAccessControlForFeatures for this layer. It contains information to enable ownership-based access control. Returns null if unavailable.
    * @return OwnershipBasedAccessControlForFeatures associated with this layer. Returns null if not available.
    */
   public OwnershipBasedAccessControlForFeatures  getOwnershipBasedAccessControlForFeatures () {
      return ownershipAccessControl;
   }
   OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;

   /**
    * <p>
    * Returns the EditInfo of a feature. It is based on EditFieldsInfo and the field value of the editFieldsInfo associated with this layer.
    * Returns null if editFieldsInfo is not set.
    * @param graphic The specified graphic.
    * @param actionType The action to get EditInfo
    * @return The EditInfo of a feature. It is based on EditFieldsInfo and the field value of the editFieldsInfo associated with this layer.
    * Returns null if editFieldsInfo is not set.
    */
   public EditInfo getEditInfo(Graphic graphic, EditInfo.ACTION_TYPE actionType) {
      String editor = null;
      // Long.MIN_VALUE marks a missing date. With neither an editor nor a date, null is returned.
      long editDateTime = Long.MIN_VALUE;
      if (editFieldsInfo == null)
         return null;

      switch (actionType) {
      case EDIT:
            if (editFieldsInfo.getEditorField() != null)
               editor = (String)graphic.getAttributeValue(editFieldsInfo.getEditorField());
            if (editFieldsInfo.getEditDateField() != null)
               editDateTime = DateUtil.toMillis(graphic.getAttributeValue(editFieldsInfo.getEditDateField()));
         break;
      // Every action type other than EDIT reads the creator and creation date fields.
      default:
            if (editFieldsInfo.getCreatorField() != null)
               editor = (String)graphic.getAttributeValue(editFieldsInfo.getCreatorField());
            if (editFieldsInfo.getCreationDateField() != null)
               editDateTime = DateUtil.toMillis(graphic.getAttributeValue(editFieldsInfo.getCreationDateField()));
         break;
      }

      if (editor == null || editor.length() == 0) {
         if (editDateTime == Long.MIN_VALUE)
            return null;
      }

      return new EditInfo(editor, editDateTime, actionType);
   }
   /**
    * <p>
    * Returns if the user can create, update, and delete features. Each "isXXX()" in the EditCapabilities represents if the
    * user is allowed to do XXX. For example, if isCreate returns true, the user can create a feature.
    * <ul>
    * <li>- If the layer is not editable, nothing is allowed.
    * <li>- Otherwise the capabilities of the layer decide what is allowed.
    * <li>- If OwnershipBasedAccessControlForFeatures is set and a graphic is given, updating and deleting
    * features of other creators is only allowed if the access control allows it.
    * </ul>
    * @param graphic The particular graphic to test for the editing ability
    * @return the ability to create, update, and delete this feature in this layer
    */
   public EditCapabilities getEditCapabilities(Graphic graphic) {
      EditCapabilities ret = new EditCapabilities();

      // 1.Based on server capabilties
      if (!isEditable()) {
         ret.createAllowed = false;
         ret.updateAllowed = false;
         ret.deleteAllowed = false;
      } else {
         // The capability flags are only narrowed when the string names at least one of Create,
         // Update or Delete. A string naming none of them leaves all three allowed. A null string
         // throws.
         String serverCap = layerInfo.getCapabilities();
         if (serverCap.contains("Create") || serverCap.contains("Update") || serverCap.contains("Delete")) {
            if (!serverCap.contains("Create"))
               ret.createAllowed = false;
            if (!serverCap.contains("Update"))
               ret.updateAllowed = false;
            if (!serverCap.contains("Delete"))
               ret.deleteAllowed = false;
         }
         // 2.If OwnershipBasedAccessControlForFeatures is not null and graphic is not null,
         // get the current user and compare it to the fields specified in the editFieldsInfo
         if (graphic != null) {
            if (ownershipAccessControl != null) {
               String thisUser = getCredentialsInternal() == null ? null : getCredentialsInternal().getUserName();
               String user = null;
               if (!ownershipAccessControl.isAllowOthersToUpdate()) {
                  // The creator is read only when others are not allowed to update.
                  user = (String)graphic.getAttributeValue(editFieldsInfo.getCreatorField());
                  if (thisUser == null || !thisUser.equals(user))
                     ret.updateAllowed = false;
               }
               if (!ownershipAccessControl.isAllowOthersToDelete()) {
                  // When update ownership was not checked, user is still null, so the creator is
                  // read here. If the creator was read above, it is reused.
                  if (user == null)
                     user = (String)graphic.getAttributeValue(editFieldsInfo.getCreatorField());
                  if (thisUser == null || !thisUser.equals(user))
                     ret.deleteAllowed = false;
               }
            }
         }
      }
      return ret;
   }

   /**
    * An EditCapabilities object contains three parts: create, update and delete for a feature respectively.
    */
   public static class EditCapabilities
   {
      boolean createAllowed = true;
      boolean updateAllowed = true;
      boolean deleteAllowed = true;

      /**
       * This indicates the user is allowed to create, e.g. add a graphic to this layer.
       * @return the value to create
       */
      public boolean isCreate() {
         return createAllowed;
      }
      /**
       * This indicates the user is allowed to update, e.g. modify a graphic in this layer.
       * @return the value to update
       */
      public boolean isUpdate() {
         return updateAllowed;
      }
      /**
       * This indicates the user is allowed to delete, e.g. remove a graphic from this layer.
       * @return the value to delete
       */
      public boolean isDelete() {
         return deleteAllowed;
      }
   }
   
   /**
    * Returns the popup information defined for the layer.
    * @return The popup information defined for the layer.
    */
   public PopupInfo getPopupInfo() {
       return getPopupInfo(0);
   }
   
   /**
   * Returns the popup information defined for the layer.
   *
   * @param sublayer
   *          The sublayer of the layer.
   * @return The popup information defined for the layer.
   *
   */
  @Override
   public ArcGISPopupInfo getPopupInfo(int sublayer) {
      ArcGISPopupInfo info = super.getPopupInfo(sublayer);
      if (info != null) {
         if (info.serviceLayerInfo == null) {
            // Save the layer info.
            info.serviceLayerInfo = layerInfo;
         }
      }
      return info;
   }
}
