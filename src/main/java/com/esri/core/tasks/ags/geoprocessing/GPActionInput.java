/*
 * Holds no request parameters; Geoprocessor passes it to the service-info and task-info requests.
 * It returns a null parameter map and always passes validation.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskInput;

import java.util.Map;

/* package-private */class GPActionInput extends TaskInput
{

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, String> generateRequestParams() throws Exception
    {
        return null;
    }

    @Override
    public boolean validate()
    {
        return true;
    }
}
