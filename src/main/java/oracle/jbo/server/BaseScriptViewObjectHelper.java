package oracle.jbo.server;

import oracle.jbo.common.NewViewContainerIdProvider;

/**
 * Releases, after a script run that signalled a new view, the view object instances the script
 * created for programmatic use.
 */
public class BaseScriptViewObjectHelper {
    /**
     * Called by the script's root binding once the run is over. This library creates no view object
     * instances for programmatic use, so it holds nothing under the provider's container id to release.
     */
    public static void releaseResourcesForViewObjectInstancesForProgrammaticUse(Object source,
                                                                               NewViewContainerIdProvider provider) {
    }
}
