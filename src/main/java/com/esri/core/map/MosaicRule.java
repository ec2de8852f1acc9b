/*
 * Holds the settings for choosing and combining the rasters of a mosaic: method, operation, sort
 * field and value, sort direction, locked raster ids, object ids, a where clause, and a viewpoint
 * with its spatial reference. Method and operation are int codes taken from the constants here,
 * and -1 marks either as unset. toJson turns the settings into a JSON object text, writing only
 * the members that are set, apart from ascending, which it always writes. The copy constructor,
 * equals and hashCode all cover the same ten fields.
 */
package com.esri.core.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 *Mosaic rule information
 */
public class MosaicRule implements Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Codes for setMethod; toJson maps each one to its mosaicMethod text, for example METHOD_CENTER
   * to esriMosaicCenter.
   */
  public static final int METHOD_ATTRIBUTE = 1;
  public static final int METHOD_CENTER = 2;
  public static final int METHOD_LOCKRASTER = 3;
  public static final int METHOD_NADIR = 4;
  public static final int METHOD_NONE = 0;
  public static final int METHOD_NORTHWEST = 5;
  public static final int METHOD_SEAMLINE = 6;
  public static final int METHOD_VIEWPOINT = 7;
  /**
   * Codes for setOperation; toJson maps each one to its mosaicOperation text, and no operation
   * code 0 is defined.
   */
  public static final int OPERATION_BLEND = 1;
  public static final int OPERATION_FIRST = 2;
  public static final int OPERATION_LAST = 3;
  public static final int OPERATION_MAX = 4;
  public static final int OPERATION_MEAN = 5;
  public static final int OPERATION_MIN = 6;

  /**
   * ascending.
   */
  boolean ascending = false;

  /**
   * Lock raster id.
   */
  int[] lockRasterIds = null;
  /**
   * Mosaic Method.
   */
  int method = -1;

  /**
   * Object ids that satisfy the where clause.
   */
  int[] objectIds = null;

  /**
   * Mosaic operation.
   */
  int operation = -1;

  /**
   * Sort Field
   */
  String sortField = null;

  /**
   * Sort Value
   */
  String sortValue = null;

  /**
   * Viewpoint
   */
  Point viewpoint = null;

  /**
   * Where clause
   */
  String where = null;

  /**
   * Viewpoint Spatial Reference
   */
  SpatialReference viewpointSpatialReference = null;

  public MosaicRule() {
    super();
  }

  /**
   * Both id arrays are copied into new arrays and a non-empty viewpoint is copied, while an empty
   * viewpoint becomes null in the copy; a null source leaves every field at its default.
   */
  public MosaicRule(MosaicRule other) {
    if (other != null) {
      this.ascending = other.ascending;
      if (other.lockRasterIds != null) {
        this.lockRasterIds = new int[other.lockRasterIds.length];
        // Copies exactly length elements, so an empty array stays empty but non-null.
        System.arraycopy(other.lockRasterIds, 0, this.lockRasterIds, 0,
            this.lockRasterIds.length);
      } else
        this.lockRasterIds = null;
      this.method = other.method;
      if (other.objectIds != null) {
        this.objectIds = new int[other.objectIds.length];
        System.arraycopy(other.objectIds, 0, this.objectIds, 0, this.objectIds.length);
      } else
        this.objectIds = null;
      this.operation = other.operation;
      this.sortField = other.sortField;
      this.sortValue = other.sortValue;
      if (other.viewpoint == null || other.viewpoint.isEmpty())
        this.viewpoint = null;
      else
        this.viewpoint = (Point) other.viewpoint.copy();
      this.where = other.where;
      this.viewpointSpatialReference = other.viewpointSpatialReference; // shallow copy
    }
  }

  /**
   * Getter.
   * @return the ascending
   */
  public boolean isAscending() {
    return ascending;
  }

  /**
   * @param ascending
   *            the ascending to set
   */
  public void setAscending(boolean ascending) {
    this.ascending = ascending;
  }

  /**
   * @return the lockRasterIds
   */
  public int[] getLockRasterIds() {
    // Getters and setters pass the arrays and the Point by reference; only the copy constructor
    // duplicates them.
    return lockRasterIds;
  }

  /**
   * @param lockRasterIds
   *            the lockRasterIds to set
   */
  public void setLockRasterIds(int[] lockRasterIds) {
    this.lockRasterIds = lockRasterIds;
  }

  /**
   * @return the Mosaic Method.
   */
  public int getMethod() {
    return method;
  }

  /**
   * Sets the mosaic method.
   * 
   * @param method
   *            the method to set
   */
  public void setMethod(int method) {
    // No range check is made here; a value outside the METHOD_ constants is stored but produces no
    // mosaicMethod in toJson.
    this.method = method;
  }

  /**
   * @return the objectIds
   */
  public int[] getObjectIds() {
    return objectIds;
  }

  /**
   * @param objectIds
   *            the objectIds to set
   */
  public void setObjectIds(int[] objectIds) {
    this.objectIds = objectIds;
  }

  /**
   * @return the operation
   */
  public int getOperation() {
    return operation;
  }

  /**
   * @param operation
   *            the operation to set
   */
  public void setOperation(int operation) {
    // As with setMethod, any int is stored, but only OPERATION_ codes reach the JSON.
    this.operation = operation;
  }

  /**
   * @return the sortField
   */
  public String getSortField() {
    return sortField;
  }

  /**
   * @param sortField
   *            the sortField to set
   */
  public void setSortField(String sortField) {
    this.sortField = sortField;
  }

  /**
   * @return the sortValue
   */
  public String getSortValue() {
    return sortValue;
  }

  /**
   * @param sortValue
   *            the sortValue to set
   */
  public void setSortValue(String sortValue) {
    this.sortValue = sortValue;
  }

  /**
   * @return the viewpoint
   */
  public Point getViewpoint() {
    return viewpoint;
  }

  /**
   * @param viewpoint
   *            the viewpoint to set
   */
  public void setViewpoint(Point viewpoint) {
    this.viewpoint = viewpoint;
  }

  /**
   * @return the where
   */
  public String getWhere() {
    return where;
  }

  /**
   * @return the viewpointSpatialReference
   */
  public SpatialReference getViewpointSpatialReference() {
    return viewpointSpatialReference;
  }

  /**
   * @param viewpointSpatialReference
   *            the viewpointSpatialReference to set
   */
  public void setViewpointSpatialReference(SpatialReference viewpointSpatialReference) {
    this.viewpointSpatialReference = viewpointSpatialReference;
  }

  /**
   * @param where
   *            the where to set
   */
  public void setWhere(String where) {
    this.where = where;
  }

  /**
   * Serialize this MosaicRule to a JSON string.
   * @throws IOException
   * @throws JsonGenerationException
   */
  public String toJson() throws JsonGenerationException, IOException {
    // MappingJsonFactory gives the generator an object codec, which writeObjectField below needs
    // to write lockRasterIds as a JSON array of numbers.
    StringWriter writer = new StringWriter();
    MappingJsonFactory jsonFactory = new MappingJsonFactory();
    JsonGenerator jsonGen = jsonFactory.createJsonGenerator(writer);

    jsonGen.writeStartObject();

    // Only the eight defined codes write mosaicMethod; -1 or any other value, such as 9, leaves
    // the member out. For example, method 2 and ascending false with nothing else set give
    // {"mosaicMethod":"esriMosaicCenter","ascending":false}.
    if (method >= 0) {
      switch (method) {
      case METHOD_ATTRIBUTE:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicAttribute");
        break;
      case METHOD_CENTER:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicCenter");
        break;
      case METHOD_LOCKRASTER:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicLockRaster");
        break;
      case METHOD_NADIR:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicNadir");
        break;
      case METHOD_NONE:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicNone");
        break;
      case METHOD_NORTHWEST:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicNorthwest");
        break;
      case METHOD_SEAMLINE:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicSeamline");
        break;
      case METHOD_VIEWPOINT:
        jsonGen.writeStringField("mosaicMethod", "esriMosaicViewpoint");
        break;
      }
    }
    // An empty where string is treated like null and omitted, as is an empty sortField below.
    if (this.where != null && where.length() > 0) {
      jsonGen.writeStringField("where", where);
    }
    
    if( sortField != null && sortField.length()>0)
      jsonGen.writeStringField( "sortField", sortField);
    
    // sortValue is written whenever it is non-null, even when empty.
    if( sortValue != null) 
      jsonGen.writeStringField( "sortValue", sortValue);
    
    // ascending is always written, so every result contains at least this member.
    jsonGen.writeBooleanField( "ascending", ascending);
    
    if( lockRasterIds!= null&& lockRasterIds.length>0)
      jsonGen.writeObjectField( "lockRasterIds", lockRasterIds);
    
    // The object ids go out as one string value named fids rather than as a JSON array: {3, 8}
    // becomes "[3,8]" and an empty array becomes "[]", while null omits the member.
    if( objectIds != null) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      sb.append('[');
      for( int id : objectIds) {
        if( first) {
          first = false;
        } else
          sb.append(',');
        sb.append(id);
      }
      sb.append(']');
      jsonGen.writeStringField( "fids", sb.toString());
      
    }
    if( viewpoint!= null && !viewpoint.isEmpty()) {
      jsonGen.writeFieldName("viewpoint");
      // The point JSON from GeometryEngine, produced with viewpointSpatialReference, is inserted
      // unchanged as the viewpoint value; a null or empty point is skipped.
      jsonGen.writeRawValue(GeometryEngine.geometryToJson(viewpointSpatialReference, viewpoint));
    }
    
    // Same rule as for the method: only codes 1 to 6 write mosaicOperation, so the default -1
    // omits it.
    if (operation >= 0) {
      switch (operation) {
      case OPERATION_BLEND:
        jsonGen.writeStringField("mosaicOperation", "MT_BLEND");
        break;
      case OPERATION_FIRST:
        jsonGen.writeStringField("mosaicOperation", "MT_FIRST");
        break;
      case OPERATION_LAST:
        jsonGen.writeStringField("mosaicOperation", "MT_LAST");
        break;
      case OPERATION_MAX:
        jsonGen.writeStringField("mosaicOperation", "MT_MAX");
        break;
      case OPERATION_MEAN:
        jsonGen.writeStringField("mosaicOperation", "MT_MEAN");
        break;
      case OPERATION_MIN:
        jsonGen.writeStringField("mosaicOperation", "MT_MIN");
        break;
      }
    }

    jsonGen.writeEndObject();
    // Closing flushes the generator into the StringWriter; reading the buffer before this could
    // miss output still held by the generator.
    jsonGen.close();

    return writer.getBuffer().toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (ascending ? 1231 : 1237);
    // Content-based array hashing matches the Arrays.equals tests in equals, keeping the two
    // consistent.
    result = prime * result + Arrays.hashCode(lockRasterIds);
    result = prime * result + method;
    result = prime * result + Arrays.hashCode(objectIds);
    result = prime * result + operation;
    result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
    result = prime * result + ((sortValue == null) ? 0 : sortValue.hashCode());
    // The viewpoint and spatial reference use their own hashCode, so equal rules depend on those
    // types hashing consistently with their equals.
    result = prime * result + ((viewpoint == null) ? 0 : viewpoint.hashCode());
    result = prime
        * result
        + ((viewpointSpatialReference == null) ? 0 : viewpointSpatialReference.hashCode());
    result = prime * result + ((where == null) ? 0 : where.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MosaicRule other = (MosaicRule) obj;
    // Compares the same ten fields that hashCode mixes in, with arrays compared by content and the
    // viewpoint and spatial reference by their own equals.
    if (ascending != other.ascending)
      return false;
    if (!Arrays.equals(lockRasterIds, other.lockRasterIds))
      return false;
    if (method != other.method)
      return false;
    if (!Arrays.equals(objectIds, other.objectIds))
      return false;
    if (operation != other.operation)
      return false;
    if (sortField == null) {
      if (other.sortField != null)
        return false;
    } else if (!sortField.equals(other.sortField))
      return false;
    if (sortValue == null) {
      if (other.sortValue != null)
        return false;
    } else if (!sortValue.equals(other.sortValue))
      return false;
    if (viewpoint == null) {
      if (other.viewpoint != null)
        return false;
    } else if (!viewpoint.equals(other.viewpoint))
      return false;
    if (viewpointSpatialReference == null) {
      if (other.viewpointSpatialReference != null)
        return false;
    } else if (!viewpointSpatialReference.equals(other.viewpointSpatialReference))
      return false;
    if (where == null) {
      if (other.where != null)
        return false;
    } else if (!where.equals(other.where))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "MosaicRule [ascending=" + ascending + ", lockRasterIds="
        + Arrays.toString(lockRasterIds) + ", method=" + method + ", objectIds="
        + Arrays.toString(objectIds) + ", operation=" + operation + ", sortField="
        + sortField + ", sortValue=" + sortValue + ", viewpoint=" + viewpoint
        + ", where=" + where + ", viewpointSpatialReference="
        + viewpointSpatialReference + "]";
  }
}
