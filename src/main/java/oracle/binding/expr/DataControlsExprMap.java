/*
 * Resolves data control reference ids to DataControlWrapper objects inside a data control frame
 * that belongs to this map. On a lookup that finds no such frame, it creates one chained to the
 * frame that was current and records that parent's name, and every lookup makes its own frame
 * current. When a service resource container path was given, lookup goes by application definition
 * name under that path; otherwise it uses the scripting lookup. releaseResources releases the
 * frame and makes the recorded parent current again, so it belongs after the lookups are done.
 */
package oracle.binding.expr;

import oracle.adf.model.BindingContext;
import oracle.adf.model.DataControlFrame;
import oracle.adf.model.binding.DCDataControl;
import oracle.adf.share.logging.ADFLogger;
import oracle.jbo.common.JboAbstractMap;

/**
 * Map that resolves data controls by reference id and hands them out
 * wrapped for use from within scripts.
 */
public class DataControlsExprMap extends JboAbstractMap {
    /**
     * The name is fixed when the map is built, so every lookup through this map finds and reuses
     * the same frame.
     */
    private final String frameName = "frame" + hashCode();
    /**
     * Set only when the frame is created while another frame is current; otherwise it stays null
     * and releaseResources leaves the current frame unchanged.
     */
    private String parentFrameName = null;
    private String mServiceResourceContainerPath = null;

    private ADFLogger mLogger = ADFLogger.createADFLogger("oracle.adf.model.businesseditor.log.customization.WebServices");

    
    public DataControlsExprMap() {
        this(null);
    }
    
    /**
     * Data controls will be looked up by app def name under the passed-in
     * serviceResourceContainerPath.
     */
    public DataControlsExprMap(String serviceResourceContainerPath) {
        mServiceResourceContainerPath = serviceResourceContainerPath;
        if (mLogger.isFine())
            mLogger.fine("WebServices : DataControlsExprMap inside DataControlsExprMap mServiceResourceContainerPath :"+mServiceResourceContainerPath);        
    }

    /**
     * Returns null when no BindingContext is current or no data control matches, and a new wrapper
     * on each successful lookup. The map's frame is made current even when the lookup then fails.
     */
    protected Object internalGet(String dataControlReferenceId) {
        BindingContext ctx = BindingContext.getCurrent();

        if ( ctx != null ) {
            DataControlFrame frame = ctx.findDataControlFrame(frameName);
            if (frame == null) {
                // Push a frame of our own, chained to the current one.
                DataControlFrame parentFrame = null;
                if (ctx.getCurrentDataControlFrame() != null) {
                    parentFrame = ctx.findDataControlFrame(ctx.getCurrentDataControlFrame());
                    parentFrameName = parentFrame.getName();
                }
                frame = ctx.createDataControlFrame(frameName, parentFrame, null, null);                
            }
            // This runs on every lookup, not only on creation, so the data control is found in
            // this map's frame even if other code switched frames in between.
            ctx.setCurrentDataControlFrame(frameName);
            
            DCDataControl dc = null;
            
            if (mServiceResourceContainerPath != null)
            {
                if (mLogger.isFine())
                {
                    mLogger.fine("WebServices : DataControlsExprMap inside internalGet calling findDataControlUsingAppDefname dataControlReferenceId :"+dataControlReferenceId);                    
                    mLogger.fine("WebServices : DataControlsExprMap inside internalGet calling findDataControlUsingAppDefname mServiceResourceContainerPath :"+mServiceResourceContainerPath);                     
                }
                dc = ctx.findDataControlUsingAppDefname(dataControlReferenceId, mServiceResourceContainerPath);
                if (mLogger.isFine())
                {
                    if(dc!=null)
                        mLogger.fine("WebServices : DataControlsExprMap inside internalGet after calling findDataControlUsingAppDefname dc is found");                           
                }
            }
            else
            {
                if (mLogger.isFine())
                    mLogger.fine("WebServices : DataControlsExprMap inside internalGet calling findDataControlForScripting dataControlReferenceId :"+dataControlReferenceId);                    
                
                dc = ctx.findDataControlForScripting(dataControlReferenceId);
                if (mLogger.isFine())
                {
                    if (dc != null)
                        mLogger.fine("WebServices : DataControlsExprMap inside internalGet after calling findDataControlForScripting dc is found");                               
                }
            }
            
            if (dc != null) {
                if (mLogger.isFine())
                    mLogger.fine("WebServices : DataControlsExprMap inside internalGet dc is not null ");
                
                DataControlWrapper wrapper = new DataControlWrapper(dc);
                if (mLogger.isFine())
                    mLogger.fine("WebServices : DataControlsExprMap inside internalGet after creating DataControlWrapper");
                
                return wrapper;                
            }

        }

        return null;
    }

    /**
     * Releasing the frame releases what was looked up in it; the parent frame is restored only if
     * one was recorded when the frame was created.
     */
    public void releaseResources() {
        BindingContext ctx = BindingContext.getCurrent();
        if (ctx != null) {
            DataControlFrame frame = ctx.findDataControlFrame(frameName);
            if (frame != null) {
                frame.release();
            }
            if (parentFrameName != null) {
                ctx.setCurrentDataControlFrame(parentFrameName);
            }
        }
    }
}
