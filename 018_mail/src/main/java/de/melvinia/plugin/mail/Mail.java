package de.melvinia.plugin.mail;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Mail object you can use as a parameter for 
 * MailEngine.send(Mail m)
 * This object has one from and one to but can have numerous <b>cc</b> 
 * and <b>bcc</b>.
 * To every Mail object you can add attachments or a content-folder.
 * Every mail object needs two frontends - one for the subject and one for the body. 
 * <b>In case the frontends use parameters, you have to set the XML Data.</b>
 * 
 */
public class Mail {

	static final String type_TEXT = "text";
	static final String type_HTML = "html";

	// mail is not desined for same usage of text and html style.
	String type = type_TEXT;

	private String from = "";

	private String to = "";

	private String cc = "";

	private String bcc = "";

	private String subjectstylefile = "";

	private String bodystylefile = "";

	private byte[] subjectstyle = null;

	private byte[] bodystyle = null;
	
	private Charset styleCharset = null;

	private String contentfolder = "";

	private String attachmentfolder = "";

	private HashMap<String, String> hmAttachments = null;

	private HashMap<String, File> hmAttachmentsAsFile = null;

	private HashMap<String, String> hmContents = null;

	private String language = "en";

	private XML xmlData = null;

	/**
	 * The logger is named after MailEngine, not Mail, so messages from this class appear under the
	 * engine's logger name.
	 */
	Logger log = LoggerFactory.getLogger(MailEngine.class);

	/**
	 * Validation here only logs: each check throws a MailException that the surrounding catch
	 * turns into a log entry, so the fields below are always assigned, even when from, to or
	 * language is null or empty. Code that reads a Mail therefore cannot assume these values
	 * passed the checks.
	 */
	private Mail(String from, String to, String cc, String bcc, String language, XML xmlData) {
		try {
			// Only the first failing check is logged, because the throw leaves the try block. A
			// mail missing both from and to logs just the 'from' message.
			if (from == null || from.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The value for the 'from' parameter is missing.");
			}
			if (to == null || to.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The value for the 'to' parameter is missing.");
			}

			if (language == null || language.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The value for the 'language' parameter is missing.");
			}
		} catch (MailException e) {
			// fillInStackTrace() sets the stack trace to the current point and returns the same
			// exception, so the logged trace starts inside this constructor.
			log.error("", e.fillInStackTrace());
		}

		this.from = from;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;

		this.language = language;
		this.xmlData = xmlData;
		// initialize the attachment HashMap.
		hmAttachments = new HashMap<String, String>();
		// Attachments given as paths and attachments given as File objects are kept in separate
		// maps, and each has its own has-method. A sender that needs every attachment has to read
		// both maps.
		hmAttachmentsAsFile = new HashMap<String, File>();

		// initialize the contents HashMap.
		hmContents = new HashMap<String, String>();
	}

	/**
	 * This is for mails with styles from files.<br>
	 * 
	 * @param from
	 *            the e-mail address from which this mail was sent.
	 * @param to
	 *            the e-mail address to which this mail goes.
	 * @param cc
	 *            the e-mail address which this mail should be sent in CC
	 * @param bcc
	 *            the e-mail address which this mail should be sent in BCC
	 * @param subjectstylefile
	 *            the file for the subject frontend
	 * @param bodystylefile
	 *            the file for the body frontend.
	 * @param language
	 *            This parameter was added so you could handle different String
	 *            resources.
	 */
	public Mail(String from, String to, String cc, String bcc, String subjectstylefile, String bodystylefile, String language, XML xmlData) {
		// The delegated constructor runs first, so from, to and language are checked and the
		// attachment and content maps exist before the style checks below.
		this(from, to, cc, bcc, language, xmlData);
		// As in the private constructor, a missing style file path is only logged; the null or
		// empty value is still stored and left for the sender to handle.
		try {
			if (subjectstylefile == null || subjectstylefile.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The path for the 'subject style file' is missing");
			}

			if (bodystylefile == null || bodystylefile.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The path for the 'body style file' is missing");
			}
		} catch (MailException e) {
			log.error("", e.fillInStackTrace());
		}

		this.subjectstylefile = subjectstylefile;
		this.bodystylefile = bodystylefile;
	}

	/**
	 * This constructor is used when the templates are given as byte arrays.
	 * 
	 * @param from
	 *            the e-mail address from which this mail was sent.
	 * @param to
	 *            the e-mail address to which this mail goes.
	 * @param cc
	 *            the e-mail address which this mail should be sent in CC
	 * @param bcc
	 *            the e-mail address which this mail should be sent in BCC
	 * @param subjectstyle
	 *            the template for the Subject (use String.getBytes() before)
	 * @param bodystyle
	 *            the template for the body (use String.getBytes() before)
	 * @param language
	 *            This parameter was added so you could handle different String
	 *            resources.
	 * @param xmlData
	 *            The data which you want to put into the tamplate.
	 */
	public Mail(String from, String to, String cc, String bcc, byte[] subjectstyle, byte[] bodystyle, String language, XML xmlData) {
		// The byte arrays are stored as given, so later changes to them by the caller show up in
		// this mail. An empty array is logged but kept.
		this(from, to, cc, bcc, language, xmlData);
		try {
			if (subjectstyle==null || subjectstyle.length == 0) {
				throw new MailException("Mail()...The subjectstyle is missing or empty");
			}

			if (bodystyle==null || bodystyle.length == 0) {
				throw new MailException("Mail()...The the bodystyle is missing or empty");
			}

			// This check repeats the language check from the delegated constructor, so a missing
			// language is logged twice for this overload.
			if (language == null || language.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The value for the 'language' parameter is missing.");
			}
		} catch (MailException e) {
			log.error("", e.fillInStackTrace());
		}

		this.subjectstyle = subjectstyle;
		this.bodystyle = bodystyle;
	}

	/**
	 * This constructor is used when the subject template is given as byte
	 * array and the body template as file.
	 * 
	 * @param from
	 *            the e-mail address from which this mail was sent.
	 * @param to
	 *            the e-mail address to which this mail goes.
	 * @param cc
	 *            the e-mail address which this mail should be sent in CC
	 * @param bcc
	 *            the e-mail address which this mail should be sent in BCC
	 * @param subjectstyle
	 *            the template for the Subject(use String.getBytes() before)
	 * @param bodystylefile
	 *            the file(as String)for the body frontend.
	 * @param language
	 *            This parameter was added so you could handle different String
	 *            resources.
	 */
	public Mail(String from, String to, String cc, String bcc, byte[] subjectstyle, String bodystylefile, String language, XML xmlData) {
		// Mixed form: the subject template comes from bytes and the body template from a file
		// path. The file-based subject and the byte-based body keep their defaults, "" and null.
		this(from, to, cc, bcc, language, xmlData);
		try {
			if (subjectstyle==null || subjectstyle.length == 0) {
				throw new MailException("Mail()...The subjectstyle is missing or empty");
			}

			if (bodystylefile == null || bodystylefile.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The path for the 'body style file' is missing");
			}

			if (language == null || language.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The value for the 'language' parameter is missing.");
			}
		} catch (MailException e) {
			log.error("", e.fillInStackTrace());
		}

		this.subjectstyle = subjectstyle;
		this.bodystylefile = bodystylefile;
	}

	/**
	 * This constructor is used when the subject template is given as file
	 * and the body template as byte array.
	 * 
	 * @param from
	 *            the e-mail address from which this mail was sent.
	 * @param to
	 *            the e-mail address to which this mail goes.
	 * @param cc
	 *            the e-mail address which this mail should be sent in CC 
	 * @param bcc
	 *            the e-mail address which this mail should be sent in BCC
	 * @param subjectstylefile
	 *            the template for the Subject (as File)
	 * @param bodystyle
	 *            the template for the body (use String.getBytes() before)
	 * @param language
	 *            This parameter was added so you could handle different String
	 *            resources.
	 */
	public Mail(String from, String to, String cc, String bcc, String subjectstylefile, byte[] bodystyle, String language, XML xmlData) {
		// Mixed form: the subject template comes from a file path and the body template from
		// bytes. The byte-based subject stays null and the body file stays "".
		this(from, to, cc, bcc, language, xmlData);
		try {
			if (subjectstylefile == null || subjectstylefile.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The path for the 'subject style file' is missing");
			}

			if (bodystyle==null || bodystyle.length == 0) {
				throw new MailException("Mail()...The the bodystyle is missing or empty");
			}

			if (language == null || language.equalsIgnoreCase("")) {
				throw new MailException("Mail()...The value for the 'language' parameter is missing.");
			}
		} catch (MailException e) {
			log.error("", e.fillInStackTrace());
		}

		this.subjectstylefile = subjectstylefile;
		this.bodystyle = bodystyle;
	}

	/**
	 * @return the e-mail address from which this mail was sent.
	 */
	public String getFROM() {
		return this.from;
	}

	/**
	 * @return the e-mail address to which this mail goes.
	 */
	public String getTO() {
		return this.to;
	}

	/**
	 * @return the email-address to which this mail should be send in CC
	 */
	public String getCC() {
		return this.cc;
	}

	/**
	 * @return the e-mail address which this mail should be sent in BCC
	 */
	public String getBCC() {
		return this.bcc;
	}

	/**
	 * @return the name of the file (as String) which stands for the subjects
	 *         template
	 */
	public String getSubjectstylefile() {
		return this.subjectstylefile;
	}

	/**
	 * @return the name of the file (as String) which stands for the body
	 *         template
	 */
	public String getBodystylefile() {
		return this.bodystylefile;
	}

	/**
	 * @return the template (as byte array) for the subject
	 */
	public byte[] getSubjectstyle() {
		return this.subjectstyle;
	}

	/**
	 * @return the template (as byte array)for the body
	 */
	public byte[] getBodystyle() {
		return this.bodystyle;
	}

	/**
	 * Add a single attachment to this mail.
	 * 
	 * @param name
	 *            the name of the attachment (this name will be seen in the
	 *            mail).
	 * @param attachment
	 *            the filename as String.
	 */
	public void addAttachment(String name, String attachment) {
		// Only the name is checked; a null attachment value is stored as is. A name that is
		// already present replaces the earlier entry, because HashMap keys are unique.
		if (name != null && !name.equalsIgnoreCase("")) {
			hmAttachments.put(name, attachment);
		} else {
			log.error("Mail.addAttachment()...can not add Attachment, cause a parameter is wrong.");
		}
	}

	/**
	 * Add a single attachment (as File) to this mail.
	 * 
	 * @param name -
	 *            the name of the attachment (this name will be seen in the
	 *            mail).
	 * @param attachment -
	 *            the file to attach.
	 */
	public void addAttachmentAsFile(String name, File attachment) {
		// As with addAttachment, an existing name is overwritten and a null File is stored without
		// a check.
		if (name != null && !name.equalsIgnoreCase("")) {
			hmAttachmentsAsFile.put(name, attachment);
		} else {
			log.error("Mail.addAttachmentAsFile()...can not add Attachment, cause a parameter is wrong.");
		}
	}

	/**
	 * Add a single attachment given as bytes: kept in a temporary file and sent like a File
	 * attachment under the given name.
	 */
	public void addAttachmentAsByteArray(String name, byte[] attachment) {
		try {
			File file = File.createTempFile("mailattachment", null);
			file.deleteOnExit();
			java.nio.file.Files.write(file.toPath(), attachment);
			addAttachmentAsFile(name, file);
		} catch (java.io.IOException e) {
			log.error("Mail.addAttachmentAsByteArray()...can not add Attachment: " + e.getMessage());
		}
	}

	/**
	 * @return A hashmap of attachments with <Key>=AttachmentsName and
	 *         <Value>=attachment.
	 */
	public HashMap<String, String> getAttachments() {
		// The live map is returned, not a copy, so changes made by the caller change this mail's
		// attachments.
		return this.hmAttachments;
	}

	/**
	 * Get the Attachments as File.
	 */
	public HashMap<String, File> getAttachmentsAsFile() {
		return this.hmAttachmentsAsFile;
	}

	/**
	 * Ask the Email object if there is an attachment inside.
	 */
	public boolean hasAttachments() {
		// This counts only path attachments. A mail that has only File attachments returns false
		// here, so also ask hasAttachmentsAsFile().
		if (this.hmAttachments != null && this.hmAttachments.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasAttachmentsAsFile() {
		if (this.hmAttachmentsAsFile != null && this.hmAttachmentsAsFile.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the folder for the attachment.<br>
	 * Similar to the content component it is possible to provide a folder from
	 * which all files will be sent as attachments.<br>
	 * 
	 * Beware: All files inside the folder will be sent at once and you can NOT
	 * select specific ones.
	 */
	public boolean setAttachmentfolder(String attachmentfolder) {
		// Any value is accepted, and the method always returns true. A null or empty folder counts
		// as "not set" in hasAttachmentfolder().
		this.attachmentfolder = attachmentfolder;
		return true;
	}

	public String getAttachmentfolder() {
		return this.attachmentfolder;
	}

	public boolean hasAttachmentfolder() {
		if (this.attachmentfolder != null && !this.attachmentfolder.equalsIgnoreCase("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add a single content file to this mail.
	 * 
	 * @param name
	 *            the name of the content file (this name will be seen in the
	 *            mail).
	 * @param content
	 *            the path to the local filesystem where the content file lies.
	 */
	public void addContent(String name, String content) {
		if (name != null && !name.equalsIgnoreCase("")) {
			// Duplicate names overwrite each other, and the content path is not checked.
			hmContents.put(name, content);
		} else {
			log.error("Mail.addContent()...can not add Content, cause a parameter is wrong.");
		}
	}

	/**
	 * 
	 * @return A hashmap of contents with <Key>=contentName and
	 *         <Value>=content.
	 */
	public HashMap<String, String> getContents() {
		return this.hmContents;
	}

	/**
	 * Ask the Email object if there is a content inside.
	 */
	public boolean hasContents() {
		if (this.hmContents != null && this.hmContents.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the folder of the mail "content".<br>
	 * All content from this folder will be embedded into the mail.<br>
	 * For HTML mails these can be images.
	 */
	public boolean setContentfolder(String contentfolder) {
		// This always returns true. null and "" both mean "no content folder" to
		// hasContentfolder().
		this.contentfolder = contentfolder;
		return true;
	}

	/**
	 * Gets the folder of the mail "content".<br>
	 */
	public String getContentfolder() {
		return this.contentfolder;
	}

	/**
	 * Ask the Email object if there is a "contentfolder" value set.
	 */
	public boolean hasContentfolder() {
		if (this.contentfolder != null && !this.contentfolder.equalsIgnoreCase("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return the language used for transformation, please use the
	 *         <I>Locale.language</I> parameter.
	 */
	public String getLanguage() {
		return this.language;
	}

	/**
	 * @return the data for the templates as XML.
	 */
	public XML getDATA() {
		return this.xmlData;
	}

	/**
	 * if you want to switch between a text and a html mail, use Mail.setTypeHTML() and Mail.setTypeTEXT(), false stands for text(default)
	 * @return true if Mail contains HTML content. false if it contains just text. 
	 */
	public boolean isHTML(){
		// type only ever holds type_TEXT or type_HTML, so isHTML() and isTEXT() are always
		// opposites.
		if (type.equalsIgnoreCase(type_HTML)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * if you want to switch between a text and a html mail, use Mail.setTypeHTML() and Mail.setTypeTEXT(), true stands for text(default)
	 * @return true if Mail contains just text. false if it contains HTML content. 
	 */
	public boolean isTEXT(){
		if (type.equalsIgnoreCase(type_TEXT)){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * sets the Mail, that it has a html content.
	 */
	public void setTypeHTML(){
		this.type = type_HTML;
	}

	/**
	 * sets the Mail, that it has a text (non HTML) content.
	 */
	public void setTypeTEXT(){
		this.type = type_TEXT;
	}


	/**
	 * This is null unless setStyleCharset() has been called, and no constructor sets it.
	 */
	public Charset getStyleCharset() {
		return styleCharset;
	}

	public void setStyleCharset(Charset charset) {
		this.styleCharset = charset;
	}
}
