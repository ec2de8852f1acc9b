/*
 * Holds the inputs of an attachment request and turns them into query parameters: a JSON format
 * flag plus an optional comma-separated list of attachment ids.
 */
package com.esri.core.internal.tasks.service;

import com.esri.core.internal.tasks.TaskInput;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input for the attachment tasks. The object id goes into the URL and attachmentIds into the request; file and
 * name are held here but never sent by generateRequestParams.
 */
public class AttachmentTaskInput extends TaskInput {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean validate() {

        // Any combination of values is accepted.
        return true;
    }

    /**
     * Not sent as a parameter; AttachmentsTask puts it in the request path instead.
     */
    int objectId;

    public int getObjectId() {

        return objectId;
    }

    public void setObjectId(int value) {

        objectId = value;
    }

    int[] attachmentIds;

    public int[] getAttachmentIds() {

        return attachmentIds;
    }

    public void setAttachmentIds(int[] value) {
        attachmentIds = value;
    }

    File file;

    public File getAttachmentFile() {
        return file;
    }

    String name;

    /**
     * Sets the file and the name together, whereas setName replaces only the name.
     */
    public void setAttachment(File f, String name) {
        this.file = f;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    /**
     * Held for callers only; generateRequestParams does not send it.
     */
    String contentType;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = value;
    }

    @Override
    public Map<String, String> generateRequestParams() throws Exception {
        Map<String, String> ps = new LinkedHashMap<String, String>();
        ps.put("f", "json");
        // A null or empty id array sends no attachmentIds key at all.
        if ((attachmentIds != null) && (attachmentIds.length > 0)) {
            ps.put("attachmentIds", joinIds(attachmentIds));
        }

        return ps;
    }

    /**
     * Drops negative ids and joins the rest with commas, so {3, -1, 4} gives "3,4". An array of
     * only negative ids gives an empty string, and that empty string is still sent.
     */
    String joinIds(int[] ids) throws Exception {
        StringBuilder builder = new StringBuilder();
        boolean firstTime = true;
        for (int id : ids) {
            if (id >= 0) {
                if (firstTime) {
                    builder.append(id);
                    firstTime = false;
                } else {
                    builder.append(',');
                    builder.append(id);
                }
            }
        }

        return builder.toString();
    }

}
