package oracle.jbo;

/** Security hints of a row or attribute. */
public interface SecurityHints {
}
