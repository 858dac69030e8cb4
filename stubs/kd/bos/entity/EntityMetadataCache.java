// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types from the schema and data.
package kd.bos.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().type(entity);
    }

    /** The entity type (the stand-in does not narrow it to the given fields). */
    public static DynamicObjectType getSubDataEntityType(String entity, Collection<String> fields) {
        return Store.get().type(entity);
    }
}
