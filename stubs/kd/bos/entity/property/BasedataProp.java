// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to base data.
package kd.bos.entity.property;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Prop;

public class BasedataProp extends Prop {
    private static final long serialVersionUID = 1L;

    public BasedataProp(String name, String refEntity, String column, DynamicObjectType parent) {
        super(name, DataType.LongType, refEntity, column, parent, null);
    }
}
