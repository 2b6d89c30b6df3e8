// Stands in for the governance extension's mail helper (library not in the tree): renders certification
// mails from XSL templates in the certification resource folder and sends them through the mail library
// with the SMTP settings of the system node.
package de.melvinia.plugin.daccord.extensions.governance.base;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.mail.Mail;
import de.melvinia.plugin.mail.MailEngine;
import de.melvinia.plugin.xml.XML;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACMailHelper {

	private static final Logger log = LogManager.getLogger(DACMailHelper.class);

	private final DACConnection dacconnection;
	private final String dacsystemid;
	private final String mailresourcepath;
	private final String certificationresourcepath;
	private final String alternativecontentpath;

	public DACMailHelper(DACConnection dacconnection, String dacsystemid, String mailresourcepath, String certificationresourcepath,
			String alternativecontentpath) {
		this.dacconnection = dacconnection;
		this.dacsystemid = dacsystemid;
		this.mailresourcepath = mailresourcepath;
		this.certificationresourcepath = certificationresourcepath;
		this.alternativecontentpath = alternativecontentpath;
	}

	/**
	 * Sends one certification mail. The templates are "subject.xsl" and "body.xsl" (data root mail with mailtype) in the
	 * certification resource folder (an alternative content path overrides single files); the data gets the
	 * certification type and recipient type added. False when the system does not send mails or sending fails.
	 */
	public boolean sendMail(String certificationtype, String mailtype, String recipienttype, String to, String cc, String bcc, String languagecode,
			XML data) {
		DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid);
		if (!"true".equalsIgnoreCase(dacsystem.mailenabled())) {
			log.info("sendMail()...system does not send mails, " + mailtype + " mail to " + to + " not sent.");
			return false;
		}
		MailEngine engine = new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(), certificationresourcepath,
				dacsystem.mailuser(), dacsystem.mailuserpw(), "true".equalsIgnoreCase(dacsystem.mailauthentication()));
		if (alternativecontentpath != null && !alternativecontentpath.isBlank()) {
			engine.setAlternativeResourcepath(alternativecontentpath);
		}
		XML xmlData = new XML("mail");
		xmlData.appendNode("certificationtype", certificationtype);
		xmlData.appendNode("mailtype", mailtype);
		xmlData.appendNode("recipienttype", recipienttype);
		xmlData.appendNode("mailresourcepath", mailresourcepath);
		if (data != null) {
			xmlData.appendXML(data);
		}
		Mail mail = new Mail(dacsystem.mailfrom(), to, cc, bcc, "subject.xsl", "body.xsl", languagecode, xmlData);
		return engine.sendMail(mail);
	}
}
