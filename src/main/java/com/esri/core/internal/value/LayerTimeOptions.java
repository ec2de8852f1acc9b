/*
 * Pairs a layer id with its TimeOptions and writes them as one JSON member. The member's name is
 * the id and its value is the options' own JSON, which lets it serve as a LayerInfoItem.
 */
package com.esri.core.internal.value;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.TimeOptions;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

public class LayerTimeOptions implements LayerInfoItem{
	private int id;
	
	private TimeOptions timeOptions ;

    /**
     * Starts from a new TimeOptions built with its no-argument constructor.
     */
    public LayerTimeOptions(int layerId){
    	this(layerId, new TimeOptions());
    }
    
	public LayerTimeOptions(int layerId, TimeOptions options){
    	setId(layerId);
    	setTimeOptions(options);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	public TimeOptions getTimeOptions() {
		return timeOptions;
	}

	public void setTimeOptions(TimeOptions timeOptions) {
		this.timeOptions = timeOptions;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGenerator = JsonUtils.createGenerator(writer);
		writeJson(jsonGenerator);
		jsonGenerator.close();
		return writer.toString();
	}

	/**
	 * Writes only a name and a raw value, so the generator must already be inside an object. For
	 * layer 3 it emits the name "3" followed by the text of timeOptions.toJson.
	 */
	public void writeJson(JsonGenerator jsonGenerator) throws Exception {
		  jsonGenerator.writeFieldName(Integer.valueOf(this.id).toString());
		  jsonGenerator.writeRawValue(this.timeOptions.toJson());	
	}
}
