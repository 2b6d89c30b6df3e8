// Stands in for the provisioning extension's mail helper (library not in the tree): renders provisioning mails
// from the XSL templates "subject.xsl" / "body.xsl" of a folder below the provisioning request resource path and
// sends them through the mail library with the SMTP settings of the system node.
package de.melvinia.plugin.daccord.extensions.provisioning.base;

import de.melvinia.plugin.daccord.DACConnection;
import de.melvinia.plugin.daccord.DACSystem;
import de.melvinia.plugin.mail.Mail;
import de.melvinia.plugin.mail.MailEngine;
import de.melvinia.plugin.xml.XML;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DACMailHelper {

	private static final Logger log = LogManager.getLogger(DACMailHelper.class);

	private final DACConnection dacconnection;
	private final String dacsystemid;
	private final String mailresourcepath;
	private final String provisioningresourcepath;
	private final String alternativecontentpath;

	public DACMailHelper(DACConnection dacconnection, String dacsystemid, String mailresourcepath, String provisioningresourcepath,
			String alternativecontentpath) {
		this.dacconnection = dacconnection;
		this.dacsystemid = dacsystemid;
		this.mailresourcepath = mailresourcepath;
		this.provisioningresourcepath = provisioningresourcepath;
		this.alternativecontentpath = alternativecontentpath;
	}

	/** user name of the system's administrator */
	public String getAdminUsername() {
		return new DACSystem(dacconnection, dacsystemid).adminusername();
	}

	/**
	 * Sends one provisioning mail with the templates of the resource folder (data root "mail" with the mail action
	 * and the given data). False when the system does not send mails or sending fails.
	 */
	public boolean sendMail(String ressourcefolder, String mailaction, String to, String cc, String bcc, String languagecode, XML data) {
		DACSystem dacsystem = new DACSystem(dacconnection, dacsystemid);
		if (!"true".equalsIgnoreCase(dacsystem.mailenabled())) {
			log.info("sendMail()...system does not send mails, " + mailaction + " mail to " + to + " not sent.");
			return false;
		}
		String folder = provisioningresourcepath + (ressourcefolder == null ? "" : ressourcefolder);
		if (!folder.endsWith(File.separator)) folder += File.separator;
		MailEngine engine = new MailEngine(dacsystem.mailhost(), dacsystem.mailport(), dacsystem.mailencryption(), folder, dacsystem.mailuser(),
				dacsystem.mailuserpw(), "true".equalsIgnoreCase(dacsystem.mailauthentication()));
		if (alternativecontentpath != null && !alternativecontentpath.isBlank()) engine.setAlternativeResourcepath(alternativecontentpath);
		XML xmlData = new XML("mail");
		xmlData.appendNode("mailaction", mailaction);
		xmlData.appendNode("mailresourcepath", mailresourcepath);
		if (data != null) xmlData.appendXML(data);
		return engine.sendMail(new Mail(dacsystem.mailfrom(), to, cc, bcc, "subject.xsl", "body.xsl", languagecode, xmlData));
	}
}
