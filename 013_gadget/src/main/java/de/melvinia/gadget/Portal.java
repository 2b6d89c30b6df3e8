/*
 * Configures and starts the portal gadget. prepare fills the shared Gadget metadata and prepareLog
 * builds the file logger. initialize then reads the portal path, handler classes and protection
 * lifetime, connects the system database, and loads or creates the portal record so that its
 * version matches portalversion. Other portal classes read static fields set here, such as
 * portalid, so initialize has to finish before they use them. shutdown releases the database
 * connection that initialize opened.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.security.Encryption;

import java.util.ArrayList;
import java.util.Arrays;

public class Portal extends Gadget {
	private static final long serialVersionUID = 1L;

	public static ArrayList<PortalPage> PortalPages = null;

	public static String portaldatahandlerclass = null;
	public static String portalid = null;
	public static PortalDatabase portaldatabase = null;
	public static String portalversion = "301";
	private final String UPDATE_SUPPORTEDPORTALVERSIONS = "";
	/**
	 * Semicolon-separated list of database versions that initialize moves straight to
	 * portalversion without running an update.
	 */
	private final String AUTOUPDATE_SUPPORTEDPORTALVERSIONS = "300";

	@Override
	public void prepare() {
		Gadget.PROJECTNAME = "inchorus-portal-gadget";
		Gadget.VERSION = "3.0.1";
		Gadget.NAME = "portal";
		Gadget.DESCRIPTION = "This is the inchorus portal";
		// initialize overwrites this with the portalpath value from the general section, so this
		// value holds only until then.
		Gadget.PATH = "inchorus";
		Gadget.HTML_RESPONSEHANDLER_CLASS = "de.melvinia.gadget.responsehandler.PORTALResponsehandler";
	}

	@Override
	public void prepareLog() throws Exception {
		// initialize writes to log from its first line, so this logger must exist before
		// initialize runs.
		log = prepareFileLogger(
				gdConfig.getParameter("loglevel"),
				gdConfig.getParameter("logpath"),
				gdConfig.getParameter("logfile"),
				gdConfig.getParameter("logfilesizemax"),
				gdConfig.getParameter("logfilebackupindexmax"),
				gdConfig.getParameter("logadditionalpackages"));
	}

	@Override
	public void initialize() throws Exception {
		log.info("initialize()...[running]");

		// *****************************************************************
		// Get portal path and portal data handler class
		// *****************************************************************
		Gadget.PATH = gdConfig.getParameter("portalpath", "general");
		log.info("startUp()...Gadget.PATH: " + Gadget.PATH);

		portaldatahandlerclass = gdConfig.getParameter("portaldatahandlerclass",
				"general");
		log.info("startUp()...portaldatahandlerclass: "
				+ portaldatahandlerclass);

		// *****************************************************************
		// For security we provide the authentication and authorization handler
		// *****************************************************************
		Gadget.AUTHENTICATIONHANDLER_CLASS = gdConfig.getParameter(
				"portalauthenticationhandlerclass", "general");
		log.info("startUp()...portalauthenticationhandlerclass: "
				+ Gadget.AUTHENTICATIONHANDLER_CLASS);

		Gadget.AUTHORIZATIONHANDLER_CLASS = gdConfig.getParameter(
				"portalauthorizationhandlerclass", "general");
		log.info("startUp()...portalauthorizationhandlerclass: "
				+ Gadget.AUTHORIZATIONHANDLER_CLASS);

		String portalprotectedresourcetime2live = gdConfig.getParameter(
				"portalprotectedresourcetime2live", "general");
		// Integer.valueOf throws NumberFormatException on a non-numeric value, which aborts
		// initialize. A missing value leaves gdSecurity untouched and is logged as null.
		if (portalprotectedresourcetime2live != null) {
			Gadget.gdSecurity.setProtectedResourceTimetolive(Integer
					.valueOf(portalprotectedresourcetime2live));
		}
		log.info("startUp()...protection for resources is "
				+ portalprotectedresourcetime2live
				+ " minutes valid. Afterwards we will refresh the protection");

		// *****************************************************************
		// Connect systemdatabase
		// *****************************************************************
		String systemdbhost = gdConfig.getParameter("systemdbhost",
				"systemdb");
		log.info("startUp()...systemdbhost: " + systemdbhost);

		String systemdbport = gdConfig.getParameter("systemdbport",
				"systemdb");
		log.info("startUp()...systemdbport: " + systemdbport);

		String systemdbuser = gdConfig.getParameter("systemdbuser",
				"systemdb");
		log.info("startUp()...systemdbuser: " + systemdbuser);

		// The stored password is decrypted with the configured decryptionhash. The log only
		// records that a non-empty result came back and never prints the value.
		String systemdbpassword = Encryption.decrypt(gdConfig.getParameter(
				"systemdbpassword", "systemdb"), gdConfig.getParameter("decryptionhash"));

		if ((systemdbpassword != null)
				&& !systemdbpassword.equalsIgnoreCase("")) {
			log.info("startUp()...systemdbpassword successfully read.");
		}

		portaldatabase = new PortalDatabase(systemdbhost, systemdbport,
				systemdbuser, systemdbpassword);
		// portaldatabase is assigned before this check, so shutdown can still destroy it after
		// ERROR_SYSTEMDB_CONNECTION.
		if (!portaldatabase.isConnected()) {
			throw new Exception("ERROR_SYSTEMDB_CONNECTION");
		} else {
			log.info("startUp()...successfully conntected to systemdb.");
		}
		
		// ******************************************************************************
		// Initialize the portal in the database (with the id as provided in config.xml)
		// ******************************************************************************
		portalid = gdConfig.getParameter("portalid", "general");
		IPortal portal = ProxyDataHandler.getPortalById(portalid);
		// A null id means no portal with this id exists. It is created only when
		// database/automaticcreate is "true" in any case; otherwise startup fails.
		if (portal.getId() == null) {
			log.debug("startUp()...portal with id: " + portalid + " not found in database.");
			String automaticcreate = gdConfig.getParameter("automaticcreate", "database");
			if ((automaticcreate != null) && automaticcreate.equalsIgnoreCase("true")) {
				log.debug("startUp()...trying to create portal in database. [config.xml: automaticcreate = true]");
				portal = ProxyDataHandler.createPortal(portalid);
			} else {
				throw new Exception("ERROR_PORTAL_INIT");
			}
		}
		if (portal.getId() == null) {
			throw new Exception("ERROR_INIT_PORTAL");
		}
		
		// The version of the portal in the database has to be equal to the current portal version.
		// Versions listed in AUTOUPDATE_SUPPORTEDPORTALVERSIONS are set to the current version directly.
		if (Arrays.asList(AUTOUPDATE_SUPPORTEDPORTALVERSIONS.split(";")).contains(portal.getVersion())) {
			portal.setVersion(portalversion);
			ProxyDataHandler.setPortalVersion(portalid, portalversion);
		}
		
		log.info("portalversion: " + portal.getVersion());
		
		// Any other mismatch, such as 299, goes to updatePortal with the old version, but only
		// when automaticupdate is true. The returned portal then replaces the local one.
		if (!portal.getVersion().equalsIgnoreCase(portalversion)) {
			log.debug("startUp()...required version of portal not found in database.");
			String automaticupdate = gdConfig.getParameter("automaticupdate", "database");
			if ((automaticupdate != null) && automaticupdate.equalsIgnoreCase("true")) {
				log.debug("startUp()...trying to update in database. [config.xml: automaticupdate = true]");
				portal = ProxyDataHandler.updatePortal(portalid, portal.getVersion());
			}
		}
		
		// Whatever path was taken, startup fails unless the record now matches portalversion.
		if (!portal.getVersion().equalsIgnoreCase(portalversion)) {
			throw new Exception("ERROR_PORTAL_WRONGVERSION");
		}

	}

	@Override
	public void shutdown() {
		// portaldatabase is still null if initialize never reached the connect step.
		if (portaldatabase!=null)
			portaldatabase.destroy();
	}


}
