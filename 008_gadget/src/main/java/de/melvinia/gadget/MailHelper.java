/*
 * Sends HTML mail through a MailEngine that is built on each call from the SMTP settings of the
 * DACSystem record named by the stored system id, and only when that record's mailenabled value is
 * "true". The constructor keeps the connection, system id and mail resource path, and reads the
 * body frame stylesheet from that path once. sendMail uses them to build a Mail from subject and
 * body style bytes plus XML data.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACSystem;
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

    static final String mailbody_frame_style = "mailbody_frame_style.xsl";

    String mailresourcepath = null;
    String subjectframestyle = null;
    String bodyframestyle = null;

    String dacsystemid = null;
    DACConnection dacconnection = null;

    public MailHelper(
            DACConnection dacconnection, String dacsystemid, String mailresourcepath) {

        this.dacconnection = dacconnection;
        this.dacsystemid = dacsystemid;
        this.mailresourcepath = mailresourcepath;

        try {
            // mailresourcepath is concatenated without a separator, so it must already end with
            // one. A read failure only prints the stack trace and leaves bodyframestyle null;
            // construction still succeeds.
            bodyframestyle = Files.readString(Paths.get(mailresourcepath+mailbody_frame_style), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Boolean sendMail(String mailbodystyle, String mailsubjectstyle,
                            String mailfrom, String mailto,
                            String mailcc, String mailbcc,
                            String languagecode,
                            XML xmlData) throws Exception {

        Boolean success = false;
        MailEngine mailengine = null;
        Mail mail = null;

        // A new DACSystem is constructed on every call rather than held in a field.
        DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid);

        // A null value or any value other than "true" (case-insensitive) skips sending, so the
        // method returns false.
        if ((dacsystem.mailenabled()!= null) && dacsystem.mailenabled().equalsIgnoreCase("true")) {
            Gadget.log.info("sendMail()...sending mail.");
            // A null or empty sender falls back to the from address configured for the system.
            if ((mailfrom == null) || (mailfrom.equals(""))) {
                mailfrom = dacsystem.mailfrom();
            }
            // getBytes() uses the platform default charset. A null subject or body style throws a
            // NullPointerException here.
            mail = new Mail(mailfrom, mailto, mailcc, mailbcc, mailsubjectstyle.getBytes(), mailbodystyle.getBytes(), languagecode, xmlData);
            mail.setContentfolder(File.separator + "inline");
            mail.setTypeHTML();
            // The stored user password is decrypted with the system's decryptionhash before it is
            // handed to the engine. Boolean.valueOf gives true only for "true" in any case, and
            // false for null.
            mailengine = new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(),
                    mailresourcepath,
                    dacsystem.mailuser(), Encryption.decrypt(dacsystem.mailuserpw(), dacsystem.decryptionhash())
                    , Boolean.valueOf(dacsystem.mailauthentication()));
            success = mailengine.sendMail(mail);
        } else {
            Gadget.log.info("sendMail()...sending mail is BLOCKED by system configuration.");
        }
        return success;
    }
}
