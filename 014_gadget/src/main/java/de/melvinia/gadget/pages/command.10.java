package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

/**
 * Page handler whose public methods each take a request, session and response. They read form
 * parameters and update a collector through the collector engine. Both methods report success or
 * failure only through gdResponse and never throw.
 */
public class command implements GadgetPage
{

	/**
	 * Updates a collector that runs a named Java class. The class name plus up to 15 plain and 5
	 * password parameters are stored as a "parameters" XML document. Missing plain parameters are
	 * passed on as null.
	 */
	public void modifyJAVACollector (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String collectorid = gdRequest.getParameter("collectorid");
		// Engine id is fixed at "1", so every collector handled here is modified on that engine
		// regardless of the request.
		String collectorengineid = "1";

		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");
		// Plain parameters are logged with their values. Password parameters below log only that
		// they were present, never the value.
		String classname = gdRequest.getParameter("classname"); gdRequest.log.info("...classname: "+classname);

		String gp_param1 = gdRequest.getParameter("gp_param1"); gdRequest.log.info("...gp_param1: "+gp_param1);
		String gp_param2 = gdRequest.getParameter("gp_param2"); gdRequest.log.info("...gp_param2: "+gp_param2);
		String gp_param3 = gdRequest.getParameter("gp_param3"); gdRequest.log.info("...gp_param3: "+gp_param3);
		String gp_param4 = gdRequest.getParameter("gp_param4"); gdRequest.log.info("...gp_param4: "+gp_param4);
		String gp_param5 = gdRequest.getParameter("gp_param5"); gdRequest.log.info("...gp_param5: "+gp_param5);
		String gp_param6 = gdRequest.getParameter("gp_param6"); gdRequest.log.info("...gp_param6: "+gp_param6);
		String gp_param7 = gdRequest.getParameter("gp_param7"); gdRequest.log.info("...gp_param7: "+gp_param7);
		String gp_param8 = gdRequest.getParameter("gp_param8"); gdRequest.log.info("...gp_param8: "+gp_param8);
		String gp_param9 = gdRequest.getParameter("gp_param9"); gdRequest.log.info("...gp_param9: "+gp_param9);
		String gp_param10 = gdRequest.getParameter("gp_param10"); gdRequest.log.info("...gp_param10: "+gp_param10);
		String gp_param11 = gdRequest.getParameter("gp_param11"); gdRequest.log.info("...gp_param11: "+gp_param11);
		String gp_param12 = gdRequest.getParameter("gp_param12"); gdRequest.log.info("...gp_param12: "+gp_param12);
		String gp_param13 = gdRequest.getParameter("gp_param13"); gdRequest.log.info("...gp_param13: "+gp_param13);
		String gp_param14 = gdRequest.getParameter("gp_param14"); gdRequest.log.info("...gp_param14: "+gp_param14);
		String gp_param15 = gdRequest.getParameter("gp_param15"); gdRequest.log.info("...gp_param15: "+gp_param15);

		// Each password field comes with a "-old" counterpart holding the currently stored value.
		// It is used when the user leaves the new field blank.
		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1"); if (gp_pwparam1!=null) gdRequest.log.info("...gp_pwparam1 successfully read.");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old"); if (gp_pwparam1_old!=null) gdRequest.log.info("...gp_pwparam1_old successfully read.");
		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2"); if (gp_pwparam2!=null) gdRequest.log.info("...gp_pwparam2 successfully read.");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old"); if (gp_pwparam2_old!=null) gdRequest.log.info("...gp_pwparam2_old successfully read.");
		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3"); if (gp_pwparam3!=null) gdRequest.log.info("...gp_pwparam3 successfully read.");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old"); if (gp_pwparam3_old!=null) gdRequest.log.info("...gp_pwparam3_old successfully read.");
		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4"); if (gp_pwparam4!=null) gdRequest.log.info("...gp_pwparam4 successfully read.");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old"); if (gp_pwparam4_old!=null) gdRequest.log.info("...gp_pwparam4_old successfully read.");
		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5"); if (gp_pwparam5!=null) gdRequest.log.info("...gp_pwparam5 successfully read.");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old"); if (gp_pwparam5_old!=null) gdRequest.log.info("...gp_pwparam5_old successfully read.");
		String variant = gdRequest.getParameter("variant"); gdRequest.log.info("...variant: "+variant);
		String previouscollectorid = gdRequest.getParameter("previouscollectorid"); gdRequest.log.info("...previouscollectorid: "+previouscollectorid);

		String schedule = gdRequest.getParameter("schedule"); gdRequest.log.info("...schedule: "+schedule);
		String loglevel = gdRequest.getParameter("loglevel"); gdRequest.log.info("...loglevel: "+loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays"); gdRequest.log.info("...historymaxnumberofdays: "+historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays"); gdRequest.log.info("...statisticmaxnumberofdays: "+statisticmaxnumberofdays);

		// Holds the last encryption failure across all five password fields. If several fail,
		// earlier exceptions are overwritten.
		Exception encryptionError = null;

		// A non-empty new password is encrypted with the configured "decryptionhash" value before
		// storage. A null or empty one means "unchanged", so the value from the "-old" field is
		// kept instead, exactly as the client sent it. That value is not encrypted again here, and
		// if the "-old" field is also absent the node receives null.
		if ((gp_pwparam1!=null) && (!gp_pwparam1.equalsIgnoreCase("")))
		{
			try { gp_pwparam1 = Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam1 = gp_pwparam1_old;

		if ((gp_pwparam2!=null) && (!gp_pwparam2.equalsIgnoreCase("")))
		{
			try { gp_pwparam2 = Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam2 = gp_pwparam2_old;

		if ((gp_pwparam3!=null) && (!gp_pwparam3.equalsIgnoreCase("")))
		{
			try { gp_pwparam3 = Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam3 = gp_pwparam3_old;

		if ((gp_pwparam4!=null) && (!gp_pwparam4.equalsIgnoreCase("")))
		{
			try { gp_pwparam4 = Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam4 = gp_pwparam4_old;

		if ((gp_pwparam5!=null) && (!gp_pwparam5.equalsIgnoreCase("")))
		{
			try { gp_pwparam5 = Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam5 = gp_pwparam5_old;

		try
		{
			// Encryption failures are caught per field so every field is processed first, then
			// only the last recorded error is rethrown here. Nothing is sent to the collector
			// engine if any password failed to encrypt, and its message ends up in the error
			// response.
			if (encryptionError != null) throw encryptionError;

			// variant is dereferenced without a null check, so a request without "variant" raises
			// a NullPointerException. The outer catch turns it into an error response. For the
			// "schedule" variant, a missing schedule or the all-zero "0 0 0 0 0" expression is
			// stored as an empty string. The match is case-insensitive.
			if ((variant.equalsIgnoreCase("schedule"))&&
				((schedule==null)||(schedule.equalsIgnoreCase("0 0 0 0 0"))))
				schedule = "";

			try
			{
				// The engine must report ready before any change is attempted. Otherwise the
				// request fails with ERROR_CE_NOTREADY and the collector is left untouched.
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

				// Node names here must match the request parameter names, since the same gp_paramN
				// and gp_pwparamN keys identify the values on both sides.
				XML xmlParameters = new XML("parameters");

					xmlParameters.appendNode("classname", classname);

					xmlParameters.appendNode("gp_param1", gp_param1);
					xmlParameters.appendNode("gp_param2", gp_param2);
					xmlParameters.appendNode("gp_param3", gp_param3);
					xmlParameters.appendNode("gp_param4", gp_param4);
					xmlParameters.appendNode("gp_param5", gp_param5);
					xmlParameters.appendNode("gp_param6", gp_param6);
					xmlParameters.appendNode("gp_param7", gp_param7);
					xmlParameters.appendNode("gp_param8", gp_param8);
					xmlParameters.appendNode("gp_param9", gp_param9);
					xmlParameters.appendNode("gp_param10", gp_param10);
					xmlParameters.appendNode("gp_param11", gp_param11);
					xmlParameters.appendNode("gp_param12", gp_param12);
					xmlParameters.appendNode("gp_param13", gp_param13);
					xmlParameters.appendNode("gp_param14", gp_param14);
					xmlParameters.appendNode("gp_param15", gp_param15);

					xmlParameters.appendNode("gp_pwparam1", gp_pwparam1);
					xmlParameters.appendNode("gp_pwparam2", gp_pwparam2);
					xmlParameters.appendNode("gp_pwparam3", gp_pwparam3);
					xmlParameters.appendNode("gp_pwparam4", gp_pwparam4);
					xmlParameters.appendNode("gp_pwparam5", gp_pwparam5);

				// Schedule, log level and retention day counts are passed through as raw strings,
				// without parsing or range checks in this method.
				if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
					throw new DACException("ERROR_COLLECTOR_MODIFY");
				else
				{
					// The series link to previouscollectorid is updated only for the "collector"
					// variant, and only after modifyCollector succeeded. If the series update
					// fails, the collector itself has already been modified and that change is not
					// rolled back.
					if (variant.equalsIgnoreCase("collector"))
					{
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
					}
				}
			}
			catch (DACException e) { throw new Exception(e.getLocalizedMessage()); }

			gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
		}
		catch (Exception e) { gdResponse.setError(e.getLocalizedMessage()); }

		// This runs on both the success and error paths, after the response status has been set.
		gdResponse.setXMLLogFilter("//parameters");
	}

	/**
	 * Same flow as modifyJAVACollector, except no "classname" parameter is read or stored. The XML
	 * therefore holds only the 15 plain and 5 password parameters. Any change to the password,
	 * schedule or series handling should be made in both methods to keep them consistent.
	 */
	public void modifyScriptCollector (GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse)
	{
		DACSession dacsession = (DACSession)gdSession.getParameterFromSession("dacsession");
		String collectorid = gdRequest.getParameter("collectorid");
		String collectorengineid = "1";

		String name = gdRequest.getParameter("name");
		String description = gdRequest.getParameter("description");

		String gp_param1 = gdRequest.getParameter("gp_param1"); gdRequest.log.info("...gp_param1: "+gp_param1);
		String gp_param2 = gdRequest.getParameter("gp_param2"); gdRequest.log.info("...gp_param2: "+gp_param2);
		String gp_param3 = gdRequest.getParameter("gp_param3"); gdRequest.log.info("...gp_param3: "+gp_param3);
		String gp_param4 = gdRequest.getParameter("gp_param4"); gdRequest.log.info("...gp_param4: "+gp_param4);
		String gp_param5 = gdRequest.getParameter("gp_param5"); gdRequest.log.info("...gp_param5: "+gp_param5);
		String gp_param6 = gdRequest.getParameter("gp_param6"); gdRequest.log.info("...gp_param6: "+gp_param6);
		String gp_param7 = gdRequest.getParameter("gp_param7"); gdRequest.log.info("...gp_param7: "+gp_param7);
		String gp_param8 = gdRequest.getParameter("gp_param8"); gdRequest.log.info("...gp_param8: "+gp_param8);
		String gp_param9 = gdRequest.getParameter("gp_param9"); gdRequest.log.info("...gp_param9: "+gp_param9);
		String gp_param10 = gdRequest.getParameter("gp_param10"); gdRequest.log.info("...gp_param10: "+gp_param10);
		String gp_param11 = gdRequest.getParameter("gp_param11"); gdRequest.log.info("...gp_param11: "+gp_param11);
		String gp_param12 = gdRequest.getParameter("gp_param12"); gdRequest.log.info("...gp_param12: "+gp_param12);
		String gp_param13 = gdRequest.getParameter("gp_param13"); gdRequest.log.info("...gp_param13: "+gp_param13);
		String gp_param14 = gdRequest.getParameter("gp_param14"); gdRequest.log.info("...gp_param14: "+gp_param14);
		String gp_param15 = gdRequest.getParameter("gp_param15"); gdRequest.log.info("...gp_param15: "+gp_param15);

		String gp_pwparam1 = gdRequest.getParameter("gp_pwparam1"); if (gp_pwparam1!=null) gdRequest.log.info("...gp_pwparam1 successfully read.");
		String gp_pwparam1_old = gdRequest.getParameter("gp_pwparam1-old"); if (gp_pwparam1_old!=null) gdRequest.log.info("...gp_pwparam1_old successfully read.");
		String gp_pwparam2 = gdRequest.getParameter("gp_pwparam2"); if (gp_pwparam2!=null) gdRequest.log.info("...gp_pwparam2 successfully read.");
		String gp_pwparam2_old = gdRequest.getParameter("gp_pwparam2-old"); if (gp_pwparam2_old!=null) gdRequest.log.info("...gp_pwparam2_old successfully read.");
		String gp_pwparam3 = gdRequest.getParameter("gp_pwparam3"); if (gp_pwparam3!=null) gdRequest.log.info("...gp_pwparam3 successfully read.");
		String gp_pwparam3_old = gdRequest.getParameter("gp_pwparam3-old"); if (gp_pwparam3_old!=null) gdRequest.log.info("...gp_pwparam3_old successfully read.");
		String gp_pwparam4 = gdRequest.getParameter("gp_pwparam4"); if (gp_pwparam4!=null) gdRequest.log.info("...gp_pwparam4 successfully read.");
		String gp_pwparam4_old = gdRequest.getParameter("gp_pwparam4-old"); if (gp_pwparam4_old!=null) gdRequest.log.info("...gp_pwparam4_old successfully read.");
		String gp_pwparam5 = gdRequest.getParameter("gp_pwparam5"); if (gp_pwparam5!=null) gdRequest.log.info("...gp_pwparam5 successfully read.");
		String gp_pwparam5_old = gdRequest.getParameter("gp_pwparam5-old"); if (gp_pwparam5_old!=null) gdRequest.log.info("...gp_pwparam5_old successfully read.");
		String variant = gdRequest.getParameter("variant"); gdRequest.log.info("...variant: "+variant);
        String previouscollectorid = gdRequest.getParameter("previouscollectorid"); gdRequest.log.info("...previouscollectorid: "+previouscollectorid);

		String schedule = gdRequest.getParameter("schedule"); gdRequest.log.info("...schedule: "+schedule);
		String loglevel = gdRequest.getParameter("loglevel"); gdRequest.log.info("...loglevel: "+loglevel);
		String historymaxnumberofdays = gdRequest.getParameter("historymaxnumberofdays"); gdRequest.log.info("...historymaxnumberofdays: "+historymaxnumberofdays);
		String statisticmaxnumberofdays = gdRequest.getParameter("statisticmaxnumberofdays"); gdRequest.log.info("...statisticmaxnumberofdays: "+statisticmaxnumberofdays);

		Exception encryptionError = null;

		if ((gp_pwparam1!=null) && (!gp_pwparam1.equalsIgnoreCase("")))
		{
			try { gp_pwparam1 = Encryption.encrypt(gp_pwparam1, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam1 = gp_pwparam1_old;

		if ((gp_pwparam2!=null) && (!gp_pwparam2.equalsIgnoreCase("")))
		{
			try { gp_pwparam2 = Encryption.encrypt(gp_pwparam2, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam2 = gp_pwparam2_old;

		if ((gp_pwparam3!=null) && (!gp_pwparam3.equalsIgnoreCase("")))
		{
			try { gp_pwparam3 = Encryption.encrypt(gp_pwparam3, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam3 = gp_pwparam3_old;

		if ((gp_pwparam4!=null) && (!gp_pwparam4.equalsIgnoreCase("")))
		{
			try { gp_pwparam4 = Encryption.encrypt(gp_pwparam4, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam4 = gp_pwparam4_old;

		if ((gp_pwparam5!=null) && (!gp_pwparam5.equalsIgnoreCase("")))
		{
			try { gp_pwparam5 = Encryption.encrypt(gp_pwparam5, Accounts.gdConfig.getParameter("decryptionhash")); } catch (Exception e) { encryptionError = e; }
		}
		else gp_pwparam5 = gp_pwparam5_old;

		try
		{
			// As in modifyJAVACollector, an encryption failure aborts before the engine is
			// contacted. Only the last failure is reported.
			if (encryptionError != null) throw encryptionError;

			// A missing "variant" parameter causes a NullPointerException here, which becomes an
			// error response. An all-zero or absent schedule is cleared to an empty string for the
			// "schedule" variant.
			if ((variant.equalsIgnoreCase("schedule"))&&
				((schedule==null)||(schedule.equalsIgnoreCase("0 0 0 0 0"))))
				schedule = "";

			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine(dacsession, collectorengineid, null);
				if (!daccollectorengine.isReady()) throw new DACException("ERROR_CE_NOTREADY");

				XML xmlParameters = new XML("parameters");

					xmlParameters.appendNode("gp_param1", gp_param1);
					xmlParameters.appendNode("gp_param2", gp_param2);
					xmlParameters.appendNode("gp_param3", gp_param3);
					xmlParameters.appendNode("gp_param4", gp_param4);
					xmlParameters.appendNode("gp_param5", gp_param5);
					xmlParameters.appendNode("gp_param6", gp_param6);
					xmlParameters.appendNode("gp_param7", gp_param7);
					xmlParameters.appendNode("gp_param8", gp_param8);
					xmlParameters.appendNode("gp_param9", gp_param9);
					xmlParameters.appendNode("gp_param10", gp_param10);
					xmlParameters.appendNode("gp_param11", gp_param11);
					xmlParameters.appendNode("gp_param12", gp_param12);
					xmlParameters.appendNode("gp_param13", gp_param13);
					xmlParameters.appendNode("gp_param14", gp_param14);
					xmlParameters.appendNode("gp_param15", gp_param15);

					xmlParameters.appendNode("gp_pwparam1", gp_pwparam1);
					xmlParameters.appendNode("gp_pwparam2", gp_pwparam2);
					xmlParameters.appendNode("gp_pwparam3", gp_pwparam3);
					xmlParameters.appendNode("gp_pwparam4", gp_pwparam4);
					xmlParameters.appendNode("gp_pwparam5", gp_pwparam5);

				if (!daccollectorengine.modifyCollector(collectorid, name, description, schedule, loglevel, historymaxnumberofdays, statisticmaxnumberofdays, xmlParameters))
					throw new DACException("ERROR_COLLECTOR_MODIFY");
				else
				{
					// The series is relinked only for the "collector" variant, after the collector
					// update has already been applied.
					if (variant.equalsIgnoreCase("collector"))
					{
						if (!daccollectorengine.modifyCollectorSeries(collectorid, previouscollectorid))
							throw new DACException("ERROR_COLLECTORSERIES_MODIFY");
					}
				}
			}
			catch (DACException e) { throw new Exception(e.getLocalizedMessage()); }

			gdResponse.setSuccess("SUCCESS_COLLECTOR_MODIFY");
		}
		catch (Exception e) { gdResponse.setError(e.getLocalizedMessage()); }

		gdResponse.setXMLLogFilter("//parameters");
	}

}
