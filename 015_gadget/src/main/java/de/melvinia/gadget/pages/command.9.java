package de.melvinia.gadget.pages;

import de.melvinia.gadget.DataHelper;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACAction;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.daccord.extensions.governance.base.DACActionGovernance;
import de.melvinia.plugin.xml.XML;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Request handlers for certification marking, person and policy search, certification
 * configuration changes and governance rule tests. Each public method reads the opened DACSession
 * from the session key "dacsession" and writes its result, or a success or error key, into the
 * GadgetResponse.
 */
public class command implements GadgetPage
{

	
	/**
	 * The request handler <em>Certification/MarkRequestDeclined</em> marks the selected certification or certification
	 * request from a person as declined.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkRequestDeclined',
	 * 	parameters: {
	 * 		certificationrequestid: 12345,
	 *      objectlabel: 'crrequest',
	 * 		comment: comment,
	 * 		validitydate: validitydate
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>certificationrequestid</b> - unique id of the certification or certification request from the person 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is declined
	 *                      <li><b>validitydate</b> - date until a certification will be declined (empty if its infinite)
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markRequestDeclined(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");

		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		// The initiator is resolved from the session in a fixed order. A non-empty person
		// globaluniqueid wins, and the full name and object type "Person" go with it. Only if that
		// is null or empty is the account globaluniqueid used, with the user name and object type
		// "Account". If both are null or empty, all four initiator values stay empty strings and
		// are passed on that way.
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		// A name that is exactly "," or ", " is replaced by the empty string, so a comma with no
		// name around it is never passed on as the initiator name.
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		
		String certificationrequestid  = gdRequest.getParameter("certificationrequestid");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String comment                 = gdRequest.getParameter("comment");
		String validitydate            = gdRequest.getParameter("validitydate");
		// An empty validitydate is turned into null. Per the request description, that means the
		// decline has no end date. A missing parameter is passed on unchanged.
		if ("".equals(validitydate))
		{
			validitydate = null;
		}
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("certificationrequestid: " + certificationrequestid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("validitydate: " + validitydate);


		// The state string "declined" and the validitydate go to the same helper as the reset,
		// which calls the overload without a validitydate.
		boolean success = DataHelper.markRequest(gdRequest.log, certificationrequestid, objectlabel, "declined", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate); 

		
		if(success)
		{
			// The success and error keys are message identifiers for the client, not display text.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
	}
	
	/**
	 * The request handler <em>Certification/MarkRequestReset</em> marks the selected certification or certification
	 * request from a person as open.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkRequestReset',
	 * 	parameters: {
	 * 		certificationrequestid: 12345,
	 * 		objectlabel: 'crrequest',
	 *      comment: comment
	 *  },
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>certificationrequestid</b> - unique id of the certification or certification request from the person 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is reset
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markRequestReset(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		   
		String certificationrequestid  = gdRequest.getParameter("certificationrequestid");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String comment                 = gdRequest.getParameter("comment");
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("certificationrequestid: " + certificationrequestid);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("comment: " + comment);
		

		// Reset uses the markRequest overload without a validitydate, because reopening a request
		// carries no validity period.
		boolean success = DataHelper.markRequest(gdRequest.log, certificationrequestid, objectlabel, "reset", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype); 

		
		if(success)
		{
			// Reset reports the MARK_OPEN keys, matching the open state the request returns to,
			// not a RESET key.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_OPEN");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_OPEN");
		}
	}

	/**
	 * The request handler <em>Certification/MarkMultiRequestCertified</em> marks the selected certifications or certification
	 * requests from persons as certified.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkMultiRequestCertified',
	 * 	parameters: {
	 * 		selectedcr: '12345,12346',
	 * 		objectlabel: 'crrequest',
	 *      comment: comment,
	 * 		validitydate: validitydate,
	 *      targetlabel: 'persongroup'
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>selectedcr</b> - comma separated unique ids of the certifications or certification requests from the persons 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is certified
	 *                      <li><b>validitydate</b> - date from certification is valid (empty if its infinite)
	 *                      <li><b>targetlabel</b> - the internal technical label of the personnel group, which the certification request is originate from
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markMultiRequestCertified(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		String selectedcr              = gdRequest.getParameter("selectedcr");
		String comment                 = gdRequest.getParameter("comment");
		String  validitydate           = gdRequest.getParameter("validitydate");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String targetlabel             = gdRequest.getParameter("targetlabel");
		// An empty validitydate becomes null, which by the request description means the
		// certification is valid without end.
		if ("".equals(validitydate))
		{
			validitydate = null;
		}
		
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("validitydate: " + validitydate);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
	

		// selectedcr is split on commas, so "12345,12346" becomes two ids, 12345 and 12346.
		// String.split drops trailing empty strings, so "12345," yields one id. An empty
		// selectedcr yields a single empty id. Spaces after a comma are kept as part of the next
		// id. All ids share one state, comment, validitydate, objectlabel and targetlabel, and one
		// boolean covers the whole batch.
		boolean success = DataHelper.markMultiRequest(gdRequest.log, selectedcr.split(","), "certified", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate, objectlabel, targetlabel); 

		
		if(success)
		{
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_CERTIFIED");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_CERTIFIED");
		}
	}
	
	/**
	 * The request handler <em>Certification/MarkMultiRequestDeclined</em> marks the selected certifications or certification
	 * requests from persons as declined.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkMultiRequestDeclined',
	 * 	parameters: {
	 * 		selectedcr: '12345,12346',
	 * 		objectlabel: 'crrequest',
	 *      comment: comment,
	 * 		validitydate: validitydate,
	 *      targetlabel: 'persongroup'
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>selectedcr</b> - comma separated unique ids of the certifications or certification requests from the persons 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is declined
	 *                      <li><b>validitydate</b> - date until certification will be declined (empty if its infinite)
	 *                      <li><b>targetlabel</b> - the internal technical label of the personnel group, which the certification request is originate from
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markMultiRequestDeclined(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid              = "";
		String actioninitiatorname                  = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		String selectedcr              = gdRequest.getParameter("selectedcr");
		String comment                 = gdRequest.getParameter("comment");
		String  validitydate           = gdRequest.getParameter("validitydate");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String targetlabel             = gdRequest.getParameter("targetlabel");
		
		// The same empty-to-null rule as for certifying applies here. An empty date means the
		// decline does not expire.
		if ("".equals(validitydate))
		{
			validitydate = null;
		}
		
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("validitydate: " + validitydate);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
		
		// "declined" uses the same multi-request helper as "certified" and "reset". Only the state
		// string and the date differ.
		boolean success = DataHelper.markMultiRequest(gdRequest.log, selectedcr.split(","), "declined", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, validitydate, objectlabel, targetlabel); 

		
		if(success)
		{
			// The single and the multi decline report the same message keys, so the client handles
			// both alike.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_DECLINED");
		}
	}

	/**
	 * The request handler <em>Certification/MarkMultiRequestReset</em> marks the selected certifications or 
	 * certification requests from persons as open.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var grid = Ext.create('GadgetGrid',{
	 * 	url: gadgetURL+'/Certification/SearchRequests',
	 * });
	 * var request = grid.getGadgetRequest({
	 * 	url: gadgetURL+'/Certification/MarkMultiRequestReset',
	 * 	parameters: {
	 * 		selectedcr: '12345,12346',
	 * 		objectlabel: 'crrequest',
	 *      comment: comment,
	 *      targetlabel: 'persongroup'
	 * 	},
	 * });
	 * 
	 * request.addEventListener("onsuccess", function(){
	 * 	grid.reloadFirstPage();
	 * });
	 * 
	 * Send the request using:
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters
	 *                   <ul>
	 *                      <li><b>selectedcr</b> - comma separated unique ids of the certifications or certification requests from the persons 
	 *                      <li><b>objectlabel</b> - label of the certification or certification request
	 *                      <li><b>comment</b> - comment for reason why the certification or certification request from the person is reset
	 *                      <li><b>targetlabel</b> - the internal technical label of the personnel group, which the certification request is originate from
	 *                   </ul>
	 * @param gdSession  the session parameters <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object to send data back to the client
	 */
	public void markMultiRequestReset(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		String actioninitiatoruniqueid              = "";
		String actioninitiatorname                  = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		String selectedcr              = gdRequest.getParameter("selectedcr");
		String comment                 = gdRequest.getParameter("comment");
		String objectlabel             = gdRequest.getParameter("objectlabel");
		String targetlabel             = gdRequest.getParameter("targetlabel");
		
		
		gdRequest.log.info("certifierid: " + actioninitiatoruniqueid);
		gdRequest.log.info("selectedcr: " + selectedcr);
		gdRequest.log.info("comment: " + comment);
		gdRequest.log.info("objectlabel: " + objectlabel);
		gdRequest.log.info("targetlabel: " + targetlabel);
		

		// A reset always passes null as the validitydate, whatever the client sent, because the
		// request parameter is never read here.
		boolean success = DataHelper.markMultiRequest(gdRequest.log, selectedcr.split(","), "reset", comment, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype, null, objectlabel, targetlabel); 

		
		if(success)
		{
			// Multi reset reports the MARK_OPEN keys, like the single reset.
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONREQUEST_MARK_OPEN");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONREQUEST_MARK_OPEN");
		}
	}

	/**
	 * The request handler <em>Policy/SearchForPerson</em> searches for a person and returns an xml for
	 * the found person.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var searchcritera = Ext.create('GadgetSearchCriteria', {
	 *			target: me,
	 *			url: gadgetURL+'/Policy/SearchForPerson',
	 *			parameters: {
	 * 				name: 'Jane Doe',
	 * 				excludedpersonglobaluniqueid: '',
	 * 				showall: 'true'
	 * 			},
	 * });
	 * 
	 * searchcritera.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * searchcritera.find();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>name</b> - string, full name of the person
	 *                      <li><b>excludedpersonglobaluniqueid</b> - string, globaluniqueid of a person to leave out of the result
	 *                      <li><b>showall</b> - string, flag passed on to the person search
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void searchForPerson(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		gdRequest.log.info("...[running]");
		
		
		// The name and the excluded globaluniqueid are both lowercased before the search. showall
		// is passed on as received.
		String name = gdRequest.getParameter("name").toLowerCase();
		String excludedpersonglobaluniqueid = gdRequest.getParameter("excludedpersonglobaluniqueid").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		gdRequest.log.info("...name:" + name);
		gdRequest.log.info("...excludedpersonglobaluniqueid:" + excludedpersonglobaluniqueid);
		
		
		// When the person search throws a DACException, the stack trace is printed and the method
		// returns. In that case the response has no XML appended and no error key set.
		try 
		{
			XML xmlsearchForPerson = dacaction.getPersonhelper().findPersonsWithFullName(name, showall, excludedpersonglobaluniqueid);
			gdResponse.appendXML(xmlsearchForPerson);
			// The result is logged only after it has been appended, so the log line reflects what
			// the client received.
			gdRequest.log.info("...xmlsearchForPerson:" + xmlsearchForPerson);

		} 
		catch (DACException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The request handler <em>Policy/SearchForPolicy</em> searches for a policy and returns an xml for
	 * the found policy.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var searchcritera = Ext.create('GadgetSearchCriteria', {
	 *			target: me,
	 *			url: gadgetURL+'/Policy/SearchForPolicy',
	 *			parameters: {
	 * 				name: 'Nutzungsvereinbarung',
	 *             description: '',
	 *             showall: 'true'
	 * 			},
	 * });
	 * 
	 * searchcritera.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * searchcritera.find();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>name</b> - string, full or part of the name of searching policy
	 *                      <li><b>description</b> - string, full or part of the description of searching policy
	 *                      <li><b>showall</b> - boolean (optional), flag to show all results or only policies with electronic signature option
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    <li><b>language</b> the selected language 
	 *                      <ul>
	 *                          <li>(<i>string</i>)
	 *                      </ul>
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void searchForPolicy(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACAction dacaction = new DACAction(dacsession);
		
		// The language comes from the session, not from the request, so the policy details follow
		// the user's selected language.
		String languagecode = gdSession.getLanguage();
		
		// The name and description are lowercased before filtering. showall and the session
		// language are passed on unchanged.
		String namelow = gdRequest.getParameter("name").toLowerCase();
		String description = gdRequest.getParameter("description").toLowerCase();
		String showall = gdRequest.getParameter("showall");
		
		
		gdRequest.log.info("...name:" + namelow);
		gdRequest.log.info("...description:" + description);
		
		// The unfiltered policy count is fetched first. When it is null, nothing at all is
		// appended, so the client receives an empty response rather than an error key.
		XML xmlPolicycount = dacaction.getPolicyhelper().filterPoliciesCount();
		
		if(xmlPolicycount != null)
		{
			// The count for the name and description filter is fetched separately from the total,
			// so the client can show both numbers.
			XML xmlPolicycountFilter = dacaction.getPolicyhelper().filterPoliciesCount(namelow, description);
		    
			XML xmlPolicyDetails = dacaction.getPolicyhelper().filterPolicies(languagecode, namelow, description, showall);
			// The total count is appended before the filtered count. Both go into the details
			// document rather than into the response directly, so the rows, the total and the
			// filtered count arrive as one XML document. Clients reading the counts by position
			// depend on this order.
			xmlPolicyDetails.appendXML(xmlPolicycount.getFirstChild());
			xmlPolicyDetails.appendXML(xmlPolicycountFilter.getFirstChild());
			
			gdRequest.log.info("...xmlPolicyDetails:" + xmlPolicyDetails);
			gdResponse.appendXML(xmlPolicyDetails);
		}
		
		
		
	}
	
	/**
	 * The request handler <em>Policy/changeCertificationConfigurationPersons</em> change the certifier 
	 * persons in the certification configuration.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Policy/changeCertificationConfigurationPersons',
	 *			parameters: {
	 * 					       certificationid: row['certificationconfiguration.id'],
	 *						   responsible: row['responsible'],
	 *						   firstcertifierUniqueid_old: firstcertifier_old,
	 *						   secondcertifierUniqueid_old: secondcertifier_old,
	 *						   firstcertifier: firstcertifiereditor.getValue(),
	 *						   secondcertifier: secondcertifiereditor.getValue()
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>certificationid</b> - string (optional), 
	 *                      <li><b>responsible</b> - string
	 *                      <li><b>firstcertifierUniqueid_old</b> - string (optional), 
	 *                      <li><b>secondcertifierUniqueid_old</b> - string
	 *                      <li><b>firstcertifier</b> - string (optional), 
	 *                      <li><b>secondcertifier</b> - string
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void changeCertificationConfigurationPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		// This method declares throws Exception, so failures in the helper reach the caller
		// instead of being turned into an error key. Only a false return produces
		// ERROR_CERTIFICATIONCONFIGURATION_CHANGE.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		
		gdRequest.log.info("...changeCertificationConfigurationPersons...[running]");
		
		String actioninitiatoruniqueid      = "";
		String actioninitiatorname          = "";
		String actioninitiatoruniqueidpropertyname  = "";
		String actioninitiatorobjecttype            = "";
				
		if (dacsession.personglobaluniqueid() != null && !dacsession.personglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.personglobaluniqueid();
			actioninitiatorname         = dacsession.personfullname();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Person";
		}
		else if (dacsession.userglobaluniqueid() != null &&  !dacsession.userglobaluniqueid().equals(""))
		{ 
			actioninitiatoruniqueid     = dacsession.userglobaluniqueid();
			actioninitiatorname         = dacsession.username();
			actioninitiatoruniqueidpropertyname = "globaluniqueid";
			actioninitiatorobjecttype   = "Account";
		}
		else
		{
			actioninitiatorname = "";
		}
		
		if(actioninitiatorname.equals(",") || (actioninitiatorname.equals(", ")))
		{
			actioninitiatorname = "";
		}
		
		// The resolved initiator is logged before the change, so the log records who requested it
		// even when the helper fails.
		gdRequest.log.info("actioninitiatoruniqueid: " + actioninitiatoruniqueid );
		gdRequest.log.info("actioninitiatorname: " + actioninitiatorname );
		
		String certificationid = gdRequest.getParameter("certificationid");
		String responsible_uniqueid = gdRequest.getParameter("responsible");
		
		// The old certifier ids are passed together with the new ones, so the helper receives both
		// the previous and the new assignment for each position.
		String firstcertifier_old = gdRequest.getParameter("firstcertifierUniqueid_old");
		String secondcertifier_old = gdRequest.getParameter("secondcertifierUniqueid_old");
		
		String firstcertifier_uniqueid = gdRequest.getParameter("firstcertifier");
		String secondcertifier_uniqueid = gdRequest.getParameter("secondcertifier");
		
		gdRequest.log.info("certificationid: " + certificationid );
		gdRequest.log.info("responsible_uniqueid: " + responsible_uniqueid );
		gdRequest.log.info("firstcertifier_old: " + firstcertifier_old );
		gdRequest.log.info("secondcertifier_old: " + secondcertifier_old );
		gdRequest.log.info("firstcertifier_uniqueid: " + firstcertifier_uniqueid );
		gdRequest.log.info("secondcertifier_uniqueid: " + secondcertifier_uniqueid );
		

		// Unlike the mark methods, this helper also receives the DACSession itself, in addition to
		// the resolved initiator values.
		boolean success = DataHelper.changeCertificationConfigurationPersons(gdRequest.log, dacsession, certificationid, responsible_uniqueid, firstcertifier_old, secondcertifier_old, firstcertifier_uniqueid, secondcertifier_uniqueid, actioninitiatoruniqueid, actioninitiatorname, actioninitiatoruniqueidpropertyname, actioninitiatorobjecttype);

		
		if(success)
		{
			gdResponse.setSuccess("SUCCESS_CERTIFICATIONCONFIGURATION_CHANGE");
		}
		else
		{
			gdResponse.setError("ERROR_CERTIFICATIONCONFIGURATION_CHANGE");
		}
		
	}

	/**
	 * The request handler <em>Governance/testRule</em> test all possible objects for a rule.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Governance/testRule',
	 *			parameters: {
     *                         filtertype: 'PERSONS',
     *                         filter: btoa('{"rule": [...], "connector": "AND, OR, NOT"}'),
     *                         limitation: 'TOPLEVEL',
     *                         rolemodelid: '123456'
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>filtertype</b> - string, can be 'PERSONS', 'ROLES', 'PERMISSIONS or 'ACCOUNTS'
	 *                      <li><b>filter</b> - base64 encoded json
	 *                      <li><b>limitation</b> - string, possible value is 'TOPLEVEL'
	 *                      <li><b>rolemodelid</b> - string, id of the role model
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void testRule(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...testRule...[running]");

		// The governance action is created from the same session object as the other handlers, so
		// the rule tests run with the rights of the logged-in session.
		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		XML xml = null;
		
		String filtertype = gdRequest.getParameter("filtertype");
		// The filter arrives Base64 encoded and is decoded as UTF-8, so non-ASCII characters in
		// the rule JSON survive the transport.
		String filter = new String(Base64.getDecoder().decode(gdRequest.getParameter("filter")), StandardCharsets.UTF_8);
		// Every backslash in the decoded filter is doubled before it reaches the rule test
		// helpers. For example, the text a\b becomes a\\b. Keep this step and the decoding in this
		// order, because doubling before decoding would act on Base64 text that never contains a
		// backslash.
		filter = filter.replace("\\", "\\\\");
		String limitation = gdRequest.getParameter("limitation");
		String rolemodelid = gdRequest.getParameter("rolemodelid");
		
		gdRequest.log.info("filtertype: " + filtertype );
		gdRequest.log.info("filter: " + filter );
		
		// The branch order matters. ROLES with limitation TOPLEVEL must be tested before plain
		// ROLES, or the top-level role test would never be reached. Any filtertype not matched
		// here, including a missing one, falls through to the person rule test.
		if("ACCOUNTS".equals(filtertype))
		{
			xml = dacaction.getGovernanceCertificationDataHelper().testAccountRule(filter);
			gdResponse.appendXML(xml);
		}
		else if ("PERMISSIONS".equals(filtertype))
		{
			xml = dacaction.getGovernanceCertificationDataHelper().testSecurityObjectRule(filter);
			gdResponse.appendXML(xml);
		}
		else if ("ROLES".equals(filtertype) && "TOPLEVEL".equals(limitation))
		{
			// Only the two role tests receive rolemodelid. The account, permission and person
			// tests use the filter alone.
			xml = dacaction.getGovernanceCertificationDataHelper().testTopLevelRoleRule(filter, rolemodelid);
			gdResponse.appendXML(xml);
		}
		else if ("ROLES".equals(filtertype))
		{
			xml = dacaction.getGovernanceCertificationDataHelper().testRoleRule(filter, rolemodelid);
			gdResponse.appendXML(xml);
		}
		else 
		{
			// PERSONS has no explicit branch and is handled by this default.
			xml = dacaction.getGovernanceCertificationDataHelper().testPersonRule(filter);
			gdResponse.appendXML(xml);
		}
		
	}

	/**
	 * The request handler <em>Governance/getCertificationsForSelectedPersons</em> returns all the related 
	 * certifications and certification objects from the persons that are selected in the webtop by the user.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Governance/getCertificationsForSelectedPersons',
	 *			parameters: {
	 *                         selected: 'globaluniqueid1,globaluniqueid2,globaluniqueid3',
	 *                         certificationid: '123456',
	 *                         certificationname: 'Standardzertifizierung',
	 *                         certification: 'true'
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>selected</b> - string, comma separated list with the selected persons globaluniqueid
	 *                      <li><b>certificationid</b> - string, if entered then this certification is not taken in account for the search
	 *                      <li><b>certificationname</b> - string, if entered then only this certification from the person will be taken in account for the search
	 *                      <li><b>certification</b> - boolean, if true then only certifications are returned, if false only directly assigned certifiation objects
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void getCertificationsForSelectedPersons(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...getCertificationsForSelectedPersons...[running]");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		// The governance helper is created per request from the session. Nothing is cached between
		// calls.
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = gdRequest.getParameter("selected");
		
		String certificationid = gdRequest.getParameter("certificationid");
		// Only certificationname is lowercased. certificationid and the certification flag are
		// passed on exactly as received.
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = gdRequest.getParameter("certification");
		
		gdRequest.log.info("selected: " + selected );
		gdRequest.log.info("certificationid: " + certificationid );
		gdRequest.log.info("certificationname: " + certificationname );
		gdRequest.log.info("certification: " + certification );
		
	
		// selected is split on commas with the usual String.split rules. Trailing empty entries
		// are dropped, and an empty value yields one empty id. Each remaining entry is taken as
		// one person globaluniqueid.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForSelectedPersons(selected.split(","), certificationid, certificationname, certification);
		
		gdResponse.appendXML(xml);
		
	}
	
	/**
	 * The request handler <em>Governance/getCertificationsForSelectedAccounts</em> returns all the related 
	 * certifications and certification objects from the accounts that are selected in the webtop by the user.
	 * 
	 * <em>Example:</em>
	 * <pre>
	 * var request = Ext.create('GadgetRequest', {
	 *			url: gadgetURL+'/Governance/getCertificationsForSelectedAccounts',
	 *			parameters: {
	 *                         selected: 'globaluniqueid1,globaluniqueid2,globaluniqueid3',
	 *                         certificationid: '123456',
	 *                         certificationname: 'Standardzertifizierung',
	 *                         certification: 'true'
	 * 			},
	 * });
	 * 
	 * request.addEventListener("onsuccess",gadgetResponse){
	 * 		//The XML data is stored in gadgetResponse
	 * 		var xml = gadgetResponse.responseXML;
	 * }, this);
	 * 
	 * request.submit();
	 * </pre>
	 * 
	 * 
	 * @param gdRequest  the request parameters with the parameters:
	 *                   <ul>
	 *                      <li><b>selected</b> - string, comma separated list with the selected accounts globaluniqueid
	 *                      <li><b>certificationid</b> - string, if entered then this certification is not taken in account for the search
	 *                      <li><b>certificationname</b> - string, if entered then only this certification from the account will be taken in account for the search
	 *                      <li><b>certification</b> - boolean, if true then only certifications are returned, if false only directly assigned certifiation objects
	 *                   </ul>
	 * @param gdSession  the session parameters with the parameters: <br><br>
	 *                   <ul>
	 *                    <li><b>dacsession</b> the opened DACsession 
	 *                      <ul>
	 *                        <li>(<i>de.melvinia.plugin.daccord.DACSession</i>)
	 *                      </ul>
	 *                    
	 *                  </ul>
	 * @param gdResponse the response object (XML) to send data back to the client
	 */
	public void getCertificationsForSelectedAccounts(GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse) throws Exception
	{
		gdRequest.log.info("...getCertificationsForSelectedAccounts...[running]");

		DACSession dacsession = (DACSession) gdSession.getParameterFromSession("dacsession");
		DACActionGovernance dacaction = new DACActionGovernance(dacsession);
		
		String selected = gdRequest.getParameter("selected");
		
		String certificationid = gdRequest.getParameter("certificationid");
		// As with persons, only the certification name is lowercased before the search.
		String certificationname = gdRequest.getParameter("certificationname").toLowerCase();
		String certification = gdRequest.getParameter("certification");
		
		gdRequest.log.info("selected: " + selected );
		gdRequest.log.info("certificationid: " + certificationid );
		gdRequest.log.info("certificationname: " + certificationname );
		gdRequest.log.info("certification: " + certification );
		
	
		// The account ids are split on commas in the same way as the person ids, and each entry is
		// taken as one account globaluniqueid.
		XML xml = dacaction.getGovernanceCertificationDataHelper().getCertificationsForSelectedAccounts(selected.split(","), certificationid, certificationname, certification);
		
		gdResponse.appendXML(xml);
		
	}
	
}
