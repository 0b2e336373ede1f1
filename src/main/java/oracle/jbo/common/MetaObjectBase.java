package oracle.jbo.common;

/** Marks objects that carry framework metadata. */
public interface MetaObjectBase {
}
