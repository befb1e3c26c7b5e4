/*
 * Holds one storage volume's path, description and removable flag as plain fields set through
 * setters; path and description start null, so a caller can tell an unfilled instance from a
 * filled one.
 */
package com.ralneza.voicenote.storage;

/**
 * This class represent for the information of volume.
 */
public class VolumeInfo {

    private String path = null;

    private String description = null;

    private boolean removable = false;

    /**
     * Never read or written.
     */
    private int sortOrder = -1;

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public String getDescription() {
        return description;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

}
