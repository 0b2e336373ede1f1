package oracle.adf.model;

import java.util.HashMap;
import java.util.Map;

import oracle.adf.model.binding.DCDataControl;

/**
 * The data controls a client can reach, and the named data control frames one of which is
 * current. A context is bound to the calling thread with setCurrent.
 */
public class BindingContext {
    private static final ThreadLocal<BindingContext> sCurrent = new ThreadLocal<BindingContext>();

    private final Map<String, DCDataControl> mDataControls = new HashMap<String, DCDataControl>();
    private final Map<String, DataControlFrame> mFrames = new HashMap<String, DataControlFrame>();
    private String mCurrentFrameName;

    public BindingContext() {
    }

    /** The context bound to the calling thread, or null. */
    public static BindingContext getCurrent() {
        return sCurrent.get();
    }

    public static void setCurrent(BindingContext ctx) {
        sCurrent.set(ctx);
    }

    /**
     * Registers a data control under its reference id, or under "path/appDefName" for a control
     * of a service resource container.
     */
    public synchronized void registerDataControl(String key, DCDataControl dc) {
        mDataControls.put(key, dc);
        dc.setBindingContext(this);
    }

    public synchronized DCDataControl findDataControlForScripting(String dataControlReferenceId) {
        return mDataControls.get(dataControlReferenceId);
    }

    public synchronized DCDataControl findDataControlUsingAppDefname(String dataControlReferenceId,
                                                                    String serviceResourceContainerPath) {
        return mDataControls.get(serviceResourceContainerPath + "/" + dataControlReferenceId);
    }

    /**
     * Creates and registers a frame; it does not become current. No parent links, frame types or
     * properties are kept.
     */
    public synchronized DataControlFrame createDataControlFrame(String name, DataControlFrame parent,
                                                                String frameType, Map<String, Object> properties) {
        DataControlFrame frame = new DataControlFrame(this, name);
        mFrames.put(name, frame);
        return frame;
    }

    /** The frame of that name, null when unknown or released. */
    public synchronized DataControlFrame findDataControlFrame(String frameName) {
        return mFrames.get(frameName);
    }

    /** The name of the current frame; null when none is set or it has been released. */
    public synchronized String getCurrentDataControlFrame() {
        return mFrames.containsKey(mCurrentFrameName) ? mCurrentFrameName : null;
    }

    public synchronized void setCurrentDataControlFrame(String frameName) {
        mCurrentFrameName = frameName;
    }

    synchronized void removeDataControlFrame(DataControlFrame frame) {
        mFrames.remove(frame.getName(), frame);
    }
}
