package com.esri.map;

import com.esri.core.symbol.advanced.MessageProcessor;
import com.esri.core.symbol.advanced.SymbolDictionary;

/**
 * A <code>MessageGroupLayer</code> contains a collection of layers (often GraphicsLayers)
 * that represent a tactical graphics map.
 */
public class MessageGroupLayer extends GroupLayerBase {

	private long addGraphicsLayerCallbackHandle;
	private MessageProcessor msgProcessor;

   
	private MessageGroupLayer() {
		super();
		// -1 marks that no native callback handle exists.
		addGraphicsLayerCallbackHandle = -1;
	}


	/**
	* Constructs a layer containing graphics derived from
	* the given dictionary type.
	 *
	* @param dictionaryType
	*/
	public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType) {
		this(dictionaryType, "");
	}


	/**
	* Constructs a layer containing graphics derived from
	* the given dictionary type and filter pattern.
	 *
	* @param dictionaryType the type of dictionary
	* @param filterPattern the filter pattern
	*
	 * @see SymbolDictionary.DictionaryType
	* @see SymbolDictionary
	*/
	public MessageGroupLayer(SymbolDictionary.DictionaryType dictionaryType, String filterPattern) {
		super();
		addGraphicsLayerCallbackHandle = -1;
		// The processor receives this layer while construction is still running. The handle is
		// already -1 at that point.
		msgProcessor = new MessageProcessor(dictionaryType, this, filterPattern);
	}
	
    protected void finalize() throws Throwable {
        releaseAddGraphicsLayerCallback();
        super.finalize();
    }


	/**
	* Returns a handle to the "AddGraphicsLayer request" callback
	* for parsing the messages in native code.
	 *
	* @return handle to the "AddGraphicsLayer request" callback
	*/
	public long getAddGraphicsLayerRequestCallbackHandle() {
		// Created lazily on first request. Later calls return the same handle until it is
		// released.
		if (addGraphicsLayerCallbackHandle==-1) 
			addGraphicsLayerCallbackHandle = nativeCreateAddGraphicLayerRequestCallback();
		return addGraphicsLayerCallbackHandle;
	}


	public MessageProcessor getMessageProcessor() {
		return msgProcessor;
	}
    
    public void recycle() {
        // Released before super.recycle and reset to -1, so a later finalize does not release it a
        // second time.
        releaseAddGraphicsLayerCallback();
        super.recycle();
    }
    
	protected void createNativeLayer() {
		super.createNativeLayer();
		addGraphicsLayerCallbackHandle = nativeCreateAddGraphicLayerRequestCallback();
	}
	
    /**
     * Releases the native callback handle, if one has been created.
     */
    private void releaseAddGraphicsLayerCallback() {
        if(addGraphicsLayerCallbackHandle != -1) {
            nativeReleaseAddGraphicLayerRequestCallback(addGraphicsLayerCallbackHandle);
            // Resetting makes a second release call do nothing and lets the getter create a new
            // handle.
            addGraphicsLayerCallbackHandle = -1;
        }
    }	
	native long nativeCreateAddGraphicLayerRequestCallback();
    native void nativeReleaseAddGraphicLayerRequestCallback(long addGraphicsLayerhandle);
}
