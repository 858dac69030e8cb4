// Stand-in for the platform's kd.bos.entity.property.FlexProp: a flexible (auxiliary) property reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public FlexProp(String name, String refEntity, String column, DynamicObjectType parent) {
        super(name, refEntity, column, parent);
    }
}
