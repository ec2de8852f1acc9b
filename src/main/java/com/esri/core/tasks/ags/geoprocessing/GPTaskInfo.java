package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.JsonRequestHandler;
import com.esri.core.internal.io.handler.TokenRequest;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class is used to store the information representing a parsed Geoprocessing task. It is also responsible for converting crude JSON
 * document of a task's definition into an instance of {@link GPTaskInfo}. Contains the supported operations, the task's parameters, and some meta-data
 * including the task's execution type and the url to its documentation.
 * */
public class GPTaskInfo
{
    /** Represents a {@link GPParameter}. Contains a parameter's meta-data such as name, display name, category, data type, its direction, its
     * parameter type and if defined, an array of valid values for its options.
     * */
    public static class GPParameterInfo
    {

        private String name;
        private String displayName;
        private String category;
        private Class<?> dataType;
        private ParamDirection direction;
        private ParamType parameterType;
        private String[] choiceList;
        private GPParameter defaultValue;

        /** Converts the JSON parser, pointing at a GPParameterInfo JSON object, to an instance of type {@link GPParameterInfo}.
         * @param json
         * @return
         * @throws Exception
         */
        public static GPParameterInfo fromJson(JsonParser json) throws Exception
        {
            // The parser must sit on the opening brace of one parameter object.
            if (!JsonUtils.isStartObject(json))
                throw new EsriServiceException("Unable to parse the Response for this GPParameterInfo.");

            GPParameterInfo param = new GPParameterInfo();

            // Kept outside the loop so it can be given the parameter's name after the whole object
            // has been read.
            GPParameter defParam = null;

            while (json.nextToken() != JsonToken.END_OBJECT) {
                String name = json.getCurrentName();
                json.nextToken();

                if ("name".equals(name)) {
                    // Name and display name are trimmed; the other text fields are stored as sent.
                    param.setName(json.getText().trim());
                }
                else if ("dataType".equals(name)) {
                    param.setDataType(json.getText());
                }
                else if ("displayName".equals(name)) {
                    param.setDisplayName(json.getText().trim());
                }
                else if ("direction".equals(name)) {
                    param.setDirection(ParamDirection.fromString(json.getText()));
                }
                else if ("defaultValue".equals(name)) {
                    // Only an object default is parsed; a scalar or array default is skipped and
                    // getDefaultValue stays null.
                    if (json.getCurrentToken() == JsonToken.START_OBJECT) {
                        defParam = GPParameter.createFromJson(json);
                        param.setDefaultValue(defParam);
                    }
                    else {
                        json.skipChildren();
                    }
                }
                else if ("parameterType".equals(name)) {
                    param.setParameterType(ParamType.fromString(json.getText()));
                }
                else if ("category".equals(name)) {
                    param.setCategory(json.getText());
                }
                else if ("choiceList".equals(name)) {
                    if (json.getCurrentToken() == JsonToken.START_ARRAY) {
                        ArrayList<String> values = new ArrayList<String>();

                        while (json.nextToken() != JsonToken.END_ARRAY) {
                            JsonToken token = json.getCurrentToken();
                            // choices are plain values; nested structures are skipped
                            if (token != JsonToken.START_OBJECT && token != JsonToken.START_ARRAY) {
                                values.add(json.getText());
                            }
                            else {
                                json.skipChildren();
                            }

                        }

                        // The choice list is only set when it arrives as an array; without it
                        // getChoiceList returns null.
                        param.setChoiceList(values.toArray(new String[0]));
                    }
                }
                else {
                    json.skipChildren();
                }
            }
            // Done after the loop because "name" may come after "defaultValue" in the object.
            if (defParam != null) {
                defParam.setParamName(param.getName());
            }

            return param;
        }

        protected void setName(String name)
        {
            this.name = name;
        }

        /** Gets the name of the parameter.
         * @return
         */
        public String getName()
        {
            return name;
        }

        protected void setDisplayName(String displayName)
        {
            this.displayName = displayName;
        }

        /** Gets the user friendly name of the parameter for display purposes.
         * @return
         */
        public String getDisplayName()
        {
            return displayName;
        }

        protected void setCategory(String category)
        {
            this.category = category;
        }

        /** Gets the meta-data category this parameter belongs to.
         * @return
         */
        public String getCategory()
        {
            return category;
        }

        /**
         * Matching uses contains, so the order of the checks matters. A value that matches none of
         * them leaves dataType as it was, null on first use.
         */
        protected void setDataType(String value)
        {
            if (value.contains("GPBoolean")) {
                this.dataType = GPBoolean.class;
            }
            else if (value.contains("GPDataFile")) {
                this.dataType = GPDataFile.class;
            }
            else if (value.contains("GPDate")) {
                this.dataType = GPDate.class;
            }
            else if (value.contains("GPDouble")) {
                this.dataType = GPDouble.class;
            }
            else if (value.contains("GPFeatureRecordSetLayer")) {
                this.dataType = GPFeatureRecordSetLayer.class;
            }
            else if (value.contains("GPLinearUnit")) {
                this.dataType = GPLinearUnit.class;
            }
            else if (value.contains("GPLong")) {
                this.dataType = GPLong.class;
            }
            else if (value.contains("GPMapImage")) {
                this.dataType = GPMapImage.class;
            }
            else if (value.contains("GPRasterData") && !value.contains("GPRasterDataLayer")) {
                this.dataType = GPRasterData.class;
            }
            else if (value.contains("GPRasterDataLayer")) {
                this.dataType = GPRasterDataLayer.class;
            }
            else if (value.contains("GPRecordSet")) {
                this.dataType = GPRecordSet.class;
            }
            else if (value.contains("GPString")) {
                this.dataType = GPString.class;
            }
        }

        /** The {@link Class} type of the parameter.
         * @return
         */
        public Class<?> getDataType()
        {
            return dataType;
        }

        protected void setDirection(final ParamDirection direction)
        {
            this.direction = direction;
        }

        /** Gets the {@link ParamDirection} of the parameter: Input or Output. if input, the parameter can be passed to the {@code Geoprocessor}
         * execute task. Otherwise the parameter is read from the results returned from a successful execution.
         * @return
         */
        public ParamDirection getDirection()
        {
            return direction;
        }

        protected void setParameterType(final ParamType parameterType)
        {
            this.parameterType = parameterType;
        }

        /** Gets the {@link ParamType} of the parameter: required, optional, or derived.
         * @return
         */
        public ParamType getParameterType()
        {
            return parameterType;
        }

        protected void setChoiceList(final String[] choiceList)
        {
            this.choiceList = choiceList;
        }

        /** For parameters that only accept a limited set of values, gets an array of valid values. Otherwise, {@code null} is returned.
         * @return
         */
        public String[] getChoiceList()
        {
            return choiceList;
        }

        protected void setDefaultValue(GPParameter defaultValue)
        {
            this.defaultValue = defaultValue;
        }

        /** Gets the default value used if no value is supplied by the caller.
         * @return
         */
        public GPParameter getDefaultValue()
        {
            return defaultValue;
        }

    }

    /** The possible values of a {@link GPParameter} direction. Values could be: Input, Output. */
    public static enum ParamDirection
    {
        // The parameter is passed to the task.
        ESRI_GP_PARAMETER_DIRECTION_INPUT("esriGPParameterDirectionInput"),
        // The parameter is read from the task's results.
        ESRI_GP_PARAMETER_DIRECTION_OUTPUT("esriGPParameterDirectionOutput");

        String label;

        ParamDirection(String direction)
        {
            label = direction;
        }

        @Override
        public String toString()
        {
            return label;
        }

        static ParamDirection fromString(String s)
        {
            // Case-insensitive match. Any value other than the output label, including an unknown
            // one, maps to input. A null string throws NullPointerException.
            ParamDirection val = ESRI_GP_PARAMETER_DIRECTION_INPUT;

            if (s.equalsIgnoreCase("esriGPParameterDirectionOutput"))
                val = ESRI_GP_PARAMETER_DIRECTION_OUTPUT;

            return val;
        }
    }

    /** The values represented by this enum are used in the converting JSON documents of task definitions to an instance of a GPTaskInfo class.
     */
    public static enum ParamType
    {
        // The parameter is required.
        ESRI_GP_PARAMETER_TYPE_REQUIRED("esriGPParameterTypeRequired"),
        // The parameter is optional.
        ESRI_GP_PARAMETER_TYPE_OPTIONAL("esriGPParameterTypeOptional"),
        // The parameter is derived.
        ESRI_GP_PARAMETER_TYPE_DERIVED("esriGPParameterTypeDerived");

        String label;

        ParamType(String type)
        {
            label = type;
        }

        @Override
        public String toString()
        {
            return label;
        }

        static ParamType fromString(String s)
        {
            // Required is the fallback for any label other than optional or derived, compared
            // case-insensitively.
            ParamType retVal = ESRI_GP_PARAMETER_TYPE_REQUIRED;

            if (s.equalsIgnoreCase("esriGPParameterTypeOptional"))
                retVal = ESRI_GP_PARAMETER_TYPE_OPTIONAL;
            if (s.equalsIgnoreCase("esriGPParameterTypeDerived"))
                retVal = ESRI_GP_PARAMETER_TYPE_DERIVED;

            return retVal;
        }
    }

    /** The values represented by this enum are used in the converting JSON documents of task definitions to an instance of a {@link GPTaskInfo} class.
     * It determines whether the task is asynchronous or synchronous.
     */
    public static enum ExecutionType
    {

        // The task is asynchronous.
        ESRI_EXECUTION_TYPE_ASYNCHRONOUS("esriExecutionTypeAsynchronous"),
        // The task is synchronous.
        ESRI_EXECUTION_TYPE_SYNCHRONOUS("esriExecutionTypeSynchronous");

        String label;

        static ExecutionType fromString(String value)
        {
            // Unlike the other enums, an unknown label gives null instead of a default, so callers
            // must handle a null execution type.
            ExecutionType etype = null;

            if (value.equalsIgnoreCase("esriExecutionTypeSynchronous"))
                etype = ESRI_EXECUTION_TYPE_SYNCHRONOUS;
            if (value.equalsIgnoreCase("esriExecutionTypeAsynchronous"))
                etype = ESRI_EXECUTION_TYPE_ASYNCHRONOUS;

            return etype;
        }

        ExecutionType(String etype)
        {
            label = etype;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    private String name;
    private String displayName;
    private String category;
    private String helpUrl;
    private ExecutionType executionType;
    private GPParameterInfo[] parameters;

    /** Converts the specified Geoprocessing Task's Description URL to an instance of the {@link GPTaskInfo} class.
     * Error message, if any, will be returned as an exception.
     * @param url
     * @return
     * @throws Exception
     */
    public static GPTaskInfo fromUrl(String url) throws Exception
    {
        // Sent without a token; secured services need the credentials overload.
        return fromJson(JsonRequestHandler.requestJson(url, null));
    }

    /** Converts the specified Geoprocessing Task's Description URL to an instance of the {@link GPTaskInfo} class.
     * Error message, if any, will be returned as an exception.
     * @param url
     * @param credentials
     * @return
     * @throws Exception
     */
    public static GPTaskInfo fromUrl(String url, UserCredentials credentials) throws Exception
    {
        return fromJson(JsonRequestHandler.requestJsonWithCredentials(url, null, TokenRequest.create(url, credentials)));
    }

    /** Converts the JSON parser, which points to a task's description resource, to an instance of the class.
     * @param json
     * @return
     * @throws Exception
     */
    public static GPTaskInfo fromJson(JsonParser json) throws Exception
    {

        if (!JsonUtils.isStartObject(json))
            throw new EsriServiceException("Unable to parse the Response for this GPTaskInfo.");

        GPTaskInfo gpTaskInfo = new GPTaskInfo();

        // Same loop shape as the parameter parser: field name, then its value.
        while (json.nextToken() != JsonToken.END_OBJECT) {
            String name = json.getCurrentName();
            json.nextToken();

            if ("name".equals(name)) {
                gpTaskInfo.setName(json.getText());
            }
            else if ("displayName".equals(name)) {
                gpTaskInfo.setDisplayName(json.getText());
            }
            else if ("category".equals(name)) {
                gpTaskInfo.setCategory(json.getText());
            }
            else if ("helpUrl".equals(name)) {
                gpTaskInfo.setHelpUrl(json.getText());
            }
            else if ("executionType".equals(name)) {
                gpTaskInfo.setExecutionType(ExecutionType.fromString(json.getText()));
            }
            else if ("parameters".equals(name)) {
                if (json.getCurrentToken() == JsonToken.START_ARRAY) {
                    ArrayList<GPParameterInfo> values = new ArrayList<GPParameterInfo>();

                    while (json.nextToken() != JsonToken.END_ARRAY) {
                        // Array elements that are not objects are skipped so one odd entry does
                        // not stop the rest.
                        if (json.getCurrentToken() == JsonToken.START_OBJECT) {
                            values.add(GPParameterInfo.fromJson(json));
                        }
                        else {
                            json.skipChildren();
                        }

                    }

                    // Keeps the order in which the server listed the parameters.
                    gpTaskInfo.setParameters(values.toArray(new GPParameterInfo[0]));
                }
            }
            else {
                json.skipChildren();
            }
        }

        return gpTaskInfo;
    }

    protected void setName(final String name)
    {
        this.name = name;
    }

    /** A {@link String}. The name of the task.
     * @return
     */
    public String getName()
    {
        return name;
    }

    protected void setDisplayName(final String displayName)
    {
        this.displayName = displayName;
    }

    /** Gets a user friendly name of the task for display purposes.
     * @return
     */
    public String getDisplayName()
    {
        return displayName;
    }

    protected void setCategory(String category)
    {
        this.category = category;
    }

    /** A {@link String}. The category assigned to this task.
     * @return
     */
    public String getCategory()
    {
        return category;
    }

    protected void setHelpUrl(String helpUrl)
    {
        this.helpUrl = helpUrl;
    }

    /** A {@link String}. The help documentation for the task.
     * @return
     */
    public String getHelpUrl()
    {
        return helpUrl;
    }

    protected void setExecutionType(ExecutionType execType)
    {
        this.executionType = execType;
    }

    /** Gets the {@link ExecutionType} of the task: synchronous or asynchronous
     * @return
     */
    public ExecutionType getExecutionType()
    {
        return executionType;
    }

    protected void setParameters(GPParameterInfo[] parameterInfo)
    {
        this.parameters = parameterInfo;
    }

    /** Returns an array of {@link GPParameterInfo} representing the task's parameters.
     * @return
     */
    public GPParameterInfo[] getParameters()
    {
        return parameters;
    }

}
