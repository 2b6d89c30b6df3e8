/*
 * Loads one node collection's definition from the graph system database by its id and imports a
 * delimited data file into graph nodes for it. runNodeCollection reads the collector's data file
 * line by line and turns each line into a property map with mapAndConvertNode, which maps keys to
 * attribute names and runs converting helpers or JavaScript functions. The maps go in pages of
 * 1000 to sendCypherStatement, which merges them into the graph, applies the target matchings and
 * records ADD/MODIFY history and counters. In delivers mode, nodes not touched by the run are then
 * removed through sendCypherStatementDelete. Setters write each value straight back to the system
 * database, and the counters are persisted at the end together with a statistic row that goes to
 * the history database or a CSV cache.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.xml.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Element;
import org.neo4j.driver.Record;
import org.neo4j.driver.Value;

public class NodeCollection {
	private static Logger log = LogManager.getLogger(Gadget.NAME);
	/**
	 * Assigned at the start of each runNodeCollection from the collector. It is static, so all
	 * instances share it and the most recent run's logger wins. mapAndConvertNode and the send
	 * methods log through it, so they rely on a run having set it first.
	 */
	private static Logger collectorlog = null;

	/**
	 * Holds the nodecollection element returned by getData. init reads every configuration field
	 * from it.
	 */
	private XML xml = null;
	
	final static String STATUS_DISABLED = "disabled";
	final static String STATUS_ENABLED = "enabled";
	
	/**
	 * Values of processingmode, which is the type of the relationship between the collection and
	 * its Node. A delivers collection deletes the nodes it did not deliver in the current run.
	 */
	final static String NODE_PROCESSINGMODE_NONE = "none";
	final static String NODE_PROCESSINGMODE_DELIVERS = "delivers";
	final static String NODE_PROCESSINGMODE_COMPLEMENTS = "complements";
	
	final static String RESULT_SUCCESS = "success";
	final static String RESULT_ERROR = "error";
	
	/**
	 * Also used as exception messages in runNodeCollection, so callers can read the failure code
	 * from getMessage().
	 */
	final static String RESULTCODE_SUCCESS = "SUCCESS";
	final static String RESULTCODE_ERROR_GENERAL = "ERROR_GENERAL";
	final static String RESULTCODE_ERROR_GETMATCHINGS = "ERROR_GET_MATCHINGS";
	final static String RESULTCODE_ERROR_OPENDATAFILE = "ERROR_OPEN_DATAFILE";
	final static String RESULTCODE_ERROR_UPDATEGRAPH = "ERROR_UPDATE_GRAPH";
	
	private String nodecollectionid= null;
	private String name= null;
	private String description = null;
	private String status = null;
	private String processingmode = null;
	private String qualitylevel = null;
	private String parameters = null;
	private String whitelistrules = null;
	private String blacklistrules = null;
	private String skipproperties = null;
	
	private Node node = null;
	
	private String result = null;
	private String resultcode = null;
	
	/**
	 * lastcounttotal counts the non-blank data lines read. The other three are incremented by the
	 * send methods for each created, changed or deleted node.
	 */
	private Integer lastcounttotal = 0;
	private Integer lastcountadd = 0;
	private Integer lastcountmodify= 0;
	private Integer lastcountdelete = 0;

	public XML getXML() {
		return this.xml;
	}

	public String getId() {
		return this.nodecollectionid;
	}

	public String getName() {
		return this.name;
	}
	
	public String getDescription() {
		return this.description;
	}

	public String getStatus() {
		return this.status;
	}
	
	public String getProcessingmode() {
		return this.processingmode;
	}

	public String getQualitylevel() {
		return this.qualitylevel;
	}
	
	public Node getNode() {
		return this.node;
	}

	public String getParameters() {
		return this.parameters;
	}
	
	public String getWhitelistrules() {
		return this.whitelistrules;
	}
	
	public String getBlacklistrules() {
		return this.blacklistrules;
	}

	public String getSkipproperties() {
		return this.skipproperties;
	}

	public String getResult() {
		return result;
	}

	public String getResultcode() {
		return resultcode;
	}
	
	
	public Integer getLastCountTotal() {
		return this.lastcounttotal;
	}

	public Integer getLastCountAdd() {
		return this.lastcountadd;
	}

	public Integer getLastCountModify() {
		return this.lastcountmodify;
	}

	public Integer getLastCountDelete() {
		return this.lastcountdelete;
	}

	
	/**
	 * Each setter changes the field first and then persists it. The returned Boolean only reports
	 * the database write, and the in-memory value stays changed even when that write failed.
	 */
	public Boolean setName(String name) {
		this.name = name;
		return updateField("name", this.name);
	}

	public Boolean setStatus(String status) {
		this.status = status;
		return updateField("status", this.status);		
	}

	/**
	 * The processing mode is stored as a relationship type, not as a property, so it is written by
	 * replacing the relationship.
	 */
	public Boolean setProcessingMode(String processingmode) {
		this.processingmode = processingmode;
		return updateProcessingmode(this.processingmode);
	}

	public Boolean setParameters(String parameters) {
		this.parameters = parameters;
		return updateField("parameters", this.parameters);
	}
	
	public Boolean setDescription(String description) {
		this.description = description;
		return updateField("description", this.description);
	}

	public Boolean setResult(String result) {
		this.result = result;
		return updateField("result", this.result);
	}

	public Boolean setResultcode(String resultcode) {
		this.resultcode = resultcode;
		return updateField("resultcode", this.resultcode);
	}
	
	
	/**
	 * Counters are stored as text, so 1000 becomes "1000". A null Integer goes through
	 * String.valueOf(Object) and is stored as "null".
	 */
	public Boolean setLastCountTotal(Integer lastcounttotal) {
		this.lastcounttotal = lastcounttotal;
		return updateField("lastcounttotal", String.valueOf(this.lastcounttotal));
	}

	public Boolean setLastCountAdd(Integer lastcountadd) {
		this.lastcountadd = lastcountadd;
		return updateField("lastcountadd", String.valueOf(this.lastcountadd));
	}

	public Boolean setLastCountModify(Integer lastcountmodify) {
		this.lastcountmodify = lastcountmodify;
		return updateField("lastcountmodify", String.valueOf(this.lastcountmodify));
	}

	public Boolean setLastCountDelete(Integer lastcountdelete) {
		this.lastcountdelete = lastcountdelete;
		return updateField("lastcountdelete", String.valueOf(this.lastcountdelete));
	}


	/**
	 * getData must run before init, because init reads only from this.xml. A collection that
	 * cannot be loaded makes the constructor throw ERROR_NO_NODECOLLECTION.
	 */
	public NodeCollection(String nodecollectionid) throws Exception
	{
		this.nodecollectionid = nodecollectionid;
		this.xml = getData();
		init();
	}

	/**
	 * Get all nodecollection related data from graphdb
	 * 
	 * @return XML with all information that defines a nodecollection
	 * @throws Exception
	 */
	private XML getData() throws Exception 
	{
		// Returns one row per relationship, in either direction, between the collection and a
		// Node. The relationship's type becomes the processing mode and n.nodeid becomes the
		// related node id.
		final String statement = 
			"MATCH (col:NodeCollection{nodecollectionid: \'"+this.nodecollectionid+"\'})-[relation]-(n:Node) RETURN col.name as name, col.status as status, col.loglevel as loglevel, col.qualitylevel as qualitylevel, TYPE(relation) as processingmode, col.whitelistrules as whitelistrules, col.blacklistrules as blacklistrules, col.skipproperties as skipproperties, col.parameters as parameters,n.nodeid as relatednodeid;";
		
		log.debug("getData()...statement: "+statement);
				
		XML xmlData = null;
		
		try {
			// A GraphException is only logged and leaves xmlData null, so a database error and a
			// missing collection both end in ERROR_NO_NODECOLLECTION.
			xmlData = CollectorEngine.systemdb.getXML(statement, "nodecollections", "nodecollection");
		} catch (GraphException e) {
			log.error("NodeCollection.getData()...[ERROR]: ",e);
		}

		if (xmlData != null && xmlData.hasNodes()) {
			return xmlData.findNode("nodecollection");
		} 
		else {
			throw new Exception("ERROR_NO_NODECOLLECTION");
		}
	}

	
	/**
	 * Initialize object
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception 
	{	
		// description is not part of the query above, so getDescription returns null until
		// setDescription is called.
		this.name = xml.getValue("name");
		this.status = xml.getValue("status");
		this.qualitylevel = xml.getValue("qualitylevel");
		this.processingmode = xml.getValue("processingmode");
		this.whitelistrules = xml.getValue("whitelistrules");
		this.blacklistrules = xml.getValue("blacklistrules");
		this.skipproperties = xml.getValue("skipproperties");
		this.parameters = xml.getValue("parameters");
		
		String relatednodeid = xml.getValue("relatednodeid");
		// The Node supplies the label, name, mappings, convertings and skip-history checks used by
		// the import methods below.
		this.node = new Node(relatednodeid);
	}

	
	
	/**
	 * Update a NodeCollection property in graphdb system database 
	 * 
	 * @param field
	 * @param value
	 * @return false if the update failed
	 */
	private Boolean updateField(String field, String value) 
	{
		Boolean success = true;
		// The field name is concatenated into the statement, while the id and the value are passed
		// as parameters. If no node matches, nothing is set and no exception occurs, so the method
		// still returns true.
		String statement = "MATCH (n:NodeCollection{nodecollectionid: $nodecollectionid})";
		statement += "SET n."+field+" = $value";
		
		Map<String, Object> params = new HashMap<>();
		params.put("nodecollectionid", this.nodecollectionid);
		params.put("value", value);
		
		try {
			CollectorEngine.systemdb.execute(statement, params);	
		} catch (Exception e) {
			// Any exception is reduced to false and its message is discarded.
			success = false;
		}

		return success;
	}
	
	
	/**
	 * Update NodeCollection processing mode in graphdb system database 
	 * 
	 * @param value
	 * @return false if the update failed
	 */
	private Boolean updateProcessingmode(String value) 
	{
		Boolean success = true;
		
		// A relationship type cannot be a Cypher parameter, so it is inlined in backticks, with
		// embedded backticks doubled to escape them. A null value becomes the type "null". Only
		// outgoing relationships are matched; for each one, a new relationship to the same Node is
		// created and the old one is deleted.
		String statement = "MATCH (n:NodeCollection{nodecollectionid: $nodecollectionid})-[old]->(nd:Node) create (n)-[:`"+String.valueOf(value).replace("`", "``")+"`]->(nd) delete old";
		
		Map<String, Object> params = new HashMap<>();
		params.put("nodecollectionid", this.nodecollectionid);
		
		try {
			CollectorEngine.systemdb.execute(statement, params);	
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	
	/**
	 * Get matchings
	 */
	public HashMap<String, Matching> getTargetMatchings() throws Exception 
	{
		// Keyed by matchingid, so a duplicate id overwrites the earlier matching. A GraphException
		// is logged and returns an empty or partial map rather than failing the caller.
		HashMap<String, Matching> matchings = new HashMap<String, Matching>();
		
		String statement = 
				"MATCH (co:NodeCollection {nodecollectionid: '"+this.nodecollectionid+"'}) <-[:MATCHES_TARGET]- (mt:Matching)"+
				" RETURN mt.matchingid AS matchingid, mt.rule AS rule, mt.targetnodelabel AS targetnodelabel, mt.uniquepropertyname as uniquepropertyname, mt.type as type, mt.deliveringcollectionid as deliveringcollectionid, mt.relation as relation,mt.relationlabel as relationlabel,mt.relationdirection as relationdirection;";
		
		log.debug("NodeCollection.getTargetMatchings()...statement: "+statement);

	
		XML xmlData = null;
		try {
			
			xmlData = CollectorEngine.systemdb.getXML(statement, "matchings", "matching");
			if (xmlData != null) {
				if (xmlData.hasNodes()) {
					
					// Handle every single result
					Iterator<Element> iMatchings = xmlData.getChildren();
					
					while ( iMatchings.hasNext() ) {
						XML xmlMatching = new XML( (Element) iMatchings.next());
						
						String matchingid = xmlMatching.getValue("matchingid");
						String rule = xmlMatching.getValue("rule");
					    String targetnodelabel = xmlMatching.getValue("targetnodelabel");
					    String uniquepropertyname = xmlMatching.getValue("uniquepropertyname");
					    String relation = xmlMatching.getValue("relation");

						Matching matching = new Matching(rule, relation, targetnodelabel, uniquepropertyname);
						matchings.put(matchingid, matching);
					}				
				}
			}
		} catch (GraphException e) {			
			log.error("NodeCollection.getTargetMatchings()...[ERROR] - Reading matchings",e);
		}
		
		return matchings;
	}

	public String runNodeCollection(Collector collector) throws Exception {
		// Must come before anything that logs through collectorlog, including mapAndConvertNode.
		collectorlog = collector.prepareLogger();
		// Clears result and resultcode in the database. When the run throws, the success values at
		// the end are never written, so the stored fields stay empty.
		setResult("");
		setResultcode("");

	    FileInputStream inputStream = null;
	    Scanner sc = null;
	    
	    try {
	    	List<String> lStatements = new ArrayList<String>();
	    	String result = "";
	    	String resultcode = "";

			String importmode = "standard";
			
			// Only the quality level "development" selects bulk mode, which decides the branch
			// after the counters are logged.
			if (this.getQualitylevel().equalsIgnoreCase("development")) {
				importmode = "bulk";
			}
				
			Date dStartdate = new Date();
			
			
			// Get target matching rules			
			HashMap<String, Matching> hmTargetMatchings;	
			try {
				hmTargetMatchings = getTargetMatchings();				
			}
			catch (Exception e1) {
				// Any failure is reported under the generic matching code, and the original
				// exception is dropped.
				throw new Exception("ERROR_GET_MATCHINGS");
			}
	
		    try {
		        // The file is read as UTF-8 through the Scanner. A missing or unreadable file
		        // becomes ERROR_OPEN_DATAFILE.
		        inputStream = new FileInputStream(collector.datafilename);
		        if (inputStream != null) {
		        	sc = new Scanner(inputStream, "UTF-8");
		        }
		    }
		    catch(Exception e1) {
		    	throw new Exception("ERROR_OPEN_DATAFILE");
		    }
	
		    // Only the total counter is reset here.
		    this.lastcounttotal=0;

		    HashMap<String, String> hmMappings = this.node.getMappings();
			HashMap<String, String> hmConvertings = this.node.getConvertings();
			
		    @SuppressWarnings("unused")
			HashMap<String, String> hmResults = new HashMap<String, String>();
			
			// Lines are sent in pages of this size. For 2500 lines, pages are sent at the 1000th
			// and 2000th line, and the remaining 500 are sent after the loop.
			int pagesize = 1000;

			int entrypointer=0;
			
			int globalentrypointer=0;
			
			ScriptEngineManager manager = new ScriptEngineManager();
			// getEngineByName returns null when no engine with that name is available. A
			// JavaScript converting then fails inside executeJavascriptCode and ends the run as
			// ERROR_UPDATE_GRAPH.
			ScriptEngine engine = manager.getEngineByName("javascript");
			List paramlist = new ArrayList<>();
			
			try {
				 		
			    while (sc != null && sc.hasNextLine() && entrypointer < pagesize) {

			    	String line = sc.nextLine();
			    	
					// Empty and one-character lines are neither counted nor imported.
					if(line.equalsIgnoreCase("") || line.length()<2)	continue;
					entrypointer++;
					globalentrypointer++;
					this.lastcounttotal++;

					// Skip anything before the first quoted field of the file
					if (globalentrypointer==1) {
						// If the first line contains no quote, indexOf gives -1, substring throws,
						// and the run fails with ERROR_UPDATE_GRAPH.
						int s = line.indexOf("\"");
						line = line.substring(s);	
					}
					
					Map<String, Object> mapnew = mapAndConvertNode(line, hmMappings, hmConvertings, globalentrypointer, engine);
					// runtimeid marks every node written in this run, and the delivers step
					// deletes nodes whose runtimeid differs. collectionid, together with a mapped
					// uniqueid, forms the merge key in sendCypherStatement.
					mapnew.put("runtimeid",collector.collectorruntimeid);
					mapnew.put("collectionid", this.getId());
					
					paramlist.add(mapnew);
		   
					// sendCypherStatement clears paramlist after each page, so the same list is
					// refilled for the next page.
					if(entrypointer==pagesize) {
						collectorlog.info("NodeCollection.runNodeCollection()...Nodes handled: "+globalentrypointer);	

						sendCypherStatement(paramlist,hmTargetMatchings,collector);
						entrypointer=0;		
					}
			    } // while
			    
				if(entrypointer>0){
					collectorlog.info("NodeCollection.runNodeCollection()...Nodes handled: "+globalentrypointer);	
					entrypointer=0;		
					sendCypherStatement(paramlist,hmTargetMatchings,collector);
				}

			}						
			catch(Exception e) {
				// Mapping, converting and graph errors all collapse into this code, and the
				// original exception is lost.
				throw new Exception(RESULTCODE_ERROR_UPDATEGRAPH);
			}
	
			// Delete nodes of this collection that were not delivered in this run
			if (processingmode.equalsIgnoreCase(NodeCollection.NODE_PROCESSINGMODE_DELIVERS)) {
				List paramlistdelete = new ArrayList<>();
				
				String statement = "MATCH (s:"+node.getLabel()+"{collectionid:\""+getId()+"\"}) where s.runtimeid <> '"+collector.collectorruntimeid+"' return s.uniqueid as uniqueid";
				collectorlog.info("statement: "+statement);
				try {
					List<Record> resultids = CollectorEngine.systemdb.execute(statement);
					
					int entrypointerdelete = 0;
					Record r;
					Iterator<Record> itresult = resultids.iterator();
					while(itresult.hasNext()) {
						r = itresult.next();
						// Continues from the import count, so the log line shows imported and
						// deleted nodes together.
						globalentrypointer++;
						entrypointerdelete++;	
						Object resultuniqueid = r.get("uniqueid").asObject();
						
						Map<String, Object> mapnew = new HashMap<>();
						mapnew.put("collectionid", this.getId());
						mapnew.put("uniqueid", resultuniqueid);

						paramlistdelete.add(mapnew);
						
						// Deletions are sent in pages of 1000, just like the import.
						if(entrypointerdelete==1000) {
							collectorlog.info("NodeCollection.runNodeCollection()...Nodes handled: "+globalentrypointer);	
							sendCypherStatementDelete(paramlistdelete, collectorlog, collector);
							entrypointerdelete=0;	
						}
												
					};
					if(entrypointerdelete>0) {
						collectorlog.info("NodeCollection.runNodeCollection()...Nodes handled: "+globalentrypointer);	
						entrypointer=0;
						sendCypherStatementDelete(paramlistdelete, collectorlog,collector);
					}

				}
				catch (Exception e) {
					collectorlog.info("NodeCollection.runNodeCollection()...[ERROR]: "+e);
					throw new Exception(RESULTCODE_ERROR_UPDATEGRAPH);
				}
			}

			collectorlog.info("handle...["+this.getName()+"] - Handled "+this.node.getName().toUpperCase()+" Nodes: "+this.lastcounttotal);	
			collectorlog.info("handle...["+this.getName()+"] - Added "+this.node.getName().toUpperCase()+" Nodes: "+this.lastcountadd);	
			collectorlog.info("handle...["+this.getName()+"] - Modified "+this.node.getName().toUpperCase()+" Nodes: "+this.lastcountmodify);	
			collectorlog.info("handle...["+this.getName()+"] - Deleted "+this.node.getName().toUpperCase()+" Nodes: "+this.lastcountdelete);	
			
			// Because bulk mode is only chosen for the development quality level, the production
			// branch is not taken here, and at most the first 100 entries of lStatements are
			// logged.
			if (importmode.equalsIgnoreCase("bulk")) {
				if (this.getQualitylevel().equalsIgnoreCase("production")) {
					CollectorEngine.systemdb.execute(lStatements);	
				} else {
					collectorlog.info("handle...["+this.getName()+"] - We are NOT in production mode. Displaying first 100 statements.");
					for (int i = 0; (i < 100 && i < lStatements.size()); i++) {
						collectorlog.info("handle...["+this.getName()+"] - Statement: "+lStatements.get(i));
					}
				}
			}
			
			// Sets both the fields and the locals, and the locals are passed to the statistic call
			// below.
			this.result = result = RESULT_SUCCESS;
			this.resultcode = resultcode = RESULTCODE_SUCCESS;
			
			// Each counter is a separate database write, and the Boolean results are not checked.
			setLastCountTotal(this.lastcounttotal);
			setLastCountAdd(this.lastcountadd);
			setLastCountModify(this.lastcountmodify);
			setLastCountDelete(this.lastcountdelete);

			//Store statistic
			storeNodeCollectionStatisticEvent(dStartdate,collector,this.getId(), result, resultcode, this.lastcounttotal.toString(), this.lastcountadd.toString(), this.lastcountmodify.toString(), this.lastcountdelete.toString(),collectorlog);
	    }
	    catch(Exception e) {
	    	// Rethrows unchanged. The finally block closes the Scanner, which also closes the
	    	// stream it reads, and closing the FileInputStream again has no further effect.
	    	throw e;
	    }
    	finally {
    		if (sc != null) {
    			sc.close();
    		}
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}

			// Reached only when no exception occurred, so it writes success and SUCCESS back to
			// the database.
			setResult(this.result);
			setResultcode(this.resultcode);
			
			return this.result;
	}
	
	/**
	 * Split a data line into its fields and map and convert them to node properties
	 * 
	 * @param line
	 * @param mapping
	 * @param converting
	 * @param counter
	 * @param engine
	 * @return map of node properties
	 */
	private Map<String, Object> mapAndConvertNode(String line, HashMap<String, String> mapping, HashMap<String, String> converting, Integer counter, ScriptEngine engine) {	
		// Fields look like "key:value" in double quotes, separated by ";". For "id:7";"name:Bob",
		// the separator is found at index 5, so the field is "id:7". Then i becomes 7, no further
		// separator follows, and the last field is read as name:Bob.
		String split = "\";\"";
		Map<String, Object> mNode = new HashMap<>();
		int i=0;				
		int j = line.indexOf(split);
		while (j>=0) {				
			String field = "";
			try {	
			// If substring fails, the positions are logged and field stays empty. The field is
			// then skipped unless the mapping has an empty key.
			field = line.substring(i+1,j);
			}
			catch(Exception e) {
				collectorlog.debug("NodeCollection.mapAndConvertNode()...line: "+line);
				collectorlog.debug("NodeCollection.mapAndConvertNode()...i+1: "+i);
				collectorlog.debug("NodeCollection.mapAndConvertNode()...j-1:"+j);
			}
			// Splitting happens at the first colon only, so "time:12:30" gives the key time and
			// the value 12:30. A field without a colon gives s = -1, the substring fails, key
			// stays empty, and value is the whole field.
			int s = field.indexOf(":");
			String key = "";
			try {
			key = field.substring(0, s);
			}
			catch (Exception e) {
				collectorlog.debug("NodeCollection.mapAndConvertNode()...s: "+s);
				collectorlog.debug("NodeCollection.mapAndConvertNode()...field: "+field);
			}
			String value= field.substring(s+1);
			
			// Keys without an entry in the mapping are dropped.
			if (mapping.containsKey(key)) {
				mapAndConvertKeyValue(mNode, key, value, mapping, converting, engine);	
			}
			
			// Step past the closing quote and the separator to the opening quote of the next field
			i=j+2;
			j = line.indexOf(split,i);
		};
		// The last field drops the final character as its closing quote. Here a missing colon is
		// not caught, so the exception reaches runNodeCollection.
		String lastfield = line.substring(i+1,line.length()-1);
		int s = lastfield.indexOf(":");
		String key = lastfield.substring(0, s);
		String value= lastfield.substring(s+1);
		
		if (mapping.containsKey(key)) {
			mapAndConvertKeyValue(mNode, key, value, mapping, converting, engine);	
		}
		return mNode;
	}
	
	/**
	 * Put a value under its mapped attribute name(s), converting it where configured
	 * 
	 * @param m
	 * @param key
	 * @param value
	 * @param mapping
	 * @param converting
	 * @param engine
	 */
	private void mapAndConvertKeyValue (Map m, String key, String value, HashMap<String, String> mapping, HashMap<String, String> converting, ScriptEngine engine)
	{
		// A mapping value may name several attributes separated by ";". Each one gets the raw
		// value passed through its own converting, so "a;b" can store two differently converted
		// copies.
		String targetattributename = mapping.get(key);			
		
		if (targetattributename.contains(new String(";"))) {				
			String[] Names = targetattributename.split(";");
			
			for (int k = 0; k < Names.length; k++) {
				String returnvalue = value;
				if (!converting.isEmpty() && converting.containsKey(Names[k])) {
					returnvalue = convertValue(Names[k], converting, returnvalue, engine);
				}				
				// Null or empty results are left out of the map, and SET += in sendCypherStatement
				// then keeps whatever the node already had for that property.
				if(returnvalue != null && !returnvalue.equalsIgnoreCase("")) {
					m.put(Names[k], returnvalue);
				}
			}			
		} else {			
			if (!converting.isEmpty() && converting.containsKey(targetattributename)) {
				value = convertValue(targetattributename, converting, value, engine);						
			}			
			if (value != null && !value.equalsIgnoreCase("")) {
				m.put(targetattributename, value);
			}
		}		
	}

	/**
	 * Convert a value with the converting code configured for the attribute
	 * 
	 * @param targetattributename
	 * @param converting
	 * @param value
	 * @param engine
	 * @return converted value
	 */
	private String convertValue(String targetattributename, HashMap<String, String> converting, String value, ScriptEngine engine) {				
		
		// Code starting with "function", in any case, is run as JavaScript. Otherwise it is a
		// comma-separated list of helper method names applied in order, so with "a,b" the value
		// goes through a and then through b. Names are not trimmed, so a space after a comma
		// becomes part of the method name.
		String code = converting.get(targetattributename);

		if (code != null)
		{							
			if (code.toLowerCase().startsWith("function")) 
			{
				value = executeJavascriptCode(value, code, engine);				
				return value;
			} else {				
				// Convert value(s)
				if (code.contains(new String(","))) {				
					String[] codearr = code.split(",");					
					for (int i = 0; i < codearr.length ; i++) {						
						value = executeConvertingCode(value, codearr[i], engine);
					}
					return value;
				} else {				
					value = executeConvertingCode(value, code, engine);				
					return value;
				}
			}
		}		
		return value;
	}

	/**
	 * Execute the converting method named by code on the standard converting helper
	 * @param value
	 * @param code
	 * @param engine
	 * @return converted value, empty on error
	 */
	private String executeConvertingCode(String value, String code, ScriptEngine engine) {
		
		// Removes line breaks and tabs and turns single quotes into spaces before conversion.
		value= value.replace("\r\n", "");
		value= value.replace("\r\t", "");
		value= value.replace("\n", "");
		value= value.replace("\t", "");
		value = value.replaceAll("[\']"," ");
		
		String returnvalue = null;
		String convertinghelperclass = "de.melvinia.gadget.convertinghelper.StandardConvertingHelper";
		
		Class<?> cls = null;
		try {
			// Loads the class by name and creates a new helper instance on every call.
			// getDeclaredMethod only finds a method declared on that class itself that takes a
			// single String.
			cls = Class.forName(convertinghelperclass);
            ConvertingHelper thisconvertinghelper = (ConvertingHelper) cls.getConstructor().newInstance();
	        // look up the converting method named by code
	        Method thisMethod = thisconvertinghelper.getClass().getDeclaredMethod(code,new Class[]{String.class});
	        Object ret=thisMethod.invoke(thisconvertinghelper, new Object[]{value});

	        returnvalue = (String)ret;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			e.printStackTrace();
			// Any reflective failure yields "", which mapAndConvertKeyValue then leaves out of the
			// node map.
			returnvalue= "";;
		}
				
			
		return returnvalue;
	}


	/**
	 * Execute a javascript converting function on the value
	 * @param value
	 * @param code
	 * @param engine
	 * @return converted value, empty on error
	 */
	private String executeJavascriptCode(String value, String code, ScriptEngine engine)
	{
		
		value= value.replace("\r\n", "");
		value= value.replace("\r\t", "");
		value= value.replace("\n", "");
		value= value.replace("\t", "");
		value = value.replaceAll("[\']"," ");
		
		
		String returnvalue = null;

		try {
			// Hand the value over as a variable so it cannot alter the script
			engine.put("convertvalue", value);
			// The configured code is followed by a call on the convertvalue variable, and the
			// evaluation result is taken as a String.
			value = (String) engine.eval(code+"(convertvalue);");
			returnvalue = value;
		} catch (ScriptException se) {
			se.printStackTrace();
			returnvalue= "";
		}
		
		return returnvalue;
	}
	
	/**
	 * Merge a page of nodes into the graph, apply the target matchings and record history and counters
	 * 
	 * @param paramlist
	 * @param hmTargetMatchings
	 * @param collector
	 * @throws GraphException
	 */
	private void sendCypherStatement(List paramlist, HashMap<String, Matching> hmTargetMatchings, Collector collector) throws GraphException {
		
		// All maps of the page travel as a single list parameter, and UNWIND turns them into one
		// row per map.
		Map<String, Object> params = Collections.singletonMap("data", paramlist);

		// The OPTIONAL MATCH runs before MERGE, so preexists is null exactly when MERGE creates
		// the node. apoc.diff.nodes compares the stored node with a virtual node built from the
		// new map. The later code reads its rightOnly and different entries.
		String statement ="UNWIND $data as object OPTIONAL MATCH (preexists:"+node.getLabel()+"{uniqueid:object.uniqueid, collectionid: object.collectionid}) "+
				"MERGE (source:"+node.getLabel()+"{uniqueid:object.uniqueid, collectionid: object.collectionid}) "+
				"WITH object, source, preexists, "+
				"apoc.diff.nodes(source,apoc.create.vNode(['"+node.getLabel()+"'], object)) as delta ";

		if(hmTargetMatchings != null) {			
			int mpcount = 0;
			for (Map.Entry<String, Matching> entry : hmTargetMatchings.entrySet()) {
				mpcount++;
				Matching targetmatching = entry.getValue();
				String key = entry.getKey();
				String rule = targetmatching.getRule();
				String relation = targetmatching.getRelation();
				String targetnodelabel = targetmatching.getTargetnodelabel();

				// %var% in the relation and rule fragments is replaced by per-matching variable
				// names, so the second matching uses targetrelation_2_1 and targetnode_2_1. When
				// no matching relationship exists, relationships of that type to the target label
				// are deleted. The rule target is then looked up and, if found, linked with MERGE.
				// Iteration follows HashMap order.
				String matchingstatement = "OPTIONAL MATCH (source)"+relation.replace("%var%", "targetrelation_"+mpcount+"_1")+rule.replace("%var%", "targetnode_"+mpcount+"_1")+" "+
						"CALL apoc.do.when(targetrelation_"+mpcount+"_1 IS NULL, \"OPTIONAL MATCH (source)"+relation.replace("%var%", "targetrelation_"+mpcount+"_2")+"(:"+targetnodelabel+") DELETE targetrelation_"+mpcount+"_2 WITH source, object "+
						"OPTIONAL MATCH "+rule.replace("%var%", "targetnode_"+mpcount+"_2")+" CALL apoc.do.when( "+
						"targetnode_"+mpcount+"_2 IS NOT NULL, 'MERGE (source1)"+relation.replace("%var%", "")+"(targetnode_"+mpcount+"_2) RETURN 1', 'RETURN 1', {source1:source, targetnode_"+mpcount+"_2:targetnode_"+mpcount+"_2} ) YIELD value RETURN 1 \", 'RETURN 1', {source:source, object:object} ) YIELD value AS ignored"+mpcount+" ";	
						
				statement+=matchingstatement;  
			}				
		}
		
		// Properties are set only after the matching subqueries. DISTINCT collapses repeated rows
		// for the same uniqueid.
		statement += "SET source += object "+
				"RETURN distinct source.uniqueid AS uniqueid, delta, preexists IS NULL AS hasBeenCreated";
		
		collectorlog.info(statement);

		Iterator it = null;
		for (Map.Entry<String,Object> temp : params.entrySet()) {
			  String key = temp.getKey();
			  ArrayList<String> arrlist = new ArrayList<String>();
			  arrlist = (ArrayList) temp.getValue();
			  it = arrlist.iterator();
		}
		
		// Called outside the try, so a database failure propagates as the driver layer throws it.
		// Errors while reading the results are wrapped in a GraphException.
		List<Record> result = CollectorEngine.systemdb.execute(statement, params);

		try 
		{
			Record r = null;
			Iterator<Record> itresult = result.iterator();
			while(itresult.hasNext()) {
				r = itresult.next();
				
				Map<String, Object> delta = (Map<String, Object>) r.get("delta").asObject();
				Boolean hasBeenCreated = (Boolean)r.get("hasBeenCreated").asBoolean();
				// A freshly merged node holds only uniqueid and collectionid, so every other new
				// property appears under rightOnly in the diff.
				if (hasBeenCreated) {
					this.lastcountadd++;
					Set<String> keysetdelta = delta.keySet();
					for (String objectname : keysetdelta) {
						Map<String,Object> object =  (Map<String, Object>)delta.get(objectname);

						// Completely new nodes report their properties under "rightOnly"
						if(objectname.equalsIgnoreCase("rightOnly")) {
							XML xmldata = new XML("data");
							Set<String> keysetobject = object.keySet();
							
							for (String objectobjectname : keysetobject) {
								
								if(this.node.checkSkipHistory("ADD", objectobjectname)) {
									continue;
								}
								// Backslashes are doubled before being placed in the history XML.
								if (object.get(objectobjectname) != null ) xmldata.appendNode(objectobjectname, object.get(objectobjectname).toString().replace("\\", "\\\\"));
							}
							// History is stored only when the collector's history mode is delivers
							// and it has a previous runtime, so a collector's first run records no
							// per-node history.
							if (collector.getHistoryProcessingMode()!= null && collector.getHistoryProcessingMode().equalsIgnoreCase("delivers") && ! collector.getLastruntime().equals("") && !collector.getLastruntime().equals("null")) {
								collector.storeHistoryEvent(this.getId(), "ADD", "NODE", this.node.getName().toUpperCase(), r.get("uniqueid").asString(), "", xmldata.toString());					
							}
						}
					}					
				} else {
					Set<String> keysetdelta = delta.keySet();
					Boolean ismodified = false;
					for (String objectname : keysetdelta) {
						Map<String,Object> object =  (Map<String, Object>)delta.get(objectname);

						// Changed properties of existing nodes are reported under "different"
						if(objectname.equalsIgnoreCase("different")) {
								Set<String> keysetobject = object.keySet();
								XML xmldata = new XML("data");
								XML xmlmodifyattributes = new XML("modifyattributes");

								for (String objectobjectname : keysetobject) {
									
									Map<String,Object> subobject =  (Map<String, Object>)object.get(objectobjectname);
									String left = (String)subobject.get("left");
									String right = (String)subobject.get("right");
									
									// runtimeid changes on every run, so it is excluded here along
									// with skipped properties. Otherwise every node would count as
									// modified.
									if(!left.equals(right) && !objectobjectname.equals("runtimeid") && !this.node.checkSkipHistory("MODIFY", objectobjectname)) {

										ismodified = true;
										XML xmlmodifyattribute = new XML(objectobjectname);
										xmlmodifyattribute.appendNode("oldvalue", left.replace("\\", "\\\\"));
										xmlmodifyattribute.appendNode("newvalue", right.replace("\\", "\\\\"));
										xmlmodifyattributes.appendXML(xmlmodifyattribute);
									}
								}
								if (ismodified) {
									
									xmldata.appendXML(xmlmodifyattributes);
									if (collector.getHistoryProcessingMode()!= null && collector.getHistoryProcessingMode().equalsIgnoreCase("delivers") && !collector.getLastruntime().equals("") && !collector.getLastruntime().equals("null"))
									{
										collector.storeHistoryEvent(this.getId(), "MODIFY", "NODE", this.node.getName().toUpperCase(), r.get("uniqueid").asString(), "", xmldata.toString());
									}
								}
							
						}
					}				
					
					// A node counts once, however many of its properties changed.
					if(ismodified) this.lastcountmodify++;
				}
			}
		}
		catch (Exception e)
		{
			throw new GraphException(e.getLocalizedMessage());			
		}
				
		// Empties the caller's list so runNodeCollection can refill it for the next page.
		paramlist.clear();
	}

	private void sendCypherStatementDelete(List paramlist, Logger collectorlog, Collector collector) throws GraphException {
		Map<String, Object> params = Collections.singletonMap("data", paramlist);
		// The virtual copy is taken before DETACH DELETE so the deleted node's properties,
		// including uniqueid, can still be returned. DETACH also removes the node's relationships.
		String statement = "UNWIND $data as object "+
						   "MATCH (source:"+node.getLabel()+"{uniqueid:object.uniqueid, collectionid: object.collectionid}) "+
						   "with source, apoc.create.vNode(['returnval'], source) as returnval "+
						   "DETACH DELETE source "+
						   "RETURN returnval, returnval.uniqueid AS uniqueid";
		
		List<Record> result =  CollectorEngine.systemdb.execute(statement, params);
		try
		{
			Record r = null;
			Iterator<Record> itresult = result.iterator();
			while(itresult.hasNext()) {
				r = itresult.next();
				XML xmldata = new XML("data");
				String uniqueid = "";
				
				for (String key : r.keys()) {
					Value rsub = r.get(key);
													
					for (String subkey : rsub.keys()) {
						if (subkey.equalsIgnoreCase("uniqueid")) uniqueid = rsub.get(subkey).asString();
						
						if(this.node.checkSkipHistory("DELETE", subkey)) {
							continue;
						}						
						xmldata.appendNode(subkey, rsub.get(subkey).asString().replace("\\", "\\\\"));
					}
				}
				// Uses the same history condition as the import.
				if (collector.getHistoryProcessingMode()!= null && collector.getHistoryProcessingMode().equalsIgnoreCase("delivers") && ! collector.getLastruntime().equals("") && !collector.getLastruntime().equals("null")) {
						collector.storeHistoryEvent(this.getId(), "DELETE", "NODE", this.node.getName().toUpperCase(), uniqueid, "", xmldata.toString());
				}
				// Each returned row counts as one deleted node.
				this.lastcountdelete++;
			}
			
		}
		catch (Exception e)
		{				
			throw new GraphException(e.getLocalizedMessage());			
		}

		paramlist.clear();
	}		
	
	/**
	 * Store statistic
	 * 
	 * @param dDatetime
	 * @param collector
	 * @param collectionid
	 * @param result
	 * @param resultcode
	 * @param total_count
	 * @param add_count
	 * @param modify_count
	 * @param delete_count
	 * @param collectorlog
	 * @return true if the statistic was written to the history database
	 */
	public Boolean storeNodeCollectionStatisticEvent(Date dDatetime,Collector collector, String collectionid, String result, String resultcode, String total_count, String add_count, String modify_count, String delete_count, Logger collectorlog)
	{
		// YYYY-MM-DD HH:MM:SS. 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    // datetime and startdatetime are both the run start. runtime is in milliseconds, so a
	    // start at 10:00:00.000 and an end at 10:02:30.500 give 150500.
	    String datetime = sdf.format(dDatetime);

		long lStartdate = dDatetime.getTime();
		Date dEnddate = new Date();
		long lEnddate = dEnddate.getTime();
	    long lRuntime = lEnddate-lStartdate;
		String startdatetime = sdf.format(dDatetime);
		String enddatetime = sdf.format(dEnddate);
	    String runtime = Long.toString(lRuntime);
		Calendar c = Calendar.getInstance();
		c.setTime(dDatetime);
		// The deletion date is the start plus the collector's maximum number of days; 30 gives a
		// date 30 days after the start. A non-numeric setting throws NumberFormatException.
		c.add(Calendar.DATE, Integer.valueOf(collector.getStatisticMaxnumberofdays()));
		Date dDeletiondatetime = c.getTime();
		String deletiondatetime = sdf.format(dDeletiondatetime);
		String collectorid = collector.getCollectorid();
		
		// collectorid, collectionid, the counts and runtime are inserted without quotes, so they
		// appear as numeric literals in the SQL.
		String SQL = "INSERT INTO collection_statistic (datetime,collectorid,collectionid,result,resultcode,total_count,add_count,modify_count,delete_count,startdatetime,enddatetime,runtime,deletiondatetime) " + 
					 "VALUES ('"+datetime+"',"+collectorid+","+collectionid+",'"+result+"','"+resultcode+"',"+total_count+","+add_count+","+modify_count+","+delete_count+",'"+startdatetime+"','"+enddatetime+"',"+runtime+",'"+deletiondatetime+"')";
	    		
		// Write most events directly to the history database, cache the rest to file
		float fPercentage = 80;
		// True in about 80 percent of calls. In those cases the event goes to the history
		// database, and a non-null result from modifyRecord means true. Otherwise it is cached to
		// file and false is returned, so false means either a cached event or a failed insert.
		Boolean simulate = getRandomBoolean(fPercentage);
		if(simulate) {
			
			DatabaseAction update = new DatabaseAction(CollectorEngine.historydb);
			collector.log.debug("storeStatisticEvent()...sql: "+SQL);

			String success = update.modifyRecord(new Query(SQL));

			if (success != null) {
				return true;
			} else {
				return false;
			}
		} else {
			cacheNodeCollectionStatisticEvent(datetime,collectorid,collectionid,result,resultcode,total_count,add_count,modify_count,delete_count,startdatetime,enddatetime,runtime,deletiondatetime);
			return false;
		}
		
	}	
	
	public static void cacheNodeCollectionStatisticEvent(String datetime, String collectorid,String collectionid,String result,String resultcode,String total_count,String add_count,String modify_count,String delete_count,String startdatetime,String enddatetime,String runtime,String deletiondatetime)
	{
		// One file per current day, named yyyyMMdd_collection.csv. workpath is concatenated
		// directly, so it has to end with a separator, and the statisticcache directory must
		// already exist.
		String statisticfile = CollectorEngine.workpath+"statisticcache"+File.separator+new SimpleDateFormat("yyyyMMdd").format(new Date())+"_collection.csv";
		
		File fStatistics = null;
		FileWriter fwStatistics = null;
		
		try
		{
			fStatistics = new File(statisticfile);
			
			// An existing file is appended to. A new file first receives the header line.
			if (fStatistics.exists()) 
			{
				fwStatistics = new FileWriter (statisticfile,true);
			}
			else 
			{
			  fwStatistics = new FileWriter (statisticfile,false);
			  writeNodeCollectionStatisticFirstline(fwStatistics);
			}
			
			String linebreak = System.getProperty("line.separator");
			
			// The column order must match the header in writeNodeCollectionStatisticFirstline.
			String string = datetime+";"+collectorid+";"+collectionid+";"+result+";"+resultcode+";"+total_count+";"+add_count+";"+modify_count+";"+delete_count+";"+startdatetime+";"+enddatetime+";"+runtime+";"+deletiondatetime+linebreak;
			
			fwStatistics.write(string);						
		}
		catch(IOException e)
		{
			// Write failures are only printed, so the event is lost.
			e.printStackTrace();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
		 if(fwStatistics != null)
			try
			{
				fwStatistics.close();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void writeNodeCollectionStatisticFirstline(FileWriter fwStatistic) throws Exception
	{
		String linebreak = System.getProperty("line.separator");
		
		String string 		= "datetime;collectorid;collectionid;result;resultcode;total_count;add_count;modify_count;delete_count;startdatetime;enddatetime;runtime;deletiondatetime"+linebreak;
		
		try
		{
			fwStatistic.write(string);			
		}
		catch(IOException e)
		{
			// The IOException is replaced by a coded Exception. cacheNodeCollectionStatisticEvent
			// catches it and prints it.
			throw new Exception("ERROR_UNABLETOWRITECOLLECTORSTATISTIC");
		}
	}
	
	
	  static boolean getRandomBoolean(float probability) {
	        // Math.random() is in [0, 1), so randomValue lies in [0, 100). A probability of 80
	        // gives true about 80 percent of the time, and 100 or more always gives true.
	        double randomValue = Math.random() * 100;

	        return (randomValue <= probability);
	    }


}
