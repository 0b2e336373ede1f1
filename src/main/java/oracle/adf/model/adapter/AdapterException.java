package oracle.adf.model.adapter;

import oracle.jbo.JboException;

/**
 * A failure raised by an adapter data control; the real failure is its cause.
 */
public class AdapterException extends JboException {
    static final long serialVersionUID = 1L;

    public AdapterException(Throwable cause) {
        super(cause);
    }
}
