/*
 * Builds the XML that describes an Active Directory integration package, and its component
 * statuses, for a portal, with German texts when the language code is "de" and English otherwise.
 * getIntegrationpackage and getComponents ask the session for the connector, the policy package
 * and the count of domain systems. They turn each answer into ready, update, not-configured or
 * error flags and fold these into one status. The summary variant and the systemtype overview need
 * no session and carry only fixed texts. implementPortalIntegration runs the portal integration
 * import once the portal reports ready and the package is not yet integrated.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACIntegrationpackage;
import de.melvinia.plugin.daccord.DACPortal;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static builders; every call creates new XML nodes and queries the session
 * afresh, so results are never cached between calls.
 */
public class DataHelper 
{
	/**
	 * Returns the integrationpackage as XML
	 * @param languagecode because the texts in the xml file contains multilanguage
	 */
	public static XML getIntegrationpackage(DACSession dacsession, String languagecode)
	{
		// The package id "2" is the same id that implementPortalIntegration passes to
		// DACIntegrationpackage.
		XML xmlIntegrationpackage=new XML("integrationpackage");
		xmlIntegrationpackage.appendNode("id", "2");
		xmlIntegrationpackage.appendNode("url", "http://localhost:55080/activedirectory/");
		xmlIntegrationpackage.appendNode("path", "activedirectory");
		// Any code other than "de", compared case-insensitively, selects English; a null
		// languagecode throws a NullPointerException here because equalsIgnoreCase is called on
		// it.
		if (languagecode.equalsIgnoreCase("de"))
		{
			xmlIntegrationpackage.appendNode("name","Active Directory");
		} else
		{
			xmlIntegrationpackage.appendNode("name","Active Directory");							
		}
		if (languagecode.equalsIgnoreCase("de"))
		{
			xmlIntegrationpackage.appendNode("description","Dies ist das Active Directory-Integrationpaket");
		} else
		{
			xmlIntegrationpackage.appendNode("description","This is the ActiveDirectory Integrationpackage");			
		}
		XML xmlRelatedsystemtypes=new XML("relatedsystemtypes");
		xmlRelatedsystemtypes.appendNode("relatedsystemtypeid", "EntraIDTenant");
		xmlIntegrationpackage.appendXML(xmlRelatedsystemtypes);
		
		// getComponents already holds a "systemtypes" node with the detailed systemtype and its
		// status; the lines below append a second "systemtypes" node that holds only the static
		// overview.
		XML xmlComponents=getComponents(dacsession, languagecode);
		XML xmlSystemtypes=new XML("systemtypes");
		xmlSystemtypes.appendXML(getActiveDirectorySystemtypeOverview(languagecode));
		xmlComponents.appendXML(xmlSystemtypes);
		
		xmlIntegrationpackage.appendXML(xmlComponents);
		
		return xmlIntegrationpackage;
	}
	
	/**
	 * Returns a summarized integrationpackage, with only overview information
	 * @param languagecode because the texts in the xml file contains multilanguage
	 */
	public static XML getIntegrationpackageSummary(String languagecode)
	{
		// Same header nodes as getIntegrationpackage, but built without a session, so no
		// connector, policy package or system count is queried.
		XML xmlIntegrationpackage=new XML("integrationpackage");
		xmlIntegrationpackage.appendNode("id", "2");
		xmlIntegrationpackage.appendNode("url", "http://localhost:55080/activedirectory/");
		xmlIntegrationpackage.appendNode("path", "activedirectory");
		if (languagecode.equalsIgnoreCase("de"))
		{
			xmlIntegrationpackage.appendNode("name","Active Directory");
		} else
		{
			xmlIntegrationpackage.appendNode("name","Active Directory");							
		}
		if (languagecode.equalsIgnoreCase("de"))
		{
			xmlIntegrationpackage.appendNode("description","Dies ist das Active Directory-Integrationpaket");
		} else
		{
			xmlIntegrationpackage.appendNode("description","This is the ActiveDirectory Integrationpackage");			
		}
		XML xmlRelatedsystemtypes=new XML("relatedsystemtypes");
		xmlRelatedsystemtypes.appendNode("relatedsystemtypeid", "EntraIDTenant");
		xmlIntegrationpackage.appendXML(xmlRelatedsystemtypes);

		// The components node here holds only the overview systemtype and no status node, unlike
		// the one built by getComponents.
		XML xmlComponents=new XML("components");
		XML xmlSystemtypes=new XML("systemtypes");
		xmlSystemtypes.appendXML(getActiveDirectorySystemtypeOverview(languagecode));
		xmlComponents.appendXML(xmlSystemtypes);
		
		xmlIntegrationpackage.appendXML(xmlComponents);
		
		return xmlIntegrationpackage;
	}
	
	

	/**
	 * Integrates this integrationpackage into the portal, if the portal is ready and the integration is missing
	 */
	public static Boolean implementPortalIntegration(Logger log, DACSession dacsession, String portalid)
	{
		// Starts true, so a portal that is not ready or an integration that already exists is
		// reported as success; only the result of configurePortalintegration can make it false.
		Boolean success=true;
		
		DACPortal thisportal=new DACPortal(dacsession, portalid,false);
		DACIntegrationpackage integrationpackage=new DACIntegrationpackage(dacsession,"2",false);
		
		// Integration is attempted only when the portal is ready, so a later call is needed to
		// integrate a portal that becomes ready afterwards.
		if (thisportal.isReady())
		{
			log.info("implementPortalIntegration()...portal is ready. Checking portalintegration now.");
			
			if (!integrationpackage.isPortalIntegrated())
			{
				log.info("implementPortalIntegration()...portalintegration for this integrationpackage was not found! ... integrating it now!");

				// The resource path prefix is joined without a separator, so it must end with one
				// for the import file to resolve under it.
				String importfile=ActiveDirectory.resourcepath+"database/CREATE_activedirectory_portalintegration_v300.neo4j";
				success=integrationpackage.configurePortalintegration(portalid, importfile);				
			} else
			{
				log.info("implementPortalIntegration()...portalintegration for this integrationpackage FOUND!.");								
			}
		} else
		{
			log.info("implementPortalIntegration()...portal is NOT ready. Skipping check of portalintegration.");						
		}
		
		return success;
	}


	/**
	 * This returns the components-node with the details about the Active Directory
	 * A bit complicated responsable to make a lot of calls, verify the statuses 
	 * and adding the warning/error statement for every sub-part as well for the components itselfs
	 * @param dacsession
	 */
	public static XML getComponents(DACSession dacsession, String languagecode)
	{
		// Collects three statuses (connector, policy package, system count) and reports a combined
		// status twice, on the systemtype node and on the components node.
		XML xmlComponents=new XML("components");

		//######################
		//###   CONNECTOR    ###
		//######################

		XML xmlConnector=getActiveDirectoryConnector(dacsession);
		// Each component ends up with exactly one of ready, update, notconfigured or error set,
		// because error is set whenever none of the other three is.
		Boolean connector_ready=false;
		Boolean connector_update=false;
		Boolean connector_notconfigured=false;
		Boolean connector_error=false;
		
		// A missing status leaves ready false. For example, status "WARNING" with message
		// "WARNING_CONNECTOR_UPDATEREQUIRED" gives update=true and error=false.
		String connector_status=xmlConnector.getValue("status");
		if (connector_status!=null)
		{
			connector_ready=(connector_status.equalsIgnoreCase("READY"));
		} 
		String connector_statusmessage=xmlConnector.getValue("statusmessage");
		if (connector_statusmessage!=null)
		{
			connector_update=(connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED"));
		}
		if (connector_statusmessage!=null)
		{
			connector_notconfigured=(connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED"));
		}
		// Any connector state other than the three known ones counts as an error, for example
		// status "ERROR" with a message that getActiveDirectoryConnector copied from the
		// connector.
		if (!connector_ready && !connector_update && !connector_notconfigured)
		{
			connector_error=true;
		}
		
		//######################
		//###  POLICYPACKAGE ###
		//######################

		XML xmlPolicypackage=getActiveDirectoryPolicyPackage(dacsession);
		Boolean policypackage_ready=false;
		Boolean policypackage_update=false;
		Boolean policypackage_notconfigured=false;
		Boolean policypackage_error=false;
		
		// When getActiveDirectoryPolicyPackage gets no package list, it returns status "ERROR"
		// with no statusmessage, and that result lands in policypackage_error below.
		String policpackage_status=xmlPolicypackage.getValue("status");
		if (policpackage_status!=null)
		{
			policypackage_ready=(policpackage_status.equalsIgnoreCase("READY"));
		}
		String policypackage_statusmessage=xmlPolicypackage.getValue("statusmessage");
		if (policypackage_statusmessage!=null)
		{
			policypackage_update=(policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED"));
		}
		if (policypackage_statusmessage!=null)
		{
			policypackage_notconfigured=(policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED"));
		}
		if (!policypackage_ready && !policypackage_update && !policypackage_notconfigured)
		{
			policypackage_error=true;
		}

		//#####################
		//###   SYSTEMTYPE  ###
		//#####################

		XML xmlSystemtype=getActiveDirectorySystemtype(dacsession, languagecode);
		Boolean systemtype_ready=false;
		Boolean systemtype_update=false;
		Boolean systemtype_notconfigured=false;
		Boolean systemtype_error=false;
		
		// The count comes from getActiveDirectorySystemtype as a decimal string: "0" means no
		// domain is configured yet, and any other value such as "3" counts as ready.
		String systemtype_count=xmlSystemtype.getValue("count");
		if ((systemtype_count!=null) && (systemtype_count.equalsIgnoreCase("0")))
		{
			systemtype_notconfigured=true;
		} else if ((systemtype_count!=null) && (!systemtype_count.equalsIgnoreCase("0")))
		{
			systemtype_ready=true;			
		}

		// The requiredcomponents node nested in the systemtype lists what that systemtype depends
		// on: the system count and its status, the connector and the policy package.
		XML xmlRequiredcomponents=new XML("requiredcomponents");
		
		XML xmlRequiredSystems=new XML("systems");
		xmlRequiredSystems.appendNode("count",systemtype_count);
		// With a count present, exactly one of the ready or not-configured branches writes a
		// status; the WARNING status pairs with a statusmessage that names the cause.
		if (systemtype_ready)
		{
			xmlRequiredSystems.appendNode("status","READY");			
		} else if (systemtype_update)
		{
			xmlRequiredSystems.appendNode("status","WARNING");			
			xmlRequiredSystems.appendNode("statusmessage","WARNING_SYSTEM_UPDATEREQUIRED");			
		} else if (systemtype_notconfigured)
		{
			xmlRequiredSystems.appendNode("status","WARNING");			
			xmlRequiredSystems.appendNode("statusmessage","WARNING_SYSTEM_NOTCONFIGURED");						
		}
		xmlRequiredcomponents.appendXML(xmlRequiredSystems);
		
		XML xmlRequiredConnectors=new XML("connectors");
		xmlRequiredConnectors.appendXML(xmlConnector);
		xmlRequiredcomponents.appendXML(xmlRequiredConnectors);

		XML xmlRequiredPolicyypackages=new XML("policypackages");
		xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
		xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
		
		xmlSystemtype.appendXML(xmlRequiredcomponents);
		
		// The checks run in order of priority. Everything ready gives READY; otherwise any error
		// wins, then an update, then not configured. Example: connector ready, policy package
		// needing an update, count "0": there is no error, so WARNING_UPDATE_REQUIRED wins over
		// not configured.
		if (connector_ready&&policypackage_ready&&systemtype_ready)
		{
			xmlSystemtype.appendNode("status", "READY");			
			xmlComponents.appendNode("status", "READY");
		} else if (connector_error||policypackage_error||systemtype_error)
		{
			xmlSystemtype.appendNode("status", "ERROR");
			xmlComponents.appendNode("status", "ERROR");
		} else if (connector_update||policypackage_update||systemtype_update)
		{
			xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");						
			xmlComponents.appendNode("status", "WARNING_UPDATE_REQUIRED");							
		} else if (connector_notconfigured||policypackage_notconfigured||systemtype_notconfigured)
		{
			xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");						
			xmlComponents.appendNode("status", "WARNING_NOT_CONFIGURED");							
		} else
		{
			//unknown error
			xmlSystemtype.appendNode("status", "ERROR");			
			xmlComponents.appendNode("status", "ERROR");			
		}
		
		//now adding the details
		XML xmlSystemtypes=new XML("systemtypes");
		xmlSystemtypes.appendXML(xmlSystemtype);
		xmlComponents.appendXML(xmlSystemtypes);
		
		XML xmlConnectors=new XML("connectors");
		xmlConnectors.appendXML(xmlConnector);
		xmlComponents.appendXML(xmlConnectors);
		
		XML xmlPolicypackages=new XML("policypackages");
		xmlPolicypackages.appendXML(xmlPolicypackage);
		xmlComponents.appendXML(xmlPolicypackages);

		
		return xmlComponents;
	}
	
	/**
	 * returns the details about one systemtypes
	 * @param dacsession
	 * @param systemtypeid
	 */
	public static XML getSystemtype(DACSession dacsession, String languagecode, String systemtypeid)
	{
		// Only "ActiveDirectoryDomain", matched case-insensitively, is known; any other id returns
		// null, so callers must handle a null result.
		if (systemtypeid.equalsIgnoreCase("ActiveDirectoryDomain"))
		{
			// Uses the same derivation as getComponents, but keeps no error flags and returns just
			// the systemtype node.
			XML xmlConnector=getActiveDirectoryConnector(dacsession);
			Boolean connector_ready=false;
			Boolean connector_update=false;
			Boolean connector_notconfigured=false;
			
			String connector_status=xmlConnector.getValue("status");
			if (connector_status!=null)
			{
				connector_ready=(connector_status.equalsIgnoreCase("READY"));
			} 
			String connector_statusmessage=xmlConnector.getValue("statusmessage");
			if (connector_statusmessage!=null)
			{
				connector_update=(connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED"));
			}
			if (connector_statusmessage!=null)
			{
				connector_notconfigured=(connector_statusmessage.equalsIgnoreCase("WARNING_CONNECTOR_NOTCONFIGURED"));
			}
			XML xmlPolicypackage=getActiveDirectoryPolicyPackage(dacsession);
			Boolean policypackage_ready=false;
			Boolean policypackage_update=false;
			Boolean policypackage_notconfigured=false;
			
			String policpackage_status=xmlPolicypackage.getValue("status");
			if (policpackage_status!=null)
			{
				policypackage_ready=(policpackage_status.equalsIgnoreCase("READY"));
			}
			String policypackage_statusmessage=xmlPolicypackage.getValue("statusmessage");
			if (policypackage_statusmessage!=null)
			{
				policypackage_update=(policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_UPDATEREQUIRED"));
			}
			if (policypackage_statusmessage!=null)
			{
				policypackage_notconfigured=(policypackage_statusmessage.equalsIgnoreCase("WARNING_POLICYPACKAGE_NOTCONFIGURED"));
			}
			XML xmlSystemtype=getActiveDirectorySystemtype(dacsession, languagecode);
			Boolean systemtype_ready=false;
			Boolean systemtype_update=false;
			Boolean systemtype_notconfigured=false;
			
			String systemtype_count=xmlSystemtype.getValue("count");
			if ((systemtype_count!=null) && (systemtype_count.equalsIgnoreCase("0")))
			{
				systemtype_notconfigured=true;
			} else if ((systemtype_count!=null) && (!systemtype_count.equalsIgnoreCase("0")))
			{
				systemtype_ready=true;			
			}

			XML xmlRequiredcomponents=new XML("requiredcomponents");
			
			XML xmlRequiredSystems=new XML("systems");
			xmlRequiredSystems.appendNode("count",systemtype_count);
			if (systemtype_ready)
			{
				xmlRequiredSystems.appendNode("status","READY");			
			} else if (systemtype_update)
			{
				xmlRequiredSystems.appendNode("status","WARNING");			
				xmlRequiredSystems.appendNode("statusmessage","WARNING_SYSTEM_UPDATEREQUIRED");			
			} else if (systemtype_notconfigured)
			{
				xmlRequiredSystems.appendNode("status","WARNING");			
				xmlRequiredSystems.appendNode("statusmessage","WARNING_SYSTEM_NOTCONFIGURED");						
			}
			xmlRequiredcomponents.appendXML(xmlRequiredSystems);
			
			XML xmlRequiredConnectors=new XML("connectors");
			xmlRequiredConnectors.appendXML(xmlConnector);
			xmlRequiredcomponents.appendXML(xmlRequiredConnectors);
	
			XML xmlRequiredPolicyypackages=new XML("policypackages");
			xmlRequiredPolicyypackages.appendXML(xmlPolicypackage);
			xmlRequiredcomponents.appendXML(xmlRequiredPolicyypackages);
			
			xmlSystemtype.appendXML(xmlRequiredcomponents);

			// With no error branch, the update and not-configured checks decide first. Example:
			// connector status "ERROR" plus a policy package needing an update gives
			// WARNING_UPDATE_REQUIRED here, where getComponents would report ERROR.
			if (connector_ready&&policypackage_ready&&systemtype_ready)
			{
				xmlSystemtype.appendNode("status", "READY");			
			} else if (connector_update||policypackage_update||systemtype_update)
			{
				xmlSystemtype.appendNode("status", "WARNING_UPDATE_REQUIRED");						
			} else if (connector_notconfigured||policypackage_notconfigured||systemtype_notconfigured)
			{
				xmlSystemtype.appendNode("status", "WARNING_NOT_CONFIGURED");						
			} else
			{
				//unknown error
				xmlSystemtype.appendNode("status", "ERROR");			
			}
			return xmlSystemtype;
		} else
		{
			return null;
		}
			
	}
	
	/**
	 * Returns the details about the Active Directory Connector
	 * @param dacsession
	 */
	public static XML getActiveDirectoryConnector(DACSession dacsession)
	{
		// Connector id "2"; the remaining numeric strings are handed to DACConnector unchanged.
		String connectorid="2";
		XML xmlConnector=new XML("connector");
		xmlConnector.appendNode("connectorid", connectorid);

		//based on the given string the connector is running or not
		DACConnector connector=new DACConnector(dacsession,connectorid,"213","210;211;212;213","200","210;211;212");
		
		// The no-database error is checked before the general error test so that it is reported as
		// a not-configured warning, which getComponents does not count as an error.
		if (connector.hasStatusError()&&connector.statusmessage().equalsIgnoreCase("ERROR_CONNECTOR_NODB"))
		{
			xmlConnector.appendNode("status", "WARNING");
			xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_NOTCONFIGURED");			
		} else if (connector.hasStatusWarning()&&connector.statusmessage().equalsIgnoreCase("WARNING_CONNECTOR_UPDATEREQUIRED"))
		{
			xmlConnector.appendNode("status", "WARNING");
			xmlConnector.appendNode("statusmessage", "WARNING_CONNECTOR_UPDATEREQUIRED");			
		} else if (connector.hasStatusError())
		{
			xmlConnector.appendNode("status", "ERROR");
			xmlConnector.appendNode("statusmessage", connector.statusmessage());			
		} else 
		{
			xmlConnector.appendNode("status", "READY");
		}
		return xmlConnector;
				
	}
	
	/**
	 * Returns the details about the Active Directory Policypackage
	 * @param dacsession
	 */
	public static XML getActiveDirectoryPolicyPackage(DACSession dacsession)
	{
		// Reads policy package "4" from the package files under the resource path. A null list
		// gives ERROR, an empty list gives not configured, a first child whose "update" node has
		// children gives update required, and anything else gives READY.
		DACAction dacaction=new DACAction(dacsession);
		//do we have the policypackage? Do we have to update?
		String policypackageid="4";
		XML xmlPolicypackage=new XML("policypackage");
		xmlPolicypackage.appendNode("policypackageid", policypackageid);

		// Joined without a separator like the import file path, so the resource path needs its own
		// trailing separator.
		String importdirectory=ActiveDirectory.resourcepath+"policypackages/";
		XML xmlPolicypackages=dacaction.getPolicypackages(importdirectory,policypackageid,null,null);
		
		if (xmlPolicypackages==null)
		{
			xmlPolicypackage.appendNode("status", "ERROR");			
		} else if (!xmlPolicypackages.hasNodes())
		{
			xmlPolicypackage.appendNode("status", "WARNING");
			xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_NOTCONFIGURED");			
		} else if (xmlPolicypackages.getFirstChild().findNode("update").hasNodes())
		{
			xmlPolicypackage.appendNode("status", "WARNING");
			xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_UPDATEREQUIRED");			
		} else
		{
			xmlPolicypackage.appendNode("status", "READY");
		}
		return xmlPolicypackage;
	}
	
	
	/**
	 * returns details about the Active Directory systemtype
	 * @param languagecode
	 */
	private static XML getActiveDirectorySystemtype(DACSession dacsession, String languagecode)
	{
		// Adds the live count of systems of type "System:ActiveDirectoryDomain" to the static
		// overview; the count is stored as a string because the status logic compares it with "0".
		DACAction dacaction=new DACAction(dacsession);
		XML xmlSystemtype=getActiveDirectorySystemtypeOverview(languagecode);
		
		// An Integer is returned, so a null result would make the toString call below throw.
		Integer systemcount=dacaction.countSystems("System:ActiveDirectoryDomain");
		xmlSystemtype.appendNode("count", systemcount.toString());
		
		return xmlSystemtype;
	}
	
	
	/**
	 * returns an overview to the ActiveDirectoy domain
	 * @param languagecode
	 */
	private static XML getActiveDirectorySystemtypeOverview(String languagecode)
	{
		// Needs no session, so the summary package and the full package both use it for the same
		// static identity and texts.
		XML xmlSystemtype=new XML("systemtype");
		xmlSystemtype.appendNode("systemtypeid", "ActiveDirectoryDomain");
		xmlSystemtype.appendNode("category", "Active Directory");

		if (languagecode.equalsIgnoreCase("de"))
		{
			xmlSystemtype.appendNode("name","Active Directory");
		} else
		{
			xmlSystemtype.appendNode("name","Active Directory");							
		}

		//deutsche Beschreibung
		if (languagecode.equalsIgnoreCase("de"))
		{
			xmlSystemtype.appendNode("description_main","Microsoft Active Directory dient in Microsoft Umgebungen als zentrale Datenbank für Benutzerkonten, Computer, Gruppen uvm. Der Zugriff auf Resourcen wird oftmals auf Basis dieser Daten gesteuert. Aus diesem Grund ist es notwendig diese Informationen in ihr daccord System zu importieren und zyklisch aktuell zu halten. Weitere Information finden Sie in der Dokumentation unter \"Active Directory\".");
			xmlSystemtype.appendNode("description_system","Damit der Active Directory Connector die Daten einlesen kann, ist eine Verbindung zur Domäne erforderlich. Klicken Sie auf \"Domain hinzufügen\" um die dafür notwendigen Daten der Domäne zu hinterlegen.");
			xmlSystemtype.appendNode("description_systemtype","Von Microsoft entwickelter Verzeichnisdienst");
		} else
		{
			xmlSystemtype.appendNode("description_main","Microsoft Active Directory is used in Microsoft environments as a central database for user accounts, computers, groups and much more. Access to resources is often controlled based on this data. For this reason it is necessary to import this information into your daccord System and to keep it up to date. Further information can be found in the documentation at \"Active Directory\".");
			xmlSystemtype.appendNode("description_system","A connection to the domain is required so that the Active Directory Connector can read the data. Click on \"Add Domain\" to store the necessary domain data.");
			xmlSystemtype.appendNode("description_systemtype","Directory Service developed by Microsoft");
		}
		
		// Stored as the string "true", like every other value in these nodes.
		xmlSystemtype.appendNode("multisupport", "true");	
		
		
		return xmlSystemtype;
	}
	
}
