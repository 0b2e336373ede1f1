package oracle.jbo.domain;

/** A script-facing wrapper of a plain object. */
public interface ObjectWrapper {
    Object unwrapObject();
}
