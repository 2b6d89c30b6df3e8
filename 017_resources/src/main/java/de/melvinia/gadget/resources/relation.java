package de.melvinia.gadget.resources;

import de.melvinia.gadget.RelationCollection;

/**
 * The relation resource of the script connector: as the node resource, with a relation collection.
 */
public class relation extends node {

	/**
	 * Only the collection type differs from node; file names and the response and data views are
	 * inherited.
	 */
	@Override
	Runnable collection(String uniqueid, String collectorname, String logpath, String loglevel, String decryptionhash,
			String nodename, String callbackurl, String xmlstring, String workpath) {
		return new RelationCollection(uniqueid, collectorname, logpath, loglevel, decryptionhash, nodename, callbackurl, xmlstring, workpath);
	}
}
