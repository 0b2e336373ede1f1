/*
 * Holds the name of a view accessor and the full name of the view definition it uses; both are
 * fixed at construction and only read afterwards.
 */
package oracle.jbo.server;

import oracle.jbo.ViewAccessor;

/**
 * A named use of a view definition from another definition.
 */
public class ViewAccessorDef implements ViewAccessor {

    private final String mName;
    private final String mViewDefFullName;

    public ViewAccessorDef(String name, String viewDefFullName) {
        mName = name;
        mViewDefFullName = viewDefFullName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getViewDefFullName() {
        return mViewDefFullName;
    }
}
