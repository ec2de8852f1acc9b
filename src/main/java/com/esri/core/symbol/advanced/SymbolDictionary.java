package com.esri.core.symbol.advanced;

/**
 * A dictionary of military symbols of one specification. A {@link MessageProcessor} builds it, on
 * first request, for the dictionary type and specification name it was given.
 */
public class SymbolDictionary {

  /**
   * The specifications of military symbols. Messages are built for App6B and Mil2525C, which share
   * the 2525C message format; {@link MessageHelper} gives null for any other type.
   */
  public enum DictionaryType {
    /** APP-6(B). */
    App6B,
    /** MIL-STD-2525B. */
    Mil2525B,
    /** MIL-STD-2525C. */
    Mil2525C
  }

  private final DictionaryType dictionaryType;
  private final String name;

  /**
   * Creates the dictionary of a specification.
   * 
   * @param type The dictionary type.
   * @param name The name of the symbol specification to use internally.
   */
  public SymbolDictionary(DictionaryType type, String name) {
    this.dictionaryType = type;
    this.name = name;
  }
}
