/*
 * Keeps operation definitions keyed by id in insertion order, and persists them as "Method"
 * children under an element tag fixed at construction. Loading builds a set from the first
 * matching child element, adds each Method through addOperation, and then clears the new and dirty
 * flags that those adds set. A set is dirty when it, or any operation in it, is dirty.
 * writeChildren rewrites every method when there is no original object; otherwise it passes the
 * current and original lists to updateChildrenList, while diffChildren compares the two maps by
 * id.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.mom.DiffMergeable;
import oracle.jbo.mom.DifferChildren;
import oracle.jbo.mom.DifferDetails;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * A named, ordered set of operation definitions, written under the element tag its creator
 * chose.
 */
public class OperationDefinitionsImpl extends PersistableDefObject {

    private final String mElementTag;

    /**
     * Created on the first add and null until then, so every reader checks for null; removing the
     * last operation leaves an empty map, not null.
     */
    private Map<String, OperationDefinitionImpl> mOperations = null;

    public OperationDefinitionsImpl(String elementTag, String fullName) {
        mElementTag = elementTag;
        setFullName(fullName);
    }

    /**
     * Reads the first child element with the tag into a new set; null when there is none.
     */
    public static OperationDefinitionsImpl loadOperationDefinitionsFromXML(String elementTag, DefElement parent,
                                                                           String fullName) {
        DefElement elem = parent.findChildElement(elementTag);
        if (elem == null)
            return null;
        OperationDefinitionsImpl ops = new OperationDefinitionsImpl(elementTag, fullName);
        // Each addOperation marks the set dirty, which is why both flags are reset after the loop.
        for (Object child : elem.getChildrenList("Method"))
            ops.addOperation(OperationDefinitionImpl.loadFromXML((DefElement)child));
        ops.setNew(false);
        ops.setDirty(false);
        return ops;
    }

    public static OperationDefinitionsImpl loadOperationDefinitionsFromXML(String elementTag, DefElement parent) {
        return loadOperationDefinitionsFromXML(elementTag, parent, null);
    }

    @Override
    public void setParent(NamedObjectImpl parent) {
        super.setParent(parent);
    }

    /** Nothing is compiled and kept for a set, so there is no script to drop. */
    void clearScript() {
    }

    @Override
    public boolean isDirty() {
        // Checked first, because adds and removes mark the set itself as dirty.
        if (super.isDirty())
            return true;
        if (mOperations != null) {
            for (OperationDefinitionImpl op : mOperations.values())
                if (op.isDirty())
                    return true;
        }
        return false;
    }

    public void addOperation(OperationDefinitionImpl op) {
        if (mOperations == null)
            mOperations = new LinkedHashMap<String, OperationDefinitionImpl>();
        // An operation with an id already present replaces the earlier one but keeps its position
        // in the order.
        mOperations.put(op.getId(), op);
        setDirty(true);
    }

    /** Adds every operation of the other set; a null set is ignored. */
    public void addOperations(OperationDefinitionsImpl other) {
        if (other == null || other.mOperations == null)
            return;
        // The same objects are added, so both sets then hold the very same operations.
        for (OperationDefinitionImpl op : other.mOperations.values())
            addOperation(op);
    }

    public OperationDefinitionImpl removeOperation(String id) {
        // An unknown id, or an empty set, returns null and leaves the dirty flag unchanged.
        OperationDefinitionImpl op = (mOperations == null) ? null : mOperations.remove(id);
        if (op != null)
            setDirty(true);
        return op;
    }

    public OperationDefinitionImpl lookupOperationDefinition(String id) {
        return (mOperations == null) ? null : mOperations.get(id);
    }

    /** The live id to operation map in definition order; null while the set is empty. */
    public Map<String, OperationDefinitionImpl> getOperations() {
        return mOperations;
    }

    @Override
    public OperationDefinitionsImpl clone() {
        // The copy gets its own map, so adds and removes on it do not affect this set, but it
        // shares the operation objects.
        OperationDefinitionsImpl copy = (OperationDefinitionsImpl)super.clone();
        if (mOperations != null)
            copy.mOperations = new LinkedHashMap<String, OperationDefinitionImpl>(mOperations);
        return copy;
    }

    @Override
    public String getDefXMLElementTag() {
        return mElementTag;
    }

    /**
     * Writes the changed operations and removes those the original had; without an original
     * every operation is written again.
     */
    @Override
    public void writeChildren(DefWriter writer) {
        super.writeChildren(writer);
        // Snapshots taken as lists, which is the form updateChildrenList takes.
        List<OperationDefinitionImpl> ops = (mOperations == null) ? null :
                                            new ArrayList<OperationDefinitionImpl>(mOperations.values());
        OperationDefinitionsImpl orig = (OperationDefinitionsImpl)getOrigObject();
        if (orig == null) {
            // With no original, all existing Method elements are removed, and each operation is
            // written in map order.
            writer.removeElements("Method");
            if (ops != null)
                for (OperationDefinitionImpl op : ops)
                    writer.writeObject(op);
        } else {
            List<OperationDefinitionImpl> origOps = (orig.mOperations == null) ? null :
                                                    new ArrayList<OperationDefinitionImpl>(orig.mOperations.values());
            updateChildrenList(writer, ops, origOps, false, true, false);
        }
    }

    @Override
    public DifferDetails diffChildren(DiffMergeable docDef, DiffMergeable orgDef, DifferDetails difDetails) {
        difDetails = super.diffChildren(docDef, orgDef, difDetails);
        // With no original of this type, a null map is compared.
        Map orgOps = (orgDef instanceof OperationDefinitionsImpl) ? ((OperationDefinitionsImpl)orgDef).mOperations : null;
        // Operations are matched by their id keys and reported under the "Method" tag.
        return DifferChildren.diffChildrenMap(docDef, this, "Method", mOperations, orgOps, difDetails);
    }
}
