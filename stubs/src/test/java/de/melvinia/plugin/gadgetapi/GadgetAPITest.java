package de.melvinia.plugin.gadgetapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class GadgetAPITest {

	/** answers like a gadget's API: what it received, as XML, or a file for collectorlogfile */
	static class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = request.getPathInfo();
			if (path.endsWith("/collectorlogfile")) {
				response.setContentType("application/octet-stream");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + request.getParameter("logfilename") + "\"");
				response.getOutputStream().write("log line".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			String user = new String(Base64.getDecoder().decode(request.getHeader("Authorization").substring(6)), StandardCharsets.UTF_8);
			XML echo = new XML("echo");
			echo.appendNode("method", request.getMethod());
			echo.appendNode("path", path);
			echo.appendNode("user", user);
			echo.appendNode("category", request.getParameter("category"));
			echo.appendNode("body", body);
			XML answer = new XML("response");
			answer.appendXML(echo);
			XML gadget = new XML("gadget");
			gadget.appendXML(answer);
			XML status = new XML("status");
			status.appendNode("type", path.contains("fail") ? "error" : "success");
			gadget.appendXML(status);
			response.setContentType("text/xml;charset=UTF-8");
			response.getWriter().write(gadget.toString());
		}
	}

	@Test
	void callsReachTheResourcesOfAnotherGadget() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/system");
		context.addServlet(new ServletHolder(new EchoServlet()), "/*");
		server.setHandler(context);
		server.start();
		try {
			GadgetAPI api = new GadgetAPI("http://127.0.0.1:" + connector.getLocalPort() + "/system/api/", "daccord", "secret");

			GadgetAPIRequest get = new GadgetAPIRequest("GET", "policypackage", null, "definition");
			get.addParameter("category", "person & role");
			GadgetAPIResponse response = api.sendRequest(get);
			assertTrue(response.wasSuccess());
			XML echo = response.getDataAsXML();
			assertEquals("GET", echo.getValue("method"));
			assertEquals("/api/policypackage/definition", echo.getValue("path"));
			assertEquals("daccord:secret", echo.getValue("user"));
			assertEquals("person & role", echo.getValue("category"));

			XML deleted = api.sendRequest(new GadgetAPIRequest("DELETE", "policypackage", "42", null)).getDataAsXML();
			assertEquals("DELETE", deleted.getValue("method"));
			assertEquals("/api/policypackage//42", deleted.getValue("path"));

			GadgetAPIRequest update = new GadgetAPIRequest("UPDATE", "connector", "7", "executescript");
			update.addVariable(new GadgetAPIVariable("scriptfile", "run.sh", "string"));
			XML updated = api.sendRequest(update).getDataAsXML();
			assertEquals("PUT", updated.getValue("method"));
			assertEquals("{\"scriptfile\":{\"value\":\"run.sh\",\"type\":\"string\"}}", updated.getValue("body"));

			XML uploaded = api.sendByteArrays(new GadgetAPIRequest("UPDATE", "connector", "7", "upload"), Map.of("data.csv", "a;b".getBytes())).getDataAsXML();
			assertTrue(uploaded.getValue("body").contains("filename=\"data.csv\""));

			assertFalse(api.sendRequest(new GadgetAPIRequest("GET", "connector", null, "fail")).wasSuccess());

			File folder = Files.createTempDirectory(new File("target").toPath(), "download").toFile();
			GadgetAPIRequest download = new GadgetAPIRequest("DOWNLOAD", "connector", null, "collectorlogfile");
			download.addParameter("logfilename", "../Collector_1.log");
			download.setFilepath(folder.getPath());
			assertTrue(api.sendRequest(download).wasSuccess());
			assertEquals("log line", Files.readString(new File(folder, "Collector_1.log").toPath()));

			assertFalse(new GadgetAPI("http://127.0.0.1:1/system/api/", "daccord", "secret").sendRequest(get).wasSuccess());
		} finally {
			server.stop();
		}
	}
}
