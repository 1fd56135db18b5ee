/*
 * Copies a Drive File's id, name, MIME type and modified time into final fields when it is built.
 * Callers of DriveServiceHelper read these getters instead of the API model. A field missing from
 * the response stays null.
 */
package de.valmebex.verbrauchsrechner.util;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

/**
 * The fields of a Drive file that the callers read.
 */
public class GoogleDriveFileHolder {
    private final String id;
    private final String name;
    private final String mimeType;
    private final DateTime modifiedTime;

    public GoogleDriveFileHolder(File file) {
        id = file.getId();
        name = file.getName();
        mimeType = file.getMimeType();
        modifiedTime = file.getModifiedTime();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }
}
