/*
 * Describes one layer: its identity, parent and sublayers, scale range, drawing info, fields,
 * feature types, templates, relationships, editing flags and Z/M settings. fromJson fills an
 * instance from a Jackson JSON object, either a new one or one the caller passes in. It then
 * rewrites the display, global id, type id and object id field names to the exact casing found in
 * the fields list. Fields and feature types live in insertion-ordered maps, so getFields and
 * getFeatureTypes return them in JSON order. The URL, renderer, extent and a few other values are
 * set only through the constructor or setters.
 */
package com.esri.core.internal.value;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * This class represents a layer.
 *  
 */
public class LayerInfo2 implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * fromJson never assigns this; it comes from the constructor or setUrl.
	 */
	String url;
	
	int id;

	String name;

	boolean defaultVisibility;

	/**
	 * Stays -1 when the JSON has no parentLayerId key.
	 */
	int parentLayerId = -1;

	/**
	 * Left as it was unless the JSON value is an array; an empty array gives an empty list.
	 */
	List<Integer> subLayerIds;

	MapGeometry extent;

	/**
	 * Both scales stay 0 when the JSON omits them.
	 */
	double minScale = 0;

	double maxScale = 0;

	/**
	 * fromJson never fills this; parsed drawing information goes into drawingInfo instead, and
	 * this is set only by setRenderer.
	 */
	Renderer<?> renderer = null;

	String displayField;

	DrawingInfo drawingInfo;

	String geometryType;
	
	SpatialReference spatialReference;

	/**
	 * Set either from the objectIdField key or from the name of a field whose type code is 80,
	 * whichever appears later in the JSON.
	 */
	String objectIdField;

	String globalIdField;

	String typeIdField;

	boolean hasAttachments;

	/**
	 * Keyed by lower-cased field name, while the Field values keep their original names. A fields
	 * key in the JSON replaces this whole map rather than merging into it.
	 */
	LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();

	/**
	 * Keyed by FeatureType id. A types key replaces the map, while addFeatureTypes adds to or
	 * overwrites entries in the current one.
	 */
	LinkedHashMap<String, FeatureType> featureTypes = new LinkedHashMap<String, FeatureType>();

	String definitionExpression;

	List<FeatureTemplate> templates;
	
	List<LayerRelationship> relationships;
	
	String type;
	
	String capabilities;
	
	/**
	 * Defaults to true, so a layer whose JSON lacks the key reports true from
	 * isAllowGeometryUpdates.
	 */
	boolean allowGeometryUpdates = true;

	boolean dataVersioned;
	
	TimeInfo timeInfo;
	
	EditFieldsInfo editFieldsInfo;

	boolean supportsRollbackOnFailureParameter;
	
	boolean supportsStatistics;

    boolean supportsAdvancedQueries;
	
	OwnershipBasedAccessControlForFeatures ownershipAccessControl;
	
	/**
	 * These four default to false, 0.0, false and false when the JSON leaves them out.
	 */
	boolean enableZDefaults = false;
	double zDefault = 0.0;
	boolean hasZ = false;
	boolean hasM = false;

	String sourceName;

	String layerKind;
	
	
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public LayerInfo2(){
		super();
	}
	
	/**
	 * A url given here survives fromJson when this instance is passed as layerInfo, since parsing
	 * never touches url.
	 */
	public LayerInfo2(String url) {
		super();
		this.url = url;
	}
	
	public String getCapabilities() {
		return capabilities;
	}
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}
	public static LayerInfo2 fromJson(JsonParser jsonParser) throws Exception {
		return fromJson(jsonParser,null);
	}
	
	/**
	 * Requires the parser on the layer's START_OBJECT, as checked by JsonUtils.isStartObject, and
	 * returns null otherwise. When layerInfo is non-null it is filled in place and returned. Keys
	 * present in the JSON overwrite its values, and absent keys keep what it already held. The
	 * loop ends with the parser on the layer's END_OBJECT, which lets a caller go on reading the
	 * enclosing document.
	 */
	public static LayerInfo2 fromJson(JsonParser jsonParser, LayerInfo2 layerInfo) throws Exception {
		if(!JsonUtils.isStartObject(jsonParser)){
            return null;
		}

		// Collects only the fields read in this call. It becomes the layer's fields map and is the
		// only source consulted when names are normalised after the loop.
		LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<String, Field>();
		
        LayerInfo2 layersInfo = layerInfo == null ? new LayerInfo2() : layerInfo;

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jsonParser.getCurrentName();

			// Moves from the key to its value; every branch below expects the parser on the value
			// token.
			jsonParser.nextToken();

			if ("id".equals(fieldName)) {
				layersInfo.id = jsonParser.getIntValue();
			} else if ("type".equals(fieldName)) {
				layersInfo.type = jsonParser.getText();
			} else if ("name".equals(fieldName)) {
				layersInfo.name = jsonParser.getText();
			} else if ("definitionExpression".equals(fieldName)) {
				layersInfo.definitionExpression = jsonParser.getText();
			} else if ("defaultVisibility".equals(fieldName)) {
				layersInfo.defaultVisibility = jsonParser.getBooleanValue();
			} else if ("parentLayerId".equals(fieldName)) {
				layersInfo.parentLayerId = jsonParser.getIntValue();
			} else if ("capabilities".equals(fieldName)) {
				layersInfo.capabilities = jsonParser.getText();
			} else if ("subLayerIds".equals(fieldName)) {
				// Only an array is read, and each element is taken as an integer token.
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					layersInfo.subLayerIds = new ArrayList<Integer>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						layersInfo.subLayerIds.add(jsonParser.getIntValue());
					}
				}

			} else if ("extent".equals(fieldName)) {
				layersInfo.extent = JsonUtils.readMapGeometry(jsonParser);
			} else if ("minScale".equals(fieldName)) {
				layersInfo.minScale = jsonParser.getDoubleValue();
			} else if ("maxScale".equals(fieldName)) {
				layersInfo.maxScale = jsonParser.getDoubleValue();
			} else if ("displayField".equals(fieldName)) {
				layersInfo.displayField = jsonParser.getText();
			} else if ("drawingInfo".equals(fieldName)) {
				layersInfo.drawingInfo = DrawingInfo.fromJson(jsonParser);
			} else if ("geometryType".equals(fieldName)) {
				layersInfo.geometryType = jsonParser.getText();
			} else if ("objectIdField".equals(fieldName)) {
				layersInfo.objectIdField = jsonParser.getText();
			} else if ("globalIdField".equals(fieldName)) {
				layersInfo.globalIdField = jsonParser.getText();
			} else if ("typeIdField".equals(fieldName)) {
				layersInfo.typeIdField = jsonParser.getText();
			} else if ("allowGeometryUpdates".equals(fieldName)) {
				layersInfo.allowGeometryUpdates = jsonParser.getBooleanValue();
			} else if ("dataVersioned".equals(fieldName)) {
				layersInfo.dataVersioned = jsonParser.getBooleanValue();
			} else if ("supportsRollbackOnFailureParameter".equals(fieldName)) {
				layersInfo.supportsRollbackOnFailureParameter = jsonParser.getBooleanValue();
			} else if ("supportsStatistics".equals(fieldName)) {
				layersInfo.supportsStatistics = jsonParser.getBooleanValue();
			} else if ("supportsAdvancedQueries".equals(fieldName)) {
                layersInfo.supportsAdvancedQueries = jsonParser.getBooleanValue();
            } else if ("hasAttachments".equals(fieldName)) {
				layersInfo.hasAttachments = jsonParser.getBooleanValue();
			} else if ("fields".equals(fieldName)) {
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
					    // The loop needs Field.fromJson to leave the parser on the element's
					    // closing token. The next nextToken then lands on the following element or
					    // on END_ARRAY.
					    Field field = Field.fromJson(jsonParser);
					    
					    // 80 is the object id field type
					    if (Field.esriFieldTypeOID == field.getFieldType())
					    {
					        layersInfo.objectIdField = field.getName();
					    }

				        // Lower-cased keys let the lookups after the loop match names regardless
				        // of case. Two fields whose names differ only in case share one key, and
				        // the later one wins. A field with a null name throws NullPointerException
				        // here.
				        fieldMap.put(field.getName().toLowerCase(), field);
					}
				}
				// Assigned even when the array was empty or the value was not an array, so any
				// fields key replaces the earlier map.
				layersInfo.fields = fieldMap;
				if (!fieldMap.isEmpty()) {
				}
			} else if ("types".equals(fieldName)) {
			    // The map is replaced before the value's type is checked, so a types key whose
			    // value is not an array still clears any existing feature types.
			    layersInfo.featureTypes = new LinkedHashMap<String, FeatureType>();
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						// Types are keyed by getId, so a duplicate id keeps the last type read.
						FeatureType type = FeatureType.fromJson(jsonParser);
						layersInfo.featureTypes.put(type.getId(), type);
					}
				}
			} else if ("templates".equals(fieldName)) {
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					layersInfo.templates = new ArrayList<FeatureTemplate>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						layersInfo.templates.add(FeatureTemplate
								.fromJson(jsonParser));
					}
				}
			} else if ("editFieldsInfo".equals(fieldName)) {
				layersInfo.editFieldsInfo = EditFieldsInfo.fromJson(jsonParser);
			} else if ("ownershipBasedAccessControlForFeatures".equals(fieldName)){
			    layersInfo.ownershipAccessControl = OwnershipBasedAccessControlForFeatures.fromJson(jsonParser);
			}	else if ("relationships".equals(fieldName)) {
				JsonToken token = jsonParser.getCurrentToken();
				if (token == JsonToken.START_ARRAY) {
					layersInfo.relationships = new ArrayList<LayerRelationship>();
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						layersInfo.relationships.add(LayerRelationship
								.fromJson(jsonParser));
					}
				}
			} else if ("timeInfo".equals(fieldName)) {
				layersInfo.timeInfo = TimeInfo.fromJson(jsonParser);
			} else if ("zDefault".equals(fieldName)) {
				layersInfo.zDefault = jsonParser.getDoubleValue();
			} else if ("enableZDefaults".equals(fieldName)) {
				layersInfo.enableZDefaults = jsonParser.getBooleanValue();
			} else if ("hasZ".equals(fieldName)) {
				layersInfo.hasZ = jsonParser.getBooleanValue();
			} else if ("hasM".equals(fieldName)) {
				layersInfo.hasM = jsonParser.getBooleanValue();
			}else {
				// skipChildren moves past a nested object or array and leaves a scalar as it is.
				// In both cases the parser ends on the value's last token, ready for the next key.
				jsonParser.skipChildren();
			}
		}
		
        // Rewrites each field-name reference to the casing used in the fields list. For example, a
        // displayField of NAME becomes Name when the list holds a field named Name. References
        // with no matching field stay as read. Nothing changes when this call read no fields, even
        // if a passed-in layerInfo already had some.
        if (!fieldMap.isEmpty()) 
        {
            if (layersInfo.displayField != null)
            {
                Field actualField = fieldMap.get(layersInfo.displayField.toLowerCase());

                if (actualField != null)
                {
                    layersInfo.displayField = actualField.getName();
                }
            }

            if (layersInfo.globalIdField != null)
            {
                Field actualField = fieldMap.get(layersInfo.globalIdField.toLowerCase());

                if (actualField != null)
                {
                    layersInfo.globalIdField = actualField.getName();
                }
            }

            if (layersInfo.typeIdField != null)
            {
                Field actualField = fieldMap.get(layersInfo.typeIdField.toLowerCase());

                if (actualField != null)
                {
                    layersInfo.typeIdField = actualField.getName();
                }
            }
            
            // An object id name taken from a type-80 field already has the exact casing. This
            // lookup therefore changes it only when it came from the objectIdField key.
            if (layersInfo.objectIdField != null)
            {
                Field actualField = fieldMap.get(layersInfo.objectIdField.toLowerCase());
                
                if (actualField != null)
                {
                    layersInfo.objectIdField = actualField.getName();
                }
            }
        }

		return layersInfo;
	}

	public String getDisplayField() {
		return displayField;
	}

	public MapGeometry getExtent() {
		return this.extent;
	}

	public void setExtent(MapGeometry extent) {
		this.extent = extent;
	}

	public boolean isAllowGeometryUpdates() {
		return this.allowGeometryUpdates;
	}

	public boolean isDataVersioned() {
		return this.dataVersioned;
	}

	public boolean isSupportsRollbackOnFailureParameter() {
		return this.supportsRollbackOnFailureParameter;
	}
	
	public boolean isSupportsStatistics() {
		return this.supportsStatistics;
	}

	public boolean isSupportsAdvancedQueries() {
        return this.supportsAdvancedQueries;
    }

	/**
	 * Returns a new array in the order the fields appeared in the JSON; changing the array does
	 * not change the layer.
	 */
	public Field[] getFields(){
		return this.fields.values().toArray(new Field[this.fields.values().size()]);
	}
	
	/**
	 * The map is keyed by lower-cased name, and the argument is lower-cased before the lookup, so
	 * getField("objectid") and getField("OBJECTID") both find a field named OBJECTID.
	 */
	public Field getField(String fieldName){
	    return fieldName == null ? null : this.fields.get(fieldName.toLowerCase());
	}

	/**
	 * Converts the stored name through JsonUtils.geometryTypeFromName on every call.
	 */
	public Geometry.Type getGeometryType(){
		return JsonUtils.geometryTypeFromName(geometryType);
	}

	public String getGlobalIdField() {
		return globalIdField;
	}

	public List<FeatureTemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(List<FeatureTemplate> templates) {
		this.templates = templates;
	}

	/**
	 * Returns a new array in insertion order; the zero-length argument lets toArray allocate one
	 * of the right size.
	 */
	public FeatureType []getFeatureTypes() {
	    return this.featureTypes.values().toArray(new FeatureType[0]);
	}
	
	public FeatureType getFeatureType(String typeId){
	    // Returns null both when there are no types and when typeId matches none.
	    return this.featureTypes.isEmpty() ? null : this.featureTypes.get(typeId);
	}
	
	/**
	 * Each type replaces any entry with the same id. A null array or null element throws
	 * NullPointerException.
	 */
	public void addFeatureTypes(FeatureType []types){
	    for(FeatureType featureType : types){
	        this.featureTypes.put(featureType.getId(), featureType);
	    }
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}
	
	public String getObjectIdField() {
		return objectIdField;
	}

	public int getParentLayerId() {
		return parentLayerId;
	}

	public Renderer<?> getRenderer() {
		return renderer;
	}

	public List<Integer> getSubLayerIds() {
		return subLayerIds;
	}
	
	public boolean isHasZ() {
		return hasZ;
	}

	public boolean isHasM() {
		return hasM;
	}
	
	public double getZDefault() {
		return zDefault;
	}
	
	public boolean isEnableZDefaults() {
		return enableZDefaults;
	}
	
	public String getTypeIdField() {
		return typeIdField;
	}
	
	public String getUrl() {
		return url;
	}
	public List<LayerRelationship> getRelationships() {
		return relationships;
	}
	
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}
	
	public boolean isDefaultVisibility() {
		return defaultVisibility;
	}
	
	public boolean isHasAttachments() {
		return hasAttachments;
	}
	
	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

    public void setDrawingInfo(DrawingInfo drawingInfo) 
    {
        this.drawingInfo = drawingInfo;
    }

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * fields and featureTypes are printed as the literal text null whatever they hold. The other
	 * values are appended directly, with line breaks before several groups.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Layers [id=")
				.append(id)
				.append(", name=")
				.append(name)
				.append(", defaultVisibility=")
				.append(defaultVisibility)
				.append(", parentLayerId=")
				.append(parentLayerId)
				.append(", \n subLayerIds=")
				.append(subLayerIds)
				.append(",\n geometryType=")
				.append(geometryType)
		        .append(",\n fields=null")
				.append(",\n objectIdField=")
				.append(objectIdField)
				.append(", globalIdField=")
				.append(globalIdField)
				.append(", typeIdField=")
				.append(typeIdField)
				.append(",\n featureTypes=null")
				.append(",\n hasAttachments=")
				.append(hasAttachments)
				.append(",\n definitionExpression=")
				.append(definitionExpression)
				.append("]");
		return builder.toString();
	}
	
	

	/**
	 * Uses the 31-multiplier scheme over the same fields that equals compares: null objects add 0,
	 * booleans add 1231 or 1237, and doubles are folded from their 64-bit patterns. The two maps
	 * contribute map hashes, which do not depend on entry order.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((capabilities == null) ? 0 : capabilities.hashCode());
		result = prime * result + (defaultVisibility ? 1231 : 1237);
		result = prime
				* result
				+ ((definitionExpression == null) ? 0 : definitionExpression
						.hashCode());
		result = prime * result
				+ ((displayField == null) ? 0 : displayField.hashCode());
		result = prime * result
				+ ((drawingInfo == null) ? 0 : drawingInfo.hashCode());
		result = prime * result + ((extent == null) ? 0 : extent.hashCode());
		result = prime * result
				+ ((featureTypes == null) ? 0 : featureTypes.hashCode());
		result = prime * result + ((fields == null) ? 0 : fields.hashCode());
		result = prime * result
				+ ((geometryType == null) ? 0 : geometryType.hashCode());
		result = prime * result
				+ ((globalIdField == null) ? 0 : globalIdField.hashCode());
		result = prime * result + (hasAttachments ? 1231 : 1237);
		result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
		result = prime * result + (dataVersioned ? 1231 : 1237);
		result = prime * result + (supportsAdvancedQueries ? 1231 : 1237);
		result = prime * result + (supportsRollbackOnFailureParameter ? 1231 : 1237);
		result = prime * result + (supportsStatistics ? 1231 : 1237);
		result = prime * result + id;
		long temp;
		temp = Double.doubleToLongBits(maxScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minScale);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((objectIdField == null) ? 0 : objectIdField.hashCode());
		result = prime * result + parentLayerId;
		result = prime * result
				+ ((renderer == null) ? 0 : renderer.hashCode());
		result = prime
				* result
				+ ((spatialReference == null) ? 0 : spatialReference.hashCode());
		result = prime * result
				+ ((subLayerIds == null) ? 0 : subLayerIds.hashCode());
		result = prime * result
				+ ((templates == null) ? 0 : templates.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result
				+ ((typeIdField == null) ? 0 : typeIdField.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((timeInfo == null) ? 0 : timeInfo.hashCode());
		return result;
	}
	/**
	 * Requires exactly the same class. It skips relationships, editFieldsInfo,
	 * ownershipAccessControl and the four Z/M settings, as hashCode does, so layers differing only
	 * in those compare equal. Doubles are compared by bit pattern, making NaN equal NaN and 0.0
	 * differ from -0.0. Map comparisons ignore entry order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LayerInfo2 other = (LayerInfo2) obj;
		if (capabilities == null) {
			if (other.capabilities != null)
				return false;
		} else if (!capabilities.equals(other.capabilities))
			return false;
		if (defaultVisibility != other.defaultVisibility)
			return false;
		if (allowGeometryUpdates != other.allowGeometryUpdates)
			return false;
		if (dataVersioned != other.dataVersioned)
			return false;
		if (supportsAdvancedQueries != other.supportsAdvancedQueries)
			return false;
		if (supportsRollbackOnFailureParameter != other.supportsRollbackOnFailureParameter)
			return false;
		if (supportsStatistics != other.supportsStatistics )
			return false;
		if (definitionExpression == null) {
			if (other.definitionExpression != null)
				return false;
		} else if (!definitionExpression.equals(other.definitionExpression))
			return false;
		if (displayField == null) {
			if (other.displayField != null)
				return false;
		} else if (!displayField.equals(other.displayField))
			return false;
		if (drawingInfo == null) {
			if (other.drawingInfo != null)
				return false;
		} else if (!drawingInfo.equals(other.drawingInfo))
			return false;
		if (extent == null) {
			if (other.extent != null)
				return false;
		} else if (!extent.equals(other.extent))
			return false;
		if (featureTypes == null) {
			if (other.featureTypes != null)
				return false;
		} else if (!featureTypes.equals(other.featureTypes))
			return false;
		if (fields == null) {
			if (other.fields != null)
				return false;
		} else if (!fields.equals(other.fields))
			return false;
		if (geometryType == null) {
			if (other.geometryType != null)
				return false;
		} else if (!geometryType.equals(other.geometryType))
			return false;
		if (globalIdField == null) {
			if (other.globalIdField != null)
				return false;
		} else if (!globalIdField.equals(other.globalIdField))
			return false;
		if (hasAttachments != other.hasAttachments)
			return false;
		if (id != other.id)
			return false;
		if (Double.doubleToLongBits(maxScale) != Double
				.doubleToLongBits(other.maxScale))
			return false;
		if (Double.doubleToLongBits(minScale) != Double
				.doubleToLongBits(other.minScale))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (objectIdField == null) {
			if (other.objectIdField != null)
				return false;
		} else if (!objectIdField.equals(other.objectIdField))
			return false;
		if (parentLayerId != other.parentLayerId)
			return false;
		if (renderer == null) {
			if (other.renderer != null)
				return false;
		} else if (!renderer.equals(other.renderer))
			return false;
		if (spatialReference == null) {
			if (other.spatialReference != null)
				return false;
		} else if (!spatialReference.equals(other.spatialReference))
			return false;
		if (subLayerIds == null) {
			if (other.subLayerIds != null)
				return false;
		} else if (!subLayerIds.equals(other.subLayerIds))
			return false;
		if (templates == null) {
			if (other.templates != null)
				return false;
		} else if (!templates.equals(other.templates))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (typeIdField == null) {
			if (other.typeIdField != null)
				return false;
		} else if (!typeIdField.equals(other.typeIdField))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (timeInfo == null) {
			if (other.timeInfo != null)
				return false;
		} else if (!timeInfo.equals(other.timeInfo))
			return false;
		return true;
	}

	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression =  definitionExpression;
	}
	
	/**
	 * Independent of drawingInfo; setting one leaves the other unchanged.
	 */
	public void setRenderer(Renderer<?> renderer){
		this.renderer = renderer;
	}

	public void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	public void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	public EditFieldsInfo getEditFieldsInfo() {
		return this.editFieldsInfo;
	}

	public void setEditFieldsInfo(EditFieldsInfo info) {
		this.editFieldsInfo = info;
	}

	public OwnershipBasedAccessControlForFeatures getOwnershipAccessControl() {
		return ownershipAccessControl;
	}

	public void setOwnershipAccessControl(OwnershipBasedAccessControlForFeatures ownershipAccessControl) {
        this.ownershipAccessControl = ownershipAccessControl;
    }

	/**
	 * Sets the name of the source the layer was defined from, e.g. by a web map.
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Sets the kind of the service the layer was created for.
	 */
	public void setLayerKind(String layerKind) {
		this.layerKind = layerKind;
	}
}
