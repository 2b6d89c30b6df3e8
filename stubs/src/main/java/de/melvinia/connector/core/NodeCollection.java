// Stands in for the connector library's NodeCollection: a connector's collection of the nodes of
// one node type, run as a thread; the connector's subclass does the work in phase_getnodedata.
package de.melvinia.connector.core;

import org.apache.logging.log4j.Logger;

public class NodeCollection extends CollectionRun {

	public NodeCollection(String uniqueid, String collectorname, String logpath, String loglevel, String decryptionhash,
			String nodename, String relatednodename, String relationname, String relationdirection, String callbackurl,
			String xmlstring, String workpath) {
		super(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, callbackurl, xmlstring, workpath);
	}

	public void phase_getnodedata(Logger thislog, String collectorworkpath, ConnectorRequest coRequest,
			ConnectorResponse coResponse) throws Exception {
		throw new Exception("ERROR_PHASE_NOT_IMPLEMENTED");
	}

	@Override
	void phase(Logger thislog, String collectorworkpath, ConnectorRequest coRequest, ConnectorResponse coResponse)
			throws Exception {
		phase_getnodedata(thislog, collectorworkpath, coRequest, coResponse);
	}
}
