/*
 * Names a raster function of an image service together with its arguments, to be applied to the
 * exported image as its rendering rule. toJson writes
 * {"rasterFunction":name,"rasterFunctionArguments":{...}}, leaving out the members that are not
 * set. The copy constructor, equals and hashCode cover the same two fields.
 */
package com.esri.core.map;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Raster function used as the rendering rule of an image service layer.
 */
public class RasterFunction implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Name of the raster function, for example "Stretch" or "Hillshade".
   */
  String functionName = null;

  /**
   * Arguments of the raster function by name; values are numbers, strings, booleans, arrays or
   * maps of these.
   */
  Map<String, Object> arguments = null;

  public RasterFunction() {
    super();
  }

  /**
   * Copies the name and a new map holding the same arguments; a null source leaves both fields
   * null.
   */
  public RasterFunction(RasterFunction other) {
    if (other != null) {
      this.functionName = other.functionName;
      if (other.arguments != null)
        this.arguments = new LinkedHashMap<String, Object>(other.arguments);
    }
  }

  /**
   * @return the name of the raster function
   */
  public String getFunctionName() {
    return functionName;
  }

  /**
   * @param functionName
   *            the name of the raster function
   */
  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  /**
   * @return the arguments of the raster function by name
   */
  public Map<String, Object> getArguments() {
    return arguments;
  }

  /**
   * @param arguments
   *            the arguments of the raster function by name
   */
  public void setArguments(Map<String, Object> arguments) {
    this.arguments = arguments;
  }

  /**
   * Serialize this RasterFunction to a JSON string.
   * @throws IOException
   * @throws JsonGenerationException
   */
  public String toJson() throws JsonGenerationException, IOException {
    // MappingJsonFactory gives the generator an object codec, which writeObjectField needs to
    // write the argument values.
    StringWriter writer = new StringWriter();
    MappingJsonFactory jsonFactory = new MappingJsonFactory();
    JsonGenerator jsonGen = jsonFactory.createJsonGenerator(writer);

    jsonGen.writeStartObject();
    if (functionName != null)
      jsonGen.writeStringField("rasterFunction", functionName);
    if (arguments != null)
      jsonGen.writeObjectField("rasterFunctionArguments", arguments);
    jsonGen.writeEndObject();
    jsonGen.close();
    return writer.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
    result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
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
    RasterFunction other = (RasterFunction) obj;
    if (arguments == null) {
      if (other.arguments != null)
        return false;
    } else if (!arguments.equals(other.arguments))
      return false;
    if (functionName == null) {
      if (other.functionName != null)
        return false;
    } else if (!functionName.equals(other.functionName))
      return false;
    return true;
  }
}
