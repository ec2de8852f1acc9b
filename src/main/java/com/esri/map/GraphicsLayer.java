package com.esri.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.internal.ui.ColorUtil;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.value.LayerLegendInfoCollection;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.map.InfoTemplate;
import com.esri.core.renderer.ClassBreakInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueInfo;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;
import com.esri.runtime.ArcGISRuntime;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;

/**
 * GraphicsLayer is a layer that stores and displays vector data. The user can
 * add graphics to this layer, and these graphics are drawn when the layer is
 * rendered.
 */
public class GraphicsLayer extends Layer {

    /**
     * The side length in pixels of legend images and of the frame the sample legend geometries are
     * drawn in.
     */
    private static final int SYMBOL_IMAGE_SIZE = 32;

    // Type representing a String value.
    private final static int TYPE_STRING = 0;
    // Type representing an integer value.
    private final static int TYPE_INTEGER = 1;
    // Type representing a double value.
    private final static int TYPE_DOUBLE = 2;
    // Type representing a long value.
    private final static int TYPE_LONG = 3;
    // Type representing a boolean value.
    private final static int TYPE_BOOLEAN = 4;
    // Type representing a float value.
    private final static int TYPE_FLOAT = 5;
    // Type representing a Date value.
    private final static int TYPE_DATE = 6;
    // Type representing a Calendar value.
    private final static int TYPE_CALENDAR = 7;
    // Type representing a null value.
    private final static int TYPE_NULL = 10;
    private Envelope extent;
    private MapTip mapTip;
    private int minDrawOrder = 0;
    private int maxDrawOrder = 0;
    private Color selectionColor = null;

    /**
     * Instantiates a new default <code>GraphicsLayer</code> and initializes
     * the native layer.
     */
    public GraphicsLayer() {
        this(true);
    }

    /**
     * Constructor for subclasses.
     * 
     * @param initialize
     *            Whether the native layer is initialized now. Subclasses pass
     *            false to defer creating the layer until all the properties of
     *            the subclass can be set.
     */
    protected GraphicsLayer(boolean initialize) {
        // Passing false leaves the handle at 0 until the subclass calls initLayer.
        if (initialize) {
            initLayer();
        }
    }

    @Override
    public void recycle() {
    	super.recycle();
    }

    /**
     * Creates a <code>BufferedImage</code> representation of a symbol without
     * having to create a graphic and add it to a graphics layer.
     * 
     * @param symbol
     *            The symbol used to create the image
     * @param legendImageGeometry
     *            The geometry used to create the image
     * @param width
     *            The width of the image that will be created
     * @param height
     *            The height of the image that will be created
     * @param color -
     *            Background color of the image.
     * @throws UnsupportedOperationException
     *             if the layer has not been added to a map.
     */
    public BufferedImage createSymbolImage(Symbol symbol,
    		Geometry legendImageGeometry, int width, int height, Color color) {
    	
    	// Symbol images are rendered through the map, so the layer must already belong to one.
    	if (this.getMap() == null)
    		throw new UnsupportedOperationException("The method is only supported on layers added to JMap.");

        return this.getMap().createSymbolImage(symbol, legendImageGeometry, width, height,
        		color);
    }

    /**
     * Creates <code>BufferedImage</code> representations of symbols without
     * having to create graphics and add them to a graphics layer.
     * 
     * @param symbols
     *            The symbols used to create the images
     * @param legendImageGeometries
     *            The geometries used to create the images
     * @param maxWidth
     *            The width of the images that will be created
     * @param maxHeight
     *            The height of the images that will be created
     * @param color -
     *            Background color of the images.
     * @throws UnsupportedOperationException
     *             if the layer has not been added to a map.
     */
    public BufferedImage[] createSymbolImages(Symbol[] symbols,
    		Geometry[] legendImageGeometries, int maxWidth, int maxHeight, Color color) {
    	
    	// Like createSymbolImage, this needs the map to render.
    	if (this.getMap() == null)
    		throw new UnsupportedOperationException("The method is only supported on layers added to JMap.");

        return this.getMap().createSymbolImages(symbols, legendImageGeometries, 
        		maxWidth, maxHeight,color);
    }

    /**
     * Creates the native layer and sets the default selection color.
     * 
     */
    @Override
    public void createNativeLayer() {
        setLayerHandle(nativeCreateLayer());
        setSelectionColor(Color.cyan);
    }

    /**
     * Initializes the layer.
     */
    protected void initLayer() {
        // create the native layer if it has not been created by the sub class
    	// constructor.
        if (this.getLayerHandle() == 0) {
            createNativeLayer();
        }

        if (this.getLayerHandle() != 0) {
            boolean spatialReferenceIsNull = (this.getDefaultSpatialReference() == null);
            Envelope fullExtent = this.getFullExtent();
            // A null or empty full extent is passed as all-zero bounds, and a null spatial
            // reference as null text with id -1.
            boolean fullExtentIsEmpty = (fullExtent == null || fullExtent
                    .isEmpty());
            double xmin = (fullExtentIsEmpty) ? 0.0 : fullExtent.getXMin();
            double xmax = (fullExtentIsEmpty) ? 0.0 : fullExtent.getXMax();
            double ymin = (fullExtentIsEmpty) ? 0.0 : fullExtent.getYMin();
            double ymax = (fullExtentIsEmpty) ? 0.0 : fullExtent.getYMax();

            nativeInitialize(this.getLayerHandle()
                    , (spatialReferenceIsNull) ? null : this
                            .getDefaultSpatialReference().getText()
                    , (spatialReferenceIsNull) ? -1 : this
                            .getDefaultSpatialReference().getID(), xmin, ymin, xmax, ymax);
            // The selection color is applied again after the native layer is initialized.
            // setSelectionColor acts only when the handle is non-zero.
            setSelectionColor(Color.cyan);
            // The status becomes INITIALIZED only when a native handle exists. Without one the
            // status is left unchanged.
            setStatus(LayerStatus.INITIALIZED);
        }
    }

    // Moves the point graphic with the given id to the specified location.
    public void movePointGraphic(int graphicId, Point pixelPoint) {
        if (this.getLayerHandle() != 0) {
            // A null or empty point is ignored. The coordinates are passed as they are.
            if ((pixelPoint != null) && (false == pixelPoint.isEmpty())) {
                this.nativeMoveGraphic(this.getLayerHandle(), graphicId, pixelPoint.getX(),
                        pixelPoint.getY());
            }
        }
    }

    /**
     * Removes all graphics from the GraphicsLayer.
     */
    public void removeAll() {
        if (this.getLayerHandle() != 0) {
            this.nativeRemoveAll(this.getLayerHandle());
        }
    }

    /**
     * Adds a graphic to this layer.
     * 
     * @return The unique identifier of the graphic within the layer, or -1 if
     *         the layer is not initialized or the graphic is null.
     */
    public int addGraphic(Graphic graphic) {
        // Returns -1 without touching the native layer when it has no handle or the graphic is
        // null.
        if (this.getLayerHandle() != 0 && graphic != null) {
            int retVal = -1;
            Symbol symbolWrapper = graphic.getSymbol();
            Geometry graphicGeometry = graphic.getGeometry();

            try {
                // Convert the custom symbol to json string.
                String geometrySymbolJSON = (symbolWrapper == null) ? null
                        : symbolWrapper.toJson();

                // Convert the graphic to an esri shape.
                byte[] esriShape = (graphicGeometry == null) ? null
                        : GeometryEngine.geometryToEsriShape(graphicGeometry);

                String infoTemplateJSON = infoTemplateToJson(graphic
                        .getInfoTemplate());
                String attributesJSON = attributesToJson(graphic
                        .getAttributes());

                // Call native method to add the graphic and return the handle.
                retVal = this.nativeAddGraphic(this.getLayerHandle(), geometrySymbolJSON
                        , esriShape, infoTemplateJSON, attributesJSON
                        , graphic.getDrawOrder());
                // The bounds are widened only once the native add has returned without throwing.
                this.updateDrawOrderBounds(graphic.getDrawOrder());
            }
            catch (Exception ex) {
                // Conversion and native failures are rethrown unchecked, with the cause kept.
                throw new RuntimeException(ex);
            }
            // Return the native graphic handle.
            return retVal;
        }

        return -1;
    }

    /**
     * Adds multiple graphics to this layer. It is faster to add a batch of
     * graphics using this method than one by one with
     * {@link GraphicsLayer#addGraphic(Graphic)} method because the creation is
     * done with a single JNI call. Null graphics are skipped.
     * 
     * @param graphics
     *            an array of Graphic instances.
     * @return an array of unique ids within GraphicsLayer assigned to graphics,
     *         or null if the layer is not initialized or graphics is null.
     */
    public int[] addGraphics(Graphic[] graphics) {
        int[] graphicIds = null;
        // The draw-order bounds are tracked in locals and written back only after the native call
        // returns. If any graphic fails to convert, the exception skips the write-back, so a
        // failed batch leaves minDrawOrder and maxDrawOrder unchanged.
        int minDrawOrder = this.minDrawOrder;
        int maxDrawOrder = this.maxDrawOrder;

        if ((this.getLayerHandle() != 0) && (graphics != null)) {

            // Initialize arrays used to send the components of each graphic.
            ByteBuffer symbolArray[] = new ByteBuffer[graphics.length];
            byte[][] esriShapeArray = new byte[graphics.length][];
            ByteBuffer[] infoTemplateArrray = new ByteBuffer[graphics.length];
            ByteBuffer[] attributesArray = new ByteBuffer[graphics.length];
            int[] drawOrders = new int[graphics.length];
            try {
                // Go through each graphic and populate the components.
                // Null graphics do not take a slot in the arrays.
                int graphicCount = 0;
                // Only non-null graphics advance graphicCount, so skipped graphics leave null
                // slots at the end of every array (and 0 in drawOrders). Every array handed to the
                // native call is still graphics.length long.
                for (Graphic graphic : graphics) {
                        if (graphic == null)
                            continue;
                        Symbol symbolObj = graphic.getSymbol();
                        ByteBuffer symbolBuffer = null;
                        if (symbolObj != null) {
                            String symbolJSON = symbolObj.toJson();
                            if (symbolJSON != null) {
                                byte[] bytes = symbolJSON.getBytes();
                                // Each JSON buffer is direct, in native byte order, and ends in a
                                // zero byte, hence the + 1. For example, "{}" takes 3 bytes: '{',
                                // '}' and 0. getBytes() encodes with the platform default charset.
                                symbolBuffer = ByteBuffer.allocateDirect(bytes.length + 1);
                                symbolBuffer.order(ByteOrder.nativeOrder());
                                symbolBuffer.put(bytes);
                                symbolBuffer.put((byte) 0);
                            }
                        }
                        symbolArray[graphicCount] = symbolBuffer;
                        // Convert the graphic to an esri shape.
                        Geometry graphicGeometry = graphic.getGeometry();
                        esriShapeArray[graphicCount] = (graphicGeometry == null) ? null
                                : GeometryEngine.geometryToEsriShape(graphicGeometry);
                        // Convert the attributes to a null-terminated buffer.
                        Map<String, Object> attributes = graphic.getAttributes();
                        ByteBuffer attributesBuffer = null;
                        // A null or empty attribute map sends a null buffer rather than an encoded
                        // empty map.
                        if (attributes != null && !attributes.isEmpty()) {
                            String attributesJSON = attributesToJson(graphic
                                    .getAttributes());
                            if (attributesJSON != null) {
                                byte[] attrBytes = attributesJSON.getBytes();
                                attributesBuffer = ByteBuffer.allocateDirect(attrBytes.length + 1);
                                attributesBuffer.order(ByteOrder.nativeOrder());
                                attributesBuffer.put(attrBytes);
                                attributesBuffer.put((byte) 0);
                            }
                        }
                        // Store the attributes buffer.
                        attributesArray[graphicCount] = attributesBuffer;
                        ByteBuffer infoTemplBytes = null;
                        InfoTemplate infoTemplate = graphic.getInfoTemplate();
                        if (infoTemplate != null) {
                            String infoTemplJson = infoTemplateToJson(infoTemplate);
                            if (infoTemplJson != null) {
                                byte[] infoTemplateBytes = infoTemplJson.getBytes();
                                infoTemplBytes = ByteBuffer.allocateDirect(infoTemplateBytes.length + 1);
                                infoTemplBytes.order(ByteOrder.nativeOrder());
                                infoTemplBytes.put(infoTemplateBytes);
                                infoTemplBytes.put((byte) 0);
                            }
                        }
                        infoTemplateArrray[graphicCount] = infoTemplBytes;
                        drawOrders[graphicCount] = graphic.getDrawOrder();
						if (drawOrders[graphicCount] < minDrawOrder)
							minDrawOrder = drawOrders[graphicCount];
						if (drawOrders[graphicCount] > maxDrawOrder)
							maxDrawOrder = drawOrders[graphicCount];
                        graphicCount++;

                }

                // Call native method to add all graphics and return unique IDs.
                graphicIds = this.nativeAddGraphics(this.getLayerHandle(), symbolArray
                        , esriShapeArray, infoTemplateArrray, attributesArray
                        , drawOrders);
            }
             catch (Exception ex) {
                 throw new RuntimeException(ex);
             }
        }
        // When the layer has no handle or graphics is null, the locals still hold the field
        // values, so these writes change nothing.
        this.minDrawOrder = minDrawOrder;
        this.maxDrawOrder = maxDrawOrder;

        return graphicIds;
    }

    /**
     * Gets the graphic with the given id from the native layer.
     * 
     * @param graphicId
     *            The id of the graphic.
     * @return The graphic, or null if the native layer has no geometry for it.
     */
    public Graphic getGraphic(int graphicId) {

        JsonParser parser = null;
        // Get the esri shape for the graphic.
        byte[] esriShape = this
                .nativeGetGeometry(this.getLayerHandle(), graphicId);
        // If the shape is null then return.
        if (esriShape == null) {
            return null;
        }
        // Create a geometry for the shape.
        Geometry geometry = GeometryEngine.geometryFromEsriShape(esriShape,
                Geometry.Type.UNKNOWN);

        // Get the symbol for the graphic from the native layer.
        String symbolJSON = this.nativeGetSymbol(this.getLayerHandle(), graphicId);
        // If the symbol is not null then convert it from json to a symbol.
        if (symbolJSON != null) {
            try {
                // A symbol that fails to parse is printed and left null, so the graphic is still
                // returned.
                parser = JsonUtils.createParser(symbolJSON);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        Symbol symbol = null;
        if (parser != null) {
            symbol = SymbolHelper.createSymbol(parser);
        }

        // Get the attributes for the graphic from the native layer.
        String attrJSON = this
                .nativeGetAttributes(this.getLayerHandle(), graphicId);
        Map<String, Object> attributes = JsonUtils.parseAttributes(attrJSON);

        // Get the information template for this graphic.
        String templateJSON = this.nativeGetInfoTemplate(this.getLayerHandle(), graphicId);
        if (templateJSON != null) {
            try {
                parser = JsonUtils.createParser(templateJSON);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        InfoTemplate infoTemplate = null;
        if (parser != null) {
            infoTemplate = this.parseInfoTemplate(parser);
        }

        // Get draw order.
        int drawOrder = nativeGetDrawOrder(getLayerHandle(), graphicId);
        // Create a graphic with.
        Graphic graphic = FeatureUtil.newGraphic(graphicId, geometry, symbol, attributes,
                infoTemplate, drawOrder);
        // Return the retrieved graphic.
        return graphic;
    }

    /**
     * Every graphic in this layer has a unique id.
     * 
     * @return The unique ids of all the graphics in this layer. If the layer is
     *         not yet initialized, it returns NULL.
     */
    public int[] getGraphicIDs()
    {
    	// Returns null rather than an empty array when the layer has no native handle.
    	if (this.getLayerHandle() == 0)
    		return null;
    	
        return this.nativeGetGraphics(this.getLayerHandle());
        
    }

    /**
     * Gets the maximum scale.
     * 
     * @return The value of maximum scale, or 0 if the layer is not initialized.
     */
    @Override
    public double getMaxScale() {
        return (this.getLayerHandle() == 0) ? 0.0 : this.nativeGetMaxScale(this
                .getLayerHandle());
    }

    /**
     * Gets the minimum scale that this layer can be seen at.
     * 
     * @return The value of minimum scale, or 0 if the layer is not initialized.
     */
    @Override
    public double getMinScale() {
        return (this.getLayerHandle() == 0) ? 0.0 : this.nativeGetMinScale(this
                .getLayerHandle());
    }

    /**
     * Sets the maximum scale.
     * 
     * @param value
     *            The maximum scale representing the ratio of the on-screen map
     *            distance to the distance on the earth.
     */
    public void setMaxScale(double value) {
        this.nativeSetMaxScale(this.getLayerHandle(), value);
    }

    /**
     * Sets the minimum scale that this layer can be seen at.
     * 
     * @param value
     *            The minimum scale representing the ratio of the on-screen map
     *            distance to the distance on the earth.
     */
    public void setMinScale(double value) {
        this.nativeSetMinScale(this.getLayerHandle(), value);
    }

    /**
     * The number of graphics being held by the layer.
     * 
     * @return The number of graphics contained within this GraphicsLayer. 0 is
     *         returned if the GraphicsLayer has not been initialized.
     */
    public int getNumberOfGraphics() {
        return (this.getLayerHandle() == 0) ? 0 : this.nativeGetNumberOfGraphics(this
                .getLayerHandle());
    }

    /** 
     * Removes the graphic with the specified graphic id.
     * 
     * @param graphicId id of the graphic that will be removed
     **/
    public void removeGraphic(int graphicId) {
        if (this.getLayerHandle() != 0) {
            this.nativeRemoveGraphicById(this.getLayerHandle(), graphicId);
        }
    }

    /**
     * Updates an already existing graphic.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param newGraphicWithAttributes
     *            The replacement graphic.
     */
    public void updateGraphic(int graphicId, Graphic newGraphicWithAttributes) {
        if (this.getLayerHandle() != 0) {
            try {
                // A null graphic throws NullPointerException here, which surfaces wrapped in an
                // IllegalArgumentException.
                Symbol customSymbol = newGraphicWithAttributes.getSymbol();
                Geometry customGeometry = newGraphicWithAttributes
                        .getGeometry();

                String symbolJSON = (customSymbol == null) ? null
                        : customSymbol.toJson();
                byte[] esriShape = (customGeometry == null) ? null
                        : GeometryEngine.geometryToEsriShape(customGeometry);
                String attributesJSON = attributesToJson(newGraphicWithAttributes
                        .getAttributes());

                // This overload sends null for the info template. The InfoTemplate overload
                // updates it separately.
                this.nativeUpdateGraphic(this.getLayerHandle(), graphicId
                        , symbolJSON, esriShape, null
                        , attributesJSON, newGraphicWithAttributes
                                .getDrawOrder());
                // The bounds are widened only after the native update succeeds.
                this.updateDrawOrderBounds(newGraphicWithAttributes
                        .getDrawOrder());
            }
            catch (Exception ex) {
                throw new IllegalArgumentException(ex);
            }
        }
    }

    /**
     * Updates an already existing graphic geometry.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param newGeometry
     *            The replacement geometry.
     */
    public void updateGraphic(int graphicId, Geometry newGeometry) {
        // A null geometry is sent to the native layer as a null shape.
        this.nativeUpdateGraphicGeometry(this.getLayerHandle(), graphicId,
        		newGeometry == null ? null : GeometryEngine.geometryToEsriShape(newGeometry));
    }

    /**
     * Updates an already existing graphic symbol.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param newSymbol
     *            The replacement Symbol.
     */
    public void updateGraphic(int graphicId, Symbol newSymbol) {
        try {
            // A null symbol is sent as null JSON. Conversion or native failures surface as
            // IllegalArgumentException.
            this.nativeUpdateGraphicSymbol(this.getLayerHandle(), graphicId,
            		newSymbol == null ? null : newSymbol.toJson());
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Updates an already existing graphc InfoTemplate.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param infoTemplate
     *            The InfoTemplate to apply to the graphic.
     * @throws Exception 
     */
    public void updateGraphic(int graphicId, InfoTemplate infoTemplate)
            throws Exception {
        if (this.getLayerHandle() != 0) {
            // A null template is sent as null JSON, because infoTemplateToJson returns null for
            // it.
            this.nativeUpdateGraphicInfoTemplate(this.getLayerHandle(), graphicId,
                    infoTemplateToJson(infoTemplate));
        }
    }

    /**
     * Updates an already existing graphc attributes.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param attributes
     *            The attributes to apply to the graphic.
     */
    public void updateGraphic(int graphicId, Map<String, Object> attributes) {
        if (this.getLayerHandle() != 0) {
            // The map is encoded with attributesToJson, so subclasses that override it change what
            // the native layer stores.
            String attributesJSON = attributesToJson(attributes);
            this.nativeUpdateGraphicAttributes(this.getLayerHandle(), graphicId,
                    attributesJSON);
        }
    }

    /**
     * Updates draw order.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param drawOrder
     *            The new draw order.
     */
    public void updateGraphic(int graphicId, int drawOrder) {
        try {
            // A single id is wrapped in a one-element array for the shared native draw-order call.
            int[] ids = new int[1];
            ids[0] = graphicId;
            this.nativeUpdateGraphicDrawOrder(this.getLayerHandle(), ids,
                    drawOrder);
            this.updateDrawOrderBounds(drawOrder);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Updates draw order.
     * 
     * @param graphicIds
     *            An array of ids of graphics to be updated.
     * @param drawOrder
     *            The new draw order.
     */
    public void updateGraphic(int[] graphicIds, int drawOrder) {
        try {
            this.nativeUpdateGraphicDrawOrder(this.getLayerHandle(), graphicIds,
                    drawOrder);
            this.updateDrawOrderBounds(drawOrder);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }
    
    /**
     * Updates draw order of multiple graphics.
     * 
     * @param graphicIds
     *            An array of ids of graphics to be updated.
     * @param drawOrders
     *            The new draw orders, one per graphic id.
     */
    public void updateGraphic(int[] graphicIds, int[] drawOrders)
    {
        try
        {
            this.nativeUpdateGraphicDrawOrder2(this.getLayerHandle(), graphicIds, drawOrders);
            // The bounds are widened with every entry, and only after the native update returns
            // without throwing.
            for(int drawOrder: drawOrders)
            	this.updateDrawOrderBounds(drawOrder);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }
    
    public int getMinDrawOrder()
    {
    	return this.minDrawOrder;
    }
    
    public int getMaxDrawOrder()
    {
    	return this.maxDrawOrder;
    }

    /**
     * Uses one more than the largest draw order this layer has recorded. At Integer.MAX_VALUE it
     * stays at the maximum instead of overflowing to Integer.MIN_VALUE.
     */
    public void bringToFront(int graphicId)
    {
    	this.updateGraphic(graphicId, 
    			this.maxDrawOrder == Integer.MAX_VALUE ? this.maxDrawOrder : this.maxDrawOrder+1);
    }

    /**
     * Uses one less than the smallest recorded draw order. At Integer.MIN_VALUE it stays there
     * instead of wrapping to Integer.MAX_VALUE.
     */
    public void sendToBack(int graphicId)
    {
    	this.updateGraphic(graphicId,
    			this.minDrawOrder == Integer.MIN_VALUE ? this.minDrawOrder : this.minDrawOrder-1);
    }
    
    /**
     * Hide or show graphic.
     * 
     * @param graphicId
     *            The graphic id to update.
     * @param isVisible
     *            The new visibility of the graphic.
     */
    public void setGraphicVisible(int graphicId, boolean isVisible) {
        if (getLayerHandle() != 0) {
            this.nativeSetGraphicVisible(getLayerHandle(), graphicId, isVisible);
        }
    }

    /**
     * Gets the value of the MapTip property for this Layer.
     * 
     * @return The MapTip.
     */
    public MapTip getMapTip() {
        return this.mapTip;
    }

    /**
     * Sets the MapTip for this Layer. If no MapTip was set before, the map
     * refreshes its map tips.
     * 
     * @param value
     *            The MapTip.
     */
    public void setMapTip(MapTip value) {
        // Validation runs before assignment, so a rejected tip leaves the old one in place.
        this.validateMapTip(value);
        MapTip oldValue = this.mapTip;
        this.mapTip = value;
        // Map tips are refreshed only when a tip appears where there was none. Replacing or
        // clearing a tip does not refresh them.
        if (oldValue == null) {
            if (this.getMap() != null) {
                this.getMap().refreshMapTips();
            }
        }
    }

    // Hook for subclasses to validate a map tip before it is set.
    protected void validateMapTip(MapTip mapTip) {
        // Nothing to validate for a graphics layer.
    }

    // Transform the infoTemplate to a json string.
    private String infoTemplateToJson(InfoTemplate infoTemplate) {

        // The writer is nulled in each catch, so any generation failure returns null instead of
        // half-written JSON. A null template also returns null.
        StringWriter jsonWrtr = null;
        JsonGenerator jsonGenerator = null;

        try {

            if (infoTemplate != null) {
                jsonWrtr = new StringWriter();

                jsonGenerator = JsonUtils.createGenerator(jsonWrtr);
                jsonGenerator.writeStartObject();
                // Writes {"title":...,"content":...}, which is the same two keys parseInfoTemplate
                // reads back.
                jsonGenerator.writeFieldName("title");
                jsonGenerator.writeString(infoTemplate.getTitleTemplate());
                jsonGenerator.writeFieldName("content");
                jsonGenerator.writeString(infoTemplate.getContentTemplate());
                jsonGenerator.writeEndObject();

                jsonGenerator.close();
            }
        }
        catch (JsonGenerationException e) {
            jsonWrtr = null;
            e.printStackTrace();
        }
        catch (JsonProcessingException e) {
            jsonWrtr = null;
            e.printStackTrace();
        }
        catch (IOException e) {
            jsonWrtr = null;
            e.printStackTrace();
        }
        finally {
            // Closes the generator when an exception skipped the close in the try block.
            if (jsonGenerator != null) {
                try {
                    jsonGenerator.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return jsonWrtr == null ? null : jsonWrtr.getBuffer().toString();
    }

    // Parse the Attributes. Returns null if the input does not start with an array.
    @SuppressWarnings("unchecked")
	private HashMap<String, Object> parseAttributes(JsonParser jp) {

        HashMap<String, Object> attributes = new HashMap<String, Object>();

        try {
            // Contiue processing until the end of array token.
        	JsonToken curTk = jp.getCurrentToken();
            // Accepts a parser positioned on the opening array or just before it. Anything else
            // returns null rather than an empty map.
            if ((curTk == null ? jp.nextToken() : curTk) 
            		!= JsonToken.START_ARRAY) {
                return null;
            }
                // Each array element is an object holding "n" (name), "v" (text value) and "t"
                // (type code). The three may appear in any order, and other fields are skipped.
                while (jp.nextToken() != JsonToken.END_ARRAY) {

                    String attrName = null;
                    String attrVal = null;
                    int attrType = -1;

                    // Continue processing until end of object.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {

                        // Get the field name.
                        String fieldName = jp.getCurrentName();
                        jp.nextToken();

                        if ("n".equals(fieldName)) {
                            attrName = jp.getText();
                        }
                        else if ("v".equals(fieldName)) {
                            attrVal = jp.getText();
                        }
                        else if ("t".equals(fieldName)) {
                            attrType = jp.getIntValue();
                        }
                        else {
                            jp.skipChildren();
                        }

                        // The value is stored as soon as all three fields have been read. A field
                        // read after that point stores the entry again under the same name.
                        if ((attrName != null) && (attrVal != null)
                                && (attrType != -1)) {
                            // Based on the attribute type read convert the
                            // value to the corresponding data type and add it
                            // to
                            // the parsed attributes collection.
                            switch (attrType) {
                                case TYPE_STRING:
                                    attributes.put(attrName, attrVal);
                                    break;
                                case TYPE_INTEGER:
                                    Integer iValue = new Integer(Integer
                                            .parseInt(attrVal));
                                    attributes.put(attrName, iValue);
                                    break;

                                case TYPE_DOUBLE:
                                    Double dValue = new Double(Double
                                            .parseDouble(attrVal));
                                    attributes.put(attrName, dValue);
                                    break;

                                case TYPE_LONG:
                                    Long lValue = new Long(Long
                                            .parseLong(attrVal));
                                    attributes.put(attrName, lValue);
                                    break;

                                // Boolean(String) yields true only for "true" in any letter case.
                                // Every other text becomes false.
                                case TYPE_BOOLEAN:
                                    Boolean bValue = new Boolean(attrVal);
                                    attributes.put(attrName, bValue);
                                    break;

                                case TYPE_FLOAT:
                                    Float fValue = new Float(Float
                                            .parseFloat(attrVal));
                                    attributes.put(attrName, fValue);
                                    break;

                                // Date and Calendar values travel as epoch milliseconds in text,
                                // so "0" becomes the start of the epoch.
                                case TYPE_DATE:
                                    Date date = new Date(Long
                                            .parseLong(attrVal));
                                    attributes.put(attrName, date);
                                    break;

                                case TYPE_CALENDAR:
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTimeInMillis(Long
                                            .parseLong(attrVal));
                                    attributes.put(attrName, calendar);
                                    break;

                                // A null attribute still needs a "v" field, because the check
                                // above requires a non-null text before any type is applied.
                                case TYPE_NULL:
                                	attributes.put(attrName, null);
                                	break;

                                // Unknown type codes, including 8 and 9 which have no constant,
                                // keep the raw text as a String.
                                default:
                                    attributes.put(attrName, attrVal);
                                    break;
                            }
                        }
                    }
                }
        }
        catch (JsonParseException e) {
            // A parse failure, including a NumberFormatException from a malformed number, is only
            // printed. The entries read so far are still returned.
            e.printStackTrace();
        }
        catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return attributes;
    }

    // Parse the InfoTemplate.
    private InfoTemplate parseInfoTemplate(JsonParser jp){

        InfoTemplate infoTemplate = null;

        try {
            // Continue processing until the end of the info template object.
            if (JsonUtils.isStartObject(jp)) {
                infoTemplate = new InfoTemplate();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    // Get the field name.
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();

                    if ("title".equals(fieldName)) {
                        infoTemplate.setTitleTemplate(jp.getText());
                    }
                    else if ("content".equals(fieldName)) {
                        infoTemplate.setContentTemplate(jp.getText());
                    }
                    else {
                        jp.skipChildren();
                    }
                }

            }
        }
        catch (JsonParseException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return infoTemplate;
    }

    /**
     * Converts the attributes to a JSON string.
     * 
     * @return The attributes as JSON.
     */
    protected String attributesToJson(Map<String, Object> attributesMap) {
        return JsonUtils.encodeAttributes(attributesMap);
    }

    /**
     * Retrieves the renderer being used to draw the graphics.
     * 
     * @return The renderer being used to draw the graphics.
     */
    @SuppressWarnings("unchecked")
    public Renderer<Graphic> getRenderer() {
        Renderer<Graphic> graphicRenderer = null;
        
        try {
            // Returns null when there is no native layer or no renderer JSON to parse. Parse
            // failures are rethrown unchecked.
            if (getLayerHandle() == 0)
                return null;
            
            byte[] rendererJSON = this.nativeGetRenderer(this.getLayerHandle());
            JsonParser jp = JsonUtils.createParser(rendererJSON);
            
            if (jp == null)
                return null;
            
            graphicRenderer = (Renderer<Graphic>) JsonUtils.readRenderer(jp);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        
        return graphicRenderer;
    }
	
    /**
     * Sets the renderer being used to draw the graphics.
     * 
     * @param value
     *            the renderer to be used to draw the graphics.
     */
    public void setRenderer(Renderer<Graphic> value) {
        try {
            if (this.getLayerHandle() != 0) {
                // A null renderer is sent to the native layer as null JSON.
                String rendererJSON = (value == null) ? null : value.toJson();
                this.nativeSetRenderer(this.getLayerHandle(), rendererJSON);
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Gets the ids of the graphics in this GraphicsLayer that are within the
     * given tolerance of the given screen point. Tolerance units are pixels.
     * 
     * @param pixelX
     *            The x coordinate of the screen point.
     * @param pixelY
     *            The y coordinate of the screen point.
     * @param tolerance
     *            Buffer around the point in pixels.
     */
    public int[] getGraphicIDs(float pixelX, float pixelY, int tolerance) {
        // Passes -1 for numberOfResults.
        return getGraphicIDs(pixelX, pixelY, tolerance, -1);
    }

    int graphicIdsAtPoint[] = null;

    /**
     * Gets the ids of the graphics in this GraphicsLayer that are within the
     * given tolerance of the given screen point.
     * 
     * @param x
     *            The x coordinate of the screen point.
     * @param y
     *            The y coordinate of the screen point.
     * @param tolerance
     *            Buffer around the point in pixels in which a graphic is
     *            included in the returned collection.
     * @param numberOfResults
     *            The number of results requested.
     * @return The graphic ids, or null if the layer is not initialized.
     * @throws RuntimeException
     *             if the layer is not in a map.
     */
	public int[] getGraphicIDs(final float x, final float y,
			final int tolerance, final int numberOfResults) {

		// The OpenGL query must run with the map's GL context current.
		Runnable worker = new Runnable() {
			// The OpenGL query runs with the map's GL context current and releases it afterwards.
			// The result is passed out through a field because the anonymous Runnable cannot
			// assign a local.
			public void run() {
				GraphicsLayer.this.getMap().getGlContext().makeCurrent();
				GraphicsLayer.this.graphicIdsAtPoint = nativeGetGraphicsAt(
						GraphicsLayer.this.getLayerHandle(), GraphicsLayer.this
								.getMap().getNativeHandle(), x, y, tolerance,
						numberOfResults);
				GraphicsLayer.this.getMap().getGlContext().release();
			}
		};

		// The handle check runs before the map check, so an uninitialized layer returns null even
		// when it is not in a map.
		if (getLayerHandle() == 0)
			return null;

		if (getMap() == null)
			throw new RuntimeException(
					"Calling getGraphicsIDs is not supported if the layer is not in a map.");
		
		// The DirectX engine queries directly on the calling thread without touching a GL context.
		if(ArcGISRuntime.getRenderEngine() == ArcGISRuntime.RenderEngine.DirectX)
		{
			graphicIdsAtPoint = nativeGetGraphicsAt(getLayerHandle(), getMap()
					.getNativeHandle(), x, y, tolerance, numberOfResults);
		}
		else
		{
			// Already on the OpenGL thread, the worker runs inline. Otherwise it is handed to the
			// OpenGL thread.
			if(javax.media.opengl.Threading.isOpenGLThread())
			{
				worker.run();
			}
			else
			{
				javax.media.opengl.Threading.invokeOnOpenGLThread(true, worker);
			}			
		}
		
		return graphicIdsAtPoint;
	}

    // Initialize the GraphicsLayer
    @Override
    protected void internalInit()
    {
    	// Initialization may happen once. A second call, or a call from any status other than
    	// UNINITIALIZED, throws.
    	if(this.getStatus() == LayerStatus.UNINITIALIZED)
    	{
    		setStatus(LayerStatus.INITIALIZED);
    		fireLayerCreateCompleteEvent();    		
    	}
    	else
    	{
    		throw new RuntimeException("Layer already initialized");
    	}
    }
    
    @Override
    protected void init(boolean isVisible, int[] visibleLayers,
    		String urlString, float opacity) {
    	// Not to be used for GraphicsLayer. 
    }
    
    @Override
    protected void initializeNativeLayer() {
    }
    
    /**
     * The symbol which will be used to render selected graphics
     * @param symbol the symbol used to draw selected graphics
     */
    public void setSelectionSymbol(Symbol symbol) 
    {
    	if(layerHandle != 0)
    	{
	        try
	        {
	        	// A null symbol is sent to the native layer as null JSON.
	        	nativeSetSelectionSymbol(layerHandle,symbol == null ? null : symbol.toJson());
	        }
	        catch(Exception ex)
	        {
	         	throw new IllegalArgumentException(ex);
	        }
    	}
    }
    
    /**
     * Get the symbol which will be used to render selected graphics.
     * @return the symbol used to draw selected graphics.
     */    
    public Symbol getSelectionSymbol()
    {
    	Symbol symbolWrapper = null;
    	if(layerHandle != 0)
    	{
	    	String jsonString = nativeGetSelectionSymbol(layerHandle); 
	    	if(jsonString != null)
	    	{
		        try 
		        {
		        	// Any failure reading the stored symbol is rethrown unchecked.
		        	symbolWrapper = JsonUtils.readSymbol(JsonUtils.createParser(jsonString));
		
		        }
		        catch (Exception ex)
		        {
		            throw new RuntimeException(ex);
		        }
	    	}
    	}
        return symbolWrapper;
    }
    
    /**
     * Get the color which will be used to render selected graphics.
     * It is preferable to set a selection symbol instead.
     * @return the color used to draw selected graphics.
     */    
    public Color getSelectionColor()
    {
    	// The color is fetched from the native layer once and then cached. Later reads do not
    	// query it again.
    	if(selectionColor == null && layerHandle != 0)
    	{
    		this.selectionColor = ColorUtil.fromNativeColor(nativeGetSelectionColor(layerHandle));
    	}
        return selectionColor;
    }
    
    /**
     * The color which will be used to render selected graphics.
     * It is preferable to set a selection symbol instead.
     * @param color the color used to draw selected graphics
     */
    public void setSelectionColor(Color color) 
    {
    	// A null color, or a layer without a handle, is ignored and leaves the cached color as it
    	// was.
    	if(color != null && layerHandle != 0)
    	{
    		nativeSetSelectionColor(layerHandle, ColorUtil.toNativeColor(color));
    		// The cache is updated only after the native set call has returned.
    		this.selectionColor = color;
    	}
    }
    
    /**
     * Sets the selected graphics using the array parameter ids. Nothing
     * happens if ids is null.
     * @param ids An array of ids which represent the selected graphics.
     * @param inclusive true to select the given graphics.
     */
    public void setSelectionIDs(int[] ids, boolean inclusive) 
    {
    	// The inclusive flag is passed through unchanged to the native selection call.
    	if(layerHandle != 0 && ids != null)
    		nativeSetSelectionIDs(layerHandle, ids, inclusive);
    }
            
    /**
     * Add a graphic to the current selection
     *
     * @param graphicId The graphic id to add to the selection
     */
    public void select(int graphicId) 
    {
        // Selects by adding a one-element array with inclusive set to true.
        setSelectionIDs(new int[]{graphicId}, true);
    }
    
    /**
     * Unselect a single graphic specified by its id
     *
     * @param graphicId: The graphic id to unselect
     */
    public void unselect(int graphicId) 
    {
    	if(layerHandle != 0)
        	nativeUnselectGraphic(layerHandle, graphicId);
    }
        
    /**
     * @return a sorted array of graphic ids representing the selection for this layer
     */
    public int[] getSelectionIDs() 
    {
    	// Returns an empty array, never null, when there is no handle or no selection.
    	int[] selectionIDs = new int[0];
    	if(layerHandle != 0)
    	{
			int[] handles = nativeGetSelectionIDs(layerHandle);
			if (handles != null) 
			{
				selectionIDs = handles;
				// Sorts the array returned by the native layer in place.
				Arrays.sort(selectionIDs);
			}
    	}
        return selectionIDs;
    }
    
    /**
     * Check if the graphic specified by its id is in the selection
     *
     * @param graphicId The graphic id to check for membership in the selection
     * @return True if the graphic is part of the selection, false if not.
     */
    public boolean isGraphicSelected(int graphicId) 
    {
        return nativeIsGraphicSelected(getLayerHandle(), graphicId);
    }
            
    /**
     *  Clears the current selection on this layer
     */
    public void clearSelection()
    {
    	if(layerHandle != 0)
        	nativeRemoveAllSelection(layerHandle);
    }

	// Updates min and max draw order bounds
	private void updateDrawOrderBounds(int drawOrder)
	{
		// The bounds only ever widen. They start at 0, so minDrawOrder is never above 0 and
		// maxDrawOrder never below it. Removing graphics does not narrow them.
		if (drawOrder < this.minDrawOrder)
			this.minDrawOrder = drawOrder;
		if (drawOrder > this.maxDrawOrder)
			this.maxDrawOrder = drawOrder;		
	}

    // ========================================================================
    // Begin native functions
    // ========================================================================
    native long nativeCreateLayer();

    native void nativeRemoveAll(long layerHandle);

    native int nativeAddGraphic(long layerHandle, String symbol, byte[] geometry
            , String infoTemplate, String attributes, int drawOrder);

    native int[] nativeAddGraphics(long layerHandle, ByteBuffer[] symbol, byte[][] geometry
            , ByteBuffer[] infoTemplate, ByteBuffer[] attributes
            , int[] drawOrder);

    native int[] nativeGetGraphicsAt(long layerHandle, long mapHandle, double x, double y, 
    		int tolerance, int numberOfResults);

    native int[] nativeGetGraphics(long layerHandle);

    native double nativeGetMaxScale(long layerHandle);

    native double nativeGetMinScale(long layerHandle);

    native void nativeSetMaxScale(long layerHandle, double maxScale);

    native void nativeSetMinScale(long layerHandle, double minScale);

    native int nativeGetNumberOfGraphics(long layerHandle);

    native void nativeMoveGraphic(long layerHandle, int graphicId, double x, double y);

    native void nativeMoveAllGraphics(long layerHandle, double xSrc, double ySrc
            , double xTgt, double yTgt);

    native void nativeRemoveGraphicById(long layerHandle, int graphicId);

    native void nativeUpdateGraphic(long layerHandle, int graphicId, String symbol
            , byte[] geometry, String infoTemplate, String attributes
            , int drawOrder);

    native void nativeUpdateGraphicGeometry(long layerHandle, int graphicId
            , byte[] geometry);

    native void nativeUpdateGraphicAttributes(long layerHandle, int graphicId
            , String attributes);

    native void nativeUpdateGraphicInfoTemplate(long layerHandle, int graphicId
            , String infoTemplate);

    native void nativeUpdateGraphicSymbol(long layerHandle, int graphicId
            , String symbol);

    native void nativeUpdateGraphicDrawOrder(long layerHandle, int[] graphicId
            , int drawOrder);

    native void nativeUpdateGraphicDrawOrder2(long layerHandle, int[] graphicId
            , int[] drawOrder);
    
    native void nativeSetGraphicVisible(long layerHandle, int graphicId
            , boolean value);

    native String nativeGetSymbol(long layerHandle, int graphicId);

    native String nativeGetAttributes(long layerHandle, int graphicId);

    native String nativeGetInfoTemplate(long layerHandle, int graphicId);

    native byte[] nativeGetGeometry(long layerHandle, int graphicId);

    native int nativeGetDrawOrder(long layerHandle, int graphicId);
    
    native boolean nativeSetRenderer(long layerHandle, String renderer);

    native byte[] nativeGetRenderer(long layerHandle);
    
    native boolean nativeInitialize(long layerHandle, String spatialReferenceText, 
    		 int spatialReferenceID, 
       		 double xmin, double ymin, double xmax, double ymax);
    
    // Symbol setter.
    native void nativeSetSelectionSymbol(long layerHandle, String symbol);

    // Symbol getter.
    native String nativeGetSelectionSymbol(long layerHandle);    
       
    // Selection Color.
    native void nativeSetSelectionColor(long layerHandle, int color);
    
    native int nativeGetSelectionColor(long layerHandle);
    
    // Selection Ids.
    native int[] nativeGetSelectionIDs(long layerHandle);

    native boolean nativeSetSelectionIDs(long layerHandle, int[] ids, boolean inclusive);

    //Removes all the items from the selection list.
    native boolean nativeRemoveAllSelection(long layerHandle);

    // Unselects the graphic specified by id.
    native boolean nativeUnselectGraphic(long layerHandle, int graphcId);
    
    // Adds a graphic with its geometry and attributes to the existing selection.
    native int nativeAddSelectedGraphic(long layerHandle, byte[] geometry, String attributes);

    // Gets if graphic is currently in selection
    native boolean nativeIsGraphicSelected(long layerHandle, int graphicId);
    
    
	@Override
	public LayerLegendInfoCollection getLegend() 
	{
		Renderer<Graphic> renderer = getRenderer();
		LayerLegendInfoCollection legend = null;
		// SimpleRenderer, UniqueValueRenderer and ClassBreaksRenderer produce a legend. Any other
		// renderer, or an exception while building one, leaves the legend null.
		if(renderer != null)
		{
			try {
				
				if(renderer instanceof SimpleRenderer)
				{
					legend = legendFromSimpleRenderer((SimpleRenderer)renderer);
				}
				else if(renderer instanceof UniqueValueRenderer)
				{
					legend = legendFromUniqueValueRenderer((UniqueValueRenderer)renderer);
				}
				else if (renderer instanceof ClassBreaksRenderer)
				{
					legend = legendFromClassBreaksRenderer((ClassBreaksRenderer)renderer);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else // Don't have a renderer - could be a subclass with its own symbol definition
		{
			try
			{
				// Without a renderer the legend is built from a null parser and an empty URL, and
				// any failure leaves it null.
				legend = LayerLegendInfoCollection.fromJson(null, "");
			}
			catch(Exception ex)
			{
				// do nothing
			}
		}		
		return legend;
	}
	
	private LayerLegendInfoCollection legendFromSimpleRenderer(SimpleRenderer renderer) throws IOException, Exception
	{
		ArrayList<LegendEntry> legendEntries = new ArrayList<GraphicsLayer.LegendEntry>();		
		// A simple renderer gives a single entry labelled "Default" whose values hold just the
		// Integer 0.
		LegendEntry renderEntry = new LegendEntry("Default",  renderer.getSymbol(null), getLegendImageGeometry(), new Object[] {new Integer(0)});	
		legendEntries.add(renderEntry);
		
		return generateLegendInfo(legendEntries);
	}
	
	private LayerLegendInfoCollection legendFromUniqueValueRenderer(UniqueValueRenderer renderer) throws IOException, Exception
	{
        ArrayList<LegendEntry> legendEntries = new ArrayList<GraphicsLayer.LegendEntry>();
        
        for (UniqueValueInfo uvInfo : renderer.getUniqueValues())
        {
        	// Each unique value keeps its label, its symbol and its value array.
        	LegendEntry renderEntry = new LegendEntry(uvInfo.getLabel(),  uvInfo.getSymbol(), getLegendImageGeometry(), uvInfo.getValue());	
       		legendEntries.add(renderEntry);
        }
        
		return generateLegendInfo(legendEntries);
	}	

	private LayerLegendInfoCollection legendFromClassBreaksRenderer(ClassBreaksRenderer renderer) throws IOException, Exception
	{
        ArrayList<LegendEntry> legendEntries = new ArrayList<GraphicsLayer.LegendEntry>();
        
        for(ClassBreakInfo breaksInfo : renderer.getClassBreaks())
        {
        	// Each class break is listed under its maximum value alone.
        	LegendEntry renderEntry = new LegendEntry(breaksInfo.getLabel(),  breaksInfo.getSymbol(), getLegendImageGeometry(), new Object[]{breaksInfo.getMaximum()});	
       		legendEntries.add(renderEntry);
        }
		
		return generateLegendInfo(legendEntries);
	}
    
	/**
	 * The type of the first graphic's geometry decides the sample shape for every legend entry.
	 */
	protected Geometry getLegendImageGeometry()
	{
		// Get first graphic geometry
		Geometry firstGeom = getGraphic(getGraphicIDs()[0]).getGeometry();
		return getLegendImageGeometryByType(firstGeom.getType());	 
	}
	
	protected Geometry getLegendImageGeometryByType(Geometry.Type geometryType)
	{
		Geometry imageGeometry = null;
		
    	switch(geometryType)
    	{
    	case POINT:
    	case MULTIPOINT:
    		// SYMBOL_IMAGE_SIZE is 32, so the sample point sits at the center, (16, 16).
    		Point newPoint = new Point(SYMBOL_IMAGE_SIZE / 2,  SYMBOL_IMAGE_SIZE / 2);
    		imageGeometry = newPoint;
    		break;
    	case LINE:
    	case POLYLINE:
    		Polyline newPolyline = new Polyline();
    		// The sample line runs horizontally across the middle, from (0, 16) to (32, 16).
    		newPolyline.startPath(0, SYMBOL_IMAGE_SIZE/2);
    		newPolyline.lineTo(SYMBOL_IMAGE_SIZE, SYMBOL_IMAGE_SIZE/2);
    		imageGeometry = newPolyline;
    		break;
    	case POLYGON:
    		Polygon newPolygon = new Polygon();
    		// The sample polygon is a square inset by a quarter of the frame, with corners (8, 8)
    		// and (24, 24).
    		newPolygon.startPath(SYMBOL_IMAGE_SIZE/4, SYMBOL_IMAGE_SIZE/4);
    		newPolygon.lineTo(SYMBOL_IMAGE_SIZE - SYMBOL_IMAGE_SIZE/4, SYMBOL_IMAGE_SIZE/4);
    		newPolygon.lineTo(SYMBOL_IMAGE_SIZE - SYMBOL_IMAGE_SIZE/4, SYMBOL_IMAGE_SIZE - SYMBOL_IMAGE_SIZE/4);
    		newPolygon.lineTo(SYMBOL_IMAGE_SIZE/4, SYMBOL_IMAGE_SIZE - SYMBOL_IMAGE_SIZE/4);
    		newPolygon.closeAllPaths();
    		imageGeometry = newPolygon;
    		break;
    	// Other geometry types give a null sample geometry.
    	default:
    		break;
    	}
    	
    	return imageGeometry;	 
	}
	
	/**
	 * Holds one legend row. The image is built lazily on first request and then reused.
	 */
	private class LegendEntry
	{
		String label;
		Object[] values;
		BufferedImage image;
		private Symbol symbol;
		private Geometry geometry;
		
		public LegendEntry(String label, Symbol symbol, Geometry geom, Object[] values)
		{
			this.label = label;
			this.symbol = symbol;
			this.geometry = geom; // used to create image;
			this.values = values;
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public BufferedImage getImage()
		{
			if(image == null)
			{
				// Picture marker symbols are drawn straight from their picture, scaled to 32 by
				// 32, without going through the map.
				if(symbol instanceof PictureMarkerSymbol)
				{
					image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
		                    .createCompatibleImage(SYMBOL_IMAGE_SIZE, SYMBOL_IMAGE_SIZE, Transparency.TRANSLUCENT);
					image.getGraphics().drawImage(((PictureMarkerSymbol)symbol).getPicture(), 0, 0,
							SYMBOL_IMAGE_SIZE, SYMBOL_IMAGE_SIZE, null);
				}
				else
				{
					// Other symbols are rendered by the map onto a fully transparent background
					// (alpha 0). That path needs the layer to be in a map.
					image = createSymbolImage(symbol, geometry, SYMBOL_IMAGE_SIZE, SYMBOL_IMAGE_SIZE, 
							new Color(255,255,255, 0));
				}
			}
			
			return image;
		}
		
		public Object[] getValues()
		{
			return values;
		}
	}
	
	public LayerLegendInfoCollection generateLegendInfo(ArrayList<LegendEntry> legendEntries) throws Exception, IOException
	{
		// Generator json string
        StringWriter buffer = new StringWriter();
        try
        {
        JsonGenerator generator = JsonUtils.createGenerator(buffer);
        
        generator.writeStartObject();
        	generator.writeArrayFieldStart("layers");
				generator.writeStartObject();
				// The JSON holds a single layer object with layerId -1, and all entries sit in its
				// "legend" array.
				generator.writeNumberField("layerId", -1);
				generator.writeStringField("layerName", this.getName());
				generator.writeStringField("LayerType", getLayerType());
				generator.writeNumberField("minScale", getMinScale());
				generator.writeNumberField("maxScale", getMaxScale());
				generator.writeArrayFieldStart("legend");
				
				// per graphics layer we have a single layer and single legend object
				
				// foreach entry write the json
				for(LegendEntry entry : legendEntries)
				{
					generator.writeStartObject();
					generator.writeStringField("label", entry.getLabel());
					generator.writeStringField("url", "");
					// write the image data - Write the image into the generator
					BufferedImage image = entry.getImage();
					// Each image is encoded as PNG bytes under "imageData". An entry without an
					// image omits this step.
					if (image != null) {
						// Write buffered image.
						ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
						ImageOutputStream imageOutputStream = ImageIO
								.createImageOutputStream(imageBuffer);
						ImageWriter imageWriter = ImageIO
								.getImageWritersByFormatName("png").next();
						try {
							imageWriter.setOutput(imageOutputStream);
							imageWriter.write(image);
						} finally {
							imageWriter.dispose();
							imageOutputStream.close();
						}
						imageBuffer.flush();
						
						// Write binary.
						JsonUtils.writeOptionalBinary(generator, "imageData",
								imageBuffer.toByteArray());
						
						// Close streams.
						imageBuffer.close();
					}
					
					// contentType is always written as image/png, even for an entry that has no
					// image.
					generator.writeStringField("contentType", "image/png");
					generator.writeArrayFieldStart("values");
					for(Object valueObj : entry.getValues())
					{
						// Values are written with writeObject, so their JSON form follows their
						// Java type, for example Integer 0 becomes 0.
						generator.writeObject(valueObj);
					}
					generator.writeEndArray();
					
					generator.writeEndObject();
					
				}
				generator.writeEndArray();
				generator.writeEndObject();
			generator.writeEndArray();
        generator.writeEndObject();
        
        generator.close();
        } 
        catch (IOException e) 
        {
			// Generation errors are only printed, and the buffer is parsed with whatever was
			// written.
			e.printStackTrace();
		}
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        
        // The layer URL is passed along with the generated JSON.
        return LayerLegendInfoCollection.fromJson(JsonUtils.createParser(buffer.toString()), this.getUrl());	
	}
	 
	protected String getLayerType()
	{
		return "Graphics Layer";
	}	
	
}
