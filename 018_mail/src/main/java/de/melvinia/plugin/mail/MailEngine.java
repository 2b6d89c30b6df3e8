/*
 * Builds and sends one SMTP message per sendMail call from a Mail object, rendering the subject
 * and body by transforming the mail's XML data with a style that is either read from a file or
 * taken from bytes held by the Mail. A constructor checks the server, port and resource directory
 * and stores them, with optional encryption and credentials, through init. sendMail then derives
 * JavaMail properties and a fresh session from those fields. Style, inline content and attachment
 * files are found through getFilelocation, which prefers the directory set by
 * setAlternativeResourcepath when the file exists there. HTML mails become a related multipart
 * with inline parts and attachments; text mails stay plain unless attachments are present.
 */
package de.melvinia.plugin.mail;

import de.melvinia.plugin.xml.XML;
import de.melvinia.plugin.xml.exception.XMLException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only connection and directory settings; each sendMail call builds its own Properties,
 * Session and message from them, so one engine can send many mails.
 */
public class MailEngine {
	
	Logger log = LoggerFactory.getLogger(MailEngine.class);
	
	String mailhost = null;
	String mailport = null;
	/**
	 * Both directories are joined to file names by plain string concatenation, so they need a
	 * trailing separator, e.g. "/res/" + "body.xsl" gives "/res/body.xsl".
	 */
	String mailresourcepath = null;
	String alternativemailresourcepath = null;
	/**
	 * Compared case-insensitively with "true" in sendMail. Only the constructor taking encryption,
	 * credentials and a boolean changes it, through the seven-argument init; every other engine
	 * keeps the default.
	 */
	String mailauthentication = "true";
	String mailuser = null;
	String mailpassword = null;
	/**
	 * Only "ssl" or "tls", in any case, adds encryption properties in sendMail; null or any other
	 * value adds none.
	 */
	String mailencryption = null;

	/**
	 * Delegates to the six-string constructor with null encryption and null credentials, so the
	 * same checks run and sending uses no SMTP login.
	 */
	public MailEngine(String mailhost, String mailport, String mailresourcepath) {
		this(mailhost,mailport,null,mailresourcepath,null,null);
	}
	
	/**
	 * Delegates to the six-string constructor as above but keeps the given encryption.
	 */
	public MailEngine(String mailhost, String mailport, String mailencryption, String mailresourcepath) {
		this(mailhost,mailport,mailencryption,mailresourcepath,null,null);
	}
	
	/**
	 * Checks the required host, port and resource path, then stores them with the credentials
	 * through the six-argument init; encryption is stored as null.
	 */
	public MailEngine(String mailhost, String mailport, String mailresourcepath, String mailuser, String mailpassword, boolean mailauthentication) {
		try {
			if(mailhost==null||mailhost.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailhost' parameter is missing."); 
			if(mailport==null||mailport.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailport' parameter is missing.");
			if(mailresourcepath==null||mailresourcepath.equalsIgnoreCase("")) throw new MailException("[ERROR] MailEngine()...The path for the 'resource' is missing");
			// Credentials are optional as a pair: the inner checks run only when user or password
			// is non-empty, and then both must be. Example: user "bob" with password "" fails the
			// password check.
			if((mailuser!=null&&!mailuser.equalsIgnoreCase(""))||(mailpassword!=null&&!mailpassword.equalsIgnoreCase("")))  {
				if(mailuser==null||mailuser.equalsIgnoreCase("")) throw new MailException("MailEngine()...The username for the SMTP authentication is missing.");
				if(mailpassword==null||mailpassword.equalsIgnoreCase("")) throw new MailException("MailEngine()...The password for the SMTP authentication is missing.");
			}
		} catch (MailException e) {
			log.error("",e.fillInStackTrace());
		}
		init(mailhost, mailport, null, mailresourcepath, mailuser, mailpassword);
	}
	
	/**
	 * Runs the same checks as the other constructors, stores null encryption and leaves the
	 * authentication flag at its default.
	 */
	public MailEngine(String mailhost, String mailport, String mailresourcepath, String mailuser, String mailpassword) {
		try {
			if(mailhost==null||mailhost.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailhost' parameter is missing."); 
			if(mailport==null||mailport.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailport' parameter is missing.");
			if(mailresourcepath==null||mailresourcepath.equalsIgnoreCase("")) throw new MailException("[ERROR] MailEngine()...The path for the 'resource' is missing");
			if((mailuser!=null&&!mailuser.equalsIgnoreCase(""))||(mailpassword!=null&&!mailpassword.equalsIgnoreCase("")))  {
				if(mailuser==null||mailuser.equalsIgnoreCase("")) throw new MailException("MailEngine()...The username for the SMTP authentication is missing.");
				if(mailpassword==null||mailpassword.equalsIgnoreCase("")) throw new MailException("MailEngine()...The password for the SMTP authentication is missing.");
			}
		} catch (MailException e) {
			log.error("",e.fillInStackTrace());
		}
		init(mailhost, mailport, null, mailresourcepath, mailuser, mailpassword);
	}
	
	/**
	 * Stores the boolean as "true" or "false". With "false", sendMail sets neither mail.smtp.auth
	 * nor an authenticator, even when credentials are given.
	 */
	public MailEngine(String mailhost, String mailport, String mailencryption, String mailresourcepath, String mailuser, String mailpassword, boolean mailauthentication) {
		try {
			if(mailhost==null||mailhost.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailhost' parameter is missing."); 
			if(mailport==null||mailport.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailport' parameter is missing.");
			if(mailresourcepath==null||mailresourcepath.equalsIgnoreCase("")) throw new MailException("[ERROR] MailEngine()...The path for the 'resource' is missing");
			if((mailuser!=null&&!mailuser.equalsIgnoreCase(""))||(mailpassword!=null&&!mailpassword.equalsIgnoreCase("")))  {
				if(mailuser==null||mailuser.equalsIgnoreCase("")) throw new MailException("MailEngine()...The username for the SMTP authentication is missing.");
				if(mailpassword==null||mailpassword.equalsIgnoreCase("")) throw new MailException("MailEngine()...The password for the SMTP authentication is missing.");
			}
		} catch (MailException e) {
			log.error("",e.fillInStackTrace());
		}
		init(mailhost, mailport, mailencryption, mailresourcepath, mailuser, mailpassword, String.valueOf(mailauthentication));
	}
	
	/**
	 * The six-string constructor that the three- and four-argument constructors call. It stores
	 * the encryption as given and keeps the default authentication flag.
	 */
	public MailEngine(String mailhost, String mailport, String mailencryption, String mailresourcepath, String mailuser, String mailpassword) {
		try {
			if(mailhost==null||mailhost.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailhost' parameter is missing."); 
			if(mailport==null||mailport.equalsIgnoreCase("")) throw new MailException("MailEngine()...The value for the 'mailport' parameter is missing.");
			if(mailresourcepath==null||mailresourcepath.equalsIgnoreCase("")) throw new MailException("[ERROR] MailEngine()...The path for the 'resource' is missing");
			if((mailuser!=null&&!mailuser.equalsIgnoreCase(""))||(mailpassword!=null&&!mailpassword.equalsIgnoreCase("")))  {
				if(mailuser==null||mailuser.equalsIgnoreCase("")) throw new MailException("MailEngine()...The username for the SMTP authentication is missing.");
				if(mailpassword==null||mailpassword.equalsIgnoreCase("")) throw new MailException("MailEngine()...The password for the SMTP authentication is missing.");
			}
		} catch (MailException e) {
			log.error("",e.fillInStackTrace());
		}
		init(mailhost, mailport, mailencryption, mailresourcepath, mailuser, mailpassword);
	}
	
	/**
	 * Copies the arguments into the fields without checking them; mailauthentication keeps its
	 * current value.
	 */
	private void init(String mailhost, String mailport, String mailencryption, String mailresourcepath, String mailuser, String mailpassword) {
		log.info("MailEngine.init()...started.");
		this.mailhost = mailhost;
		this.mailport = mailport;
		this.mailencryption = mailencryption;
		this.mailresourcepath = mailresourcepath;
		this.mailuser = mailuser;
		this.mailpassword = mailpassword;
		log.info("MailEngine.init()...successfully finished.");
	}
	
	/**
	 * Same as the six-argument init, but it also overwrites mailauthentication.
	 */
	private void init(String mailhost, String mailport, String mailencryption, String mailresourcepath, String mailuser, String mailpassword, String mailauthentication) {
		log.info("MailEngine.init()...started.");
		this.mailhost = mailhost;
		this.mailport = mailport;
		this.mailencryption = mailencryption;
		this.mailresourcepath = mailresourcepath;
		this.mailuser = mailuser;
		this.mailpassword = mailpassword;
		this.mailauthentication = mailauthentication;
		log.info("MailEngine.init()...successfully finished.");
	}
	
	/**
	 * Returns the primary directory even when an alternative directory is set.
	 */
	public String getResourcepath() {
		return mailresourcepath;
	}
	
	/**
	 * Applies to every later getFilelocation lookup. A null or empty value turns the lookup off,
	 * so every file then resolves to the primary directory.
	 */
	public void setAlternativeResourcepath(String alternativeresourcepath) {
		alternativemailresourcepath = alternativeresourcepath;
	}
	
	public Boolean sendMail(Mail mail) {
		log.info("MailEngine.sendMail()...started.");
		boolean success = false;
		// A copy of the JVM-wide system properties. Keys set here apply only to this send and do
		// not leak into later sends or other engines.
		Properties props = new Properties();
		props.putAll(System.getProperties());
		props.put("mail.smtp.host", mailhost);
		props.put("mail.smtp.port", mailport);
		// Stays null unless credentials are used; Session.getInstance accepts a null
		// authenticator.
		Authenticator auth = null;
		log.debug("MailEngine.sendMail()...checking smtp authentication.");
		// When authentication is disabled, mail.smtp.auth is not touched at all. Whatever the
		// system properties hold still applies.
		if(mailauthentication.equalsIgnoreCase("true")) {
			log.debug("MailEngine.sendMail()...smtp authentication is enabled.");
			// One non-empty value is enough to turn on SMTP login here; the constructors require
			// both in that case.
			if((mailuser!=null&&!mailuser.equalsIgnoreCase(""))||(mailpassword!=null&&!mailpassword.equalsIgnoreCase(""))) {
				log.debug("MailEngine.sendMail()...adding smtp authentication");
				props.put("mail.smtp.auth", "true");
				auth = new SMTPAuthenticator(mailuser, mailpassword);
			} else {
				log.debug("MailEngine.sendMail()...no smtp authentication.");
				props.put("mail.smtp.auth", "false");
			}
		}
		// "ssl" wraps the connection in an SSL socket from the start, on the configured port.
		// "tls" instead enables STARTTLS, which upgrades a plain connection after it opens. The
		// branches exclude each other.
		if(mailencryption!=null&&mailencryption.equalsIgnoreCase("ssl")) 
		{
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.port", mailport);
		} else if(mailencryption!=null&&mailencryption.equalsIgnoreCase("tls")) props.put("mail.smtp.starttls.enable","true");
		// getInstance creates a new session for this send with the properties and authenticator
		// of this engine.
		Session session = Session.getInstance(props, auth);
		// Turns on JavaMail protocol tracing for every send, so the SMTP dialogue is written to
		// the session's debug output.
		session.setDebug(true);
		Message msg = new MimeMessage(session);
		log.debug("MailEngine.sendMail()...setting FROM to:"+mail.getFROM());
		try {
			// The InternetAddress constructor parses a single address; a parse failure is logged
			// under the AddressException branch.
			msg.setFrom(new InternetAddress(mail.getFROM()));
		} catch (AddressException e) {
			log.error("MailEngine.sendMail()...wrong format in the FROM parameter.");
			e.printStackTrace();
		} catch (MessagingException e) {
			log.error("MailEngine.sendMail()...no content in the FROM parameter.");
			e.printStackTrace();
		}
		log.debug("MailEngine.sendMail()...setting TO to:"+mail.getTO());
		try {
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getTO(), false));
		} catch (AddressException e1) {
			log.error("MailEngine.sendMail()...wrong format in the TO parameter.");
			e1.printStackTrace();
		} catch (MessagingException e1) {
			log.error("MailEngine.sendMail()...no content in the TO parameter.");
			e1.printStackTrace();
		}
		log.debug("MailEngine.sendMail()...setting CC to:"+mail.getCC());
		// CC is set only when the list is non-blank, so an absent or whitespace-only value adds no
		// CC header; BCC below follows the same rule.
		if(mail.getCC()!=null && !mail.getCC().isBlank())
		{
			try {
				msg.setRecipients(Message.RecipientType.CC,
						InternetAddress.parse(mail.getCC(), false));
			} catch (AddressException e) {
				log.error("MailEngine.sendMail()...wrong format in the CC parameter.");
				e.printStackTrace();
			} catch (MessagingException e) {
				log.error("MailEngine.sendMail()...no content in the CC parameter.");
				e.printStackTrace();
			}
		}
		log.debug("MailEngine.sendMail()...setting BCC to:"+mail.getBCC());
		if(mail.getBCC()!=null && !mail.getBCC().isBlank())
		{
			try {
				msg.setRecipients(Message.RecipientType.BCC,
						InternetAddress.parse(mail.getBCC(), false));
			} catch (AddressException e) {
				log.error("MailEngine.sendMail()...wrong format in the BCC parameter.");
				e.printStackTrace();
			} catch (MessagingException e) {
				log.error("MailEngine.sendMail()...no content in the BCC parameter.");
				e.printStackTrace();
			}
		}
		log.debug("MailEngine.sendMail()...getting data.");
		XML xmlData = mail.getDATA();
		// Subject rendering errors are only logged, and sending continues without a subject; a
		// body rendering error, by contrast, ends sendMail early.
		try {
			log.debug("MailEngine.sendMail()...creating SUBJECT through transforming data.");
			String subjectrenderstyle;
			// A style file name takes priority over the style bytes held by the Mail. The bytes
			// are decoded with the style charset, or with the platform default when none is set.
			if(mail.getSubjectstylefile()!=null&&!mail.getSubjectstylefile().isBlank())
			{
				subjectrenderstyle = getMailRenderXSL(mail.getSubjectstylefile());
			}else
			{
				if(mail.getStyleCharset()!=null)subjectrenderstyle = new String(mail.getSubjectstyle(),mail.getStyleCharset());
				else subjectrenderstyle = new String(mail.getSubjectstyle());
			}
			// Every occurrence of the language marker in the style text is replaced by the mail's
			// language before the transform runs.
			subjectrenderstyle = replaceLanguage(subjectrenderstyle, mail.getLanguage());
			// The second argument is the directory prefix from getFilelocation for the subject
			// style file, the same directory getMailRenderXSL reads that file from.
			String subject = xmlData.transform(subjectrenderstyle, getFilelocation("",mail.getSubjectstylefile()));
			msg.setSubject(subject);
		} catch (IOException e) {
			log.error("MailEngine.sendMail()...io error accessing the subject render file.");
			e.printStackTrace();
		} catch (MessagingException e) {
			log.error("MailEngine.sendMail()...no content error usering the subject render file.");
			e.printStackTrace();
		} catch (XMLException e) {
			log.error("MailEngine.sendMail()...transformation error using the body render file.",e);
			e.printStackTrace();
		}
		// If rendering fails, the mail is not sent and the method returns false.
		String body = null;
		try {
			log.debug("MailEngine.sendMail()...creating BODY through transforming data.");
			String bodyrenderstyle;
			if(mail.getBodystylefile()!=null&&!mail.getBodystylefile().isBlank())
			{
				bodyrenderstyle = getMailRenderXSL(mail.getBodystylefile());
			}else
			{
				if(mail.getStyleCharset()!=null) bodyrenderstyle = new String(mail.getBodystyle(),mail.getStyleCharset());
				else bodyrenderstyle = new String(mail.getBodystyle());
			}
			bodyrenderstyle = replaceLanguage(bodyrenderstyle, mail.getLanguage());
			// body holds the transform result, which is used unchanged below as the HTML part or
			// the plain text.
			body = xmlData.transform(bodyrenderstyle, getFilelocation("",mail.getBodystylefile()));
		} catch (IOException e) {
			log.error("MailEngine.sendMail()...io error accessing the body render file.",e);
			e.printStackTrace();
			return success;
		} catch (XMLException e) {
			log.error("MailEngine.sendMail()...transformation error using the body render file.",e);
			e.printStackTrace();
			return success;
		}
		if(mail.isHTML()) {
			// A "related" multipart keeps the HTML part first. The inline parts added after it can
			// then be referenced from the HTML by their Content-ID.
			MimeMultipart multipartHTML = new MimeMultipart("related");
			try {
				log.debug("MailEngine.sendMail()...creating multipart message.");
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				// The body is always declared as UTF-8 HTML, whatever the style charset was.
				messageBodyPart.setContent(body, "text/html; charset=utf-8");
				multipartHTML.addBodyPart(messageBodyPart);
			} catch (MessagingException e) {
				log.error("MailEngine.sendMail()...can not set Content , cause a parameter is wrong.");
				e.printStackTrace();
			}
			
			// The folder scans must run before the map loops below, because they only register
			// each regular file into the Mail's maps. Example: folder "img" and file "logo.png"
			// become name "logo.png" with path "img/logo.png". Subdirectories are skipped.
			if(mail.hasContentfolder())
			{
				log.debug("MailEngine.sendMail()...adding content from contentfolder.");
				// Resolving with an empty file name tests whether the folder itself exists under
				// the alternative directory.
				String filepath = getFilelocation(mail.getContentfolder(), "");
				File path = new File(filepath);
				if(path.exists() && path.isDirectory())
				{
					File[] files = path.listFiles();
					for(int i=0;i<files.length;i++)
					{
						if(files[i].isFile())
						{
							mail.addContent(files[i].getName(), mail.getContentfolder()+"/"+files[i].getName());
						}
					}
				}else
				{
					log.error("MailEngine add content in contentfolder...directory "+path+" does not exists. We will not use it.");
				}
			}
			
			// Each stored path is resolved separately, so one content file can come from the
			// alternative directory and another from the primary one. A file that fails is logged
			// and skipped, and the rest are still added.
			if(mail.hasContents())
			{
				log.debug("MailEngine.sendMail()...adding content attachments.");
				HashMap<String,String> hmContentattachments = mail.getContents();
				Iterator<String> iterator = hmContentattachments.keySet().iterator();
				while(iterator.hasNext())
				{
					String name = iterator.next();
					String file = hmContentattachments.get(name);
					// getFilelocation returns only the directory prefix; the stored relative path
					// is appended here, e.g. "/res/" + "img/logo.png".
					String filepath = getFilelocation("",file);
					try {
	        			addContentToMail(multipartHTML,filepath+file,name);
					} catch (Exception e) {
						log.error("MailEngine.sendMail()...can not add Content , cause a parameter is wrong.");
						e.printStackTrace();
					}
				}
			}
			
			// Follows the same scan-then-register pattern as the content folder, but fills the
			// attachment map that the next loop reads.
			if(mail.hasAttachmentfolder())
			{
				log.debug("MailEngine.sendMail()...adding attachments from attachmentfolder.");
				String filepath = getFilelocation(mail.getAttachmentfolder(), "");
				File path = new File(filepath);
				if(path.exists() && path.isDirectory())
				{
					File[] files = path.listFiles();
					for(int i=0;i<files.length;i++)
					{
						if(files[i].isFile())
						{
							mail.addAttachment(files[i].getName(), mail.getAttachmentfolder()+"/"+files[i].getName());
						}
					}
				}else
				{
					log.error("MailEngine add attachments in attachmentfolder...directory "+path+" does not exists. We will not use it.");
				}
			}
			
			if(mail.hasAttachments())
			{
				log.debug("MailEngine.sendMail()...adding attachments.");
				HashMap<String,String> hmAttachments = mail.getAttachments();
				Iterator<String> iterator = hmAttachments.keySet().iterator();
				while(iterator.hasNext())
				{
					String name = iterator.next();
					String file = hmAttachments.get(name);
					String filepath = getFilelocation("",file);
					try {
						addAttachmentToMail(multipartHTML,filepath+file,name);
					} catch (Exception e) {
						log.error("MailEngine.sendMail()...error when adding a Attachment to Mail failed.");
						e.printStackTrace();
					}
				}
			}
			// File objects are used as given and are not resolved against either resource
			// directory.
			if(mail.hasAttachmentsAsFile())
			{
				log.debug("MailEngine.sendMail()...adding attachmentfile.");
				HashMap<String,File> hmAttachmentsAsFile = mail.getAttachmentsAsFile();
				Iterator<String> iterator2 = hmAttachmentsAsFile.keySet().iterator();
				while(iterator2.hasNext())
				{
					String name = iterator2.next();
					File file = hmAttachmentsAsFile.get(name);
					try {
						addAttachmentToMail(multipartHTML,file,name);
					} catch (Exception e) {
						log.error("MailEngine.sendMail()...error when adding a Attetchment as File failed.");
						e.printStackTrace();
					}
				}
			}
			try {
				msg.setContent(multipartHTML);
			} catch (MessagingException e) {
				log.error("MailEngine.sendMail()...can not set Content , cause a parameter is wrong.");
				e.printStackTrace();
			}
		
		}else if(mail.isTEXT()) {
			log.info("MailEngine.sendMail()...Mailtype is TEXT");
			// Without attachments the body becomes the whole message as plain text. In this
			// branch, content folders, inline contents and attachment folders are never read.
			if(!mail.hasAttachments()&&!mail.hasAttachmentsAsFile()) {
				try {
					msg.setText(body);
				} catch (MessagingException e) {
					log.error("MailEngine.sendMail()...can not set Text, cause a parameter is wrong.");
					e.printStackTrace();
				}
			} else {
				MimeBodyPart messageBodyPart = new MimeBodyPart(); 
				try {
					messageBodyPart.setText(body);
				} catch (MessagingException e) {
					log.error("MailEngine.sendMail()...can not set Text, cause a parameter is wrong.");
					e.printStackTrace();
				}
				// A MimeMultipart created without a subtype is "mixed": the text part comes first,
				// then each attachment in map iteration order.
				Multipart multipart = new MimeMultipart();
				try {
					multipart.addBodyPart(messageBodyPart);
				} catch (MessagingException e) {
					log.error("MailEngine.sendMail()...can not add BodyPart, cause a parameter is wrong.");
					e.printStackTrace();
				}
				// String attachment paths are resolved through getFilelocation, as in the HTML
				// branch.
				HashMap<String,String> hmAttachments = mail.getAttachments();
				Iterator<String> iterator = hmAttachments.keySet().iterator();
				while(iterator.hasNext())
				{
					String name = iterator.next();
					String file = hmAttachments.get(name);
					String filepath = getFilelocation("",file);
					try {
						addAttachmentToMail(multipart,filepath+file,name);
					} catch (Exception e) {
						log.error("MailEngine.sendMail()...error when adding a Attetchment to Mail failed.");
						e.printStackTrace();
					}
				}
				
				HashMap<String,File> hmAttachmentsAsFile = mail.getAttachmentsAsFile();
				Iterator<String> iterator2 = hmAttachmentsAsFile.keySet().iterator();
				while(iterator2.hasNext())
				{
					String name = iterator2.next();
					File file = hmAttachmentsAsFile.get(name);
					try {
						addAttachmentToMail(multipart,file,name);
					} catch (Exception e) {
						log.error("MailEngine.sendMail()...error when adding a Attetchment as File failed.");
						e.printStackTrace();
					}
				}
				
				try {
					msg.setContent(multipart);
				} catch (MessagingException e) {
					log.error("MailEngine.sendMail()...can not set Content, cause a parameter is wrong.");
					e.printStackTrace();
				}
			}
		}
		try {
			// The Date header is set after all parts are built, just before sending.
			msg.setSentDate(new Date());
		} catch (MessagingException e) {
			log.error("MailEngine.sendMail()...error when using an incorrect date.");
			e.printStackTrace();
		}
		log.debug(msg.toString());
		try {
			// Transport.send saves the message changes, connects with the session's properties and
			// authenticator, delivers to all recipients and closes the connection.
			Transport.send(msg);
			// Success is reported only when Transport.send returns normally. A failed body render
			// returns false before this; other earlier failures, such as a bad address, are logged
			// but do not make this method return false.
			success = true;
			log.info("MailEngine.sendMail()...mail successfully send.");
		} catch (MessagingException e) {
			log.error("MailEngine.sendMail()...[ERROR] can not send mail : " + e);
			e.printStackTrace();
			success = false;
		}
		return success;
	}
	
	private void destroy() {
	}
	
	/**
	 * Reads the whole style file in a single read and decodes it as UTF-8, the encoding the
	 * style files declare. The file length must fit in an int.
	 */
	private String getMailRenderXSL(String style) throws IOException {
		// The style name is appended to the resolved directory. A missing file gives a length of 0
		// and then a FileNotFoundException from the stream, which sendMail catches as an
		// IOException.
		String filepath = getFilelocation("",style);
		String stylefile = filepath+style;
		File fstylefile = new File(stylefile);
		byte[] buffer = new byte[(int) fstylefile.length()];
		BufferedInputStream f = null;
		f = new BufferedInputStream(new FileInputStream(stylefile));
		f.read(buffer);
		if (f != null) {
			f.close();
		}
		return new String(buffer, "UTF-8");
	}
	
	/**
	 * Resolves each file on its own: the alternative directory wins only when
	 * alternative+subpath+filename exists. Example: alternative "/alt/", primary "/res/", filename
	 * "body.xsl" returns "/alt/" if /alt/body.xsl exists, else "/res/". The result never includes
	 * the file name.
	 */
	private String getFilelocation(String subpath, String filename) {
		if(alternativemailresourcepath!=null&&!alternativemailresourcepath.equalsIgnoreCase("")){
			String customfile = alternativemailresourcepath+subpath+filename;
			//use the alternative filepath if the file exists at the location
			File f = new File(customfile);
			if(f.exists()) return alternativemailresourcepath+subpath;
			return mailresourcepath+subpath;
		} else {
			return mailresourcepath+subpath;
		}
	}
	
	/**
	 * String.replace swaps every literal occurrence of the marker; it is not treated as a regular
	 * expression.
	 */
	private String replaceLanguage(String renderxsl, String language) {
		return renderxsl.replace("<!--MAIL:LANGUAGE-->", language);
	}
	
	/**
	 * Adds an inline part whose Content-ID is the name in angle brackets, e.g. name "logo" gives
	 * <logo>, which HTML addresses as cid:logo. FileDataSource derives the content type from the
	 * file name's extension.
	 */
	private void addContentToMail(MimeMultipart multipart,String contentfile, String contentname) throws Exception {
		log.info("MailEngine.addContentToMail()...started.");
		BodyPart messageBodyPart = new MimeBodyPart();
		DataSource fds = new FileDataSource(contentfile);
		messageBodyPart.setDataHandler(new DataHandler(fds));
        messageBodyPart.setHeader("Content-ID", "<"+contentname+">");
        messageBodyPart.setFileName(contentname);		
		multipart.addBodyPart(messageBodyPart); 
		log.info("MailEngine.addContentToMail()...mail successfully send.");
	}
	
	/**
	 * FileDataSource opens the file only when the message is written. A missing file is therefore
	 * not detected here but during Transport.send, which then makes sendMail return false. The
	 * recipient sees attachmentname rather than the file's own name.
	 */
	private void addAttachmentToMail(Multipart multipart,String attachmentfile, String attachmentname) throws Exception {
		log.info("MailEngine.addContentToMail()...started.");
		BodyPart messageBodyPart = new MimeBodyPart();
		DataSource source = new FileDataSource(attachmentfile);
		messageBodyPart.setDataHandler(new DataHandler(source));
		messageBodyPart.setFileName(attachmentname);
		multipart.addBodyPart(messageBodyPart); 
		log.info("MailEngine.addContentToMail()...content successfully added.");
	}
	
	/**
	 * The canonical path is computed first, which can throw IOException. The callers catch it, log
	 * it and skip that attachment.
	 */
	private void addAttachmentToMail(Multipart multipart,File attachmentfile, String attachmentname) throws Exception {
		log.info("MailEngine.addContentToMail()...started.");
		BodyPart messageBodyPart = new MimeBodyPart();
		String file = attachmentfile.getCanonicalPath();
		DataSource source = new FileDataSource(file);
		messageBodyPart.setDataHandler(new DataHandler(source));
		messageBodyPart.setFileName(attachmentname);
		multipart.addBodyPart(messageBodyPart); 
		log.info("MailEngine.addContentToMail()...content successfully added.");
	}
	
	/**
	 * JavaMail asks this object for credentials when it connects with mail.smtp.auth set to true;
	 * it returns the stored user and password on every request.
	 */
	private class SMTPAuthenticator extends javax.mail.Authenticator {
		String username = null;
		String password = null;
		public SMTPAuthenticator(String username, String password) {
			this.username = username;
			this.password = password;
		}
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(username, password);
		}
	}
}
