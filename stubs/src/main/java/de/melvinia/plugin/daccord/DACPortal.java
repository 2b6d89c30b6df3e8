// Stands in for the system plugin's DACPortal: the portal's node (:Portal {portalid}) of the system.
package de.melvinia.plugin.daccord;

import java.time.LocalDateTime;

public class DACPortal extends DACComponent {

	/** portalid: the portal's id or its url */
	public DACPortal(DACSession dacsession, String portalid) {
		this(dacsession, portalid, null);
	}

	public DACPortal(DACSession dacsession, String portalid, String version) {
		super(dacsession, "Portal", "portalid", portalid, version);
	}

	public DACPortal(DACSession dacsession, String portalid, boolean withoutversion) {
		this(dacsession, portalid, null);
	}

	/** asks the portal to read its protected resources again: notes the time of the request on its node */
	public Boolean refreshProtectedRessources() {
		return hasDBObject() && set("protectedresourcesrequested", LocalDateTime.now().toString());
	}
}
