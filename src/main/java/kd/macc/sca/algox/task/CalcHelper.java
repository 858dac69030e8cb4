/*
 * Saves calculated result objects in one save call, taking the target entity type from the entity
 * name in the calculation arguments.
 */
package kd.macc.sca.algox.task;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.sca.algox.calc.input.CalcDataArgs;

public class CalcHelper {

	private static final Log logger = LogFactory.getLog(CalcHelper.class);

	/**
	 * 存储计算结果
	 */
	public static void saveResult(Collection<DynamicObject> saveList, CalcDataArgs args) {
		// The metadata for args.getEntity() decides which entity the whole collection is saved as,
		// so every object in saveList must be of that type.
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(args.getEntity());
		SaveServiceHelper.save((IDataEntityType) type, saveList.toArray(new DynamicObject[0]));
	}
}
