/*
 * Parses a server's JSON information (owning system URL, tenant, version and the token settings
 * under authInfo) and keeps a static, process-wide registry that maps URLs to parsed ServerInfo
 * objects. Callers register an instance under a URL and later look it up by that URL. fromJson
 * uses the same field-by-field walk as the other value parsers, with one nested loop for authInfo.
 */
package com.esri.core.internal.value;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Server information read from JSON: owning system, version and token
 * authentication settings.
 */
public class ServerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String owningSystemUrl = null;

    String owningTenant = null;

    String currentVersion = null;

    /**
     * Stays false unless authInfo supplies isTokenBasedSecurity.
     */
    boolean tokenBasedSecurity = false;

    String tokenServicesUrl = null;

    public String getOwningSystemUrl() {
        return owningSystemUrl;
    }

    public void setOwningSystemUrl(String owningSystemUrl) {
        this.owningSystemUrl = owningSystemUrl;
    }

    public String getTokenServicesUrl() {
        return tokenServicesUrl;
    }

    public void setTokenServicesUrl(String tokenServicesUrl) {
        this.tokenServicesUrl = tokenServicesUrl;
    }

    /**
     * Shared by all threads; the synchronized wrapper makes each put and get atomic, and the
     * linked map keeps insertion order.
     */
    private static Map<String, ServerInfo> registry = Collections
            .synchronizedMap(new LinkedHashMap<String, ServerInfo>());

    public static void register(String owningSystemUrl, ServerInfo serverInfo) {
        // Registering again under the same URL replaces the earlier entry.
        registry.put(owningSystemUrl, serverInfo);
    }

    public static ServerInfo getRegistered(String serverBaseUrl) {
        // A null URL returns null without touching the map.
        if (serverBaseUrl == null) {
            return null;
        }

        return registry.get(serverBaseUrl);
    }

    /**
     * Same contract as the other parsers: starts on START_OBJECT or returns null, and ends on the
     * object's END_OBJECT.
     */
    public static ServerInfo fromJson(JsonParser jsonParser) throws Exception {
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT)
            return null;

        ServerInfo serverInfo = new ServerInfo();

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String name = jsonParser.getCurrentName();
            jsonParser.nextToken();

            if (name.equals("owningSystemUrl")) {
                serverInfo.owningSystemUrl = jsonParser.getText();
            } else if (name.equals("owningTenant")) {
                serverInfo.owningTenant = jsonParser.getText();
            } else if (name.equals("currentVersion")) {
                serverInfo.currentVersion = jsonParser.getText();
            } else if (name.equals("authInfo")) {
                // authInfo is read only when its value is an object; its inner loop ends on
                // authInfo's own END_OBJECT, so the outer loop resumes with the next top-level
                // field.
                if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                        String authName = jsonParser.getCurrentName();
                        jsonParser.nextToken();

                        if (authName.equals("tokenServicesUrl")) {
                            serverInfo.tokenServicesUrl = jsonParser.getText();
                        } else if (authName.equals("isTokenBasedSecurity")) {
                            serverInfo.tokenBasedSecurity = jsonParser
                                    .getBooleanValue();
                        } else {
                            // Unrecognized authInfo fields, including nested values, are skipped.
                            jsonParser.skipChildren();
                        }
                    }
                }
            } else {
                jsonParser.skipChildren();
            }
        }

        return serverInfo;
    }
}
