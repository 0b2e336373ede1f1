package oracle.jbo.server;

/**
 * A relationship between two entity definitions, known by its full name and its two ends.
 */
public class Association {

    private final String mFullName;
    private final AssociationEnd[] mEnds;

    public Association(String fullName, AssociationEnd end0, AssociationEnd end1) {
        mFullName = fullName;
        mEnds = new AssociationEnd[] {end0, end1};
    }

    public String getFullName() {
        return mFullName;
    }

    /** The end with that name, or null. */
    public AssociationEnd findEndByName(String name) {
        for (AssociationEnd end : mEnds)
            if (end != null && end.getName().equals(name))
                return end;
        return null;
    }
}
