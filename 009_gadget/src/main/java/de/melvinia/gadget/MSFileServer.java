/*
 * Brings up the msfileserver gadget. It sets up a file logger, its resource paths and an export
 * engine, and then runs four numbered startup steps in a fixed order. The steps check or write an
 * integration package file, connect to the system and history databases, and register the package
 * and its portal in the system database. Progress is published through the static initmajorstate,
 * initminorstate and initmessage fields. One static dacconnection is built in the second step,
 * reused by the later steps, and released in destroy. Path protections are registered only after
 * every step has passed.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACMessages;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.DACSessionException;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MSFileServer extends Gadget
{
	private static final long serialVersionUID = 1L;
		
	// aktuelle initialisierungsphase
	public static String										initmajorstate									= "0";
	/**
	 * Paired with initmajorstate, it names the running step as "1"-"1" through "1"-"4". Both
	 * become "SUCCESS" only after all steps pass, so a failed step leaves its own numbers in
	 * place.
	 */
	public static String										initminorstate									= "0";
	/**
	 * Holds a success key such as SUCCESS_SYSTEMDB_CONNECTION, or the connection's status message
	 * after an error, as set by the two database steps.
	 */
	public static String										initmessage										= null;

	// versionen, kompatibilitaet und schnittstellenbeschreibung
	public static final String							DACCORDVERSION 									= "213";
	/**
	 * Semicolon-separated lists like this one are plain strings; nothing in this class parses
	 * them.
	 */
	public static final String							COMPATIBLEDACCORDVERSIONS				= "210;211;212;213";
	public static final String							REQUIREDCONNECTORVERSION				= "213";
	public static final String							UPDATE_SUPPORTEDCONNECTORVERSIONS		= "200";
	public static final String							AUTOUPDATE_SUPPORTEDCONNECTORVERSIONS	= "210;211;212";
	/**
	 * Names the local registration file, for example integrationpackage_3.xml, and is the key used
	 * to look up the package in the system database.
	 */
	public static final String							INTEGRATIONPACKAGEID					= "3";
	public static final String							INTEGRATIONPACKAGEVERSION				= "213";
	
	// sonstige properties, verzeichnisse
	public static String 										workpath;
	public static String 										logpath;
	/**
	 * Set in initialize to the configured resource path plus "res", for example "/opt/g/" becomes
	 * "/opt/g/res/".
	 */
	public static String 										resourcepath;

	// services und braincontainers
	public static ExportEngine							exportengine									= null;
		
	// versorgung mit daten wird gegen guhkonfigurationsdatenbank_system realisiert
	public static DACConnection							dacconnection									= null;
	/**
	 * The same id selects the DACSystem row and the DACSession in the registration step.
	 */
	public static String										systemid										= "1";
	
	/**
	 * Fills the identity fields inherited from Gadget. PATH later forms the reconfiguration URL in
	 * error logs, and the CONFIG fields point at the system gadget's project and environment
	 * variable.
	 */
	public void prepare()
	{
		PROJECTNAME														= "daccord-msfileserver-gadget";
		VERSION																= "2.1.3";
		NAME															= "msfileserver";
		DESCRIPTION 													= "the daccord msfileserver gadget";
		PATH															= "msfileserver";
		ENVNAME 														= "DAC_MSFILESERVER_HOME";
		
		CONFIGPROJECTNAME												= "daccord-system-gadget";
		CONFIGENVNAME 													= "DAC_SYSTEM_HOME";
	}
	
	/**
	 * The logger is replaced first so that all later startup messages go to the configured file. A
	 * failed step ends in an exception, and any exception thrown by a step propagates unchanged.
	 */
	public void initialize() throws Exception
	{
		log.info("initialize()...[running]");

		// log einschalten
		log = prepareFileLogger(	gdConfig.getParameter("loglevel"),
									gdConfig.getParameter("logpath"),
									gdConfig.getParameter("logfile"),
									gdConfig.getParameter("logfilesizemax"),
									gdConfig.getParameter("logfilebackupindexmax"),
									null );

		log.info(seperator);
		log.info("startup()...Starting " + Gadget.NAME + " (Version " + VERSION + ").");
		
		// Resourcepath ermitteln
		String resourcepath = gdConfig.getResourcepath();
		// Adds a trailing separator so the concatenations below form valid paths; "/opt/g" becomes
		// "/opt/g/".
		if (resourcepath.endsWith(File.separator) == false) resourcepath += File.separator;
		MSFileServer.resourcepath = resourcepath + "res" + File.separator;
		log.info("startup()...resource path: " + MSFileServer.resourcepath);
		
		// initialize exportengine
		String exportresourcepath = gdConfig.getParameter("exportresourcepath", "export");
		// Uses the local resourcepath, not the "res" path stored in the field, so the configured
		// value "export" yields "/opt/g/export".
		exportengine = new ExportEngine(resourcepath + exportresourcepath, ".");
		
		// initialisierungsschritte nacheinander, abbruch beim ersten fehler
		boolean initsuccess = registerIntegrationPackageToFilesystem();	
		if (initsuccess == true) initsuccess = initSystemDB();
		if (initsuccess == true) initsuccess = registerIntegrationPackageToSystemDB();
		if (initsuccess == true) initsuccess = initHistoryDB();
		
		// initialisierung erfolgreich beendet
		if ( initsuccess == true )
		{	initmajorstate = "SUCCESS";
			initminorstate = "SUCCESS";
			// Page and API protection is registered only once initialization has fully succeeded.
			addBasicSecurity();
		}
		else
		{	throw new Exception("ERROR_INVALID_CONFIGFILE");
		}
	}
	
	/**
	 * Releases the database connection and clears the static references, then hands the rest of
	 * the teardown to the superclass.
	 */
	@Override
	public void destroy()
	{
		log.info("destroy()...[running]");

		log.info("shutdown()...Stopping " + Gadget.NAME + ".");

		// The null check covers a shutdown before initSystemDB has ever created a connection.
		if (dacconnection != null) dacconnection.destroy();
		dacconnection = null;
		
		exportengine = null;

		// ende geordnet ausgewiesen
		log.info("shutdown()..." + Gadget.NAME + " successfully stopped.");
		log.info(Gadget.seperator);
		
		// restore goes to superclass
		super.destroy();
	}

	/**
	 * Registers three path-prefix rules with gdSecurity, and each one requires an authenticated
	 * user.
	 */
	public static void addBasicSecurity()
	{	
		// path frontend
		ProtectedResource prPathIndex = new ProtectedResource("path", "startswith", "/index.html");
		prPathIndex.addRequiredAuthorization(gdSecurity.authorization_AUTHENTICATED);
		prPathIndex.addRequiredAuthentication(gdSecurity.authentication_FORM);
		gdSecurity.addProtectedResource(prPathIndex);

		// path frontend
		ProtectedResource prPathCommand = new ProtectedResource("path", "startswith", "/command.html");
		prPathCommand.addRequiredAuthorization(gdSecurity.authorization_AUTHENTICATED);
		prPathCommand.addRequiredAuthentication(gdSecurity.authentication_FORM);
		gdSecurity.addProtectedResource(prPathCommand);

		// path api
		ProtectedResource prPathAPI = new ProtectedResource("path", "startswith", "/api/");
		// Unlike the two page prefixes, /api/ requires BASIC authentication instead of FORM.
		prPathAPI.addRequiredAuthorization(gdSecurity.authorization_AUTHENTICATED);
		prPathAPI.addRequiredAuthentication(gdSecurity.authentication_BASIC);
		gdSecurity.addProtectedResource(prPathAPI);

	}

	/*
	 * initialisierungsfunktionen
	 */

	private boolean registerIntegrationPackageToFilesystem()
	{
		// schritt
		initmajorstate = "1"; initminorstate = "1";
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		// Every branch below returns true except the write branch, whose result is the outcome of
		// toFileWithPath.
		Boolean success = false;
		
		log.info("startup()...registering integrationpackage to system via file.");
		// verzeichnis der systempakete suchen
		String packagesdirectory = gdConfig.getResourcepath();
		// Moves up to the parent of the resource path: "/opt/gadgets/msfileserver/" becomes
		// "/opt/gadgets", then "/daccord-system-gadget/res/integrationpackages" is appended.
		packagesdirectory = (new File(packagesdirectory)).getParentFile().getPath();
		packagesdirectory = packagesdirectory + File.separator + "daccord-system-gadget" + File.separator + "res" + File.separator + "integrationpackages";
		File fPackagesdirectory = new File(packagesdirectory);
		// The file is written only when the system gadget's package directory exists on this
		// machine.
		if (fPackagesdirectory.exists() == true && fPackagesdirectory.isDirectory() == true)
		{	log.info("startup()...integrationpackages directory found on local filesystem.");
			// jetzt die integrationpackage-datei rausschreiben, wenn sie nicht da ist
			String filename = packagesdirectory + File.separator + "integrationpackage_" + INTEGRATIONPACKAGEID + ".xml";
			File fPackagesfile = new File(filename);
			// An existing file is never overwritten, whatever its contents.
			if ( ! fPackagesfile.exists())
			{	// dateirahmen aufbauen
				XML xmlIntegrationpackage = new XML("integrationpackage");
				xmlIntegrationpackage.appendNode("id", INTEGRATIONPACKAGEID);
				xmlIntegrationpackage.appendNode("url", "http://localhost:55080/msfileserver/");
				Path pFilepath = Paths.get(filename);
				success = xmlIntegrationpackage.toFileWithPath(pFilepath);
				log.info("startup()...successfully registered integrationpackage to system via file: " + filename);
			}
			else
			{	// existiert schon
				success = true;
				log.info("startup()... integrationpackage registration already exists. This is fine.");
			}
		}
		else
		{	// kein lokales verzeichnis - daccord ist nicht auf dem gleichen system installiert
			// A missing directory is not an error, so startup continues.
			success = true;
			log.info("startup()...directory for integrationpackages not found on local filesystem at path: " + packagesdirectory);
		}	
		return success;
	}
		
	/**
	 * Reads both the system and the history database settings because one DACConnection carries
	 * both. A fresh connection is created only when none exists or the existing one is not ready;
	 * otherwise the current one is kept.
	 */
	private static boolean initSystemDB() throws Exception
	{
		// schritt
		initmajorstate = "1"; initminorstate = "2";
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		
		log.info("startup()...connecting to system db.");
		log.info("startup()...at least the system db needs to be reached to get to the next step.");
		Boolean success = true;
		
		// systemdbdaten
		String systemdbhost = gdConfig.getParameter("systemdbhost", "system");
		log.info("startUp()...systemdbhost: " + systemdbhost);
		String systemdbport = gdConfig.getParameter("systemdbport", "system");
		log.info("startUp()...systemdbport: " + systemdbport);
		String systemdbuser = gdConfig.getParameter("systemdbuser", "system");
		log.info("startUp()...systemdbuser: " + systemdbuser);
		String systemdbpassword = gdConfig.getParameter("systemdbpassword", "system");
		// Only the fact that a password was read is logged, never its value.
		if (systemdbpassword != null && systemdbpassword.equalsIgnoreCase("") == false) log.info("startUp()...systemdbpassword successfully read.");

		// historydbdaten
		String historydbhost = gdConfig.getParameter("historydbhost", "history");
		log.info("startUp()...historydbhost: " + historydbhost);
		String historydbport = gdConfig.getParameter("historydbport", "history");
		log.info("startUp()...historydbport: " + historydbport);
		String historydbuser = gdConfig.getParameter("historydbuser", "history");
		log.info("startUp()...historydbuser: " + historydbuser);
		String historydbpassword = gdConfig.getParameter("historydbpassword", "history");
		if (historydbpassword != null && historydbpassword.equalsIgnoreCase("") == false) log.info("startUp()...historydbpassword successfully read.");

		// connection aufbauen
		if (dacconnection == null || dacconnection.isReady() == false) dacconnection = new DACConnection(DACCORDVERSION, systemdbhost, systemdbport, systemdbuser, systemdbpassword, historydbhost, historydbport, historydbuser, historydbpassword);

		// fehlerbehandlung
		if (dacconnection.hasStatusError() == false)
		{	// ins log editieren
			// The key is turned into readable log text through DACMessages.
			initmessage = "SUCCESS_SYSTEMDB_CONNECTION";
			log.info(DACMessages.text(initmessage));
		}
		else
		{	// statusbehandlung
			if (dacconnection != null) dacconnection.destroy();
			initmessage = dacconnection.statusmessage();
			// Only the two listed status messages make this step fail. Any other error status
			// falls through to default and leaves success true, so the next step still runs.
			switch (dacconnection.statusmessage())
			{	// fehler 1: datenbankverbindung konnte nicht aufgebaut werden
				case "ERROR_SYSTEMDB_NOCONNECTION":	log.error(DACMessages.text(dacconnection.statusmessage())); success = false;
													break;
				case "ERROR_CONNECTION_SYSTEMDBMISSINGPARAMETER": log.error(DACMessages.text(dacconnection.statusmessage())); success = false;
																  break;
				default:
			}
		}
		
		// rueckmeldung ueber erfolg oder misserfolg
		if (success)
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		else
		{	log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
			log.error("startup()...please (re)configure the system via url: http://{host:port}/" + PATH + "/index.html");
		}
		return success;
	}
	
	/**
	 * Needs dacconnection from initSystemDB. An unconfigured system or a failing session lets the
	 * step pass, so only the portal integration result can make it fail.
	 */
	private static boolean registerIntegrationPackageToSystemDB() throws Exception
	{
		// schritt
		initmajorstate = "1"; initminorstate = "3";
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		
		log.info("startup()...registering integrationpackage to system database.");
		// Set by the portal integration result; an unconfigured system or a session error is
		// ignored and lets this step pass.
		Boolean success = false;
		
		// ist Systemtabelleneintrag verfuegbar? Dann sollte auch eine Session funktionieren!
		DACSystem dacsystem = new DACSystem(dacconnection, systemid, false);
		// Everything below depends on the system row for systemid being present.
		if (dacsystem.hasStatusError() == false)
		{	// jetzt gehts weiter, aber erstmal ein Override des Portalteils
			// The portal id is fixed at "1" and handed to DataHelper below.
			String portalid = "1";
			
			try
			{	// test fuer session, die (noch) nicht da sein kann
				// Opens a session with the token configured in the system section; a
				// DACSessionException here jumps to the catch block.
				DACSession dacsession = new DACSession(dacconnection, systemid, gdConfig.getParameter("systemsessiontoken", "system"));
				log.info("startup()...checking existence of integration package in system database.");
				DACIntegrationpackage integrationpackage = new DACIntegrationpackage(dacsession, INTEGRATIONPACKAGEID, false);
				// A missing package is created with fixed names, URL and system type "FileServer".
				if (integrationpackage.hasDBObject() == false)
				{	// nicht da - neu anlegen
					log.info("startup()...No integrationpackage with this id found in database ... creating a new one!");
					integrationpackage.configure(INTEGRATIONPACKAGEID,
												 INTEGRATIONPACKAGEVERSION,
												 "Fileserver",
												 "Fileserver",
												 "This is the Fileserver Integrationpackage",
												 "Dies ist das Fileserver-Integrationpaket",
												 "http://localhost:55080/msfileserver/",
												 "msfileserver",
												 "dacmsfileserver",
												 "FileServer");
				}
				else
				{	// ja vorhanden, also erstmal ueberpruefen, was der status ist
					log.info("startup()...integration package found. It's current status is " + integrationpackage.statusmessage());
					// Fills in a null or empty system type before the system update below.
					if (	integrationpackage.systemtypeid() == null ||
							integrationpackage.systemtypeid().equalsIgnoreCase("")) integrationpackage.setSystemtypeid("FileServer");
					// Runs for every existing package, whether or not its system type was
					// repaired.
					integrationpackage.updateSystemWithSystemtypeid("FileServer");
				}
				
				// jetzt hole ich mal das portal unter sich
				log.info("startup()...checking existence of portal in system database.");
				// The only place where this step can return false.
				success = DataHelper.implementPortalIntegration(log, dacsession, portalid);
				
			}
			catch (DACSessionException e)
			{	// fehler nur protokollieren, system ist evtl. noch nicht konfiguriert
				// Only DACSessionException is handled here; other exceptions propagate out of
				// initialize.
				log.error("startup()...there was an error establishing dacsession. This is ok if the system is not configured yet.");
				success = true;
			}
		}
		else
		{	// wird ignoriert, das system ist noch nicht konfiguriert
			log.info("startup()...daccord system with id: " + systemid + " currently not configured in the system database.");
			success = true;
		}
		
		// rueckmeldung ueber erfolg oder misserfolg
		if (success)
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		else
		{	log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
		}
		return success;
	}
	
	/**
	 * Opens nothing of its own; it only inspects the status of the dacconnection built in
	 * initSystemDB, which also received the history database settings.
	 */
	private static boolean initHistoryDB()
	{
		// schritt
		initmajorstate = "1"; initminorstate = "4";
		log.info("startup()...processing initialization step " + initmajorstate + "-" + initminorstate);
		
		log.info("startup()...connecting to history db.");
		log.info("startup()...at least the history db needs to be reached to get to the next step.");
		Boolean success = true;
		
		if (dacconnection.hasStatusError() == false)
		{	// ins log editieren
			initmessage = "SUCCESS_HISTORYDB_CONNECTION";
			log.info(DACMessages.text(initmessage));
		}
		else
		{	// statusbehandlung
			if (dacconnection != null) dacconnection.destroy();
			initmessage = dacconnection.statusmessage();
			// Only the two history database statuses fail the step; any other error status passes.
			switch (dacconnection.statusmessage())
			{	// fehler 1: datenbankverbindung konnte nicht aufgebaut werden
				case "ERROR_HISTORYDB_NOCONNECTION":	log.error(DACMessages.text(dacconnection.statusmessage())); success = false;
														break;
				case "ERROR_CONNECTION_HISTORYDBMISSINGPARAMETER": log.error(DACMessages.text(dacconnection.statusmessage())); success = false;
																   break;
				default:
			}
		}
		
		// rueckmeldung ueber erfolg oder misserfolg
		if (success)
			log.info("startup()...successfully processed initialization step " + initmajorstate + "-" + initminorstate);
		else
		{	log.error("startup()...failed to process initalization step " + initmajorstate + "-" + initminorstate);
			// Gives the same reconfiguration hint as the system database step, using Gadget.PATH.
			log.error("startup()...please (re)configure the system via url: http://{host:port}/" + Gadget.PATH + "/index.html");
		}
		return success;
	}

	/**
	 * Adds heap the JVM may still grow into (max minus total) to the free part of the current
	 * heap. Example: max 1024 MB, total 256 MB and free 100 MB give 868 MB, returned in bytes.
	 */
	public static Long getFreeMemory()
	{
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}
}
