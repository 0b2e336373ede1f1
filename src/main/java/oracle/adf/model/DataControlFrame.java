package oracle.adf.model;

/**
 * A named scope of a binding context in which data controls are used.
 */
public class DataControlFrame {
    private final BindingContext mContext;
    private final String mName;

    DataControlFrame(BindingContext ctx, String name) {
        mContext = ctx;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** Removes the frame from its context; findDataControlFrame no longer finds it. */
    public void release() {
        mContext.removeDataControlFrame(this);
    }
}
