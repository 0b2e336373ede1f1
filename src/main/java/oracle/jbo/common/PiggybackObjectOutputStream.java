package oracle.jbo.common;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Locale;

/** An object stream that carries the receiver's locale; exceptions written to it fix their text in it. */
public class PiggybackObjectOutputStream extends ObjectOutputStream {
    private final Locale mLocale;

    public PiggybackObjectOutputStream(OutputStream out, Locale locale) throws IOException {
        super(out);
        mLocale = locale;
    }

    public Locale getLocale() {
        return mLocale;
    }
}
