// Stands in for the system plugin's DACGadget: a gadget's node (:Gadget {gadgetid}) in the system
// database with its version and configuration status, and the Cypher files that configure it.
package de.melvinia.plugin.daccord;

public class DACGadget extends DACComponent {

	public DACGadget(DACSession dacsession, String gadgetid, String version) {
		super(dacsession, "Gadget", "gadgetid", gadgetid, version);
	}
}
