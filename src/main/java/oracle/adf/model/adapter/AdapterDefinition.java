package oracle.adf.model.adapter;

import oracle.binding.meta.StructureDefinition;

/**
 * Definition of an adapted data control implementation.
 */
public interface AdapterDefinition {
    /** The structure the implementation exposes (its attributes and operations), or null. */
    StructureDefinition getStructure();
}
