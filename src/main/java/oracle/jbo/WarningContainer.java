package oracle.jbo;

/** A container that collects non-fatal warnings. */
public interface WarningContainer {
    void addWarning(JboWarning warn);
}
