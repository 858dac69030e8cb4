// Stand-in for the sibling module's kd.macc.cad.common.utils.MultiLangEnumBridge: holds the default text
// and resource id of an enum constant's display name and loads it in the current language on each call.
package kd.macc.cad.common.utils;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String projectName;

    public MultiLangEnumBridge(String description, String resourceId, String projectName) {
        this.description = description;
        this.resourceId = resourceId;
        this.projectName = projectName;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, projectName);
    }
}
