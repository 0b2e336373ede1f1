package oracle.jbo;

/** The database transaction of an application module. */
public interface Transaction {
}
