// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper: entity types from the schema and data.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Store;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().type(entity);
    }
}
