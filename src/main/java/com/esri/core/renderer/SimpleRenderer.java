package com.esri.core.renderer;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A simple renderer is best used when every graphic drawn on a layer should be symbolized with the same symbol. For example, if you are rendering a layer that contains polygons of all the parks within a city and want all of those polygons filled with a green pattern, simple rendering is appropriate.
 */
public class SimpleRenderer implements Renderer<Graphic>
{
    private static final long serialVersionUID = 1L;
    String label=null;
    Symbol symbol=null;
    
    /**
    * The constant TYPE string value for Simple Renderer. 
    */
    public final static String TYPE = "simple";
    /**
     * Instantiates a new simple renderer with a symbol.
     * This symbol will be applied to all graphics.
     *
     * @param symbol the symbol
     */
    public SimpleRenderer(Symbol symbol) {
        this.symbol = symbol;
    }

    /**
     * Reads symbol, label and description. A null node or a missing key leaves the field null.
     */
    public SimpleRenderer(JsonNode node) throws Exception{
        if(node == null){
            return;
        }
        JsonNode nd = node.get("symbol");
        if(nd != null){
            symbol = SymbolFactory.createSymbol(nd);
        }
        nd = node.get("label");
        if (nd != null) {
        	this.label=nd.getTextValue();
        }
        nd = node.get("description");
        if (nd != null) {
        	description=nd.getTextValue();
        }
    }

    String description=null;
    static final String TYPE_NAME = "simple";

    /**
     * Returns the symbol associated with the renderer.
     * This the symbol specified when the renderer was created.
     *
     * @param graphic a Graphic object associated with a feature
     * @return symbol the symbol associated with the renderer
     */
    @Override
    public Symbol getSymbol(Graphic graphic){
        // The graphic is ignored, so every graphic gets the same symbol, null if none was set.
        return symbol;
    }

    /**
     * Returns json representation of the renderer.
     * @throws Exception 
     */

	@Override
	public String toJson() throws Exception {
		StringWriter outputWriter = new StringWriter();
		JsonGenerator jsonCoreWriter = JsonUtils.createGenerator(outputWriter);

		// Type, label, description and symbol are written.
		jsonCoreWriter.writeStartObject();
		JsonUtils.writeOptionalString(jsonCoreWriter, "type", "simple");
		JsonUtils.writeOptionalString(jsonCoreWriter, "label", label);
		JsonUtils.writeOptionalString(jsonCoreWriter, "description", description);
		if (symbol != null) {
			jsonCoreWriter.writeFieldName("symbol");
			// writeRaw bypasses the generator's separator handling, so the colon is added by hand.
			// writeRawValue, used in the other renderers, writes it itself.
			jsonCoreWriter.writeRaw(':');
			jsonCoreWriter.writeRaw(symbol.toJson());
		}
		jsonCoreWriter.writeEndObject();
		jsonCoreWriter.close();

		return outputWriter.toString();
	}
}
