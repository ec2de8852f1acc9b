/*
 * Holds two string lists, exposed as first and second, that are set once in the constructor.
 */
package com.esri.core.internal.tasks.service;

import java.util.List;

public class StringListPair extends Object
{
  private List<String> first;
  private List<String> second;

  public StringListPair(List<String> f, List<String> s)
  {
    this.first = f;
    this.second = s;
  }

  public List<String> getFirst() {
    return this.first;
  }

  public List<String> getSecond() {
    return this.second;
  }
}
