package oracle.jbo.common;

/** Describes one level of an accessor hierarchy. */
public interface AccessorHierarchyDefInterface {
}
