package de.melvinia.gadget.pages;

import de.melvinia.gadget.Accounts;
import de.melvinia.gadget.GadgetPage;
import de.melvinia.gadget.GadgetRequest;
import de.melvinia.gadget.GadgetResponse;
import de.melvinia.gadget.GadgetSession;
import de.melvinia.plugin.daccord.DACCollectorEngine;
import de.melvinia.plugin.daccord.DACConnector;
import de.melvinia.plugin.daccord.DACException;
import de.melvinia.plugin.daccord.DACSession;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;
import java.util.Iterator;
import java.util.List;

/**
 * Page handler for node collection commands: modifies JAVA, JDBC and script node collections and
 * uploads collector resource files, all against collector engine "1" of the session's DACSession.
 */
public class command implements GadgetPage
{
	/**
	 * Modifies a JAVA node collection from the request fields, sending fifteen plain collector
	 * parameters and five password parameters as one "parameters" XML. The outcome is reported
	 * through gdResponse as a message key, never thrown.
	 */
	public void modifyJAVANodeCollection( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{		
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		Boolean				bSuccess				= false;
		String				message					= "";
		// Every command on this page works on collector engine "1".
		String				collectorengineid		= "1";
		String				nodecollectionid		= gdRequest.getParameter( "nodecollectionid" );		gdRequest.log.info( "...nodecollectionid: " + nodecollectionid );
		String				name					= gdRequest.getParameter( "name" );					gdRequest.log.info( "...name: " + name );
		String				description				= gdRequest.getParameter( "description" );			gdRequest.log.info( "...description: " + description );
		String				status					= gdRequest.getParameter( "status" );				gdRequest.log.info( "...status: " + status );
		String				processingmode			= gdRequest.getParameter( "processingmode" );		gdRequest.log.info( "...processingmode: " + processingmode );
		String				threshold				= gdRequest.getParameter( "threshold" );			gdRequest.log.info( "...threshold: " + threshold );
		
		// collector parameter
		String				np_param1				= gdRequest.getParameter( "np_param1" );			gdRequest.log.info( "...np_param1: " + np_param1 );
		String				np_param2				= gdRequest.getParameter( "np_param2" );			gdRequest.log.info( "...np_param2: " + np_param2 );
		String				np_param3				= gdRequest.getParameter( "np_param3" );			gdRequest.log.info( "...np_param3: " + np_param3 );
		String				np_param4				= gdRequest.getParameter( "np_param4" );			gdRequest.log.info( "...np_param4: " + np_param4 );
		String				np_param5				= gdRequest.getParameter( "np_param5" );			gdRequest.log.info( "...np_param5: " + np_param5 );
		String				np_param6				= gdRequest.getParameter( "np_param6" );			gdRequest.log.info( "...np_param6: " + np_param6 );
		String				np_param7				= gdRequest.getParameter( "np_param7" );			gdRequest.log.info( "...np_param7: " + np_param7 );
		String				np_param8				= gdRequest.getParameter( "np_param8" );			gdRequest.log.info( "...np_param8: " + np_param8 );
		String				np_param9				= gdRequest.getParameter( "np_param9" );			gdRequest.log.info( "...np_param9: " + np_param9 );
		String				np_param10				= gdRequest.getParameter( "np_param10" );			gdRequest.log.info( "...np_param10: " + np_param10 );
		String				np_param11				= gdRequest.getParameter( "np_param11" );			gdRequest.log.info( "...np_param11: " + np_param11 );
		String				np_param12				= gdRequest.getParameter( "np_param12" );			gdRequest.log.info( "...np_param12: " + np_param12 );
		String				np_param13				= gdRequest.getParameter( "np_param13" );			gdRequest.log.info( "...np_param13: " + np_param13 );
		String				np_param14				= gdRequest.getParameter( "np_param14" );			gdRequest.log.info( "...np_param14: " + np_param14 );
		String				np_param15				= gdRequest.getParameter( "np_param15" );			gdRequest.log.info( "...np_param15: " + np_param15 );
		// Password fields are logged only as being present, never with their value, unlike the
		// plain parameters above.
		String				np_pwparam1				= gdRequest.getParameter( "np_pwparam1" );			if (np_pwparam1 != null) { gdRequest.log.info( "...np_pwparam1 successfully read." ); }
		String				np_pwparam1_old			= gdRequest.getParameter( "np_pwparam1-old" );		if (np_pwparam1_old != null) { gdRequest.log.info( "...np_pwparam1_old successfully read." ); }
		if ( (np_pwparam1!=null) && (!np_pwparam1.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				// A non-empty new password is encrypted with the configured "decryptionhash"
				// before it is sent. A null or empty field means nothing new was typed, so the
				// value from the matching "-old" field is sent unchanged. That value is passed on
				// as is, so it should already be in the stored form.
				np_pwparam1					= Encryption.encrypt( np_pwparam1, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam1 = np_pwparam1_old;
		String				np_pwparam2				= gdRequest.getParameter( "np_pwparam2" );			if (np_pwparam2 != null) { gdRequest.log.info( "...np_pwparam2 successfully read." ); }
		String				np_pwparam2_old			= gdRequest.getParameter( "np_pwparam2-old" );		if (np_pwparam2_old != null) { gdRequest.log.info( "...np_pwparam2_old successfully read." ); }
		if ( (np_pwparam2!=null) && (!np_pwparam2.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam2					= Encryption.encrypt( np_pwparam2, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam2 = np_pwparam2_old;
		String				np_pwparam3				= gdRequest.getParameter( "np_pwparam3" );			if (np_pwparam3 != null) { gdRequest.log.info( "...np_pwparam3 successfully read." ); }
		String				np_pwparam3_old			= gdRequest.getParameter( "np_pwparam3-old" );		if (np_pwparam3_old != null) { gdRequest.log.info( "...np_pwparam3_old successfully read." ); }
		if ( (np_pwparam3!=null) && (!np_pwparam3.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam3					= Encryption.encrypt( np_pwparam3, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam3 = np_pwparam3_old;
		String				np_pwparam4				= gdRequest.getParameter( "np_pwparam4" );			if (np_pwparam4 != null) { gdRequest.log.info( "...np_pwparam4 successfully read." ); }
		String				np_pwparam4_old			= gdRequest.getParameter( "np_pwparam4-old" );		if (np_pwparam4_old != null) { gdRequest.log.info( "...np_pwparam4_old successfully read." ); }
		if ( (np_pwparam4!=null) && (!np_pwparam4.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam4					= Encryption.encrypt( np_pwparam4, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam4 = np_pwparam4_old;
		String				np_pwparam5				= gdRequest.getParameter( "np_pwparam5" );			if (np_pwparam5 != null) { gdRequest.log.info( "...np_pwparam5 successfully read." ); }
		String				np_pwparam5_old			= gdRequest.getParameter( "np_pwparam5-old" );		if (np_pwparam5_old != null) { gdRequest.log.info( "...np_pwparam5_old successfully read." ); }
		if ( (np_pwparam5!=null) && (!np_pwparam5.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam5					= Encryption.encrypt( np_pwparam5, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam5 = np_pwparam5_old;
		
		// create parameters as xml
		XML parameters = new XML( "parameters" );
		// Each node name is the same as the request field name, in a fixed order: np_param1 to
		// np_param15, then np_pwparam1 to np_pwparam5. A field missing from the request is still
		// appended, with its null value.
		parameters.appendNode( "np_param1", np_param1 );
		parameters.appendNode( "np_param2", np_param2 );
		parameters.appendNode( "np_param3", np_param3 );
		parameters.appendNode( "np_param4", np_param4 );
		parameters.appendNode( "np_param5", np_param5 );
		parameters.appendNode( "np_param6", np_param6 );
		parameters.appendNode( "np_param7", np_param7 );
		parameters.appendNode( "np_param8", np_param8 );
		parameters.appendNode( "np_param9", np_param9 );
		parameters.appendNode( "np_param10", np_param10 );
		parameters.appendNode( "np_param11", np_param11 );
		parameters.appendNode( "np_param12", np_param12 );
		parameters.appendNode( "np_param13", np_param13 );
		parameters.appendNode( "np_param14", np_param14 );
		parameters.appendNode( "np_param15", np_param15 );
		// Each password node holds the new encrypted value or the carried-over "-old" value, as
		// chosen above.
		parameters.appendNode( "np_pwparam1", np_pwparam1 );
		parameters.appendNode( "np_pwparam2", np_pwparam2 );
		parameters.appendNode( "np_pwparam3", np_pwparam3 );
		parameters.appendNode( "np_pwparam4", np_pwparam4 );
		parameters.appendNode( "np_pwparam5", np_pwparam5 );
		
		try
		{
			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine( dacsession, collectorengineid, null );
				// Readiness is checked before the modify call. A session whose engine is not ready
				// yields "ERROR_CE_NOTREADY" and the node collection is left untouched.
				if ( !daccollectorengine.isReady() )
					throw new DACException( "ERROR_CE_NOTREADY" );
				// A false return is turned into the error key, so the response shows a failed
				// modify even when the engine itself throws nothing.
				if ( !daccollectorengine.modifyNodeCollection( nodecollectionid, name, description, status, processingmode, threshold, parameters ) )
					throw new DACException( "ERROR_NODECOLLECTION_MODIFY" );
			}
			catch( DACException dace )
			{
				// Rewraps the engine error as a plain Exception with the same localized message,
				// so the single outer handler turns every failure into an error key on the
				// response.
				throw new Exception( dace.getLocalizedMessage() );
			}
			// Reached only when both engine checks passed.
			gdResponse.setSuccess( "SUCCESS_NODECOLLECTION_MODIFY" );
		}
		catch( Exception e )
		{
			gdResponse.setError( e.getLocalizedMessage() );
		}
		// Set after success or error alike, so the "//parameters" subtree is marked for XML log
		// filtering in every outcome.
		gdResponse.setXMLLogFilter( "//parameters" );
	}

	/**
	 * Modifies a JDBC node collection. Its only collector parameter is the SQL query, sent as the
	 * single "sqlquery" node. The flow and error keys match the JAVA variant.
	 */
	public void modifyJDBCNodeCollection( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{		
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		Boolean				bSuccess				= false;
		String				message					= "";
		String				collectorengineid		= "1";
		String				nodecollectionid		= gdRequest.getParameter( "nodecollectionid" );		gdRequest.log.info( "...nodecollectionid: " + nodecollectionid );
		String				name					= gdRequest.getParameter( "name" );					gdRequest.log.info( "...name: " + name );
		String				description				= gdRequest.getParameter( "description" );			gdRequest.log.info( "...description: " + description );
		String				status					= gdRequest.getParameter( "status" );				gdRequest.log.info( "...status: " + status );
		String				processingmode			= gdRequest.getParameter( "processingmode" );		gdRequest.log.info( "...processingmode: " + processingmode );
		String				threshold				= gdRequest.getParameter( "threshold" );			gdRequest.log.info( "...threshold: " + threshold );
		
		// collector parameter
		String				sqlquery				= gdRequest.getParameter( "sqlquery" );				gdRequest.log.info( "...sqlquery: " + sqlquery );
		
		// create parameters as xml
		XML parameters = new XML( "parameters" );
		// The parameters XML holds just this node. No password fields are read for JDBC
		// collections.
		parameters.appendNode( "sqlquery", sqlquery );
		try
		{
			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine( dacsession, collectorengineid, null );
				if ( !daccollectorengine.isReady() )
					throw new DACException( "ERROR_CE_NOTREADY" );
				// Same call as for JAVA collections; only the parameters XML differs.
				if ( !daccollectorengine.modifyNodeCollection( nodecollectionid, name, description, status, processingmode, threshold, parameters ) )
					throw new DACException( "ERROR_NODECOLLECTION_MODIFY" );
			}
			catch( DACException dace )
			{
				throw new Exception( dace.getLocalizedMessage() );
			}
			gdResponse.setSuccess( "SUCCESS_NODECOLLECTION_MODIFY" );
		}
		catch( Exception e )
		{
			gdResponse.setError( e.getLocalizedMessage() );
		}
		gdResponse.setXMLLogFilter( "//parameters" );
	}

	/**
	 * Modifies a script node collection. It takes the same fifteen plain and five password
	 * parameters as the JAVA variant, plus the name of an existing script file.
	 */
	public void modifyScriptNodeCollection( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{		
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		Boolean				bSuccess				= false;
		String				message					= "";
		String				collectorengineid		= "1";
		String				nodecollectionid		= gdRequest.getParameter( "nodecollectionid" );		gdRequest.log.info( "...nodecollectionid: " + nodecollectionid );
		String				name					= gdRequest.getParameter( "name" );					gdRequest.log.info( "...name: " + name );
		String				description				= gdRequest.getParameter( "description" );			gdRequest.log.info( "...description: " + description );
		String				status					= gdRequest.getParameter( "status" );				gdRequest.log.info( "...status: " + status );
		String				processingmode			= gdRequest.getParameter( "processingmode" );		gdRequest.log.info( "...processingmode: " + processingmode );
		String				threshold				= gdRequest.getParameter( "threshold" );			gdRequest.log.info( "...threshold: " + threshold );
		// Read from the "existscriptfile" field but sent under the node name "scriptfile".
		String				existscriptfile			= gdRequest.getParameter( "existscriptfile" );		gdRequest.log.info( "...existscriptfile: " + existscriptfile );
		
		// collector parameter
		String				np_param1				= gdRequest.getParameter( "np_param1" );			gdRequest.log.info( "...np_param1: " + np_param1 );
		String				np_param2				= gdRequest.getParameter( "np_param2" );			gdRequest.log.info( "...np_param2: " + np_param2 );
		String				np_param3				= gdRequest.getParameter( "np_param3" );			gdRequest.log.info( "...np_param3: " + np_param3 );
		String				np_param4				= gdRequest.getParameter( "np_param4" );			gdRequest.log.info( "...np_param4: " + np_param4 );
		String				np_param5				= gdRequest.getParameter( "np_param5" );			gdRequest.log.info( "...np_param5: " + np_param5 );
		String				np_param6				= gdRequest.getParameter( "np_param6" );			gdRequest.log.info( "...np_param6: " + np_param6 );
		String				np_param7				= gdRequest.getParameter( "np_param7" );			gdRequest.log.info( "...np_param7: " + np_param7 );
		String				np_param8				= gdRequest.getParameter( "np_param8" );			gdRequest.log.info( "...np_param8: " + np_param8 );
		String				np_param9				= gdRequest.getParameter( "np_param9" );			gdRequest.log.info( "...np_param9: " + np_param9 );
		String				np_param10				= gdRequest.getParameter( "np_param10" );			gdRequest.log.info( "...np_param10: " + np_param10 );
		String				np_param11				= gdRequest.getParameter( "np_param11" );			gdRequest.log.info( "...np_param11: " + np_param11 );
		String				np_param12				= gdRequest.getParameter( "np_param12" );			gdRequest.log.info( "...np_param12: " + np_param12 );
		String				np_param13				= gdRequest.getParameter( "np_param13" );			gdRequest.log.info( "...np_param13: " + np_param13 );
		String				np_param14				= gdRequest.getParameter( "np_param14" );			gdRequest.log.info( "...np_param14: " + np_param14 );
		String				np_param15				= gdRequest.getParameter( "np_param15" );			gdRequest.log.info( "...np_param15: " + np_param15 );
		String				np_pwparam1				= gdRequest.getParameter( "np_pwparam1" );			if (np_pwparam1 != null) { gdRequest.log.info( "...np_pwparam1 successfully read." ); }
		String				np_pwparam1_old			= gdRequest.getParameter( "np_pwparam1-old" );		if (np_pwparam1_old != null) { gdRequest.log.info( "...np_pwparam1_old successfully read." ); }
		if ( (np_pwparam1!=null) && (!np_pwparam1.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				// Same rule as for JAVA collections: a non-empty value is encrypted, and an empty
				// or missing value falls back to the "-old" field.
				np_pwparam1					= Encryption.encrypt( np_pwparam1, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam1 = np_pwparam1_old;
		String				np_pwparam2				= gdRequest.getParameter( "np_pwparam2" );			if (np_pwparam2 != null) { gdRequest.log.info( "...np_pwparam2 successfully read." ); }
		String				np_pwparam2_old			= gdRequest.getParameter( "np_pwparam2-old" );		if (np_pwparam2_old != null) { gdRequest.log.info( "...np_pwparam2_old successfully read." ); }
		if ( (np_pwparam2!=null) && (!np_pwparam2.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam2					= Encryption.encrypt( np_pwparam2, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam2 = np_pwparam2_old;
		String				np_pwparam3				= gdRequest.getParameter( "np_pwparam3" );			if (np_pwparam3 != null) { gdRequest.log.info( "...np_pwparam3 successfully read." ); }
		String				np_pwparam3_old			= gdRequest.getParameter( "np_pwparam3-old" );		if (np_pwparam3_old != null) { gdRequest.log.info( "...np_pwparam3_old successfully read." ); }
		if ( (np_pwparam3!=null) && (!np_pwparam3.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam3					= Encryption.encrypt( np_pwparam3, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam3 = np_pwparam3_old;
		String				np_pwparam4				= gdRequest.getParameter( "np_pwparam4" );			if (np_pwparam4 != null) { gdRequest.log.info( "...np_pwparam4 successfully read." ); }
		String				np_pwparam4_old			= gdRequest.getParameter( "np_pwparam4-old" );		if (np_pwparam4_old != null) { gdRequest.log.info( "...np_pwparam4_old successfully read." ); }
		if ( (np_pwparam4!=null) && (!np_pwparam4.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam4					= Encryption.encrypt( np_pwparam4, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam4 = np_pwparam4_old;
		String				np_pwparam5				= gdRequest.getParameter( "np_pwparam5" );			if (np_pwparam5 != null) { gdRequest.log.info( "...np_pwparam5 successfully read." ); }
		String				np_pwparam5_old			= gdRequest.getParameter( "np_pwparam5-old" );		if (np_pwparam5_old != null) { gdRequest.log.info( "...np_pwparam5_old successfully read." ); }
		if ( (np_pwparam5!=null) && (!np_pwparam5.equalsIgnoreCase("")) ) //new password typed in or not?
		{
			try
			{
				np_pwparam5					= Encryption.encrypt( np_pwparam5, Accounts.gdConfig.getParameter( "decryptionhash" ) ); //encrypt password
			}
			catch( Exception e){}
		}
		else
			np_pwparam5 = np_pwparam5_old;
		
		// create parameters as xml
		XML parameters = new XML( "parameters" );
		// The script file node comes first, before the generic parameters, in the parameters XML.
		parameters.appendNode( "scriptfile", existscriptfile );
		parameters.appendNode( "np_param1", np_param1 );
		parameters.appendNode( "np_param2", np_param2 );
		parameters.appendNode( "np_param3", np_param3 );
		parameters.appendNode( "np_param4", np_param4 );
		parameters.appendNode( "np_param5", np_param5 );
		parameters.appendNode( "np_param6", np_param6 );
		parameters.appendNode( "np_param7", np_param7 );
		parameters.appendNode( "np_param8", np_param8 );
		parameters.appendNode( "np_param9", np_param9 );
		parameters.appendNode( "np_param10", np_param10 );
		parameters.appendNode( "np_param11", np_param11 );
		parameters.appendNode( "np_param12", np_param12 );
		parameters.appendNode( "np_param13", np_param13 );
		parameters.appendNode( "np_param14", np_param14 );
		parameters.appendNode( "np_param15", np_param15 );
		parameters.appendNode( "np_pwparam1", np_pwparam1 );
		parameters.appendNode( "np_pwparam2", np_pwparam2 );
		parameters.appendNode( "np_pwparam3", np_pwparam3 );
		parameters.appendNode( "np_pwparam4", np_pwparam4 );
		parameters.appendNode( "np_pwparam5", np_pwparam5 );
		
		try
		{
			try
			{
				DACCollectorEngine daccollectorengine = new DACCollectorEngine( dacsession, collectorengineid, null );
				if ( !daccollectorengine.isReady() )
					throw new DACException( "ERROR_CE_NOTREADY" );
				if ( !daccollectorengine.modifyNodeCollection( nodecollectionid, name, description, status, processingmode, threshold, parameters ) )
					throw new DACException( "ERROR_NODECOLLECTION_MODIFY" );
			}
			catch( DACException dace )
			{
				throw new Exception( dace.getLocalizedMessage() );
			}
			gdResponse.setSuccess( "SUCCESS_NODECOLLECTION_MODIFY" );
		}
		catch( Exception e )
		{
			gdResponse.setError( e.getLocalizedMessage() );
		}
		// Applied whether the modify succeeded or failed.
		gdResponse.setXMLLogFilter( "//parameters" );
	}
	
	/**
	 * Stores every file attached to the request as a "csv" collector file of the given collector,
	 * through collector engine "1".
	 */
	public void uploadResourceFile( GadgetRequest gdRequest, GadgetSession gdSession, GadgetResponse gdResponse )
	{
		gdRequest.log.info( "...uploadResourceFile:..." );
		DACSession			dacsession				= (DACSession)gdSession.getParameterFromSession( "dacsession" );
		String				collectorengineid		= "1";
		// The engine is built before the connection check, but it is used only when the connector
		// reports no status error.
		DACCollectorEngine	daccollectorengine		= new DACCollectorEngine( dacsession, collectorengineid, null );
		String				collectorid				= gdRequest.getParameter( "collectorid" );
		gdRequest.log.info( "...collectorid: " + collectorid );
		
		// The connector to "1" is used here only to check the connection status before any upload.
		DACConnector dacconnector = new DACConnector( dacsession, "1" );
		//pruefe Verbindungsstatus:
		if ( !dacconnector.hasStatusError() ) // connected? --> now check response for attachments...
		{
			// get uploaded filenames
			List<String> lFiles = gdRequest.getFilenamesFromRequest();
			// When no files are attached, or the connector reports an error, no success or error
			// is set on the response at all.
			if ( lFiles.size() > 0 )
			{
				String		filename;
				byte[]		bFile;
				gdRequest.log.debug( "...attachments found." );
				for( Iterator<String> iter = lFiles.iterator() ; iter.hasNext() ; )
				{
					filename = iter.next();
					// The file content is looked up by the same name that is then used to store
					// it.
					bFile = gdRequest.getFileFromRequest( filename );				
					gdRequest.log.debug( "uploadCSVFile()...storing attachment as: " + filename );
					// Each file is uploaded and reported on its own, in request order. Every file
					// sets either "ERROR_UPLOAD" or "SUCCESS_UPLOAD" on the response.
					if ( !daccollectorengine.uploadCollectorFile( collectorid, filename, bFile, "csv" ) )
					{
						String message = "ERROR_UPLOAD";
						gdResponse.setError( message );
					}
					else
					{
						// With several files this is set once per successful file, after any error
						// set for an earlier file.
						gdResponse.setSuccess( "SUCCESS_UPLOAD" );
					}
				}
			}	
		}
	}
}
