/*
 * Builds and sends system mails whose subject and body are stylesheets assembled from files on
 * disk. The constructor reads the subject and body frame stylesheets once. Each send then resolves
 * per-mail content, variables, language and template files, preferring an optional alternative
 * content folder over the default mail resource path, and splices those paths and contents into
 * the frames by placeholder replacement. Sender and server settings come from a DACSystem built
 * per call over the shared connection and system id, and mail is sent only when that system
 * enables it. sendMailWithPDF follows the same flow and also renders a PDF attachment from the
 * same XML data.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.export.ExportDocument;
import de.melvinia.plugin.export.ExportEngine;
import de.melvinia.plugin.mail.Mail;
import de.melvinia.plugin.mail.MailEngine;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MailHelper {

    /**
     * File names of the subject and body frame stylesheets, looked up first in the alternative
     * mail folder and otherwise directly under mailresourcepath.
     */
    final static String mailsubject_frame_style = "mailsubject_frame_style.xsl";
    final static String mailbody_frame_style = "mailbody_frame_style.xsl";
    /**
     * Default mail resource folder. Every path is built by plain concatenation, so it must end
     * with a separator: "/res/mail/" plus mail id "welcome" gives "/res/mail/welcome".
     */
    String mailresourcepath = null;
    /**
     * Frame stylesheet texts, read once in the constructor and reused as the starting text for
     * every send, so edits to the files made afterwards are not seen by this instance.
     */
    String subjectframestyle = null;
    String bodyframestyle = null;

    /**
     * Identify the system whose mail settings, sender and admin name are read through a new
     * DACSystem in each method.
     */
    String dacsystemid = null;
    DACConnection dacconnection = null;

    /**
     * Throws ERROR_MAILPATH_CONFIGURATION when a frame file exists in neither location, so a
     * constructed helper holds both frame texts.
     */
    public MailHelper(DACConnection dacconnection, String dacsystemid, String mailresourcepath) throws Exception {

        this.dacconnection = dacconnection;
        this.dacsystemid = dacsystemid;
        this.mailresourcepath = mailresourcepath;

        String mailsubject_frame_stylexsl = null;
        String mailbody_frame_stylexsl = null;

        String alternativemailresourcepath = "";
        // The alternative folder is the configured alternativecontentpath plus "mail/". Without
        // that parameter it stays empty, and only the default folder is used.
        String alternativecontentpath = Gadget.gdConfig.getParameter("alternativecontentpath");
        if (alternativecontentpath != null
                && !alternativecontentpath.equalsIgnoreCase("")) {
            alternativemailresourcepath = alternativecontentpath + File.separator
                    + "mail/";
        }

        // For each frame file the alternative copy wins only if both the alternative folder and
        // the file exist. An alternative folder holding only the body frame therefore still takes
        // the subject frame from mailresourcepath.
        if (new File(alternativemailresourcepath).exists()) {
            mailsubject_frame_stylexsl = alternativemailresourcepath + mailsubject_frame_style;
            if (!new File(mailsubject_frame_stylexsl).exists()) {
                mailsubject_frame_stylexsl = mailresourcepath + mailsubject_frame_style;
            }
        } else {
            mailsubject_frame_stylexsl = mailresourcepath + mailsubject_frame_style;
        }
        // This check runs after the fallback, so it fails only when the default copy is missing
        // too.
        if (!new File(mailsubject_frame_stylexsl).exists()) {
            Gadget.log.error("startup()...mail subject frame style does not exist: "
                    + mailsubject_frame_stylexsl);
            throw new Exception("ERROR_MAILPATH_CONFIGURATION");
        }

        if (new File(alternativemailresourcepath).exists()) {
            mailbody_frame_stylexsl = alternativemailresourcepath + mailbody_frame_style;
            if (!new File(mailbody_frame_stylexsl).exists()) {
                mailbody_frame_stylexsl = mailresourcepath + mailbody_frame_style;
            }
        } else {
            mailbody_frame_stylexsl = mailresourcepath + mailbody_frame_style;
        }
        if (!new File(mailbody_frame_stylexsl).exists()) {
            Gadget.log.error("startup()...mail body frame style does not exist: " + mailbody_frame_style);
            throw new Exception("ERROR_MAILPATH_CONFIGURATION");
        }

        // Both files are read as UTF-8, and only after both existence checks have passed.
        subjectframestyle = Files.readString(Paths.get(mailsubject_frame_stylexsl), StandardCharsets.UTF_8);
        bodyframestyle = Files.readString(Paths.get(mailbody_frame_stylexsl), StandardCharsets.UTF_8);
        Gadget.log.debug("startup()...using mail subject frame style: " + mailsubject_frame_stylexsl);
        Gadget.log.debug("startup()...using mail body frame style: " + mailbody_frame_stylexsl);

    }


    /**
     * Returns the mail engine's result when mail is enabled and false when sending is blocked.
     * languagecode must not be null, because every lookup upper-cases it.
     */
    public Boolean sendMail(String mailid, String mailto, String mailcc, String mailbcc, String languagecode, XML xmlData)
            throws Exception {

        Boolean success = false;


        String resourcefolder = mailresourcepath + mailid;
        // The default per-mail folder must exist even when the alternative folder supplies every
        // file. Otherwise ERROR_MAILFOLDER_NOTEXISTS is thrown before any other lookup.
        if (!new File(resourcefolder).exists() || !new File(resourcefolder).isDirectory()) {
            throw new Exception("ERROR_MAILFOLDER_NOTEXISTS");
        }

        String alternativeresourcefolder = null;

        String alternativemailresourcepath = null;

        // look up the optional alternative content path whose mail resources take precedence
        try {
            // Each alternative level is kept only if it is an existing directory and is otherwise
            // set to null. Any exception here is swallowed by the empty catch.
            alternativemailresourcepath = Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "mail/";
            if (!new File(alternativemailresourcepath).exists() || !new File(alternativemailresourcepath).isDirectory()) {
                alternativemailresourcepath = null;
            }

            alternativeresourcefolder = alternativemailresourcepath + mailid;
            if (!new File(alternativeresourcefolder).exists() || !new File(alternativeresourcefolder).isDirectory()) {
                alternativeresourcefolder = null;
            }

        } catch (Exception e) {
        }


        // Language variables are tried in four steps: language-specific in the alternative folder,
        // language-specific in the default folder, generic in the alternative folder, then generic
        // in the default folder. For "de" the first candidate ends in
        // "mail_frame_languagevariables-DE.xsl". The last candidate is taken without an existence
        // check.
        String languagevariablesxsl = alternativemailresourcepath + File.separator + "mail_frame_languagevariables-"
                + languagecode.toUpperCase() + ".xsl";
        if (!new File(languagevariablesxsl).exists()) {
            languagevariablesxsl = mailresourcepath + "mail_frame_languagevariables-" + languagecode.toUpperCase() + ".xsl";
        }
        if (!new File(languagevariablesxsl).exists()) {
            languagevariablesxsl = alternativemailresourcepath + File.separator + "mail_frame_languagevariables.xsl";
        }
        if (!new File(languagevariablesxsl).exists()) {
            languagevariablesxsl = mailresourcepath + "mail_frame_languagevariables.xsl";
        }
        Gadget.log.info("sendMail()...frame language file: " + languagevariablesxsl);

        // Mail variables come from the alternative per-mail folder if the file is there, otherwise
        // from the default per-mail folder; for mail id "welcome" the file is
        // "welcome-variables.xsl". The default path is used even if the file does not exist.
        String variablesxsl = alternativeresourcefolder + File.separator + mailid + "-variables.xsl";
        if (!new File(variablesxsl).exists()) {
            variablesxsl = resourcefolder + File.separator + mailid + "-variables.xsl";
        }
        Gadget.log.info("sendMail()...mail variables: " + variablesxsl);

        // The templates directory is chosen the same way and always ends with a separator after
        // the next steps.
        String templatespath = alternativemailresourcepath + "templates";
        if (!new File(templatespath).exists()) {
            templatespath = mailresourcepath + "templates";
        }
        templatespath = templatespath + File.separator;
        Gadget.log.info("sendMail()...templatespath: " + templatespath);

        String mailsubjectstyle = null;
        String mailbodystyle = null;

        try {

            // The content stylesheet follows the same four-step order. For mail id "welcome" and
            // language "de", welcome-subject-DE.xsl in either folder is preferred to
            // welcome-subject.xsl. If none of the four exists, reading the last candidate throws
            // an IOException.
            String mailsubjectcontentstylepath = alternativeresourcefolder + File.separator + mailid + "-subject-"
                    + languagecode.toUpperCase() + ".xsl";
            if (!new File(mailsubjectcontentstylepath).exists()) {
                mailsubjectcontentstylepath = resourcefolder + File.separator + mailid + "-subject-"
                        + languagecode.toUpperCase() + ".xsl";
            }

            if (!new File(mailsubjectcontentstylepath).exists()) {
                mailsubjectcontentstylepath = alternativeresourcefolder + File.separator + mailid + "-subject.xsl";
            }

            if (!new File(mailsubjectcontentstylepath).exists()) {
                mailsubjectcontentstylepath = resourcefolder + File.separator + mailid + "-subject.xsl";
            }


            Gadget.log.info("sendMail()...SUBJECT FRAME stylefile: " + subjectframestyle);
            Gadget.log.info("sendMail()...SUBJECT stylefile: " + mailsubjectcontentstylepath);
            String subjectcontentstyle = Files.readString(Paths.get(mailsubjectcontentstylepath), StandardCharsets.UTF_8);

            // fill the template subject with the subjectcontent
            mailsubjectstyle = subjectframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            // String.replace substitutes every occurrence literally. CONTENT is replaced last, so
            // placeholder text inside the content file itself is left as it is.
            mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:CONTENT-->", subjectcontentstyle);


            // The body stylesheet uses the same four-step lookup, with "-body" in place of
            // "-subject".
            String mailbodycontentstylepath = alternativeresourcefolder + File.separator + mailid + "-body-"
                    + languagecode.toUpperCase() + ".xsl";
            if (!new File(mailbodycontentstylepath).exists()) {
                mailbodycontentstylepath = resourcefolder + File.separator + mailid + "-body-" + languagecode.toUpperCase()
                        + ".xsl";
            }
            if (!new File(mailbodycontentstylepath).exists()) {
                mailbodycontentstylepath = alternativeresourcefolder + File.separator + mailid + "-body.xsl";
            }
            if (!new File(mailbodycontentstylepath).exists()) {
                mailbodycontentstylepath = resourcefolder + File.separator + mailid + "-body.xsl";
            }


            Gadget.log.info("sendMail()...BODY FRAME stylefile: " + bodyframestyle);
            Gadget.log.info("sendMail()...BODY stylefile: " + mailbodycontentstylepath);
            String bodycontentstyle = Files.readString(Paths.get(mailbodycontentstylepath), StandardCharsets.UTF_8);

            // fill the template body with the bodycontent
            mailbodystyle = bodyframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailbodystyle = mailbodystyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailbodystyle = mailbodystyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailbodystyle = mailbodystyle.replace("<!--MAIL:CONTENT-->", bodycontentstyle);

        } catch (IOException e) {
            // A read failure is only printed, and the method carries on with whatever style
            // strings were built before it.
            e.printStackTrace();
        }

        // A new DACSystem is built for each send. All content files above are resolved and read
        // even when sending turns out to be disabled.
        DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid, null);

        // Only the value "true", in any letter case, enables sending. Null or any other value logs
        // the block, and the method returns false.
        if (dacsystem.mailenabled() != null
                && dacsystem.mailenabled().equalsIgnoreCase("true")) {

            Gadget.log.info("sendMail()...sending mail.");

            String systemmailfrom = dacsystem.mailfrom();

            // A system element carrying the external URL is handed to appendXML on the caller's
            // own xmlData object, so the passed data is changed by this call.
            XML xmlSystem = new XML("system");
            xmlSystem.appendNode("externalurl", dacsystem.externalurl());
            xmlData.appendXML(xmlSystem);

            Gadget.log.debug("sendMail()...xmlData: " + xmlData.toFormatedString());
            // Subject and body are passed as the bytes of the assembled stylesheets, encoded with
            // the platform default charset by getBytes().
            Mail mail = new Mail(systemmailfrom, mailto, mailcc, mailbcc, mailsubjectstyle.getBytes(),
                    mailbodystyle.getBytes(), languagecode, xmlData);
            mail.setContentfolder(File.separator + "inline");
            mail.setTypeHTML();

            // the Mailengine list its files always in the general mailresourcepath
            MailEngine mailengine = new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(),
                    mailresourcepath, dacsystem.mailuser(), Encryption.decrypt(dacsystem.mailuserpw(), dacsystem.decryptionhash()),
                    Boolean.valueOf(dacsystem.mailauthentication()));

            // only set if alternative is used
            if (alternativemailresourcepath != null) {
                // The engine receives the alternative path only when the alternative mail folder
                // exists; otherwise it works with mailresourcepath alone.
                mailengine.setAlternativeResourcepath(alternativemailresourcepath + File.separator);
            }

            // The engine was built with the user password decrypted by the system's decryption
            // hash. Its authentication flag is true only for the text "true" in any case, because
            // Boolean.valueOf yields false for null or any other value.
            success = mailengine.sendMail(mail);

        } else {
            Gadget.log.info("sendMail()...sending mail is BLOCKED by system configuration.");
        }

        return success;

    }


    /**
     * Follows the same resolution and send flow as sendMail and adds a PDF rendered from
     * pdftemplate and xmlData, attached under pdfname. pdfpin is read only when pdfprotect is
     * "true" in any case.
     */
    public Boolean sendMailWithPDF(String mailid, String pdftemplate, String pdfname, String pdfprotect,
            String pdfpin, String mailto, String mailcc, String mailbcc, String languagecode, XML xmlData)
            throws Exception {

        Boolean success = false;

        // Same precondition as sendMail: the default per-mail folder must exist.
        String resourcefolder = mailresourcepath + mailid;
        if (!new File(resourcefolder).exists() || !new File(resourcefolder).isDirectory()) {
            throw new Exception("ERROR_MAILFOLDER_NOTEXISTS");
        }

        String alternativeresourcefolder = null;
        String alternativemailresourcepath = null;

        // look up the optional alternative content path whose mail resources take precedence
        try {
            // Same alternative lookup as in sendMail, with exceptions swallowed in the same way.
            alternativemailresourcepath = Gadget.gdConfig.getParameter("alternativecontentpath") + File.separator + "mail/";
            if (!new File(alternativemailresourcepath).exists() || !new File(alternativemailresourcepath).isDirectory()) {
                alternativemailresourcepath = null;
            }

            alternativeresourcefolder = alternativemailresourcepath + mailid;
            if (!new File(alternativeresourcefolder).exists() || !new File(alternativeresourcefolder).isDirectory()) {
                alternativeresourcefolder = null;
            }

        } catch (Exception e) {
        }




        // Same four-step language file order as in sendMail. The log lines here still name
        // sendMail().
        String languagevariablesxsl = alternativemailresourcepath + File.separator + "mail_frame_languagevariables-"
                + languagecode.toUpperCase() + ".xsl";
        if (!new File(languagevariablesxsl).exists()) {
            languagevariablesxsl = mailresourcepath + "mail_frame_languagevariables-" + languagecode.toUpperCase() + ".xsl";
        }
        if (!new File(languagevariablesxsl).exists()) {
            languagevariablesxsl = alternativemailresourcepath + File.separator + "mail_frame_languagevariables.xsl";
        }
        if (!new File(languagevariablesxsl).exists()) {
            languagevariablesxsl = mailresourcepath + "mail_frame_languagevariables.xsl";
        }
        Gadget.log.info("sendMail()...frame language file: " + languagevariablesxsl);

        String variablesxsl = alternativeresourcefolder + File.separator + mailid + "-variables.xsl";
        if (!new File(variablesxsl).exists()) {
            variablesxsl = resourcefolder + File.separator + mailid + "-variables.xsl";
        }
        Gadget.log.info("sendMail()...mail variables: " + variablesxsl);

        String templatespath = alternativemailresourcepath + "templates";
        if (!new File(templatespath).exists()) {
            templatespath = mailresourcepath + "templates";
        }
        templatespath = templatespath + File.separator;
        Gadget.log.info("sendMail()...templatespath: " + templatespath);

        String mailsubjectstyle = null;
        String mailbodystyle = null;

        try {

            // Same four-step subject lookup, first language-specific and then generic, alternative
            // folder before default folder at each step.
            String mailsubjectcontentstylepath = alternativeresourcefolder + File.separator + mailid + "-subject-"
                    + languagecode.toUpperCase() + ".xsl";
            if (!new File(mailsubjectcontentstylepath).exists()) {
                mailsubjectcontentstylepath = resourcefolder + File.separator + mailid + "-subject-"
                        + languagecode.toUpperCase() + ".xsl";
            }

            if (!new File(mailsubjectcontentstylepath).exists()) {
                mailsubjectcontentstylepath = alternativeresourcefolder + File.separator + mailid + "-subject.xsl";
            }

            if (!new File(mailsubjectcontentstylepath).exists()) {
                mailsubjectcontentstylepath = resourcefolder + File.separator + mailid + "-subject.xsl";
            }


            Gadget.log.info("sendMail()...SUBJECT FRAME stylefile: " + subjectframestyle);
            Gadget.log.info("sendMail()...SUBJECT stylefile: " + mailsubjectcontentstylepath);
            String subjectcontentstyle = Files.readString(Paths.get(mailsubjectcontentstylepath), StandardCharsets.UTF_8);

            // fill the template subject with the subjectcontent
            mailsubjectstyle = subjectframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailsubjectstyle = mailsubjectstyle.replace("<!--MAIL:CONTENT-->", subjectcontentstyle);
            // Unlike sendMail, this method writes the assembled subject and body stylesheets to
            // the debug log.
            Gadget.log.debug("sendMailWithPDF()...mailsubjectstyle: " + mailsubjectstyle);


            String mailbodycontentstylepath = alternativeresourcefolder + File.separator + mailid + "-body-"
                    + languagecode.toUpperCase() + ".xsl";
            if (!new File(mailbodycontentstylepath).exists()) {
                mailbodycontentstylepath = resourcefolder + File.separator + mailid + "-body-" + languagecode.toUpperCase()
                        + ".xsl";
            }
            if (!new File(mailbodycontentstylepath).exists()) {
                mailbodycontentstylepath = alternativeresourcefolder + File.separator + mailid + "-body.xsl";
            }
            if (!new File(mailbodycontentstylepath).exists()) {
                mailbodycontentstylepath = resourcefolder + File.separator + mailid + "-body.xsl";
            }


            Gadget.log.info("sendMail()...BODY FRAME stylefile: " + bodyframestyle);
            Gadget.log.info("sendMail()...BODY stylefile: " + mailbodycontentstylepath);
            String bodycontentstyle = Files.readString(Paths.get(mailbodycontentstylepath), StandardCharsets.UTF_8);

            // fill the template body with the bodycontent
            mailbodystyle = bodyframestyle.replace("<!--MAIL:TEMPLATESPATH-->", templatespath);
            mailbodystyle = mailbodystyle.replace("<!--MAIL:VARIABLES-->", variablesxsl);
            mailbodystyle = mailbodystyle.replace("<!--MAIL:LANGUAGEVARIABLES-->", languagevariablesxsl);
            mailbodystyle = mailbodystyle.replace("<!--MAIL:CONTENT-->", bodycontentstyle);
            Gadget.log.debug("sendMailWithPDF()...mailbodystyle: " + mailbodystyle);

        } catch (IOException e) {
            e.printStackTrace();
        }


        // Mail settings are again read through a new DACSystem. Nothing below, including PDF
        // rendering, runs unless mail is enabled.
        DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid, null);

        if (dacsystem.mailenabled() != null
                && dacsystem.mailenabled().equalsIgnoreCase("true")) {

            Gadget.log.info("sendMailWithPDF()...sending mail.");

            String systemmailfrom = dacsystem.mailfrom();

            // The system element is appended before rendering, so the export engine receives the
            // same enlarged xmlData as the mail.
            XML xmlSystem = new XML("system");
            xmlSystem.appendNode("externalurl", dacsystem.externalurl());
            xmlData.appendXML(xmlSystem);

            Gadget.log.debug("sendMailWithPDF()...xmlData: " + xmlData.toFormatedString());
            Mail mail = new Mail(systemmailfrom, mailto, mailcc, mailbcc, mailsubjectstyle.getBytes(),
                    mailbodystyle.getBytes(), languagecode, xmlData);
            mail.setContentfolder(File.separator + "inline");
            mail.setTypeHTML();


            // The export document is described by the upper-cased language code, the template name
            // and the PDF format. The folder it renders from is chosen below.
            ExportDocument exportDocument = new ExportDocument(languagecode.toUpperCase(), pdftemplate,
                    ExportDocument.DocumentType.DOCUMENTFORMAT_PDF);
            if (pdfprotect != null && pdfprotect.equalsIgnoreCase("true")) {
                // The same pin is passed as both of the first two arguments, and all five flags
                // are true.
                exportDocument.setPDFOptions(pdfpin, pdfpin, true, true, true, true, true);
            }


            ExportEngine exportEngine = null;
            // The alternative per-mail folder is used for rendering only when it exists and
            // contains the template file itself. An alternative folder without the template falls
            // back to the default per-mail folder.
            if (alternativeresourcefolder != null
                    && new File(alternativeresourcefolder + File.separator + pdftemplate).exists()) {
                exportEngine = new ExportEngine(alternativeresourcefolder, alternativeresourcefolder);
            } else {
                exportEngine = new ExportEngine(resourcefolder, resourcefolder);
            }
            // The rendered bytes become the attachment named pdfname on the mail built above.
            byte[] bDocument = exportEngine.render(exportDocument, xmlData);

            // add the exported PDF Document as attachment to the Mail
            mail.addAttachmentAsByteArray(pdfname, bDocument);


            // the Mailengine list its files always in the general mailresourcepath
            MailEngine mailengine = new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(),
                    mailresourcepath, dacsystem.mailuser(), Encryption.decrypt(dacsystem.mailuserpw(), dacsystem.decryptionhash()),
                    Boolean.valueOf(dacsystem.mailauthentication()));

            // only set if alternative is used
            if (alternativemailresourcepath != null) {
                mailengine.setAlternativeResourcepath(alternativemailresourcepath + File.separator);
            }

            // Returns the engine's result. Without enabled mail the method returns false, and no
            // PDF is rendered.
            success = mailengine.sendMail(mail);

        } else {
            Gadget.log.info("sendMailWithPDF()...sending mail is BLOCKED by system configuration.");
        }

        return success;

    }


    /**
     * Builds a new DACSystem on each call and returns its admin user name, with no caching between
     * calls.
     */
    public String getAdminUsername() {
        DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid, null);
        String adminusername = dacsystem.adminusername();
        return adminusername;
    }

}
