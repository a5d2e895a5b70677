package kd.sdk.sihc.soehrr.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * A localizable enum caption: the default text with its resource key and project.
 */
public class NameDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;

    private final String resourceId;

    private final String systemType;

    public NameDescription(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * The default (untranslated) text.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The text for the current language, looked up by the resource key.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
