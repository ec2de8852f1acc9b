package com.esri.core.symbol.advanced;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.symbol.advanced.MessageProcessorInternal;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType;
import com.esri.map.MessageGroupLayer;

/**
 * This class is able to process messages and create messages from an existing {@link com.esri.core.map.Graphic}.
 * This class is bound to a {@link MessageGroupLayer}.
 * 
 *  \["ExternalResource.AdvancedSymbolDrawingGuide"] \sa MessageGroupLayer
 *  \["ExternalResource.AdvancedSymbolHelloWorld"] 
 */
public class MessageProcessor
{
  /**
   * Message handling is delegated to this object; the class adds only the lazily created
   * dictionary.
   */
  private MessageProcessorInternal internal;
  private SymbolDictionary symbolDictionary;
  private String dictionaryName;
  private DictionaryType    dictionaryType;

  /**
   * Constructor for a MessageProcessor. The MessageGroupLayer provides the
   * processor with a reference to the map that is associated with the layer.
   * 
   * @param type
   *          The symbol dictionary type to use.
   * @param layer
   *          The parent {@link MessageGroupLayer} that the processor will be
   *          processing messages for.
   */
  public MessageProcessor(DictionaryType type, MessageGroupLayer layer)
  {
    // Passes an empty specification name through to the three-argument constructor.
    this(type, layer, "");
  }
  
  /**
   * Constructor for a MessageProcessor.  The Message Processor encapsulates the processing of
   * Message objects and the creating of Message objects from existing graphics.
   *   
   * \sa MessageGroupLayer
   * 
   * @param type The symbol dictionary type to use.
   * @param layer The {@link MessageGroupLayer} object.
   * @param name The name of the symbol specification to use internally.
   */
  public MessageProcessor(DictionaryType type, MessageGroupLayer layer, String name)
  {
    // The type is passed by enum name and the layer by its ID and callback handle. A null type or
    // layer throws NullPointerException here.
    this.internal = new MessageProcessorInternal(type.name(),
        layer.getID(), layer.getAddGraphicsLayerRequestCallbackHandle(), name);
    // Kept so the SymbolDictionary can be built later, on first request, with the same type and
    // name.
    dictionaryName = name;
    dictionaryType = type;
  }

  /**
   * Returns the SymbolDictionary for the Message Processor.
   * 
   * @return The SymbolDictionary for the Message Processor.
   */
  public SymbolDictionary getSymbolDictionary()
  {
    // Created on the first call and reused on later calls.
    if (symbolDictionary == null)
    {
      symbolDictionary = new SymbolDictionary(dictionaryType, dictionaryName);
    }
    return symbolDictionary;
  }

  /**
   * Processes a message to create a symbol in the associated
   * {@link MessageGroupLayer}.
   * 
   * @param message
   *          The message to be processed.
   * @return A boolean indicating that the message was set to be processed or
   *         if the message was stored for later processing when the layer is
   *         initialized.
   */
  public boolean processMessage(Message message)
  {
    // True also when the message is only stored until the layer is initialized, so true does not
    // mean the symbol is drawn yet.
    return internal.processMessage(message);
  }
  
  /**
   * Creates a symbol message from a graphic provided. A message created may not
   * include all of the original properties depending on the support provided by
   * the original message.
   * 
   * @param graphic
   *          An existing and originally rendered graphic from a message.
   * @return A message created with the graphics existing attributes.
   */
  public Message createMessageFrom(Graphic graphic)
  {
    return internal.createMessageFromGraphic(graphic);
  }
  
  /**
   * Creates a symbol message from a message ID value provided. A message created will
   * not be able fully represent the state or current symbol information associated
   * with a given messageID.
   * 
   * @param messageID  An MESSAGE_ID_PROPERTY_NAME  value provided by an associated message
   * @return A message that has some of the information of the message associated with the messageID value
   */
  public Message createMessageFrom(String messageID)
  {
    // The returned message may hold only part of the state associated with that ID.
    return internal.createMessage(messageID);
  }

  /**
   * Returns the default spatial reference of messages.
   * 
   * @return The default entity spatial reference.
   */
  public SpatialReference getDefaultMessageSpatialReference()
  {
    return internal.getDefaultSpatialReference();
  }

  /**
   * Sets the default spatial reference of messages.
   * @param sr
   * 		The default spatial reference to set.
   */
  public void setDefaultMessageSpatialReference(SpatialReference sr)
  {
    internal.setDefaultSpatialReference(sr);
  }

  /**
   * Get the dictionary type of the Message Processor supports.
   * 
   * \sa DictionaryType 
   * 
   * @return The specification and version of message the processor supports.
   */
  public DictionaryType getDictionaryType() {
    // Always the type given to the constructor.
    return dictionaryType;
  }

  /**
   * Returns a list of message type identifiers that are processed by the specification supported.
   * 
   * @return A list of message type identifiers that are processed by the MessageProcessor.
   */
  public String[] getMessageTypesSupported()
  {
    return this.internal.getMessageTypes();
  }

  /**
   * Returns a graphic object that was created for a message.
   * 
   * @param messageID The value of the MESSAGE_ID_PROPERTY_NAME property associated with the message
   *
   * @return The graphic associated with an message's MESSAGE_ID_PROPERTY_NAME.
   */
  public Graphic getGraphic(String messageID)
  {
    return this.internal.getGraphic(messageID);  
  }
}
