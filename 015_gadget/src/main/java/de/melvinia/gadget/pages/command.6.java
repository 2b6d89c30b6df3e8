package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.Datafile;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class command implements GadgetPage {

    public void saveCertificationNotifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...saveCertificationNotifications...[running]");
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		// the action initiator is the logged-in person, otherwise the logged-in account
		String actioninitiatoruniqueid = "";
		String actioninitiatorname = "";
		String actioninitiatoruniqueidpropertyname = "";
		String actioninitiatorobjecttype = "";
		
		if(dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.personglobaluniqueid();
			actioninitiatorname = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Person";
		} else if(dacsession.userglobaluniqueid() != null && !dacsession.userglobaluniqueid().equals("")) {
			actioninitiatoruniqueid = dacsession.userglobaluniqueid();
			actioninitiatorname = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype = "Account";
		} else {
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || actioninitiatorname.equals(", ")) {
			actioninitiatorname = "";
		}
		
		String certificationid = "";
		
		String mailonstart = "";
		// recipients as a list string; entries can be: 'certifier', 'responsible', '<globaluniqueid>'
		String recipientsonstart = "[]";
		String mailonstartResponsible = "";
		String mailonstartCertifier = "";
		// custom mail recipient and the custom recipient global unique id
		String mailonstartCustom = "";
		String mailonstartCustomUniqueid = "";
		
		String mailonfirstreminder = "";
		String recipientsonfirstreminder = "[]";
		String mailonfirstreminderResponsible = "";
		String mailonfirstreminderCertifier = "";
		String mailonfirstreminderCustom = "";
		String mailonfirstreminderCustomUniqueid = "";
		
		String mailonsecondreminder = "";
		String recipientsonsecondreminder = "[]";
		String mailonsecondreminderResponsible = "";
		String mailonsecondreminderCertifier = "";
		String mailonsecondreminderCustom = "";
		String mailonsecondreminderCustomUniqueid = "";
		
		String mailonoverdue = "";
		String recipientsonoverdue = "[]";
		String mailonoverdueResponsible = "";
		String mailonoverdueCertifier = "";
		String mailonoverdueCustom = "";
		String mailonoverdueCustomUniqueid = "";
		
		// request parameters
		certificationid = gdRequest.getParameter("certificationid");
		
		mailonstart = gdRequest.getParameter("mailonstart");
		mailonstartResponsible = gdRequest.getParameter("mailonstart-responsible");
		mailonstartCertifier = gdRequest.getParameter("mailonstart-certifier");
		
		mailonstartCustom = gdRequest.getParameter("mailonstart-custom");
		mailonstartCustomUniqueid = gdRequest.getParameter("mailonstart-custom-uniqueid");

		mailonfirstreminder = gdRequest.getParameter("mailonfirstreminder");
		mailonfirstreminderResponsible = gdRequest.getParameter("mailonfirstreminder-responsible");
		mailonfirstreminderCertifier = gdRequest.getParameter("mailonfirstreminder-certifier");
		
		mailonfirstreminderCustom = gdRequest.getParameter("mailonfirstreminder-custom");
		mailonfirstreminderCustomUniqueid = gdRequest.getParameter("mailonfirstreminder-custom-uniqueid");

		mailonsecondreminder = gdRequest.getParameter("mailonsecondreminder");
		mailonsecondreminderResponsible = gdRequest.getParameter("mailonsecondreminder-responsible");
		mailonsecondreminderCertifier = gdRequest.getParameter("mailonsecondreminder-certifier");
		
		mailonsecondreminderCustom = gdRequest.getParameter("mailonsecondreminder-custom");
		mailonsecondreminderCustomUniqueid = gdRequest.getParameter("mailonsecondreminder-custom-uniqueid");

		mailonoverdue = gdRequest.getParameter("mailonoverdue");
		mailonoverdueResponsible = gdRequest.getParameter("mailonoverdue-responsible");
		mailonoverdueCertifier = gdRequest.getParameter("mailonoverdue-certifier");
		
		mailonoverdueCustom = gdRequest.getParameter("mailonoverdue-custom");
		mailonoverdueCustomUniqueid = gdRequest.getParameter("mailonoverdue-custom-uniqueid");

		// recipientsonstart == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonstartList = new ArrayList<String>();
		if(mailonstartCertifier != null && mailonstartCertifier.equals("true")) {
			recipientsonstartList.add("'certifier'");
		} 
		if(mailonstartResponsible != null && mailonstartResponsible.equals("true")) {
			recipientsonstartList.add("'responsible'");
		}
		if(mailonstartCustom != null && mailonstartCustom.equals("true")) {
			recipientsonstartList.add("'" + mailonstartCustomUniqueid + "'");
		}
		recipientsonstart = recipientsonstartList.toString();
		
		// recipientsonfirstreminder == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonfirstreminderList = new ArrayList<String>();
		if(mailonfirstreminderCertifier != null && mailonfirstreminderCertifier.equals("true")) {
			recipientsonfirstreminderList.add("'certifier'");
		} 
		if(mailonfirstreminderResponsible != null && mailonfirstreminderResponsible.equals("true")) {
			recipientsonfirstreminderList.add("'responsible'");
		}
		if(mailonfirstreminderCustom != null && mailonfirstreminderCustom.equals("true")) {
			recipientsonfirstreminderList.add("'" + mailonfirstreminderCustomUniqueid + "'");
		}
		recipientsonfirstreminder = recipientsonfirstreminderList.toString();
		
		// recipientsonsecondreminder == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonsecondreminderList = new ArrayList<String>();
		if(mailonsecondreminderCertifier != null && mailonsecondreminderCertifier.equals("true")) {
			recipientsonsecondreminderList.add("'certifier'");
		} 
		if(mailonsecondreminderResponsible != null && mailonsecondreminderResponsible.equals("true")) {
			recipientsonsecondreminderList.add("'responsible'");
		}
		if(mailonsecondreminderCustom != null && mailonsecondreminderCustom.equals("true")) {
			recipientsonsecondreminderList.add("'" + mailonsecondreminderCustomUniqueid + "'");
		}
		recipientsonsecondreminder = recipientsonsecondreminderList.toString();
		
		// recipientsonoverdue == list of values: 'certifier', 'responsible', '<globaluniqueid>'
		List<String> recipientsonoverdueList = new ArrayList<String>();
		if(mailonoverdueCertifier != null && mailonoverdueCertifier.equals("true")) {
			recipientsonoverdueList.add("'certifier'");
		} 
		if(mailonoverdueResponsible != null && mailonoverdueResponsible.equals("true")) {
			recipientsonoverdueList.add("'responsible'");
		}
		if(mailonoverdueCustom != null && mailonoverdueCustom.equals("true")) {
			recipientsonoverdueList.add("'" + mailonoverdueCustomUniqueid + "'");
		}
		recipientsonoverdue = recipientsonoverdueList.toString();
		
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("mailonstart: " + mailonstart);
		gdRequest.log.info("recipientsonstart: " + recipientsonstart);
		gdRequest.log.info("mailonfirstreminder: " + mailonfirstreminder);
		gdRequest.log.info("recipientsonfirstreminder: " + recipientsonfirstreminder);
		gdRequest.log.info("mailonsecondreminder: " + mailonsecondreminder);
		gdRequest.log.info("recipientsonsecondreminder: " + recipientsonsecondreminder);
		gdRequest.log.info("mailonoverdue: " + mailonoverdue);
		gdRequest.log.info("recipientsonoverdue: " + recipientsonoverdue);
		
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid);
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname);
		gdRequest.log.info("actioninitiatoruniqueidpropertyname: " + actioninitiatoruniqueidpropertyname);
		gdRequest.log.info("actioninitiatorobjecttype: " + actioninitiatorobjecttype);
		
		// update certification and notifications
		boolean success = DataHelper.saveCertificationNotifications(gdRequest.log, dacsession, certificationid, mailonstart, recipientsonstart, mailonfirstreminder, recipientsonfirstreminder, mailonsecondreminder, recipientsonsecondreminder, mailonoverdue, recipientsonoverdue, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);
		
		if(success) {
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_EDIT");
		} else {
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_EDIT");
		}
	}
	
	public void deleteCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...deleteCertificationConfiguration...[running]");
		
		// parameters
		String certificationid = "";
		
		certificationid = gdRequest.getParameter("certificationid");
		
		// delete certification
		boolean success = DataHelper.deleteCertificationConfiguration(gdRequest.log, certificationid);

		
		if(success) {
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_DELETE");
		} else {
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_DELETE");
		}
	}
	
	public void checkCertificationConfiguration (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception {
		gdRequest.log.info("...checkCertificationConfiguration...[running]");
		
		//get dacsession to instantiate dacaction
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession); // used for get method to get datahelper
		
		// check certification
		dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
	}
	
	public void filterCertificationConfigurations(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		
		// parameters
		String name = "";
		String description = "";
		String type = "";
		String responsible = "";
		String start = "";
		String runtime = "";
		String validto = "";
		String certifications = "";
		String status = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		name = gdRequest.getParameter("name");
		description = gdRequest.getParameter("description");
		type = gdRequest.getParameter("type");
		responsible = gdRequest.getParameter("responsible");
		start = gdRequest.getParameter("start");
		runtime = gdRequest.getParameter("runtime");
		validto = gdRequest.getParameter("validto");
		certifications = gdRequest.getParameter("certifications");
		status = gdRequest.getParameter("status");
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		// set name as default sortunit
		if (sortfield == null || sortfield.equals("name") || sortfield.equals("")) {sortfield = "name";}
		// set ASC (alphabetically) as standard direction
		if (sortdirection == null || sortdirection.equals("")) {sortdirection = "ASC";}
		
		XML xml = DataHelper.filterCertificationConfigurations(gdRequest.log, name, description, type, responsible, start, runtime, validto, certifications, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	public void getCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		String certificationid = "";
		certificationid = gdRequest.getParameter("certificationid");
		
		XML xml = DataHelper.getCertificationConfiguration(gdRequest.log, certificationid);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	public void exportCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// get some data
		String certificationid = "";
		String certificationname = "";
		String startdate = "";
		String status = "";
		
		// parameters
		certificationid = gdRequest.getParameter("certificationid");
		certificationname = gdRequest.getParameter("certificationname");
		startdate = gdRequest.getParameter("startdate");
		status = gdRequest.getParameter("status");
		
		// debug
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("certificationname: " + certificationname);
		gdRequest.log.info("startdate: " + startdate);
		gdRequest.log.info("status: " + status);
		
		try {
			// get datafile
			Datafile datafile = DataHelper.exportCertificationConfiguration(gdRequest.log, certificationid, certificationname, startdate, status);
		
			if(datafile != null) {
				gdResponse.setFile(datafile.getName(), datafile.getBytes());
				gdRequest.log.debug("...gdResponse FileName: " + datafile.getName());
				
				gdResponse.setType("ATTACHMENT");
				
				gdRequest.log.debug("...gdResponse type_FILE: " + gdResponse.getType());
			} else {
				gdResponse.setError("ERROR_CERTIFICATION_EXPORT");
			}
		} catch(Exception exc) {
			exc.printStackTrace();
			gdResponse.setError("ERROR_CERTIFICATION_EXPORT");
		}
	}
	
	public void importCertificationConfiguration(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession); // to get DataHelper and check config after import
		
		Boolean success = false;
		String certificationname_new = "";
		String startdateString = "";
		String status = "";
		
		// parameters
		certificationname_new = gdRequest.getParameter("certificationname");
		startdateString = gdRequest.getParameter("startdate");
		
		// read and set actual date and calculate status
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date startDate = sdf.parse(startdateString);
			Date today = new Date();
			today = sdf.parse(sdf.format(today));
			
			int difference = startDate.compareTo(today);
			if (difference <= 0) {status = "running";} else {status = "open";}
		} catch (ParseException e) {e.printStackTrace();}
		
		gdRequest.log.info("certificationname_new: " + certificationname_new);
		gdRequest.log.info("startdateString: " + startdateString);
		gdRequest.log.info("status: " + status);
		
		
		byte[] bData = null;
		List<String> lFiles = gdRequest.getFilenamesFromRequest();
		if (lFiles.size() > 0) {
			gdRequest.log.debug("...attachments found.");
			
			for (String filename : lFiles) {
				gdRequest.log.info("...filename: " + filename);
				
				bData = gdRequest.getFileFromRequest(filename);
			}
		}
		
		try {
			success = DataHelper.importCertificationConfiguration(gdRequest.log, bData, certificationname_new, startdateString, status);
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		
		if(success) {
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_IMPORT");
		} else {
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_IMPORT");
		}
		
		// extra: check certification if it is running
		if(status.equalsIgnoreCase("running")) {
			dacaction.getGovernanceCertificationDataHelper().checkCertificationConfiguration();
		}
	}
	
	public void filterPersonsForGovernanceView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// parameters
		String surname = "";
		String givenname = "";
		String responsiblefor = "";
		String certificationid = "";
		String opencertificationrequests = "";
		String duedate = "";
		String tocertifyduedate = "";
		String tocertifyrequests = "";
		String type = "";
		String status = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		surname = gdRequest.getParameter("ftSurname").toLowerCase();
		givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		responsiblefor = gdRequest.getParameter("ftResponsible");
		certificationid = gdRequest.getParameter("ftCertificationid");
		opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		duedate = gdRequest.getParameter("ftDuedate");
		tocertifyduedate = gdRequest.getParameter("ftTocertifyduedate");
		tocertifyrequests = gdRequest.getParameter("ftTocertifyrequests");
		type = gdRequest.getParameter("ftUserType");
		status = gdRequest.getParameter("ftStatus");
		
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		// set surname as default sortunit
		if (sortfield == null || sortfield.equals("name") || sortfield.equals("")) {sortfield = "surname";}
		// set ASC (alphabetically) as standard direction
		if (sortdirection == null || sortdirection.equals("")) {sortdirection = "ASC";}
		
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("tocertifyrequests: " + tocertifyrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("tocertifyduedate: " + tocertifyduedate);
		
		XML xml = DataHelper.filterPersonsForGovernanceView(gdRequest.log, surname, givenname, responsiblefor, certificationid, opencertificationrequests, tocertifyrequests, duedate, tocertifyduedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}
	
	public void filterPersonsForManagerCertifications(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String managerglobaluniqueid = dacsession.personglobaluniqueid();
		
		// parameters
		String surname = "";
		String givenname = "";
		String responsiblefor = "";
		String certificationid = "";
		String opencertificationrequests = "";
		String duedate = "";
		String tocertifyduedate = "";
		String tocertifyrequests = "";
		String type = "";
		String status = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		surname = gdRequest.getParameter("ftSurname").toLowerCase();
		givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		responsiblefor = gdRequest.getParameter("ftResponsible");
		certificationid = gdRequest.getParameter("ftCertificationid");
		opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		duedate = gdRequest.getParameter("ftDuedate");
		tocertifyduedate = gdRequest.getParameter("ftTocertifyduedate");
		tocertifyrequests = gdRequest.getParameter("ftTocertifyrequests");
		type = gdRequest.getParameter("ftUserType");
		status = gdRequest.getParameter("ftStatus");
		
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		
		gdRequest.log.info("managerglobaluniqueid: " + managerglobaluniqueid);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("responsiblefor: " + responsiblefor);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("tocertifyrequests: " + tocertifyrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		gdRequest.log.info("tocertifyduedate: " + tocertifyduedate);
		
		XML xml = DataHelper.filterPersonsForManagerCertifications(gdRequest.log, managerglobaluniqueid, surname, givenname, responsiblefor, certificationid, opencertificationrequests, tocertifyrequests, duedate, tocertifyduedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

	public void filterAccountsForGovernanceView(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) {
		// parameters
		String name = "";
		String surname = "";
		String givenname = "";
		String certificationid = "";
		String opencertificationrequests = "";
		String duedate = "";
		String type = "";
		String status = "";
		String application = "";
		String sortfield = "";
		String sorttype = "";
		String sortdirection = "";
		int page = 1; //standard page number is 1
		int pagesize = 10; //standard pagesize is 10
		
		name = gdRequest.getParameter("ftName").toLowerCase();
		surname = gdRequest.getParameter("ftSurname").toLowerCase();
		givenname = gdRequest.getParameter("ftGivenname").toLowerCase();
		duedate = gdRequest.getParameter("ftDuedate");
		opencertificationrequests = gdRequest.getParameter("ftOpencertifications");
		certificationid = gdRequest.getParameter("ftCertificationid");
		type = gdRequest.getParameter("ftType");
		application = gdRequest.getParameter("ftApplication").toLowerCase();
		if (application != null && application.equalsIgnoreCase("all")) {application = "";}
		
		status = gdRequest.getParameter("ftStatus");
		
		sortfield = gdRequest.getParameter("sortfield");
		sorttype = gdRequest.getParameter("sorttype");
		sortdirection = gdRequest.getParameter("sortdirection");
		
		if (gdRequest.getParameter("page") != null && !gdRequest.getParameter("page").equals("")) {
			page = Integer.parseInt(gdRequest.getParameter("page"));		
		}
		if (gdRequest.getParameter("size") != null && !gdRequest.getParameter("size").equals("")) {
			pagesize = Integer.parseInt(gdRequest.getParameter("size"));	
		}
		// set name as default sortunit
		if (sortfield == null || sortfield.equals("")) {sortfield = "name";}
		// set ASC (alphabetically) as standard direction
		if (sortdirection == null || sortdirection.equals("")) {sortdirection = "ASC";}
		
		gdRequest.log.info("name: " + name);
		gdRequest.log.info("surname: " + surname);
		gdRequest.log.info("givenname: " + givenname);
		gdRequest.log.info("application: " + application);
		gdRequest.log.info("certificationid: " + certificationid);
		gdRequest.log.info("opencertificationrequests: " + opencertificationrequests);
		gdRequest.log.info("type: " + type);
		gdRequest.log.info("status: " + status);
		gdRequest.log.info("duedate: " + duedate);
		
		XML xml = DataHelper.filterAccountsForGovernanceView(gdRequest.log, name, surname, givenname, application, certificationid, opencertificationrequests, duedate, type, status, sortfield, sortdirection, pagesize, page);
		gdRequest.log.info("xml: " + xml);
		gdResponse.appendXML(xml);
	}

}
