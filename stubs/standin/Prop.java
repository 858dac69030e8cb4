// Part of the stand-in host (not platform code): one property of an entity or entry type, as the
// schema file (or the seeded data) declares it.
package standin;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;
    private final String refEntity;
    private final String column;
    private final DynamicObjectType parent;
    private final DynamicObjectType entryType;

    public Prop(String name, DataType dataType, String refEntity, String column, DynamicObjectType parent,
        DynamicObjectType entryType) {
        this.name = name;
        this.dataType = dataType;
        this.refEntity = refEntity;
        this.column = column;
        this.parent = parent;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        if (entryType != null) return DynamicObjectCollection.class;
        if (refEntity != null) return DynamicObject.class;
        if (dataType == DataType.LongType) return Long.class;
        if (dataType == DataType.BigDecimalType) return java.math.BigDecimal.class;
        if (dataType == DataType.IntegerType) return Integer.class;
        if (dataType == DataType.BooleanType) return Boolean.class;
        if (dataType == DataType.DateType) return java.util.Date.class;
        return String.class;
    }

    /** The value type: Long for references. */
    public DataType getDataType() {
        return refEntity != null ? DataType.LongType : dataType;
    }

    /** The referenced entity of a base-data property, else null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The database column, or null when the property has none (entries). */
    public String getColumn() {
        return column;
    }

    /** The entry type of an entry property, else null. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }
}
