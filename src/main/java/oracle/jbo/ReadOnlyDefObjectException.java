package oracle.jbo;

/**
 * A change was attempted on a definition that is not editable.
 */
public class ReadOnlyDefObjectException extends JboException {
    static final long serialVersionUID = 1L;

    public ReadOnlyDefObjectException(String defFullName) {
        super("Definition " + defFullName + " is read-only.");
    }
}
