/*
 * Describes one layer of a dynamic map request: the id and source come from the base class, and
 * this class adds an optional drawing override and optional time options. toJson writes the base
 * fields first and then each extra, and it writes an extra only when that extra is set.
 */
package com.esri.core.internal.value;

import com.esri.core.map.TimeOptions;

import org.codehaus.jackson.JsonGenerator;

public class DynamicLayerInfo extends LayerInfo {

	private DrawingInfo drawingInfo;
	private TimeOptions layerTimeOptions;
	
	public DynamicLayerInfo(int id, DrawingInfo drawingInfo, LayerSource layerSource) {
		super(id, layerSource);
		this.drawingInfo = drawingInfo;
	}
	
	public DynamicLayerInfo(int id) {
		// With no drawing override given, the source points back at the map layer that has the
		// same id.
		this(id, null, new LayerMapSource(id));
	}
	
	public DynamicLayerInfo(int id, DrawingInfo drawingInfo) {
		this(id, drawingInfo, new LayerMapSource(id));
	}
	
	/**
	 * This builds the same state as the one-argument constructor. The drawing override is cleared
	 * and the source points back at the map layer with this id, but the time options are kept.
	 */
	public void resetToDefault()  {
		this.drawingInfo = null;
		this.setLayerSource(new LayerMapSource(getId()));
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}
	
	public TimeOptions getLayerTimeOptions() {
		return layerTimeOptions;
	}

	public void setLayerTimeOptions(TimeOptions layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	@Override
	protected void toJson(JsonGenerator jgen) throws Exception {
		super.toJson(jgen);
		if (drawingInfo != null) {
			jgen.writeFieldName("drawingInfo");
			jgen.writeRawValue(drawingInfo.toJson());
		}
		if (layerTimeOptions != null) {
			jgen.writeFieldName("layerTimeOptions");
			jgen.writeRawValue(layerTimeOptions.toJson());
		}
	}

}
