package oracle.adf.model;

/**
 * A named scope of a binding context in which data controls are used, with an optional parent
 * frame.
 */
public class DataControlFrame {
    private final BindingContext mContext;
    private final String mName;
    private final DataControlFrame mParent;

    DataControlFrame(BindingContext ctx, String name, DataControlFrame parent) {
        mContext = ctx;
        mName = name;
        mParent = parent;
    }

    public String getName() {
        return mName;
    }

    public DataControlFrame getParent() {
        return mParent;
    }

    /** Removes the frame from its context; findDataControlFrame no longer finds it. */
    public void release() {
        mContext.removeDataControlFrame(this);
    }
}
