/*
 * Tests MailEngine against a GreenMail SMTP server on the loopback address, started fresh before
 * each test and stopped after it. The helper mail() builds a Mail from two text-output stylesheets
 * and a small data document. The tests expect the first stylesheet to yield the subject and the
 * second the body, with "de" filling the language marker. Attachments and style files are looked
 * up in the per-test temporary directory. The tests cover delivery with an attachment, sending
 * with and without credentials, a missing body style file, and a closed port or null host.
 */
package de.melvinia.plugin.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.melvinia.plugin.xml.XML;
import jakarta.mail.internet.MimeMessage;

class MailEngineTest {

    /**
     * Each test puts its template body at %s; the text output method makes the result plain text,
     * so "Hello" plus value-of data/name on the data below renders "Hello Ann".
     */
    private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
	    + "<xsl:output method=\"text\"/><xsl:template match=\"/\">%s</xsl:template></xsl:stylesheet>";

    @TempDir
    Path resources;

    private GreenMail greenMail;

    @BeforeEach
    void startSmtp() {
	// Port 0 lets the server pick a free port, which tests read back through getSmtp().getPort().
	greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	greenMail.start();
    }

    @AfterEach
    void stopSmtp() {
	greenMail.stop();
    }

    private Mail mail() {
	XML data = XML.staticFromString("<data><name>Ann</name></data>");
	return new Mail("app@localhost", "ann@localhost", "", "",
		String.format(XSL, "Hello <xsl:value-of select=\"data/name\"/>").getBytes(),
		String.format(XSL, "Language <!--MAIL:LANGUAGE-->").getBytes(), "de", data);
    }

    @Test
    void sendsTextMailWithAttachmentBySmtp() throws Exception {
	Files.writeString(resources.resolve("report.txt"), "report content");
	Mail mail = mail();
	mail.addAttachment("report.txt", "report.txt");
	// The temporary directory is passed with a trailing slash; the attachment name "report.txt" is
	// expected to resolve inside it, as the body check for "report content" shows.
	MailEngine engine = new MailEngine("127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()), resources + "/");

	assertTrue(engine.sendMail(mail));

	MimeMessage[] received = greenMail.getReceivedMessages();
	assertEquals(1, received.length);
	assertEquals("Hello Ann", received[0].getSubject());
	assertEquals("ann@localhost", received[0].getAllRecipients()[0].toString());
	// getBody returns the raw MIME body, so the attachment part's Content-Disposition header
	// appears in it too.
	String body = GreenMailUtil.getBody(received[0]);
	assertTrue(body.contains("Language de"));
	assertTrue(body.contains("Content-Disposition: attachment; filename=report.txt"));
	assertTrue(body.contains("report content"));
    }

    @Test
    void enginesWithAndWithoutCredentialsSendInOneJvm() throws Exception {
	String port = String.valueOf(greenMail.getSmtp().getPort());
	// The unauthenticated engine sends first and the authenticated one second, both in one JVM;
	// both must succeed and leave exactly two messages on the server.
	greenMail.setUser("app@localhost", "app", "secret");
	assertTrue(new MailEngine("127.0.0.1", port, resources + "/").sendMail(mail()));
	assertTrue(new MailEngine("127.0.0.1", port, resources + "/", "app", "secret").sendMail(mail()));
	assertEquals(2, greenMail.getReceivedMessages().length);
    }

    @Test
    void sendsNoMailWhoseBodyStyleFileIsMissing() {
	// Here the body style is the name "missing.xsl", which does not exist in the empty temporary
	// directory, so sendMail must return false and deliver nothing.
	Mail mail = new Mail("app@localhost", "ann@localhost", "", "", String.format(XSL, "Hello").getBytes(),
		"missing.xsl", "de", XML.staticFromString("<data/>"));
	assertFalse(new MailEngine("127.0.0.1", String.valueOf(greenMail.getSmtp().getPort()), resources + "/").sendMail(mail));
	assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void failsWithoutReachableOrGivenMailhost() throws Exception {
	int closedPort;
	// Closing the socket right away leaves a port that was just free and now has no listener, so
	// the SMTP connection is refused.
	try (ServerSocket s = new ServerSocket(0)) {
	    closedPort = s.getLocalPort();
	}
	assertFalse(new MailEngine("127.0.0.1", String.valueOf(closedPort), resources + "/").sendMail(mail()));
	// A null mailhost is expected to throw NullPointerException instead of returning false.
	assertThrows(NullPointerException.class, () -> new MailEngine(null, "25", resources + "/").sendMail(mail()));
	assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
