/*
 * Builds and sends process mails whose subject and body are XSL stylesheets. Each is assembled
 * from a shared frame and per-task content files, looked up first in an optional alternative
 * content directory and then in the regular resource paths. The constructor reads the subject and
 * body frame stylesheets once. sendMail and sendMailWithPDF fill the frame placeholders with the
 * resolved paths and content, add system data to the caller's XML, and pass everything to
 * MailEngine when the DAC system configuration has mail enabled. The recipient helpers look up a
 * person's mail address and language in the graph database and delegate to the sendMail of the
 * shared Requests.mailhelper instance.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.mail.Mail;
import de.melvinia.plugin.mail.MailEngine;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Instances hold connection and path settings but no per-mail state, so one instance can serve
 * repeated sends; each send reads the DAC system settings again instead of caching them.
 */
public class ProcessMailHelper
{
    /**
     * File names of the frame stylesheets; they are appended directly to a directory path, so
     * mailresourcepath and the alternative mail path must end with a separator.
     */
    static final String mailsubject_frame_style = "mailsubject_frame_style.xsl";
	static final String mailbody_frame_style = "mailbody_frame_style.xsl";
    /**
     * Base mail resource directory, used as a prefix for file names and also passed to MailEngine;
     * expected to end with a separator.
     */
    String mailresourcepath = null;
    /**
     * Base directory of process resources; the send methods build
     * "<processresourcepath><processid>/mails/<taskid>" from it, so it must end with a separator,
     * e.g. "/res/processes/" with "p1" and "t2" gives "/res/processes/p1/mails/t2".
     */
    String processresourcepath = null;
    /**
     * Complete text of the subject frame stylesheet, read in the constructor; each send works on a
     * replaced copy, so the stored frame keeps its placeholders for the next mail.
     */
    String subjectframestyle = null;
    String bodyframestyle = null;
    /**
     * Identifier and connection used to build a new DACSystem on each send, from which the mail
     * switch, host, credentials and sender are read.
     */
    String dacsystemid = null;
    DACConnection dacconnection= null;

    /**
     * Checks and loads both frame stylesheets, throwing ERROR_MAILPATH_CONFIGURATION if either
     * cannot be found, so a constructed helper holds frame text for subject and body. A file in
     * the alternative "res/mail" directory is preferred over the one in mailresourcepath.
     */
    public ProcessMailHelper (DACConnection dacconnection, String dacsystemid,String mailresourcepath, String processresourcepath) throws Exception
    {
        this.dacconnection= dacconnection;
        this.dacsystemid = dacsystemid;
        this.mailresourcepath = mailresourcepath;
        this.processresourcepath = processresourcepath;

        String mailsubject_frame_stylexsl= null;
		String mailbody_frame_stylexsl= null;

        // Stays empty unless the alternativecontentpath parameter is set, in which case it becomes
        // "<alternativecontentpath>/res/mail/" with a trailing separator.
        String alternativemailresourcepath= "";
        String alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
        if (alternativecontentpath!= null && !alternativecontentpath.equalsIgnoreCase(""))
		{
            alternativemailresourcepath= Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "res" + File.separator + "mail" + File.separator;
		}

		// check SUBJECT html structure
        if (new File(alternativemailresourcepath).exists())
		{
			// The alternative directory exists but the single file may not; the fallback to the
			// base path happens file by file, so an alternative directory may override only some
			// files.
			mailsubject_frame_stylexsl= (alternativemailresourcepath + mailsubject_frame_style);
	        if (!(new File(mailsubject_frame_stylexsl).exists()))
	        {
	            mailsubject_frame_stylexsl= (mailresourcepath + mailsubject_frame_style);
			}
		}
		else
        {
            mailsubject_frame_stylexsl= (mailresourcepath + mailsubject_frame_style);
		}
		// Final check after both candidates; if the file is still missing, neither location has it
		// and construction is aborted.
		if (!(new File(mailsubject_frame_stylexsl).exists()))
		{
            Gadget.log.error("startup()...mail subject frame style does not exist: " + mailsubject_frame_stylexsl);
            throw new Exception("ERROR_MAILPATH_CONFIGURATION");
		}

		// check BODY html structure
        if (new File(alternativemailresourcepath).exists())
		{
			// Same two-step resolution as for the subject frame.
			mailbody_frame_stylexsl= (alternativemailresourcepath + mailbody_frame_style);
	        if (!(new File(mailbody_frame_stylexsl).exists()))
	        {
	            mailbody_frame_stylexsl= (mailresourcepath + mailbody_frame_style);
			}
		}
		else
        {
            mailbody_frame_stylexsl= (mailresourcepath + mailbody_frame_style);
		}
		if (!(new File(mailbody_frame_stylexsl).exists()))
		{
            Gadget.log.error("startup()...mail body frame style does not exist: " + mailbody_frame_style);
            throw new Exception("ERROR_MAILPATH_CONFIGURATION");
		}


        //START - load XSL stylefiles
        //#################################################################
	    subjectframestyle= Files.readString(Paths.get(mailsubject_frame_stylexsl), StandardCharsets.UTF_8);
		// Both files are read as UTF-8; an IOException here propagates out of the constructor.
		bodyframestyle= Files.readString(Paths.get(mailbody_frame_stylexsl), StandardCharsets.UTF_8);
        //#################################################################
        //END - load XSL stylefiles
        Gadget.log.debug("startup()...using mail subject frame style: " + mailsubject_frame_stylexsl);
        Gadget.log.debug("startup()...using mail body frame style: " + mailbody_frame_stylexsl);
    }
        
    /**
     * Resolves every stylesheet for the given process and task, assembles the subject and body
     * XSL, and sends the mail if the DAC system has mailenabled set to "true" in any case. Returns
     * the MailEngine result, or false when sending is switched off. xmlData is changed in place: a
     * system element with externalurl is appended before sending.
     */
    public Boolean sendMail (	String processid, String taskid, 
                                String mailto, String mailcc, String mailbcc, 
                                String languagecode, XML xmlData) throws Exception
    {
        Boolean success= false;
        Gadget.log.info("sendMail()...processid: " + processid);
        Gadget.log.info("sendMail()...taskid: " + taskid);

        // Base task folder; the alternative task folder, when present, overrides individual files
        // of it.
        String resourcefolder= processresourcepath + processid + File.separator + "mails" + File.separator + taskid;
        String alternativeresourcefolder= null;
        String alternativemailresourcepath= null;
        // Each alternative path is reset to null when it is not an existing directory; an
        // exception while reading the configuration is ignored and leaves the variables as far as
        // they were set.
        try
        {
            alternativemailresourcepath= Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "res" + File.separator + "mail" + File.separator;
            if (!new File(alternativemailresourcepath).exists() || !new File(alternativemailresourcepath).isDirectory())
            {
                alternativemailresourcepath= null;
            }
            alternativeresourcefolder= Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "res" + File.separator + "processes" + File.separator + processid + File.separator + "mails" + File.separator + taskid;
            if (!new File(alternativeresourcefolder).exists() || !new File(alternativeresourcefolder).isDirectory())
            {
                alternativeresourcefolder= null;
            }
        }
        catch (Exception e)
        {
        }

	    Gadget.log.info("sendMail()...resourcefolder: " + resourcefolder);
	    Gadget.log.info("sendMail()...alternativeresourcefolder: " + alternativeresourcefolder);
	    Gadget.log.info("sendMail()...mailresourcepath: " + mailresourcepath);
	    Gadget.log.info("sendMail()...alternativemailresourcepath: " + alternativemailresourcepath);
        // Fails only when neither the base task folder nor the alternative task folder exists; one
        // of them is enough.
        if ((!(new File(resourcefolder).exists() && new File(resourcefolder).isDirectory())) &&
            (alternativeresourcefolder== null))
        {
			throw new Exception("ERROR_MAILFOLDER_NOTEXISTS");
		}

        // load language XSL for mail frame (e.g. language links)

        String languagevariablesxsl= (alternativemailresourcepath + "mail_frame_languagevariables-" + languagecode.toUpperCase() + ".xsl");
        if (!(new File(languagevariablesxsl).exists()))
        {
            languagevariablesxsl= (mailresourcepath + "mail_frame_languagevariables-" + languagecode.toUpperCase() + ".xsl");
		}
        if (!(new File(languagevariablesxsl).exists()))
        {
            languagevariablesxsl= (alternativemailresourcepath + "mail_frame_languagevariables.xsl");
		}
        if (!(new File(languagevariablesxsl).exists()))
        {
            languagevariablesxsl= (mailresourcepath + "mail_frame_languagevariables.xsl");
		}
        Gadget.log.info("sendMail()...frame language file: " + languagevariablesxsl);

        // load variables XSL
        String variablesxsl= (alternativeresourcefolder + File.separator + "variables.xsl");
        if (!(new File(variablesxsl).exists()))
        {
            variablesxsl= (resourcefolder + File.separator + "variables.xsl");
		}
        Gadget.log.info("sendMail()...mail variables: " + variablesxsl);


        // For an alternative path "/alt/res/mail/" this yields "/alt/res/mail/templates", and the
        // separator appended below makes it "/alt/res/mail/templates/".
        String templatespath= alternativemailresourcepath + "templates";
        if (!(new File(templatespath).exists()))
        {
            templatespath= mailresourcepath + "templates" + File.separator;
		}
        templatespath+= File.separator;
        Gadget.log.info("sendMail()...templatespath: " + templatespath);


        String mailsubjectstyle= null;
        String mailbodystyle= null;
        try
        {
            // first check in alternative content path
            String mailsubjectcontentstylepath= alternativeresourcefolder + File.separator + "subject-" + languagecode.toUpperCase() + ".xsl";
            if (!(new File(mailsubjectcontentstylepath).exists()))
            {
                mailsubjectcontentstylepath= resourcefolder + File.separator + "subject-" + languagecode.toUpperCase() + ".xsl";
			}
            if (!(new File(mailsubjectcontentstylepath).exists()))
            {
                mailsubjectcontentstylepath= alternativeresourcefolder + File.separator + "subject.xsl";
			}
            if (!(new File(mailsubjectcontentstylepath).exists()))
            {
                mailsubjectcontentstylepath= resourcefolder + File.separator + "subject.xsl";
			}
	        Gadget.log.info("sendMail()...SUBJECT FRAME stylefile: " + subjectframestyle);
	        Gadget.log.info("sendMail()...SUBJECT stylefile: " + mailsubjectcontentstylepath);

	        String subjectcontentstyle= Files.readString(Paths.get(mailsubjectcontentstylepath), StandardCharsets.UTF_8);
	        // String.replace substitutes every occurrence of each marker; because CONTENT is
	        // replaced last, any marker text inside the inserted content stays as written.
	        mailsubjectstyle= subjectframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            // The resource path marker gets a fixed relative path, not mailresourcepath.
            mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:MAILRESOURCEPATH-->", "../../../../mail");
	        mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:CONTENT-->",  subjectcontentstyle);
			Gadget.log.debug("sendMail()...mailsubjectstyle: " + mailsubjectstyle);


            // first check in alternative content path
            String mailbodycontentstylepath= alternativeresourcefolder + File.separator + "body-" + languagecode.toUpperCase() + ".xsl";
            if (!(new File(mailbodycontentstylepath).exists()))
            {
                mailbodycontentstylepath= resourcefolder + File.separator + "body-" + languagecode.toUpperCase() + ".xsl";
			}
			if (!(new File(mailbodycontentstylepath).exists()))
            {
                mailbodycontentstylepath= alternativeresourcefolder + File.separator + "body.xsl";
			}
            if (!(new File(mailbodycontentstylepath).exists()))
            {
                mailbodycontentstylepath= resourcefolder + File.separator + "body.xsl";
			}

	        Gadget.log.info("sendMail()...BODY FRAME stylefile: " + bodyframestyle);
	        Gadget.log.info("sendMail()...BODY stylefile: " + mailbodycontentstylepath);

	        String bodycontentstyle= Files.readString(Paths.get(mailbodycontentstylepath), StandardCharsets.UTF_8);
            mailbodystyle= bodyframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailbodystyle= mailbodystyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailbodystyle= mailbodystyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailbodystyle= mailbodystyle.replace("<!--MAIL:MAILRESOURCEPATH-->", "../../../../mail");
	        mailbodystyle= mailbodystyle.replace("<!--MAIL:CONTENT-->",  bodycontentstyle);
			Gadget.log.debug("sendMail()...mailbodystyle: " + mailbodystyle);
		}
        catch (IOException e)
        {
            // Only an IOException from reading the content files is caught here; it is printed and
            // the method goes on to the system check.
            e.printStackTrace();
        }

        // Built new on each call, so changes to the system's mail settings apply to the next send
        // without recreating this helper.
        DACSystem dacsystem= new DACSystem(dacconnection, dacsystemid, null);

        if ((dacsystem.mailenabled()!= null) && dacsystem.mailenabled().equalsIgnoreCase("true"))
		{
	        Gadget.log.info("sendMail()...sending mail.");
            String systemmailfrom= dacsystem.mailfrom();

	        // Adds a system element holding externalurl to the caller's data, so the templates can
	        // use the external URL.
	        XML xmlSystem = new XML("system");
            xmlSystem.appendNode("externalurl", dacsystem.externalurl());
            xmlData.appendXML(xmlSystem);
            Gadget.log.debug("sendMail()...xmlData: " + xmlData.toFormatedString());

        	// Subject and body are passed as the bytes of the assembled stylesheets, encoded with
        	// the platform default charset by getBytes(), together with the data they are applied
        	// to.
        	Mail mail= new Mail(systemmailfrom, mailto, mailcc, mailbcc, mailsubjectstyle.getBytes(), mailbodystyle.getBytes(), languagecode, xmlData);
            mail.setContentfolder(File.separator + "inline");
            mail.setTypeHTML();

            // The stored mail password is decrypted with the system's decryption hash just before
            // the engine is built; mailauthentication goes through Boolean.valueOf, so anything
            // other than "true" in any case counts as false.
            MailEngine mailengine= new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(), mailresourcepath, dacsystem.mailuser(), Encryption.decrypt(dacsystem.mailuserpw(), dacsystem.decryptionhash()),  Boolean.valueOf(dacsystem.mailauthentication()));
            // MailEngine gets the alternative mail directory only when it exists as a directory,
            // with one more separator appended.
            if (alternativemailresourcepath!= null)
            {
                mailengine.setAlternativeResourcepath(alternativemailresourcepath + File.separator);
            }
            success= mailengine.sendMail(mail);
		}
        else
		{
	        Gadget.log.info("sendMail()...sending mail is BLOCKED by system configuration.");
		}

        return success;
	}        
    
    /**
     * Same resolution and assembly as sendMail, then renders pdftemplate to a PDF with the same
     * xmlData and attaches it under pdfname. When pdfprotect is "true" in any case, PDF options
     * are set using pdfpin. Returns false when mail is disabled by the system configuration.
     */
    public Boolean sendMailWithPDF (String processid, String taskid, 
                                    String pdftemplate, String pdfname, String pdfprotect, String pdfpin,
                                    String mailto, String mailcc, String mailbcc, 
                                    String languagecode, XML xmlData) throws Exception
    {
        Boolean success= false;
        Gadget.log.info("sendMailWithPDF()...processid: " + processid);
        Gadget.log.info("sendMailWithPDF()...taskid: " + taskid);

        String resourcefolder= processresourcepath + processid + File.separator + "mails" + File.separator + taskid;
        String alternativeresourcefolder= null;
        String alternativemailresourcepath= null;
        try
        {
            alternativemailresourcepath= Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "res" + File.separator + "mail" + File.separator;
            if (!new File(alternativemailresourcepath).exists() || !new File(alternativemailresourcepath).isDirectory())
            {
                alternativemailresourcepath= null;
            }
            alternativeresourcefolder= Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "res" + File.separator + "processes" + File.separator + processid + File.separator + "mails" + File.separator + taskid;
            if (!new File(alternativeresourcefolder).exists() || !new File(alternativeresourcefolder).isDirectory())
            {
                alternativeresourcefolder= null;
            }
        }
        catch (Exception e)
        {
        }

	    Gadget.log.info("sendMailWithPDF()...resourcefolder: " + resourcefolder);
	    Gadget.log.info("sendMailWithPDF()...alternativeresourcefolder: " + alternativeresourcefolder);
	    Gadget.log.info("sendMailWithPDF()...mailresourcepath: " + mailresourcepath);
	    Gadget.log.info("sendMailWithPDF()...alternativemailresourcepath: " + alternativemailresourcepath);

        if ((!(new File(resourcefolder).exists() && new File(resourcefolder).isDirectory())) &&
            (alternativeresourcefolder== null))
        {
			throw new Exception("ERROR_MAILFOLDER_NOTEXISTS");
		}

        // load language XSL for mail frame (e.g. language links)

        String languagevariablesxsl= alternativemailresourcepath + File.separator + "mail_frame_languagevariables-" + languagecode.toUpperCase() + ".xsl";
        if (!(new File(languagevariablesxsl).exists()))
        {
            languagevariablesxsl= (mailresourcepath + "mail_frame_languagevariables-" + languagecode.toUpperCase() + ".xsl");
		}
        if (!(new File(languagevariablesxsl).exists()))
        {
            languagevariablesxsl= (alternativemailresourcepath + File.separator + "mail_frame_languagevariables.xsl");
		}
        if (!(new File(languagevariablesxsl).exists()))
        {
            languagevariablesxsl= (mailresourcepath + "mail_frame_languagevariables.xsl");
		}
        Gadget.log.info("sendMailWithPDF()...frame language file: " + languagevariablesxsl);


        // load variables XSL
        String variablesxsl= (alternativeresourcefolder + File.separator + "variables.xsl");
        if (!(new File(variablesxsl).exists()))
        {
            variablesxsl= (resourcefolder + File.separator + "variables.xsl");
		}
        Gadget.log.info("sendMailWithPDF()...mail variables: " + variablesxsl);


        String templatespath= alternativemailresourcepath + "templates";
        if (!(new File(templatespath).exists()))
        {
            templatespath= mailresourcepath + "templates" + File.separator;
		}
        templatespath+= File.separator;
        Gadget.log.info("sendMailWithPDF()...templatespath: " + templatespath);


        String mailsubjectstyle= null;
        String mailbodystyle= null;
        try
        {
            // first check in alternative content path
            String mailsubjectcontentstylepath= alternativeresourcefolder + File.separator + "subject-" + languagecode.toUpperCase() + ".xsl";
            if (!(new File(mailsubjectcontentstylepath).exists()))
            {
                mailsubjectcontentstylepath= (resourcefolder + File.separator + "subject-" + languagecode.toUpperCase() + ".xsl");
			}
            if (!(new File(mailsubjectcontentstylepath).exists()))
            {
                mailsubjectcontentstylepath= (alternativeresourcefolder + File.separator + "subject.xsl");
			}
            if (!(new File(mailsubjectcontentstylepath).exists()))
            {
                mailsubjectcontentstylepath= (resourcefolder + File.separator + "subject.xsl");
			}
	        Gadget.log.info("sendMailWithPDF()...SUBJECT FRAME stylefile: " + subjectframestyle);
	        Gadget.log.info("sendMailWithPDF()...SUBJECT stylefile: " + mailsubjectcontentstylepath);

	        String subjectcontentstyle= Files.readString(Paths.get(mailsubjectcontentstylepath), StandardCharsets.UTF_8);
	        mailsubjectstyle= subjectframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:MAILRESOURCEPATH-->", "../../../../mail");
	        mailsubjectstyle= mailsubjectstyle.replace("<!--MAIL:CONTENT-->",  subjectcontentstyle);
			Gadget.log.debug("sendMailWithPDF()...mailsubjectstyle: " + mailsubjectstyle);


            // first check in alternative content path
            String mailbodycontentstylepath= alternativeresourcefolder + File.separator + "body-" + languagecode.toUpperCase() + ".xsl";
            if (!(new File(mailbodycontentstylepath).exists()))
			{
				mailbodycontentstylepath= (resourcefolder + File.separator + "body-" + languagecode.toUpperCase() + ".xsl");
			}
            if (!(new File(mailbodycontentstylepath).exists()))
			{
				mailbodycontentstylepath= (alternativeresourcefolder + File.separator + "body.xsl");
			}
            if (!(new File(mailbodycontentstylepath).exists()))
			{
				mailbodycontentstylepath= (resourcefolder + File.separator + "body.xsl");
			}
	        Gadget.log.info("sendMailWithPDF()...BODY FRAME stylefile: " + bodyframestyle);
	        Gadget.log.info("sendMailWithPDF()...BODY stylefile: " + mailbodycontentstylepath);

	        String bodycontentstyle= Files.readString(Paths.get(mailbodycontentstylepath), StandardCharsets.UTF_8);
	        mailbodystyle= bodyframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailbodystyle= mailbodystyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailbodystyle= mailbodystyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailbodystyle= mailbodystyle.replace("<!--MAIL:MAILRESOURCEPATH-->", "../../../../mail");
	        mailbodystyle= mailbodystyle.replace("<!--MAIL:CONTENT-->",  bodycontentstyle);
			Gadget.log.debug("sendMailWithPDF()...mailbodystyle: " + mailbodystyle);
		}
        catch (IOException e)
        {
            e.printStackTrace();
        }



        DACSystem dacsystem= new DACSystem(dacconnection, dacsystemid, null);
        if ((dacsystem.mailenabled()!= null) && dacsystem.mailenabled().equalsIgnoreCase("true"))
		{
	        Gadget.log.info("sendMailWithPDF()...sending mail.");
            String systemmailfrom= dacsystem.mailfrom();

	        XML xmlSystem = new XML("system");
            xmlSystem.appendNode("externalurl", dacsystem.externalurl());
            // The system element is appended before rendering, so the PDF template sees
            // externalurl as well as the mail templates.
            xmlData.appendXML(xmlSystem);
            Gadget.log.debug("sendMailWithPDF()...xmlData: " + xmlData.toFormatedString());

            Mail mail= new Mail(systemmailfrom, mailto, mailcc, mailbcc, mailsubjectstyle.getBytes(), mailbodystyle.getBytes(), languagecode, xmlData);
            mail.setContentfolder(File.separator + "inline");
            mail.setTypeHTML();

            // The language code is uppercased, e.g. "en" becomes "EN".
            ExportDocument exportDocument= new ExportDocument(languagecode.toUpperCase(), pdftemplate, ExportDocument.DocumentType.DOCUMENTFORMAT_PDF);
            if ((pdfprotect!= null) && pdfprotect.equalsIgnoreCase("true"))
            {
                // pdfpin is passed as both of the first two arguments.
                exportDocument.setPDFOptions(pdfpin, pdfpin, true, true, true, true, true);
            }

        	ExportEngine exportEngine= null;
            Gadget.log.debug("sendMailWithPDF()...pdftemplate: " + alternativeresourcefolder + File.separator + pdftemplate);
            // The template is looked for in the alternative task folder first, and the engine is
            // rooted at that folder when it holds the template; otherwise the base task folder is
            // used without checking that the template exists there.
            if ((alternativeresourcefolder!= null) && (new File(alternativeresourcefolder + File.separator + pdftemplate).exists()))
            {
	        	exportEngine= new ExportEngine(alternativeresourcefolder, alternativeresourcefolder);
			}
			else
            {
	        	exportEngine= new ExportEngine(resourcefolder, resourcefolder);
			}
            // Rendering happens only inside the mail-enabled branch, so a system with mail
            // disabled produces no PDF.
            byte[] bDocument= exportEngine.render(exportDocument, xmlData);

            mail.addAttachmentAsByteArray(pdfname, bDocument);

            MailEngine mailengine= new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(), mailresourcepath, dacsystem.mailuser(), Encryption.decrypt(dacsystem.mailuserpw(), dacsystem.decryptionhash()),  Boolean.valueOf(dacsystem.mailauthentication()));
            if (alternativemailresourcepath!= null)
            {
                mailengine.setAlternativeResourcepath(alternativemailresourcepath + File.separator);
            }
            success= mailengine.sendMail(mail);
		}
        else
		{
	        Gadget.log.info("sendMailWithPDF()...sending mail is BLOCKED by system configuration.");
		}
        return success;
	}        


	
	/**
	 * Reads the admin user name from a new DACSystem on each call.
	 */
	public String getAdminUsername()
	{
		DACSystem dacsystem= new DACSystem(dacconnection, dacsystemid, null);
		String adminusername= dacsystem.adminusername();
		return adminusername;
	}


    /**
     * Resolves the candidate's account name to a person, reads language and mail from the Person
     * node, and sends the task mail with the person and ProcessInstance data. Returns false when
     * no person id is found, the person has no mail address, or an exception occurs; exceptions
     * are printed, not rethrown. Lookups and sending go through the static Requests.dacconnection
     * and Requests.mailhelper, not this instance's fields.
     */
    public Boolean sendMailToApproverCandidate (String processid, String taskid, String workflowengineid, String processinstanceid, String candidatename)
    {
    	Boolean success= false;
		Gadget.log.debug("sendMailToApproverCandidate()...sending Mail to appovercandidate.");
        String globaluniqueid= DataHelper.getPersonGlobaluniqueidFromAccountname(candidatename);
        Gadget.log.debug("sendMailToApproverCandidate()...globaluniqueid of person: " + globaluniqueid );
    	if ((globaluniqueid!= null) && !globaluniqueid.equalsIgnoreCase(""))
    	{
	        XML xmlData= new XML("data");
			try
			{
		        XML xmlPerson= Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", globaluniqueid);
		        String locale= xmlPerson.getValue("language");
			    // A missing or empty language defaults to "en", which is uppercased to "EN" before
			    // sending.
			    if ((locale== null) || locale.equalsIgnoreCase(""))
				{
		            locale= "en";
			    }
	            Gadget.log.debug("sendMailToApproverCandidate()...locale of person: " + locale);
		        String mail= xmlPerson.getValue("mail");
	            Gadget.log.debug("sendMailToApproverCandidate()...mail of person: " + mail);
		        // Without a mail address nothing is sent and success stays false.
		        if ((mail!= null) && !mail.equalsIgnoreCase(""))
				{
					// xmlData gets the person node and then the ProcessInstance node; sendMail
					// adds the system element after them.
					xmlData.appendXML(xmlPerson);
					xmlData.appendXML(Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("ProcessInstance", "processinstanceid", processinstanceid));
	                Gadget.log.debug("sendMailToApproverCandidate()...xmlData " + xmlData.toFormatedString());
					success= Requests.mailhelper.sendMail(processid, taskid, mail, null, null, locale.toUpperCase(), xmlData);
				}
			}
			catch (GraphException e)
			{
	            e.printStackTrace();
			}
			catch (Exception e)
			{
	            e.printStackTrace();
			}
		}
		return success;		
	}



    /**
     * Same lookups and data as sendMailToApproverCandidate, but the mail is sent without first
     * checking that the person has a mail address.
     */
    public Boolean sendMailToApprover (String processid, String taskid, String workflowengineid, String processinstanceid, String approvername)
    {
    	Boolean success= false;
        String globaluniqueid= DataHelper.getPersonGlobaluniqueidFromAccountname(approvername);
    	if ((globaluniqueid!= null) && !globaluniqueid.equalsIgnoreCase(""))
    	{
	        XML xmlData= new XML("data");
			try
			{
		        XML xmlPerson= Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", globaluniqueid);
		        String locale= xmlPerson.getValue("language");
			    if ((locale== null) || locale.equalsIgnoreCase(""))
				{
		            locale= "en";
			    }
	            Gadget.log.debug("...locale: " + locale);
		        String mail= xmlPerson.getValue("mail");
	            Gadget.log.debug("...mail: " + mail);
				xmlData.appendXML(xmlPerson);
				xmlData.appendXML(Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("ProcessInstance", "processinstanceid", processinstanceid));
				success= Requests.mailhelper.sendMail(processid, taskid, mail, null, null, locale.toUpperCase(), xmlData);
			}
			catch (GraphException e)
			{
	            e.printStackTrace();
			}
			catch (Exception e)
			{
	            e.printStackTrace();
			}
		}
		return success;		
	}

	
	
    /**
     * Loads the ProcessInstanceHistoryNode for the instance, finds the initiator from its
     * processinitiatorobjecttype, processinitiatoruniqueidpropertyname and
     * processinitiatoruniqueid values, and mails the task to that object's mail address in its
     * language. Exceptions are printed and leave success false.
     */
    public Boolean sendMailToInitiator (String processid, String taskid, String workflowengineid, String processinstanceid)
    {
    	Boolean success= false;
        XML xmlData= new XML("data");
		try
		{
	        XML xmlProcessInstance= Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("ProcessInstanceHistoryNode", "processinstanceid", processinstanceid);
			xmlData.appendXML(xmlProcessInstance);
	        String processinitiatorobjecttype= xmlProcessInstance.getValue("processinitiatorobjecttype");
            Gadget.log.debug("...processinitiatorobjecttype: " + processinitiatorobjecttype);
	        String processinitiatoruniqueidpropertyname= xmlProcessInstance.getValue("processinitiatoruniqueidpropertyname");
            Gadget.log.debug("...processinitiatoruniqueidpropertyname: " + processinitiatoruniqueidpropertyname);
	        String processinitiatoruniqueid= xmlProcessInstance.getValue("processinitiatoruniqueid");
            Gadget.log.debug("...processinitiatoruniqueid: " + processinitiatoruniqueid);
            XML xmlObject= null;
            // An initiator recorded as an Account by globaluniqueid is mapped to its Person node,
            // and language and mail are then read from that Person; any other combination is
            // looked up directly, e.g. type "Person" with property "globaluniqueid".
            if (processinitiatorobjecttype.equalsIgnoreCase("Account") && processinitiatoruniqueidpropertyname.equalsIgnoreCase("globaluniqueid"))
            {
		        String personglobaluniqueid= DataHelper.getPersonglobaluniqueidFromAccountglobaluniqueid(processinitiatoruniqueid);
		        xmlObject= Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML("Person", "globaluniqueid", personglobaluniqueid);
			}
			else
            {
		        xmlObject= Requests.dacconnection.dacsystemdb().db().getNodeAllPropertiesXML(processinitiatorobjecttype, processinitiatoruniqueidpropertyname, processinitiatoruniqueid);
			}

            String locale= "";
            String mail= "";
            if (xmlObject!= null)
            {
	            locale= xmlObject.getValue("language");
			    if ((locale== null) || locale.equalsIgnoreCase(""))
				{
		            locale= "en";
			    }
                Gadget.log.debug("...locale: " + locale);
	            mail= xmlObject.getValue("mail");
                Gadget.log.debug("...mail: " + mail);
	            xmlData.appendXML(xmlObject);
                // Sends only when both locale and mail are non-empty; xmlData then holds the
                // history node and the initiator object.
                if (locale != null && mail != null && !locale.equalsIgnoreCase("")&& !mail.equalsIgnoreCase(""))
			    {
					success= Requests.mailhelper.sendMail(processid, taskid, mail, null, null, locale.toUpperCase(), xmlData);
			    }
            }
		}
		catch (GraphException e)
		{
            e.printStackTrace();
		}
		catch (Exception e)
		{
            e.printStackTrace();
		}
		// Stays false unless sendMail ran and reported success.
		return success;		
	}
}
