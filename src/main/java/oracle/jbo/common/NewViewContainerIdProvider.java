package oracle.jbo.common;

/**
 * Gives view objects created by a script a container id so they can be released together after
 * the run.
 */
public interface NewViewContainerIdProvider {
  Integer getContainerId();

  void setContainerId(Integer id);
}
