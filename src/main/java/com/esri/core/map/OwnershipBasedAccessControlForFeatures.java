/*
 * Reads two ownership permissions from a JSON object and exposes them read-only; a flag absent
 * from the JSON stays false, other members are skipped, and null is returned when
 * JsonUtils.isStartObject rejects the current token.
 */
package com.esri.core.map;

import com.esri.core.internal.util.JsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the ownership-based access information for the service.
 * 
 *
 */
public class OwnershipBasedAccessControlForFeatures {
  
  private boolean allowOthersToUpdate = false;
  
  private boolean allowOthersToDelete = false; 
  
  public boolean isAllowOthersToUpdate() {
    return allowOthersToUpdate;
  }
  
  public boolean isAllowOthersToDelete() {
    return allowOthersToDelete;
  }
      
  public static OwnershipBasedAccessControlForFeatures fromJson(JsonParser jp) throws Exception {
    if(JsonUtils.isStartObject(jp)) { // if body is empty, the default 'false' values will be used.
      OwnershipBasedAccessControlForFeatures access = new OwnershipBasedAccessControlForFeatures();
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String key = jp.getCurrentName();
        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY  
        if(key.equals("allowOthersToDelete")) {
          access.allowOthersToDelete = jp.getBooleanValue();
        } else if(key.equals("allowOthersToUpdate")) {
          access.allowOthersToUpdate = jp.getBooleanValue();
        } else {
          // skipChildren consumes a nested object or array whole and does nothing for a scalar, so
          // the loop resumes at the next member name.
          jp.skipChildren();
        }
      }
      return access;
    }
    return null;
    
  }
}
