// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
