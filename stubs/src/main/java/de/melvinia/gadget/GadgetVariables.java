// Stands in for the gadget host framework's GadgetVariables, the type of Gadget.gdVariables.
// The parts only read the field, no member of it.
package de.melvinia.gadget;

public class GadgetVariables {
}
