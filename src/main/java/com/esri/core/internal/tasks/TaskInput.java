/*
 * Base for task inputs: validate checks readiness, and generateRequestParams turns the input into
 * request parameter names and values.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

public abstract class TaskInput
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  public abstract boolean validate();

  public abstract Map<String, String> generateRequestParams()
    throws Exception;
}
