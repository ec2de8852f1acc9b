/*
 * Callback contract for ServiceTask: onError receives a failure, and onCompletion receives ON_OK,
 * ON_CANCEL or ON_ERROR with the result.
 */
package com.esri.core.internal.tasks;

public abstract interface TaskListener<V>
{
  public static final short ON_CANCEL = 0;
  public static final short ON_OK = 1;
  public static final short ON_ERROR = -1;

  public abstract void onCompletion(short status, V result);

  public abstract void onError(Throwable error);
}
