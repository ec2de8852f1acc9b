/*
 * Builds a WmsService from a WMS capabilities document as a SAX content handler. startDocument
 * creates the service object, so it must run before any element event. startElement and endElement
 * keep a stack of open element names and a stack of open layers; events inside a Layer go to the
 * top WmsLayer, and service-level elements are handled here. characters routes text the same way,
 * and Format children are recorded through FormatSink and appendMessage. endDocument then chooses
 * a bounding box for the root layer and walks the layer tree, giving each layer a spatial
 * reference and envelope.
 */
package com.esri.core.internal.tasks.b;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.io.Serializable;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Functionality to parse a WMS GetCapabilities document and produce
 * a service description.
 * <p>
 * Example:<br/>
 * <code>
 * 		WmsService capabilities = null;<br/>
 * 		XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();<br/>
 * 		CapabilitiesHandler handler = new CapabilitiesHandler();<br/>
 * 		xmlReader.setContentHandler(handler);<br/>
 * 		InputSource source = new InputSource();<br/>
 * 		source.setCharacterStream(new InputStreamReader(inputStream, "UTF-8"));<br/>
 * 		xmlReader.parse(source);<br/>
 * 		capabilities = handler.getCapabilities();<br/>
 * 		<br/>
 *      if(capabilities!=null)<br/>
 *      {<br/>
 *      	//use the capabilities<br/>
 *      }<br/>
 * </code>
 */
public class CapabilitiesHandler extends ServiceExceptionParser {

	private static final long serialVersionUID = 1L;
    public static final String WMS_NAMESPACE="http://www.opengis.net/wms";   // string representing the WMS namespace
    public static final String XLINK_NAMESPACE="http://www.w3.org/1999/xlink";
    
    /**
     * The root layer of the WMS layer hierarchy.
     */
    private WmsLayer rootLayer=null;
    
    /**
     * The service description object that this parser fills in.
     */
    private WmsService capabilities=null;

    /**
     * Stack of open XML elements.
     */
    private Stack<String> elementNames=new Stack<String>();

    /**
     * Stack of layers that correspond to currently open Layer elements.
     * Bottom of the stack (the first element on it) represents the root layer of this service.
     * Layers at higher levels of the hierarchy are therefore deeper in the stack.
     */
    private Stack<WmsLayer> layerStack=new Stack<WmsLayer>();

    /**
     * A helper class to encapsulate a string of format codes.
     */
    class FormatSink implements Serializable{
		private static final long serialVersionUID = 1L;

		/**
		 * Forwards to the enclosing handler's appendMessage, which keeps a name only while a
		 * GetMap or Map element is open.
		 */
		public void addFormat(String formatName)
    	{
    		CapabilitiesHandler.this.appendMessage(formatName);
    	}
    }
    
    /**
     * Builds a list of supported formats from the inner XML of a Format element.
     */
    private FormatSink formatSink=null;
    
    /**
     * A method to retrieve the capabilities of the server after
     * the parser has finished running.
     * @return the capabilities found on the document or null
     */
    public WmsService getCapabilities()
    {
    	return capabilities;
    }

    /**
     * Implementation of the <code>DefaultHandler.startDocument()</code> method.
     * @throws SAXException
     */
	@Override
	public void startDocument() throws SAXException {
    	// A fresh service is created for each parse; startElement and endDocument dereference it
    	// afterwards.
    	capabilities=new WmsService();
    }
	
	/**
	 * Implementation of the <code>DefaultHandler.startElement()</code> method.
	 * 
	 * @param uri Namespace URI or the empty string if the element
     *        has no Namespace URI or if Namespace
     *        processing is not being performed.
	 * @param name The local name (without prefix), or the empty
     *                  string if Namespace processing is not being
     *                  performed.
	 * @param qName The qualified name (with prefix), or the
     *              empty string if qualified names are not available.
	 * @param attributes The attributes attached to the element. If 
     *                   there are no attributes, it shall be an
     *                   empty Attributes object.
	 */
	@Override
	public void startElement(String uri, String name, String qName, Attributes attributes) {
		// super runs first, so ServiceExceptionParser sees every element, including those the
		// namespace check below ignores.
		super.startElement(uri, name, qName, attributes);
        // Elements outside the accepted namespaces are never pushed, and endElement skips them by
        // the same test, which keeps the name stack balanced.
        if (!isWmsNamespace(uri)) return;
		String clean=elementName(uri,name,qName);
		
		//keep track of the element name
		//we will need it in characters()
		elementNames.push(clean);

		//if we're about to encounter a new Layer element, we'll instantiate a new
		//layer object and push it onto the stack
		if("Layer".equals(clean)){
			WmsLayer layer=new WmsLayer();

			//if we're deeper than level 0 (this is the root layer), then we're
			//nested into a Layer context, which means this layer is a child of the
			//layer on top of the stack
			if(!layerStack.isEmpty()){
				// The enclosing open layer becomes the parent, building the tree from nesting in
				// the document.
				layerStack.lastElement().addChildLayer(layer);
			}

			//push the layer's node onto the stack of layers, so that when the
			//associated Layer element is closed, we'll know which layer to close
			layerStack.push(layer);

			// Both root references are set only by the first Layer opened. A later Layer opened
			// after the first has closed is pushed but attached to no parent.
			if(rootLayer==null){
				rootLayer=layer;
			}
			if(capabilities.getRootLayer()==null){
				capabilities.setRootLayer(layer);
			}
		}else if(!layerStack.isEmpty()){
			//we're within a Layer context, so the way we're going to process the
			//information we extract from the XML is going to be different
			//we'll delegate to the layer on top of the stack and let it
			//process the information we saw in the document

			//tell the top layer about the element we just opened
			layerStack.lastElement().openElement(clean,attributes);
		}else if("WMS_Capabilities".equals(clean)){
			// Either root element name records its version attribute, which later drives
			// axis-order decisions.
			recordCodeAttribute(attributes);
		}else if("WMT_MS_Capabilities".equals(clean)){
			recordCodeAttribute(attributes);
		}else if("OnlineResource".equals(clean)){
			// For an OnlineResource, the href is stored only while GetMap or Map is open.
			readGetMapHref(attributes);
		}else if("Get".equals(clean)){
			readGetMapOnlineResource(attributes);
		}else if("Format".equals(clean)){
			//start a new message
			formatSink=new FormatSink();
		}else if(formatSink!=null){
			//send the format code to the appendMessage
			formatSink.addFormat(clean);
		}
    }
	
	/**
	 * Implementation of the <code>DefaultHandler.endDocument()</code> method.
	 * @throws SAXException
	 */
	@Override
	public void endDocument() throws SAXException {
    	
		// Reads the root set by the first Layer element. The root's CRS list drives the search,
		// and cascade is true, so a root with no box of its own takes one from its first child
		// that has one.
		WmsLayer rootLayer = capabilities.getRootLayer();
		if (rootLayer == null) return;
		WmsCrs latLonBoundingBox = findLayerExtent(rootLayer.getCrsList(), rootLayer, true,capabilities.getVersion());
		capabilities.setBoundingBox(latLonBoundingBox);
		// Runs after the service box is set, once the whole tree has been built.
		assignLayerSpatialReferences(rootLayer);		
    }
	
	/**
	 * Walks the whole tree depth-first with an explicit stack, matching each layer's boxes against
	 * the root's CRS list without cascading. It does nothing when the root lists no CRS.
	 */
	private void assignLayerSpatialReferences(WmsLayer rootLayer) {
		if (rootLayer == null || rootLayer.getCrsList() == null || rootLayer.getCrsList().size() == 0) {
			return;
		}
		Stack<WmsLayer> layerStack = new Stack<WmsLayer>();
		layerStack.push(rootLayer);
		
		WmsCrs bb = null;
		
		WmsLayer layer = null;
		
		while (!layerStack.isEmpty()) {
			layer = layerStack.pop();
			// The root's CRS list is used for every layer; a child's own CRS list is never
			// consulted.
			bb = findLayerExtent(rootLayer.getCrsList(), layer, false,capabilities.getVersion());
			
			if (bb != null) {
				String sEPSG = bb.getSrs();
				if (sEPSG != null) {
					// A result of -1 leaves the spatial reference unset, but the envelope below is
					// still stored.
					int epsgCode = WmsCrs.parseEpsgCode(sEPSG);
					if (epsgCode != -1) {
						layer.setSpatialReference(SpatialReference.create(epsgCode));
					}
					// When WmsCrs reports lat-lon axis order for this version and code, the
					// envelope's axes are swapped before storing.
					if (WmsCrs.isLatLonAxisOrder(capabilities.getVersion(), sEPSG)) {
						layer.setEnvelope(WmsCrs.flipEnvelope(bb.getEnvelope()));
					} else {
						layer.setEnvelope(bb.getEnvelope());
					}
				}
			}
			
			if (layer.getChildLayers() != null && layer.getChildLayers().size() > 0) {
				// Children are pushed and popped in reverse order; each layer is handled
				// independently, so the order does not change the result.
				for (WmsLayer wMapLayer : layer.getChildLayers()) {
					layerStack.push(wMapLayer);
				}
			}
		}
	}

	/**
	 * Finds a bounding box envelope that matches one of the CRSs from a list of compatible projections. Will search through children if needed.
	 * @param list the list of compatible projections
	 * @param layer the layer to search through
	 * @param cascade should children be searched
	 * @param version the version of the WMS specification used
	 * @return a CRS box or null if not found
	 */
	WmsCrs findLayerExtent(List<String> list, WmsLayer layer, boolean cascade,String version) {
		// Read before the list check, so layer must be non-null even when the list is empty.
		List<WmsCrs> bbs = layer.getBoundingBoxes();
		if (list == null || list.size() <= 0) return null;
		if (list.contains(WmsCrs.EPSG_102100) || list.contains(WmsCrs.EPSG_3857)) {
			if (bbs != null && bbs.size() > 0) {
				for (WmsCrs bb : bbs) {
					if (bb.getSrs().equals(WmsCrs.EPSG_102100) || bb.getSrs().equals(WmsCrs.EPSG_3857)) {
						return bb;
					}
				}
				// When no box uses a matching code, the first box is still returned, so its SRS
				// may not be in the list.
				return bbs.get(0);
			} else if (layer.getGeoBox() != null) {
				WmsCrs geoBox = new WmsCrs();
				// The label prefers EPSG_102100 when the list holds it, but the envelope is
				// projected to 102100 in either case.
				geoBox.setSrs(list.contains(WmsCrs.EPSG_102100) ? WmsCrs.EPSG_102100 : WmsCrs.EPSG_3857); // use correct epsg code. different servers use different ones
				Envelope env = (Envelope)GeometryEngine.project(layer.getGeoBox().getEnvelope(), SpatialReference.create(4326), SpatialReference.create(102100));
				geoBox.setEnvelope(env);
				return geoBox;
			} else if (layer.getLatLonBox() != null) {
				WmsCrs latLonBox = new WmsCrs();
				latLonBox.setSrs(list.contains(WmsCrs.EPSG_102100) ? WmsCrs.EPSG_102100 : WmsCrs.EPSG_3857);
				Envelope env = (Envelope)GeometryEngine.project(layer.getLatLonBox().getEnvelope(), SpatialReference.create(4326), SpatialReference.create(102100));
				latLonBox.setEnvelope(env);
				return latLonBox;
			} else if (cascade) {
				if (layer.getChildLayers() != null && layer.getChildLayers().size() > 0) {
					for (int i = 0; i < layer.getChildLayers().size(); i++) {
						// Children are searched in document order, depth first, and the first
						// non-null result wins.
						WmsCrs crs = findLayerExtent(list, layer.getChildLayers().get(i), true,version);
						if (crs != null) return crs;
					}
					return null;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			if (bbs != null && bbs.size() > 0) {
				// In this branch, the first bounding box is taken whatever its SRS.
				return bbs.get(0);
			} else if (layer.getGeoBox() != null) {
				if (list.contains(WmsCrs.CRS_84) || list.contains(WmsCrs.EPSG_4326)) {
					WmsCrs geoBox = new WmsCrs();
					geoBox.setSrs(list.contains(WmsCrs.CRS_84) ? WmsCrs.CRS_84 : WmsCrs.EPSG_4326); // use correct epsg code. different servers use different ones
					//WMS 1.3.0 has changed the axis order to north east, although it's lat lon in older specs (even default)
					geoBox.setEnvelope(list.contains(WmsCrs.CRS_84)?layer.getGeoBox().getEnvelope():version.equals("1.3.0")?WmsCrs.flipEnvelope(layer.getGeoBox().getEnvelope()):layer.getGeoBox().getEnvelope());
					return geoBox;
				} else return null;
			} else if (layer.getLatLonBox() != null) {
				if (list.contains(WmsCrs.CRS_84) || list.contains(WmsCrs.EPSG_4326)) {
					WmsCrs latLonBox = new WmsCrs();
					latLonBox.setSrs(list.contains(WmsCrs.CRS_84) ? WmsCrs.CRS_84 : WmsCrs.EPSG_4326);
					//WMS 1.3.0 has changed the axis order to north east, although it's lat lon in older specs (even default)
					latLonBox.setEnvelope(list.contains(WmsCrs.CRS_84)?layer.getLatLonBox().getEnvelope():version.equals("1.3.0")?WmsCrs.flipEnvelope(layer.getLatLonBox().getEnvelope()):layer.getLatLonBox().getEnvelope());
					return latLonBox;
				} else return null;
			} else if (cascade) {
				if (layer.getChildLayers() != null && layer.getChildLayers().size() > 0) {
					for (int i = 0; i < layer.getChildLayers().size(); i++) {
						WmsCrs crs = findLayerExtent(list, layer.getChildLayers().get(i), true,version);
						if (crs != null) return crs;
					}
					return null;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Implementation of the <code>DefaultHandler.endElement()</code> method.
	 * 
	 * @param uri the namespace (if present)
	 * @param name the name of the element
	 * @param qName the name and namespace of the element
	 */
	@Override
	public void endElement(String uri, String name, String qName) {
		// super runs first so the exception parser also sees every closing tag.
		super.endElement(uri, name, qName);
        if (!isWmsNamespace(uri)) return;

		//inspect the top of the element stack to find out what kind of element is being closed
    	String closed=elementNames.pop();

    	//Remember, we only push Layer elements onto the layer stack.  If we have
    	//just closed a layer element, we must pop the top-most layer off the
    	//stack.
    	//If we have not just closed a Layer, this is a property of a layer, so
    	//we should just pass the close element onto the layer class
		if("Layer".equals(closed)){
			// Closing a Layer pops it, so the parent becomes the target for the following events.
			layerStack.pop();
		}else if(!layerStack.isEmpty()){
			// Any other element closed inside a layer is handed to the top layer, mirroring
			// openElement.
			layerStack.lastElement().closeElement(closed);
		}else if("Format".equals(closed)){
			//this Format is closed
			formatSink=null;
		}
    }

	/**
	 * Implementation of the <code>DefaultHandler.characters()</code> method.
	 * 
	 * @param ch the array of characters
	 * @param start the offset into the character array to start from
	 * @param length the offset from start to return characters
	 */
	@Override
	public void characters(char[] ch,int start,int length) {
		super.characters(ch,start,length);
		// The trimmed copy is used only at service level; layers receive the raw, untrimmed
		// characters.
		String text=new String(ch,start,length).trim();

		//if there is a layer context, delegate
		if(layerStack.isEmpty()){
			//no layer context, so this must be some other kind of context
			if(!elementNames.isEmpty()){
				// Text is routed by the innermost open element name. SAX may deliver one text node
				// in several calls, and each call is handled on its own.
				String parent=elementNames.lastElement();

				if(parent.equals("Format")){
					appendMessage(text);
				}else if(parent.equals("Name")){
					addServiceName(text);
				}else if(parent.equals("Title")){
					addServiceTitle(text);
				}else if(parent.equals("Abstract")){
					addServiceAbstract(text);
				}
			}
		}else{
			//layer context, so delegate to current layer
			layerStack.lastElement().appendText(ch,start,length);
		}
    }

	/**
	 * A function to check if a namespace is part of the WMS specification.
	 * 
	 * @param URI the namespace to check
	 * 
	 * @return True if and only if the namespace is part of WMS
	 */
    private boolean isWmsNamespace(String URI){
    	// An empty namespace is accepted so documents without namespaces are still read, and XLink
    	// elements are accepted as well.
    	return WMS_NAMESPACE.equals(URI) || "".equals(URI) || XLINK_NAMESPACE.equals(URI);
    }
    
    /**
     * A helper method to append a image format.
     * @param text the new image format name to append.
     */
    void appendMessage(String text){
		// Null or empty text is ignored, and text is kept as a keyword only while GetMap or Map is
		// on the element stack.
		if(text!=null && text.length()>0){
			if(elementNames.contains("GetMap") || elementNames.contains("Map")){
				//add information to the map capabilities
				capabilities.addKeyword(text);
			}
		}
    }
    
    /**
     * A helper method to append a service name.
     * @param text the new value to add to the title
     */
    private void addServiceName(String text){
		// Name text inside an open Service element is stored through setName.
		if(text!=null && text.length()>0 && elementNames.contains("Service")){
			capabilities.setName(text);
		}
    }
    
    /**
     * A helper method to append the service title.
     * @param text the value to add to the title
     */
    private void addServiceTitle(String text){
		// Title text inside an open Service element is stored through setTitle.
		if(text!=null && text.length()>0 && elementNames.contains("Service")){
			capabilities.setTitle(text);
		}
    }
    
    /**
     * A helper method to append the service abstract.
     * @param text the value of the abstract
     */
    private void addServiceAbstract(String text){
		// Abstract text inside an open Service element is stored through setDescription.
		if(text!=null && text.length()>0 && elementNames.contains("Service")){
			capabilities.setDescription(text);
		}
    }
    
    /**
     * A helper method to read the version code for the service description.
     * @param atts the attributes of the first element.
     */
    private void recordCodeAttribute(Attributes atts){
		// Both attributes are read, but only output[0], the version, is used, and only when it is
		// not blank.
		String[] output=getAttributeValues(atts,"version","updateSequence");
		if(output[0]!=null){
			if(output[0].trim().length()>0){
				capabilities.setVersion(output[0]);
			}
		}
    }
    
    /**
     * A helper method to retrieve the href from the GetMap element.
     * @param atts the attributes of the getMap element.
     */
    private void readGetMapHref(Attributes atts){
    	// The href is looked up by its name alone and stored through setName only while GetMap or
    	// Map is open.
    	String text = getAttributeValue(atts, "href");
		if(text!=null){
			String uri=text.trim();
			if(uri.length()>0){
				if(elementNames.contains("GetMap") || elementNames.contains("Map")){
					capabilities.setName(uri);
				}
			}
		}
    }
    
    /**
     * A helper method to retrieve the onlineResource from the GetMap/Get element.
     * @param atts the attributes of the get element.
     */
    private void readGetMapOnlineResource(Attributes atts){
    	// Same rule as readGetMapHref, reading the onlineResource attribute instead.
    	String text = getAttributeValue(atts, "onlineResource");
		if(text!=null){
			String uri=text.trim();
			if(uri.length()>0){
				if(elementNames.contains("GetMap") || elementNames.contains("Map")){
					capabilities.setName(uri);
				}
			}
		}
    }

	/**
	 * Set by the same first Layer element as the service's root layer.
	 */
	public WmsLayer getRootLayer()
	{
		return rootLayer;
	}
}
