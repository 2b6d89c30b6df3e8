package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.neo4j.Metadata;
import de.melvinia.plugin.neo4j.actionobject.ActionInitiatorObject;
import de.melvinia.plugin.neo4j.actionobject.ActionObject;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataHelper {

	/**
	 * Returns the status of the person policypackage from daccord.
	 * @param dacsession	A DAC-Session-Object 
	 * @return Returns the policypackage id and its status as XML
	 */
	private static XML getPersonPolicyPackage(DACSession dacsession) {
		DACAction dacaction = new DACAction(dacsession);
		String policypackageid = "2"; // fixed id of the person policypackage
		
		XML xmlPolicypackage = new XML("policypackage");
		xmlPolicypackage.appendNode("policypackageid", policypackageid);
		String importdirectory = Governance.resourcepath + "policypackages/";

		XML xmlPolicypackages = dacaction.getPolicypackages(importdirectory, policypackageid, null, null, null);
		if (xmlPolicypackages == null) {
			xmlPolicypackage.appendNode("status", "ERROR");
		} else if (!xmlPolicypackages.hasNodes()) {
			xmlPolicypackage.appendNode("status", "WARNING");
			xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_NOTCONFIGURED");
		} else if (xmlPolicypackages.getFirstChild().findNode("update").hasNodes()) {
			xmlPolicypackage.appendNode("status", "WARNING");
			xmlPolicypackage.appendNode("statusmessage", "WARNING_POLICYPACKAGE_UPDATEREQUIRED");
		} else {
			xmlPolicypackage.appendNode("status", "READY");
		}

		
		return xmlPolicypackage;
	}

	/**
	 * returns a Systemtype/category Object describing a HR system
	 * @param dacsession: a dacsession object to run database queries
	 * @param languagecode	The language for the description. "de" gives German, any other code English.
	 * @return this function returns a systemtype Object describing a HR system
	 */
	private static XML getHRSystemtype(DACSession dacsession, String languagecode) {
		DACAction dacaction = new DACAction(dacsession);
		XML xmlSystemtype = getHRSystemtypeOverview(languagecode);

		Integer systemcount = dacaction.countSystems("System:" + "HR");
		xmlSystemtype.appendNode("count", systemcount.toString());

		return xmlSystemtype;
	}

	/**
	 * 	returns a Systemtype Overview Object describing a HR system without count of systems
	 * @param languagecode: the language for the description, "de" gives German, any other code English
	 * @return this function returns a systemtype Object describing a HR system
	 */
	private static XML getHRSystemtypeOverview(String languagecode) {
		XML xmlSystemtype = new XML("systemtype");		
		xmlSystemtype.appendNode("systemtypeid", "HR");
		xmlSystemtype.appendNode("category", "HR");
		if (languagecode.equalsIgnoreCase("de")) {
			xmlSystemtype.appendNode("name", "Personendaten");
		} else {
			xmlSystemtype.appendNode("name", "Person Data");
		}
		
		if (languagecode.equalsIgnoreCase("de")) {
			xmlSystemtype.appendNode("description_main", "Aktuelle Personendaten sind grundlegende Informationen zur sinnvollen Beurteilung von Zugriffsberechtigungen. Ihr daccord System bietet daher die Möglichkeit Personendaten zu importieren und zyklisch aktuell zu halten. Weitere Informationen dazu finden Sie in der Dokumentation unter dem folgenden Abschnitt \"Personendaten\".");
			xmlSystemtype.appendNode("description_system", "Für den Import in das daccord System müssen die Personendaten in einem bestimmten Format als CSV-Datei zur Verfügung gestellt werden. Um den Import durchzuführen stellen Sie dem System bitte eine CSV-Datei in entsprechendem Format bereit.");
			xmlSystemtype.appendNode("description_systemtype", "System mit Daten natürlicher Personen");
		} else {
			xmlSystemtype.appendNode("description_main", "It is essential to obtain the most current Person Data in order to evaluate access rights. Your daccord System offers the possibility to import Person Data and keep it up to date periodically. Please review the documentation for further information in the following section \"Persondata\".");
			xmlSystemtype.appendNode("description_system", "The Person Data needs to be in a specific csv file format in order to import it into the daccord System. In order to import the data, please make sure to provide the csv file in the required format.");
			xmlSystemtype.appendNode("description_systemtype", "System with data of natural person");
		}

		xmlSystemtype.appendNode("multisupport", "false");
		return xmlSystemtype;
	}

	/**
	 * Adds a certification configuration and the relation to its responsible person.
	 */
	public static boolean addCertificationConfiguration(GadgetLogger log, DACSession dacsession, String name, String description, 
			String kind, String type, String taskpresentationtype, String rolemodelid, String filter1, String filter2, 
			String startdate, String firstCertificationPeriod, String timeperiod, String validity, String thresholdwarning, String thresholdcritical, 
			String firstcertifier, String secondcertifier, String firstcertifierUniqueid, String secondcertifierUniqueid, 
			String responsible,
			String status,
			String notetext,String notelink, String certifiertype, String repeat,
			String mailonstart, String recipientsonstart, 
			String mailonfirstreminder, String recipientsonfirstreminder, 
			String mailonsecondreminder, String recipientsonsecondreminder, 
			String mailonoverdue, String recipientsonoverdue,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype) {

		log.info("addCertificationConfiguration... Datahelper()... running... ");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		QueryParameters queryParameters;
		String statement = "";
		
		String certificationid = getNextCertificationconfigurationid(log);

		

		if(notelink != null && !notelink.isBlank() &&
		   !notelink.startsWith("https://") && 
		   !notelink.startsWith("http://") && 
		   !notelink.startsWith("//")) {
			notelink = "https://"+notelink;
		}
		
		String timeperioddate = null;
		String validitydate = null;
		if (!timeperiod.equalsIgnoreCase("unlimited")) {
			timeperioddate = addTimeToDate(startdate, timeperiod);
			validitydate = addTimeToDate(timeperioddate, validity);
		}
		log.info("addCertificationConfiguration... Datahelper()... timeperioddate... " + timeperioddate);
		log.info("addCertificationConfiguration... Datahelper()... validitydate... " + validitydate);
		
		queryParameters = new QueryParameters();
		statement = "CREATE (c:Certification { certificationid : "+queryParameters.addParameter("certificationid", certificationid, "c")+
										", name : "+queryParameters.addParameter("name", name, "c")+
										", description : "+queryParameters.addParameter("description", description, "c")+
										", \r\n\t\t\tkind : "+queryParameters.addParameter("kind",kind, "c")+
										", type : "+queryParameters.addParameter("type", type, "c")+
										", status : "+queryParameters.addParameter("status", status, "c")+
										", taskpresentationtype : "+queryParameters.addParameter("taskpresentationtype",taskpresentationtype, "c")+
										", rolemodelid : "+queryParameters.addParameter("rolemodelid",rolemodelid, "c")+
										", \r\n\t\t\tfilter1 : "+queryParameters.addParameter("filter1", filter1, "c")+
										", filter2 : "+queryParameters.addParameter("filter2", filter2, "c")+
										", startdate : "+queryParameters.addParameter("startdate",startdate, "c")+
										", \r\n\t\t\tfirstcertificationperiod : "+queryParameters.addParameter("firstCertificationPeriod",firstCertificationPeriod, "c")+
										", timeperiod : "+queryParameters.addParameter("timeperiod",timeperiod, "c")+
										", timeperioddate : "+queryParameters.addParameter("timeperioddate",timeperioddate, "c")+
										", validity : "+queryParameters.addParameter("validity",validity, "c")+
										", validitydate : "+queryParameters.addParameter("validitydate",validitydate, "c")+
										" , \r\n\t\t\tthresholdwarning : "+queryParameters.addParameter("thresholdwarning",thresholdwarning, "c")+
										", thresholdcritical : "+queryParameters.addParameter("thresholdcritical",thresholdcritical, "c")+
										" , \r\n\t\t\tfirstcertifier : "+queryParameters.addParameter("firstcertifier",firstcertifier, "c")+
										", secondcertifier : "+queryParameters.addParameter("secondcertifier",secondcertifier, "c")+
										" , \r\n\t\t\tfirstcertifieruniqueid : "+queryParameters.addParameter("firstcertifierUniqueid",firstcertifierUniqueid, "c")+
										", secondcertifieruniqueid : "+queryParameters.addParameter("secondcertifierUniqueid",secondcertifierUniqueid, "c")+
										" , \r\n\t\t\tnotetext : "+queryParameters.addParameter("notetext",notetext, "c")+
										", notelink: "+queryParameters.addParameter("notelink",notelink, "c")+
										", certifiertype: "+queryParameters.addParameter("certifiertype",certifiertype, "c")+
										", repeat: "+queryParameters.addParameter("repeat",repeat, "c")+
										" , \r\n\t\t\tmailonstart : "+queryParameters.addParameter("mailonstart",mailonstart, "c")+
										", mailonfirstreminder: "+queryParameters.addParameter("mailonfirstreminder",mailonfirstreminder, "c")+
										", mailonsecondreminder: "+queryParameters.addParameter("mailonsecondreminder",mailonsecondreminder, "c")+
										", mailonoverdue: "+queryParameters.addParameter("mailonoverdue",mailonoverdue, "c")+
										" , \r\n\t\t\trecipientsonstart : "+recipientsonstart+
										", recipientsonfirstreminder: "+recipientsonfirstreminder+
										", recipientsonsecondreminder: "+recipientsonsecondreminder+
										", recipientsonoverdue: "+recipientsonoverdue+
										" , \r\n\t\t\tactioninitiatoruniqueid : "+queryParameters.addParameter("actioninitiatoruniqueid",actioninitiatoruniqueid, "c")+
										", actioninitiatorname: "+queryParameters.addParameter("actioninitiatorname",actioninitiatorname, "c")+
										", actioninitiatoruniqueidpropertyname: "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname, "c")+
										", actioninitiatorobjecttype: "+queryParameters.addParameter("actioninitiatorobjecttype",actioninitiatorobjecttype, "c")+" })";
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("addCertificationConfiguration...[ERROR]: "+e);				
			e.printStackTrace();
			return false;
		}	
			
		//Add Relation to person
		queryParameters = new QueryParameters();
		statement = "MATCH (c:Certification {certificationid: "+queryParameters.addParameter("certificationid", certificationid, "c")+"}) "+
					"MATCH(p:Person {globaluniqueid: "+queryParameters.addParameter("globaluniqueid", responsible, "p")+"}) " +
					"CREATE (c)<-[rel:IS_CERTIFICATIONRESPONSIBLE]-(p) " +
					"set rel.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel")+", \r\n"+
					"rel.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel")+", \r\n"+
					"rel.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "rel")+", \r\n"+
					"rel.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel")+";";
		
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("addCertificationConfiguration...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}
		
		//If the new certification is running, check the certification configurations
		if(status.equalsIgnoreCase("running")) {
			dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
		}
		
		//Start-Mail
		if(status.equalsIgnoreCase("running") && mailonstart.equalsIgnoreCase("true")) {
			sendMailOnStart(certificationid);
		}
		
		return true;
	}

	public static boolean addCertificationConfigurationByTemplate(GadgetLogger log, String name, String description, 
			String startdate, String responsible,
			String templateType,
			String status,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype) {

		log.info("addCertificationConfigurationByTemplate... Datahelper()... running... ");
		
		String certificationid = getNextCertificationconfigurationid(log);
		
		String res = Governance.gdConfig.getResourcepath() + "res"+File.separator;
		String templatesPath = res + "templates";
		//Import of the default configuration
		if(templateType.equalsIgnoreCase("persons")) {
			templatesPath += File.separator+"certifications_template_persons.neo4j";
		}
		
		File certificationFile = new File(templatesPath);
		
		String timeperioddate = null;
		String validitydate = null;
		try {
			String content = Files.readString(Paths.get(templatesPath), StandardCharsets.UTF_8);
			String timeperiod = content.split("cert.timeperiod='")[1].split("';")[0];
			String validity = content.split("cert.validity='")[1].split("';")[0];
			timeperioddate = addTimeToDate(startdate, timeperiod);
			validitydate = addTimeToDate(startdate, validity);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		log.info("addCertificationConfigurationByTemplate... Datahelper()... timeperioddate... " + timeperioddate);
		log.info("addCertificationConfigurationByTemplate... Datahelper()... validitydate... " + validitydate);
		
		
		if(certificationFile.exists() && certificationFile.isFile()) {
			Map<String, Object> mParameters = new HashMap<>();
			mParameters.put("certificationid", certificationid);
			mParameters.put("certificationname", name);
			mParameters.put("description", description);
			mParameters.put("startdate", startdate); //startdate ="yyyy-MM-dd"
			mParameters.put("person_globaluniqueid", responsible);
			mParameters.put("status", status);
			mParameters.put("timeperioddate", timeperioddate);
			mParameters.put("validitydate", validitydate);
			mParameters.put("actioninitiatoruniqueid",actioninitiatoruniqueid);
			mParameters.put("actioninitiatorname",actioninitiatorname);
			mParameters.put("actioninitiatoruniqueidpropertyname",actioninitiatoruniqueidpropertyname);
			mParameters.put("actioninitiatorobjecttype",actioninitiatorobjecttype);
			
			
			try {
				return Governance.dacconnection.dacsystemdb().db().execute(certificationFile, mParameters);
			} catch (GraphException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	public static String addTimeToDate(String date, String toadd) {
		if (date == null || date.isEmpty()) {
			return null;
		}
		if (toadd == null || toadd.isEmpty()) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date utilDate;
		try {
			utilDate = sdf.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(utilDate);
			if (toadd.contains("M")) {
				cal.add(Calendar.MONTH, Integer.parseInt(toadd.replace("M", "")));
			} else if (toadd.contains("W")) {
				cal.add(Calendar.WEEK_OF_YEAR, Integer.parseInt(toadd.replace("W", "")));
			} else if (toadd.contains("D")) {
				cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(toadd.replace("D", "")));
			} else {
				throw new IllegalArgumentException("Invalid format: " + toadd);
			}
			Date updatedDate = cal.getTime();
			String formattedDate = sdf.format(updatedDate);
			return formattedDate;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Saves the general data of a certification and replaces its responsible person if it changed.
	 */
	public static boolean saveCertificationGeneral(
			GadgetLogger log,
			DACSession dacsession,
			String certificationid,
			String name,
			String description,
			String type,
			String startdate,
			String responsible,
			String status,
			String actioninitiatoruniqueid,
			String actioninitiatorname,
			String actioninitiatoruniqueidpropertyname,
			String actioninitiatorobjecttype
			) {

		log.info("saveCertificationGeneral... Datahelper()... running... ");
		QueryParameters queryParameters;
		String statement = "";
		
		String certificationcurrentresponsible = "";
		
		//Update the certification properties
		queryParameters = new QueryParameters();
		statement = "MATCH (c:Certification { certificationid : "+queryParameters.addParameter("certificationid", certificationid, "c")+"}) "+
					"SET c.name = "+queryParameters.addParameter("name", name, "c")+", "+
					"c.description = "+queryParameters.addParameter("description", description, "c")+", \r\n"+
					"c.type = "+queryParameters.addParameter("type", type, "c")+", \r\n"+
					"c.startdate = "+queryParameters.addParameter("startdate", startdate, "c")+", \r\n"+
					"c.status = "+queryParameters.addParameter("status", status, "c")+", "+
					"c.actioninitiatoruniqueid = "+queryParameters.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "c")+", "+
					"c.actioninitiatorname = "+queryParameters.addParameter("actioninitiatorname", actioninitiatorname, "c")+", "+
					"c.actioninitiatoruniqueidpropertyname = "+queryParameters.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "c")+", "+
					"c.actioninitiatorobjecttype = "+queryParameters.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "c")+";";
		try {
			Governance.dacconnection.dacsystemdb().db().execute(statement, queryParameters.getQueryParameters());
		} catch (GraphException e) {
			log.error("saveCertificationGeneral...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}
		
		//Add/Replace relation to person
		QueryParameters queryParametersRelation = new QueryParameters();
		try {
			statement = "MATCH (c:Certification {certificationid: "+queryParametersRelation.addParameter("certificationid", certificationid, "c")+"})<-[:IS_CERTIFICATIONRESPONSIBLE]-(p:Person) return p.globaluniqueid as globaluniqueid;";
			certificationcurrentresponsible = Governance.dacconnection.dacsystemdb().db().getString(statement, queryParametersRelation.getQueryParameters(), "globaluniqueid");
			
			
			
			//Replace currently relation with the new one
			log.error("saveCertificationGeneral...[globaluniqueidperson]: "+certificationcurrentresponsible);
			log.error("saveCertificationGeneral...[responsible]: "+responsible);
			if (responsible != null && !responsible.equalsIgnoreCase(certificationcurrentresponsible)) { //different responsible
				
				//Add Relation to person
				QueryParameters queryParametersNewRelation = new QueryParameters();
				List<String> lstatement = new ArrayList<String>();
				
				statement = "MATCH (c:Certification {certificationid: "+queryParametersNewRelation.addParameter("certificationid", certificationid, "c")+"})<-[rel:IS_CERTIFICATIONRESPONSIBLE]-" +
						"(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueidperson",certificationcurrentresponsible, "p")+"}) "+
						"DELETE rel;";
				lstatement.add(statement);
				
				statement = "MATCH (c:Certification {certificationid: "+queryParametersNewRelation.addParameter("certificationid2", certificationid, "c")+"}) "+
						"MATCH(p:Person {globaluniqueid: "+queryParametersNewRelation.addParameter("globaluniqueid2", responsible, "p")+"}) " +
						"CREATE (c)<-[rel:IS_CERTIFICATIONRESPONSIBLE]-(p) " +
						"set rel.actioninitiatoruniqueid = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueid", actioninitiatoruniqueid, "rel")+", \r\n"+
						"rel.actioninitiatorobjecttype = "+queryParametersNewRelation.addParameter("actioninitiatorobjecttype", actioninitiatorobjecttype, "rel")+", \r\n"+
						"rel.actioninitiatorname = "+queryParametersNewRelation.addParameter("actioninitiatorname", actioninitiatorname, "rel")+", \r\n"+
						"rel.actioninitiatoruniqueidpropertyname = "+queryParametersNewRelation.addParameter("actioninitiatoruniqueidpropertyname", actioninitiatoruniqueidpropertyname, "rel")+";";
				lstatement.add(statement);
				
				ActionInitiatorObject actionInitiatorObject = new ActionInitiatorObject(actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
				
				try {
					boolean success = Governance.dacconnection.dacsystemdb().db().execute(lstatement, queryParametersNewRelation.getQueryParameters(), new Metadata(new ActionObject[]{actionInitiatorObject}));
					if(!success) {
						return success;
					}
				} catch (GraphException e) {
					e.printStackTrace();
					return false;
				}
				
			}
			
		} catch (GraphException e) {
			log.error("saveCertificationGeneral...[ERROR]: "+e);
			e.printStackTrace();
			return false;
		}
		
		try {
			XML certification = Governance.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Certification", "certificationid", certificationid);
			String mailonstart = certification.findNode("//mailonstart").getText();
			if(status.equalsIgnoreCase("running") && mailonstart.equalsIgnoreCase("true")) {
				sendMailOnStart(certificationid);
			}
		} catch (GraphException e) {
			e.printStackTrace();
		}		
		return true;
	}
	
}
