/*
 * Runs one relation collection: it loads the collection's configuration from the system graph,
 * reads a data file of quoted key:value lines, and merges one relationship per line between nodes
 * found by the source and target matchings. The constructor loads and parses the collection node,
 * then runRelationCollection drives the run. Each line passes through mapAndConvertNode, which
 * maps and converts fields, and is sent to the graph in pages by sendCypherStatement. In
 * "delivers" mode, relations not stamped with the current runtime id are then deleted through
 * sendCypherStatementDelete. Counters and results are written back to the collection node, and a
 * statistic row goes to the history database or to a daily CSV cache.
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

/**
 * One instance belongs to one RelationCollection node; the relationship setters below write
 * straight through to that node, so the object and the graph stay in step.
 */
public class RelationCollection {
	
	/**
	 * Class-wide logger for configuration and statistic messages; the per-run messages go to
	 * collectorlog instead.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME); //Logger
    /**
     * Static and shared by all instances; runRelationCollection assigns it from the collector, and
     * getTargetMatching, the parsers and the Cypher senders log through it, so they depend on that
     * assignment having happened.
     */
    private static Logger collectorlog = null;
    
    /**
     * The relationcollection element returned by getData; init reads every configuration field
     * from it.
     */
    private XML xml = null;
    
    // Statuses
    final static String STATUS_DISABLED = "disabled";
	final static String STATUS_ENABLED = "enabled";
	// Results
	final static String RESULT_SUCCESS = "success";
	final static String RESULT_ERROR = "error";
	// Resultcodes
	final static String RESULTCODE_SUCCESS = "SUCCESS";
	final static String RESULTCODE_ERROR_GENERAL = "ERROR_GENERAL";
	final static String RESULTCODE_ERROR_GETMATCHINGS = "ERROR_GET_MATCHINGS";
	final static String RESULTCODE_ERROR_OPENDATAFILE = "ERROR_OPEN_DATAFILE";
	final static String RESULTCODE_ERROR_UPDATEGRAPH = "ERROR_UPDATE_GRAPH";
	
	/**
	 * runRelationCollection checks only for "delivers"; any other value, "none" and "complements"
	 * included, skips the removal of stale relations.
	 */
	final static String RELATION_PROCESSINGMODE_NONE		= "none"; // Gadget does not delete any relations
	final static String RELATION_PROCESSINGMODE_DELIVERS	= "delivers"; // Relations not delivered in a run get deleted
	final static String RELATION_PROCESSINGMODE_COMPLEMENTS	= "complements";
    
    private String relationcollectionid = null;
    private String name = null;
    private String description = null;
    private String shortname = null;
    private String status = null;
    /**
     * Holds the type name of the relationship between the collection node and its Relation node,
     * not a node property (see getData and updateProcessingmode).
     */
    private String processingmode = null;
    private String qualitylevel = null;
    private String parameters = null;
    private String whitelistrules = null;
	private String blacklistrules = null;
	private String skipproperties = null;
	
	/**
	 * Built in init from relatedrelationid; it supplies the labels, the direction, the property
	 * keys, the mappings and the convertings used during a run.
	 */
	private Relation relation = null;
	
	/**
	 * Local mirror of the result properties; the setters also persist them via updateField.
	 */
	private String result = null;
	private String resultcode = null;
	
	/**
	 * Per-run counters. Only lastcounttotal is reset to 0 when a run starts; the add, modify and
	 * delete counters keep counting across runs made on the same instance.
	 */
	Integer lastcounttotal = 0;
	Integer lastcountadd = 0;
	Integer lastcountmodify = 0;
	Integer lastcountdelete = 0;
    
    public XML getXML() {
    	return this.xml;
    }
    
    public String getId() {
    	return this.relationcollectionid;
    }
    
    public String getName() {
    	return this.name;
    }
    
    public String getDescription() {
    	return this.description;
    }
    
    public String getShortname() {
    	return this.shortname;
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
		return this.result;
	}
	
	public String getResultcode() {
		return this.resultcode;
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
     * Each setter updates the field first and then persists it; the Boolean is false only when the
     * graph call throws GraphException, in which case the in-memory value and the graph value
     * differ.
     */
    public Boolean setName(String name) {
    	this.name = name;
    	return this.updateField("name",this.name);
    } 
    
    public Boolean setStatus(String status) {
    	this.status = status;
    	return this.updateField("status",this.status);
    } 
    
    /**
     * Persisting the processing mode retypes the relationship, because getData reads the mode back
     * as TYPE(relation).
     */
    public Boolean setProcessingMode(String processingmode) {
    	this.processingmode = processingmode;
    	return this.updateProcessingmode(this.processingmode);
    }
    
    /**
     * Creates a relationship of type value from the collection to each Relation node it points to
     * and deletes the old one. value becomes a Cypher relationship type, so it must be a valid
     * type identifier. Returns false on GraphException.
     */
    private Boolean updateProcessingmode(String value) {
    	
    	Boolean success = true;
    	
    	String statement = "MATCH (n:RelationCollection{relationcollectionid: '" + this.relationcollectionid + "'})-[old]->(nd:Relation)"
		+ " create (n)-[:" + value + "]->(nd)"
		+ " delete old";
		
		try {
			CollectorEngine.systemdb.getXML(statement,"relationcollections","relationcollection");
		} catch (GraphException e) {
			success = false;
		}
		
		return success;
    }
    
    public Boolean setResult(String result) {
		this.result = result;
		return this.updateField("result",this.result);
	}
	
	public Boolean setResultcode(String resultcode) {
		this.resultcode = resultcode;
		return this.updateField("resultcode",this.resultcode);
	}
	
	/**
	 * updateField quotes every value, so the counters are stored as string properties, for example
	 * '1500' and not 1500.
	 */
	public Boolean setLastCountTotal(Integer lastcounttotal) {
		this.lastcounttotal = lastcounttotal;
		return this.updateField("lastcounttotal",String.valueOf(this.lastcounttotal));
	}
	public Boolean setLastCountAdd(Integer lastcountadd) {
		this.lastcountadd = lastcountadd;
		return this.updateField("lastcountadd",String.valueOf(this.lastcountadd));
	}
	
	public Boolean setLastCountModify(Integer lastcountmodify) {
		this.lastcountmodify = lastcountmodify;
		return this.updateField("lastcountmodify",String.valueOf(this.lastcountmodify));
	}
	
	public Boolean setLastCountDelete(Integer lastcountdelete) {
		this.lastcountdelete = lastcountdelete;
		return this.updateField("lastcountdelete",String.valueOf(this.lastcountdelete));
	}
	
	public Boolean setParameters(String parameters) {
		this.parameters = parameters;
		return this.updateField("parameters",this.parameters);
	}
	
	public Boolean setDescription(String description) {
		this.description = description;
		return this.updateField("description",this.description);
	}
    
    
    /**
     * getData must run before init, because init reads only from this.xml; either one throws, so
     * no half-loaded instance is returned.
     */
    public RelationCollection(String relationcollectionid) throws Exception {
    	
    	this.relationcollectionid = relationcollectionid;	
    	this.xml = this.getData();
    	
    	this.init();
    	
    }
    
    private XML getData() throws Exception {
    	
    	// The undirected -[relation]- pattern returns one row per Relation neighbour, and
    	// TYPE(relation) provides the processing mode.
    	String statement = "MATCH (col:RelationCollection {relationcollectionid: '" + this.relationcollectionid + "'})"
    			+ " -[relation]-(n:Relation)"
    			+ " RETURN col.name as name, col.description as description, col.shortname as shortname, col.status as status, col.loglevel as loglevel, col.qualitylevel as qualitylevel"
    			+ ", TYPE(relation) as processingmode"
    			+ ", col.whitelistrules as whitelistrules, col.blacklistrules as blacklistrules, col.skipproperties as skipproperties, col.parameters as parameters"
    			+ ", n.relationid as relatedrelationid;";
    	
    	log.debug("getData()...statement: " + statement);
    	
    	XML xmlData = null;
    	
    	
		// A GraphException is only logged; xmlData stays null and the check below reports it as
		// ERROR_NO_RELATIONCOLLECTION, the same as an unknown id.
		try {
			xmlData =  CollectorEngine.systemdb.getXML(statement,"relationcollections","relationcollection");
		} catch (GraphException e) {
			log.error("RelationCollection.getData()...[ERROR]: ",e);
		}
		
		if(xmlData == null || !xmlData.hasNodes()) {
			throw new Exception("ERROR_NO_RELATIONCOLLECTION");
		} else {
			// Only the element findNode returns is kept, so when several rows come back, the other
			// rows are not used.
			return xmlData.findNode("relationcollection");
		}
    	
    }
    
    private void init() throws Exception {
    	
    	
    	// Name of Relation Collection
		this.name = this.xml.getValue("name");
		// ShortName of Relation Collection
		this.shortname = this.xml.getValue("shortname");
		// Status of Relation Collection
		this.status = this.xml.getValue("status");
		// Quality Level of Relation Collection
		this.qualitylevel = this.xml.getValue("qualitylevel");
		
		// Taken from the relationship type returned by getData, for example "delivers".
		this.processingmode = this.xml.getValue("processingmode");
		
		// Whitelist Rules of Relation Collection
		this.whitelistrules = this.xml.getValue("whitelistrules");
		// Blacklist Rules of Relation Collection
		this.blacklistrules = this.xml.getValue("blacklistrules");		
		// SkipProperties of Relation Collection
		this.skipproperties = this.xml.getValue("skipproperties");
		// Parameters of Relation Collection
		this.parameters = this.xml.getValue("parameters");
		
		// The Relation constructor receives the id from the loaded row; the mappings and property
		// keys used later all come from this object.
		String relatedrelationid = this.xml.getValue("relatedrelationid");
		this.relation = new Relation(relatedrelationid);
    	
    }
    
    /**
     * Writes one property on the collection node as a quoted string; returns false on
     * GraphException and true otherwise, even if no node matched.
     */
    private Boolean updateField(String field, String value) {
		
		Boolean success = true;
		
		String statement = "MATCH (n:RelationCollection{relationcollectionid: '" + this.relationcollectionid + "'})";
		
    	// Only the value passes through Connector.escape; field is inserted as given, so callers
    	// pass fixed property names.
    	statement = statement + "SET n."+field+" = '"+Connector.escape(value)+"'";
		
		try {
			CollectorEngine.systemdb.getXML(statement,"relationcollections","relationcollection");
		} catch (GraphException e) {
			success = false;
		}
		
		return success;
		
	}
    
    /**
     * Reads the Matching linked to this collection by MATCHES_SOURCE. When several are linked, the
     * loop overwrites, so the last row wins; with none, or on GraphException (logged), the result
     * is null.
     */
    public Matching getSourceMatching() throws Exception {
    	
    	Matching matching = null;
    	
    	// Matching
    	String statement = "MATCH (co:RelationCollection {relationcollectionid: '" + this.relationcollectionid + "'})"
				+ "<-[:MATCHES_SOURCE]-(mt:Matching)"
				+" RETURN mt.matchingid AS matchingid,mt.rule AS rule,mt.targetnodelabel AS targetnodelabel,"
				+" mt.uniquepropertyname AS uniquepropertyname,mt.relation as relation,mt.relationlabel as relationlabel,"
				+"mt.relationdirection as relationdirection;";
    	
    	log.debug("RelationCollection.getSourceMatching()...statement: " + statement);
    	
    	XML xmlData = null;
    	
    	
		try {
			xmlData =  CollectorEngine.systemdb.getXML(statement, "matchings", "matching");
						
			// Only rule, targetnodelabel, uniquepropertyname and relation are passed on; getRule()
			// is later placed directly after MATCH in the merge statement.
			if(xmlData != null && xmlData.hasNodes()) {

				Iterator<Element> iMatchings = xmlData.getChildren();
		
				while(iMatchings.hasNext()) {
					
					XML xmlMatching = new XML(iMatchings.next());
					
	    			String rule = xmlMatching.getValue("rule");
	    			String targetnodelabel = xmlMatching.getValue("targetnodelabel");
	    			String uniquepropertyname = xmlMatching.getValue("uniquepropertyname");
	    			String relation = xmlMatching.getValue("relation");
					
					matching = new Matching(rule,relation,targetnodelabel,uniquepropertyname);
				}
				
			}
			
		} catch (GraphException e) {
			// Swallowed here, so callers see null rather than an exception.
			log.error("RelationCollection.getSourceMatching()...[ERROR] - Reading matching.",e);
		}
    	
    	return matching;
    	
    }
    
    /**
     * Same as getSourceMatching but follows MATCHES_TARGET; its error path logs through
     * collectorlog, which runRelationCollection assigns.
     */
    public Matching getTargetMatching() throws Exception {
    	
    	Matching matching = null;
    	
    	// Matching
    	String statement = "MATCH (co:RelationCollection {relationcollectionid: '" + this.relationcollectionid + "'})"
				+ "<-[:MATCHES_TARGET]-(mt:Matching)"
				+" RETURN mt.matchingid AS matchingid,mt.rule AS rule,mt.targetnodelabel AS targetnodelabel,"
				+" mt.uniquepropertyname AS uniquepropertyname,mt.relation as relation,mt.relationlabel as relationlabel,"
				+"mt.relationdirection as relationdirection;";
    	
    	log.debug("RelationCollection.getTargetMatching()...statement: " + statement);
    	
    	XML xmlData = null;
    	
		try {
			xmlData =  CollectorEngine.systemdb.getXML(statement, "matchings", "matching");
						
			if(xmlData != null && xmlData.hasNodes()) {

				Iterator<Element> iMatchings = xmlData.getChildren();
		
				while(iMatchings.hasNext()) {
					
					XML xmlMatching = new XML(iMatchings.next());
					
	    			String rule = xmlMatching.getValue("rule");
	    			String targetnodelabel = xmlMatching.getValue("targetnodelabel");
	    			String uniquepropertyname = xmlMatching.getValue("uniquepropertyname");
	    			String relation = xmlMatching.getValue("relation");
	    			String relationlabel = xmlMatching.getValue("relationlabel");
	    			String relationdirection = xmlMatching.getValue("relationdirection");
					
					matching = new Matching(rule,relation,targetnodelabel,uniquepropertyname);
				}
				
			}
			
		} catch (GraphException e) {
			collectorlog.error("RelationCollection.getTargetMatching()...[ERROR] - Reading matching.",e);
		}
    	
    	return matching;
    	
    }
    
    /**
     * Returns "success" or throws an exception whose message is one of the RESULTCODE_ERROR_*
     * codes; an exception from the statistic or counter setters propagates unchanged. Phases: load
     * matchings and mappings, open the data file, merge lines page by page, optionally delete
     * stale relations, then persist counters and statistics.
     */
    public String runRelationCollection(Collector collector) throws Exception {
    	
    	// Assigned before any step that logs through collectorlog.
    	this.collectorlog = collector.prepareLogger();
    	
    	// Cleared in the graph first; the final values are written only after a successful run, so
    	// a failed run leaves both as "".
    	this.setResult("");
		this.setResultcode("");
    	
    	FileInputStream inputStream = null;
    	Scanner sc = null;
    	
    	String result = "";
		String resultcode = "";
    	
        try {

            List<String> lStatements = new ArrayList<String>();
			String importmode = "standard";
             
             // Quality level "development" switches to bulk mode; getQualitylevel() must not be
             // null here.
             if (getQualitylevel().equalsIgnoreCase("development")) {
 				importmode = "bulk";
 			}
             
             Date dStartdate = new Date();
             
             Matching sourcematching = null;
             Matching targetmatching = null;
             
             HashMap<String, String> mapping = null;
             HashMap<String, String> converting = null;
             
             // Daten holen aus System
             try {
            	 // Any failure while loading matchings, mappings or convertings is reported only
            	 // as ERROR_GET_MATCHINGS; the original exception is dropped.
            	 sourcematching = this.getSourceMatching();
            	 targetmatching = this.getTargetMatching();
            	 mapping = relation.getMappings();
            	 converting = relation.getConvertings();
            	 
             } catch(Exception e1) {
            	 throw new Exception(RESULTCODE_ERROR_GETMATCHINGS);
             }
             
             try {
            	 // The data file path comes from the collector and is read as UTF-8; a missing
            	 // file gives ERROR_OPEN_DATAFILE.
            	 inputStream = new FileInputStream(collector.datafilename);
            	 if (inputStream != null) {
            		 sc = new Scanner(inputStream, "UTF-8");
            	 }
             } catch(Exception e1) {
            	 throw new Exception(RESULTCODE_ERROR_OPENDATAFILE);
             }
           
             // Reset before reading, so the total counts only this run's lines.
             this.lastcounttotal = 0;
              
             // Lines per Cypher call; the delete phase uses the same batch size as a literal 1000.
             final Integer pagesize = 1000;
             
             int entrypointer = 0;
             int globalentrypointer = 0;
             
             // One engine for the whole run; executeConvertingCode uses it only when a converting
             // name is not a method of the helper class.
             ScriptEngineManager manager = new ScriptEngineManager();
             ScriptEngine engine = manager.getEngineByName("javascript");
             
             // One list reused for every page; sendCypherStatement clears it after a successful
             // send, so a page is never sent twice.
             List paramlist = new ArrayList();
             
             // Process Lines
             try {
            	 while (sc != null && sc.hasNextLine()) {
                     String line = sc.nextLine();
                     
                 	// Empty and one-character lines are skipped and counted nowhere.
                 	if (line.equalsIgnoreCase("") || line.length() < 2) {
 						// ignore line - keep going
 						continue;
 					}
                 	
 					entrypointer = entrypointer + 1; // Local Entrypointer
 					globalentrypointer = globalentrypointer +1; // Global Entrypointer
 					
 					// Counted before mapping, so lines later dropped for a missing id still count
 					// toward the handled total.
 					this.lastcounttotal++; // Count of handled lines
 					
 					// Only the first non-skipped line loses everything before its first quote; a
 					// first line without any quote makes substring(-1) throw, which ends the run
 					// as ERROR_UPDATE_GRAPH.
 					if (globalentrypointer == 1) {
 						// entferne alles vor dem ersten Anführungszeichen
 						int s = line.indexOf("\"");
 						line = line.substring(s);
 					}
 					
 					// Returns null when the line yields no sourceuniqueid or no targetuniqueid;
 					// such lines are left out of the page.
 					Map<String, Object> mapnew = this.mapAndConvertNode(line,mapping,converting,globalentrypointer,engine,collector.collectorruntimeid, this.getId());
 					
 					if (mapnew != null) {
 						paramlist.add(mapnew);
 					}
 					
 					// entrypointer counts lines read, not maps kept: if 1000 lines are read and 30
 					// lack an id, this page sends 970 maps.
 					if (entrypointer == pagesize) {
 						
 						 collectorlog.debug("RelationCollection.runRelationCollection()...Nodes handled: " + globalentrypointer);
 						 
 						this.sendCypherStatement(paramlist,relation,targetmatching,sourcematching,collector);
 						 
 						entrypointer = 0;
 					}
 					
             	}
            	 
            	// Restliche Daten eintragen
				if (entrypointer > 0) { 						
						collectorlog.debug("RelationCollection.runRelationCollection()...Nodes handled: " + globalentrypointer);
						
						entrypointer = 0; 
						
						// Sends the last partial page, for example 2500 valid lines give pages of
						// 1000, 1000 and 500.
						this.sendCypherStatement(paramlist,relation,targetmatching,sourcematching,collector);
				}
				
				
             } catch (Exception e) {
            	 // Covers the RuntimeException that sendCypherStatement wraps around graph errors,
            	 // so every page failure maps to ERROR_UPDATE_GRAPH and stops the run; pages
            	 // already sent stay in the graph.
            	 throw new Exception(RESULTCODE_ERROR_UPDATEGRAPH);
             }
             
             // Delete non-handled Relations -> only if processingmode == delivers
             if (this.processingmode.equalsIgnoreCase(RELATION_PROCESSINGMODE_DELIVERS)) {
            	 
            	 // Collects {collectionid, sourceuniqueid, targetuniqueid} maps for relations of
            	 // this collection that carry an older runtimeid, meaning this run's data did not
            	 // confirm them.
            	 List paramlistdelete = new ArrayList();
            	 
            	 String statement = "";
            	 
            	 // "reverse" relations run from target to source, so the pattern is flipped; here
            	 // the endpoint labels are left out, while the other branch matches with them.
            	 if (relation.getDirection() != null && relation.getDirection().equalsIgnoreCase("reverse")) {
            		 statement = "MATCH (target)-[relation:" + relation.getLabel() + "{collectionid: \""+ this.getId() +"\"}]->(source) "; 
            	 } else {
            		 statement = "MATCH (source:" + relation.getSourceLabel() + ")-[relation:" + relation.getLabel() + "{collectionid: \""+ this.getId() +"\"}]->(target:" + relation.getTargetLabel() + ") ";
            	 }
            	
            	// Relations created or confirmed in this run carry the current runtimeid (set by
            	// sendCypherStatement), so only the others are selected.
            	statement = statement + "WHERE relation.runtimeid <> '" + collector.collectorruntimeid + "'"
            			+ " RETURN source.uniqueid as sourceuniqueid, target.uniqueid as targetuniqueid";
            	 
            	 try {
					List<Record> resultids = CollectorEngine.systemdb.execute(statement);
					 
					 int entrypointerdelete = 0;
					 
					 Object sourceuniqueid = null;
					 Object targetuniqueid = null;
					 
					 // globalentrypointer keeps counting here, so the log line shows lines plus
					 // delete candidates, not lines alone.
					 for(Record r : resultids) {
						 
						 globalentrypointer = globalentrypointer + 1;
						 entrypointerdelete = entrypointerdelete + 1;
						 
						 sourceuniqueid = r.get("sourceuniqueid").asObject();
						 targetuniqueid = r.get("targetuniqueid").asObject();
						 
						 Map<String, Object> mapnew = new HashMap<String, Object>();
							mapnew.put("collectionid", this.getId());
							mapnew.put("sourceuniqueid", sourceuniqueid);
							mapnew.put("targetuniqueid", targetuniqueid);
						 
						 paramlistdelete.add(mapnew);
						 
						 // Flushes every 1000 candidates; sendCypherStatementDelete clears
						 // paramlistdelete, so the next batch starts empty.
						 if (entrypointerdelete == 1000) {
							 
							 collectorlog.info("sourceuniqueid: "+sourceuniqueid);
		 					 collectorlog.info("targetuniqueid: "+targetuniqueid);
	                		 
	                		 collectorlog.info("nodes verarbeitet: "+globalentrypointer);
	                		 collectorlog.info("paramsize: "+paramlistdelete.size());
	                		 
	                		 this.sendCypherStatementDelete(paramlistdelete,relation,collector.collectorruntimeid,collector);
	                		 
	                		 entrypointerdelete = 0;
						 }
						 
					 }
					 
					 // Sends the remaining fewer-than-1000 candidates; if there are none, no
					 // delete call is made.
					 if (entrypointerdelete > 0) { 						
							collectorlog.debug("RelationCollection.runRelationCollection()...Nodes handled: " + globalentrypointer);
							
							entrypointer = 0; 
							
							this.sendCypherStatementDelete(paramlistdelete,relation,collector.collectorruntimeid,collector);
					}
					 
				} catch (Exception e) {
					collectorlog.info("RelationCollection.runRelationCollection() [ERROR]: " + e);
					throw new Exception(RESULTCODE_ERROR_UPDATEGRAPH);
				}
    			 
             }

             // getShortname() must not be null, or toUpperCase throws after the graph work is
             // already done.
             collectorlog.info("handle...["+this.getName()+"] - Handled "+this.getShortname().toUpperCase()+" Relations: " + this.lastcounttotal);	
     		
     		collectorlog.info("handle...["+this.getName()+"] - Added "+this.getShortname().toUpperCase()+" Relations: " + this.lastcountadd);	
    		
    		collectorlog.info("handle...["+this.getName()+"] - Modified "+this.getShortname().toUpperCase()+" Relations: " + this.lastcountmodify);
    		
    		collectorlog.info("handle...["+this.getName()+"] - Deleted "+this.getShortname().toUpperCase()+" Relations: " + this.lastcountdelete);
    		
    		if (importmode.equalsIgnoreCase("bulk")) {
    			
    			if (getQualitylevel().equalsIgnoreCase("production")) {
    				
    				CollectorEngine.systemdb.execute(lStatements);
    				
    			} else {
    				
    				collectorlog.info("handle...["+this.getName()+"] - We are NOT in production mode. Displaying first 100 statements.");
    				
    				for(int i = 0; i < 100 && i < lStatements.size(); i++) {
    					
    					collectorlog.info("handle...["+this.getName()+"] - Statement: "+lStatements.get(i));
    					
    				}
    			}
    		}
    		 
            // Set only after every graph phase has succeeded.
            result = this.RESULT_SUCCESS;
        	resultcode = this.RESULTCODE_SUCCESS;
        	
        	// Persists the final counters to the collection node; these calls report failure
        	// through their Boolean, which is not checked here.
        	this.setLastCountTotal(this.lastcounttotal);
			this.setLastCountAdd(this.lastcountadd);
			this.setLastCountModify(this.lastcountmodify);
			this.setLastCountDelete(this.lastcountdelete);
			
			// The start time from the beginning of the run is passed, so the statistic runtime
			// covers the whole run.
			this.storeRelationCollectionStatisticEvent(dStartdate,collector,this.getId(),result,resultcode,
    				this.lastcounttotal.toString(),lastcountadd.toString(),lastcountmodify.toString(),lastcountdelete.toString());
            
		} catch (Exception e) {
			// Rethrown unchanged, so the caller gets the RESULTCODE_* message; the finally block
			// still closes the scanner and the stream.
			throw e;
		} finally {
			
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
        
        // Only reached after success, where result is "success" and resultcode is "SUCCESS".
        this.setResult(result);
        this.setResultcode(resultcode);
      
        return result;
    
    }
    
    /**
     * Turns one data line into {sourceuniqueid, targetuniqueid, relprops:{...}} for the UNWIND in
     * sendCypherStatement, or null when either id is missing. The ids are checked first, so
     * properties are gathered only for lines that can produce a relationship.
     */
    private Map<String,Object> mapAndConvertNode(String line, HashMap<String,String> mapping,HashMap<String,String> converting,
    		Integer counter,ScriptEngine engine,String runtimeid, String collectionid) {
    	
    	// Fields look like "key:value" and are joined by quote-semicolon-quote, so a line reads
    	// "a:1";"b:2".
    	String split = "\";\"";
    	
    	Map<String, Object> mNode = new HashMap<String, Object>();
    	Map<String, Object> mSubNode = new HashMap<String, Object>();
    	
    	int i = 0;										
    	int j = line.indexOf(split);	
    	
    	String field = "";
		String key = "";
		String value = "";
		
		// Prüfe, ob sourceuniqueid und targetuniqueid gefüllt sind, sonst stoppe die Verarbeitung
		boolean hastargetandsourceuniqueid = this.checkForSourceAndTargetUniqueids(mNode, mSubNode,line,mapping,converting,engine);
		
		// The line is parsed a second time below; converting code therefore runs once in the check
		// and once again in the mapping.
		if (hastargetandsourceuniqueid) {
			
			// Mache das eigentliche Mapping...und das Converting
			// Durchlaufe die Datenzeile, welche Key-Value Paare nutzt
			while (j >= 0) {
				
				// Worked example for "a:1";"b:2": j=4, so the field is substring(1,4)="a:1"; next
				// i=6 and j=-1, which ends the loop and leaves "b:2" for the last-field step.
				try {
					field = line.substring(i+1,j);
				} catch (Exception e) {
					collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] line: " + line);
					collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] i+1: " + i);
					collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] j-1:" + j);
				}
				
				// find at first ":" and then split to key-value
				int s = field.indexOf(":");
				
				key = "";
				try {
					// Split at the first colon only, so "time:12:30" gives key "time" and value
					// "12:30"; a field without a colon logs an error and keeps the previous
					// field's key.
					key = field.substring(0,s);
				} catch (Exception e) {
					collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] s: " + s);
					collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] field: " + field);
				}
				
				// den rest bis zum ende als value einlesen
				value = field.substring(s+1);
				
				// mappe die Daten zu attributes und falls notwendig auf Objekte
				if(mapping.containsKey(key)) {
					
					// Keys absent from the mapping are ignored.
					this.mapAndConvertKeyValue(mNode, mSubNode, key, value, mapping, converting, engine);
					
				}
				
				// Set i as start index							
				i = j+2;
				// j+2 points at the opening quote of the next field, which the substring start i+1
				// then skips.
				j = line.indexOf(split,i);				
			}
			
			// Letzten String bearbeiten, da dieser keine abschliessenden Spacer hat
			String lastfield = line.substring(i+1,line.length()-1);
			// The last field has no trailing separator; substring(i+1, length-1) drops its
			// surrounding quotes. Here a missing colon throws rather than being logged.
			int s = lastfield.indexOf(":");							
			
			key = lastfield.substring(0,s);
			value = lastfield.substring(s+1);
			
			// mappe die Daten zu attributes und falls notwendig auf Objekte
			if(mapping.containsKey(key)) {
				
				this.mapAndConvertKeyValue(mNode, mSubNode, key, value, mapping, converting, engine);
				
			}
			
			// Setze die beiden pflicht Eigenschaften, welche wir auch bei den Relation Collections benötigen...
			mSubNode.put("runtimeid", runtimeid);
			// Written after mapping, so these two always override any mapped property of the same
			// name.
			mSubNode.put("collectionid", collectionid);
			
			// Sub-Node der Relation hinzufügen
			mNode.put("relprops", mSubNode);
			
			// Relation properties are nested under relprops so the Cypher can pass them as one map
			// to apoc.merge.relationship.
			return mNode;
		}
    	
    	return null;
    	
    }
    
    /**
     * Places one mapped field: sourceuniqueid and targetuniqueid go into mNode, everything else
     * into mSubNode as a relationship property.
     */
    private void mapAndConvertKeyValue(Map<String, Object> mNode, Map<String, Object> mSubNode,String key, String value, HashMap<String,String>mapping,HashMap<String,String>converting,ScriptEngine engine) {
    	
    	String targetattributename = mapping.get(key);
		
		// A mapping value containing ";" fans one input field out to several targets; element 0 is
		// skipped, so "x;sourceuniqueid;label" writes to sourceuniqueid and to label.
		if (targetattributename.contains(";")) {
			String[] names = targetattributename.split(";");
			for(int k = 1; k < names.length;k++) {
				
				if (!converting.isEmpty() && converting.containsKey(names[k])) {
					// value is reassigned, so conversions chain: the second target receives the
					// value already converted for the first.
					value = this.convertValue(names[k],converting,value,engine);
				}
				
				// Compared without regard to case, but stored under the name as written in the
				// mapping.
				if (names[k].equalsIgnoreCase("targetuniqueid") 
						|| names[k].equalsIgnoreCase("sourceuniqueid")) {
					mNode.put(names[k], value);
				} else {
					mSubNode.put(names[k], value);	
				}
			}
		} else {
			
			if (!converting.isEmpty() && converting.containsKey(targetattributename)) {
				value = this.convertValue(targetattributename,converting,value,engine);
			}
			
			if (targetattributename.equalsIgnoreCase("targetuniqueid")
					|| targetattributename.equalsIgnoreCase("sourceuniqueid")) {
				mNode.put(targetattributename, value);
			} else {
				mSubNode.put(targetattributename, value);
			}
		}
    	
    }
    
    /**
     * Reruns the same parse and conversions as mapAndConvertNode, only to find the two ids; it
     * writes nothing into mNode or mSubNode. Returns true only if both ids are non-empty after
     * conversion.
     */
    private boolean checkForSourceAndTargetUniqueids(Map<String, Object> mNode, Map<String, Object>mSubNode,String line, HashMap<String,String>mapping,HashMap<String,String>converting,ScriptEngine engine) {
    	
    	String split = "\";\"";
    	
    	int i = 0;										
    	int j = line.indexOf(split);	
    	
    	String field = "";
		String key = "";
		String value = "";
		
		String targetattributename = "";
		
		String targetuniqueid = "";
		String sourceuniqueid = "";
		
		// Durchlaufe die Datenzeile, welche Key-Value Paare nutzt
		while (j >= 0) {
			
			try {
				field = line.substring(i+1,j);
			} catch (Exception e) {
				collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] line: " + line);
				collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] i+1: " + i);
				collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] j-1:" + j);
			}
			
			// find at first ":" and then split to key-value
			int s = field.indexOf(":");
			
			key = "";
			try {
				key = field.substring(0,s);
			} catch (Exception e) {
				collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] s: " + s);
				collectorlog.error("RelationCollection.mapAndConvertNode() [ERROR] field: " + field);
			}
			
			// den rest bis zum ende als value einlesen
			value = field.substring(s+1);
			
			// mappe die Daten zu attributes und falls notwendig auf Objekte
			if(mapping.containsKey(key)) {
				
				targetattributename = mapping.get(key);
						
				
				if (targetattributename.contains(";")) {
					String[] names = targetattributename.split(";");
					for(int k = 1; k < names.length;k++) {
						
						if (!converting.isEmpty() && converting.containsKey(names[k])) {
							value = this.convertValue(names[k],converting,value,engine);
						}
						
						if (names[k].equalsIgnoreCase("targetuniqueid")) {
							targetuniqueid = value;
						} else  if (names[k].equalsIgnoreCase("sourceuniqueid")) {
							sourceuniqueid = value;
						}
					}
				} else {
					
					if (!converting.isEmpty() && converting.containsKey(targetattributename)) {
						value = this.convertValue(targetattributename,converting,value,engine);
					}
					
					 if (targetattributename.equalsIgnoreCase("targetuniqueid")) {
						targetuniqueid = value;
					} else  if (targetattributename.equalsIgnoreCase("sourceuniqueid")) {
						sourceuniqueid = value;
					}
				}
				
			}
			
			// Set i as start index							
			i = j+2;
			j = line.indexOf(split,i);				
		}
		
		// Letzten String bearbeiten, da dieser keine abschliessenden Spacer hat
		String lastfield = line.substring(i+1,line.length()-1);
		
		int s = lastfield.indexOf(":");
		
		key = lastfield.substring(0,s);
		value = lastfield.substring(s+1);
		
		
		// mappe die Daten zu attributes und falls notwendig auf Objekte
		if(mapping.containsKey(key)) {

			targetattributename = mapping.get(key);
			
			
			if (targetattributename.contains(";")) {
				String[] names = targetattributename.split(";");
				for(int k = 1; k < names.length;k++) {
					
					if (!converting.isEmpty() && converting.containsKey(names[k])) {
						value = this.convertValue(names[k],converting,value,engine);
					}
					
					if (names[k].equalsIgnoreCase("targetuniqueid")) {
						targetuniqueid = value;
					} else  if (names[k].equalsIgnoreCase("sourceuniqueid")) {
						sourceuniqueid = value;
					}
				}
			} else {
				
				if (!converting.isEmpty() && converting.containsKey(targetattributename)) {
					value = this.convertValue(targetattributename,converting,value,engine);
				}
				
				 if (targetattributename.equalsIgnoreCase("targetuniqueid")) {
					targetuniqueid = value;
				} else  if (targetattributename.equalsIgnoreCase("sourceuniqueid")) {
					sourceuniqueid = value;
				}
			}
			
		}
		
	    // A conversion that returns "" (a failed script, for instance) makes the id count as
	    // missing.
	    if (targetuniqueid != null && !targetuniqueid.equals("")
	    		&& sourceuniqueid != null && !sourceuniqueid.equals("") ) {
			return true;
		} else {
			return false;
		}
    	
    }
    
/**
 * Applies the converting code registered for the target attribute; an attribute with no code
 * returns value unchanged.
 */
private String convertValue(String targetattributename,HashMap<String,String>converting,String value,ScriptEngine engine) {
		
		String code = converting.get(targetattributename);
			
		if (code != null) {
			// A comma list runs in order on the running result, so "trim,upper" applied to " ab "
			// would trim first and then upper-case.
			if (code.contains(",")) {
				String[] codearr = code.split(",");
				for(int i = 0; i < codearr.length;i++) {
					
					value = executeConvertingCode(value,codearr[i],engine);
				}
			} else {
				value = executeConvertingCode(value,code,engine);
			}
			
		}
		
		return value;
		
	}

	/**
	 * Cleans the value, then runs one converting step: a public String method of
	 * StandardConvertingHelper named code, or, if that fails, a script function named code.
	 * Returns "" if the script fails as well.
	 */
	private String executeConvertingCode(String value, String code, ScriptEngine engine) {
		
		// "\r\n" and "\r\t" are removed before the single characters, so each pair is removed as a
		// whole.
		value = value.replace("\r\n","");
		value = value.replace("\r\t","");
		value = value.replace("\n","");
		value = value.replace("\t","");
		// Single quotes become spaces, so the value cannot close a single-quoted literal.
		value = value.replaceAll("'"," ");
		
		String returnvalue = null;
		
		// Try the converting method of the standard helper first
		String convertinghelperclass = "de.melvinia.gadget.convertinghelper.StandardConvertingHelper";
		Class<?> cls = null;
		
		try {
			cls = Class.forName(convertinghelperclass);
			// A new helper instance is made on every call, so the helper must have a public
			// no-argument constructor.
			ConvertingHelper thisconvertinghelper = (ConvertingHelper)cls.getConstructor().newInstance();
			Method m = null;	
			// getDeclaredMethod finds only methods declared in that class itself that take exactly
			// one String; any lookup or invocation failure falls through to the script path.
			m = thisconvertinghelper.getClass().getDeclaredMethod(code,String.class);
			
			Object ret = m.invoke(thisconvertinghelper,value);
			returnvalue = (String)ret;
						
	    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException 
	    		| InvocationTargetException | NoSuchMethodException | SecurityException | ClassNotFoundException e) {
			e.printStackTrace();
			
			// Now check, if the code is a script maybe
			try { 
			
				engine.put("value", value);
				// Calls code as a function defined in the engine, passing value; the result must
				// be a String or the cast throws.
				value = (String)engine.eval(code+"(value);");
				returnvalue = value;
				
			} catch (ScriptException se) {
				se.printStackTrace();
				// A failing script yields "", which the id check treats as missing.
				returnvalue = "";
			}
		}
		
		return returnvalue; 	
	}
    
    /**
     * Sends one page of line maps in a single UNWIND statement that creates new relationships,
     * refreshes runtimeid on existing ones, or attaches a MissedTarget placeholder when the target
     * is not found; counts additions and records history events for them.
     */
    private void sendCypherStatement(List paramlist,Relation relation,Matching targetmatching,Matching sourcematching,Collector collector) throws GraphException {
    	
    	// The page is bound as $data; every map in it has the shape built by mapAndConvertNode.
    	Map<String,Object> params=Collections.singletonMap("data", paramlist);
        
    	String statement = "";
		
		// Merge Relations
		
		String relationpropsstring = "{";
		// Second copy for use inside the APOC string body, where the row is bound as object1
		// instead of object.
		String relationpropsstring1 = "{";
		
		Set<String> keysetproperties = relation.hmProperties.keySet();
		int keycount = 0;
		for(String key : keysetproperties) {
			
			// Endpoint ids are not relationship properties, so they stay out of the identity map.
			// Example: keys {runtimeid, weight} give
			// "{runtimeid:object.relprops.runtimeid,weight:object.relprops.weight}".
			if (key.equalsIgnoreCase("sourceuniqueid") || key.equals("targetuniqueid")) {
				continue;
			}
			
			if (keycount > 0) {
				relationpropsstring = relationpropsstring + ",";
				relationpropsstring1 = relationpropsstring1 + ",";
			}
			
			relationpropsstring = relationpropsstring + key + ":object.relprops." + key;
			relationpropsstring1 = relationpropsstring1 + key + ":object1.relprops." + key;
			
			keycount++;
		}
		
		relationpropsstring = relationpropsstring + "}";
		relationpropsstring1 = relationpropsstring1 + "}";
		
		 // The APOC bodies are Cypher strings nested two levels deep, so their quotes are escaped
		 // per level; the map after each body renames the outer variables (target becomes target1,
		 // then target2). "reverse" points relationships from target to source; the default points
		 // them from source to target. A missing target always produces a relationship from
		 // MissedTarget to source.
		 if (relation.getDirection() != null && relation.getDirection().equalsIgnoreCase("reverse")) {
			 // Merge the one with new identifier property -> This will create the Relationship
				statement =	  "UNWIND $data as object\r\n"
							  + "MATCH " + sourcematching.getRule() + "\r\n"
							  + "OPTIONAL MATCH " + targetmatching.getRule() + "\r\n"
							  + "OPTIONAL MATCH (source:" + relation.getSourceLabel() + ")<-[relation:" 
							   + relation.getLabel() + " " + relationpropsstring + "]-(target:" 
							   + relation.getTargetLabel() + ") \r\n" 
							   + "with source, target, object, object.relprops as returnrelprops, relation\r\n"
							   + "CALL apoc.do.when( \r\n"
							   + "\ttarget is null , \r\n"
							   + "\t'MERGE (MissedTarget:MissedTarget { name: object1.targetuniqueid }) "
							   + "WITH source1, object1, target1, MissedTarget, identProps "
							   + "CALL apoc.merge.relationship(MissedTarget, \\\"" + relation.getLabel() + "\\\", identProps, {}, source1) "
							   + "YIELD rel return false as returnval', \r\n"
							   + "\t'CALL apoc.do.when( "
							   + "EXISTS ((source1)<-[:" + relation.getLabel() + " " + relationpropsstring1 + "]-(target1) ) , \r\n"
							   + "        \"SET relation2.runtimeid = identProps.runtimeid return false as returnval\",\r\n"
							   + "        \"CALL apoc.merge.relationship(target2, \\'" + relation.getLabel() + "\\', identProps, {}, source2) "
							   + "YIELD rel return true as returnval, {source3:source2, target3:target2, identProps:object2.relprops}\", \r\n"
							   + "\t\t{target2:target1, source2:source1, object2:object1, relation2:relation1, identProps:object1.relprops} \r\n"
							   + "\t\t) YIELD value return value.returnval as returnval', \r\n"
							   + "\t{target1:target, object1:object, source1:source, identProps:object.relprops, relation1:relation}\r\n"
							   + ") YIELD value \r\n"
							   + "return source.uniqueid as sourceuniqueid, target.uniqueid as targetuniqueid, returnrelprops, value.returnval as isNew ";
		 } else {
			// Merge the one with new identifier property -> This will create the Relationship
				statement =	  "UNWIND $data as object\r\n"
							  + "MATCH " + sourcematching.getRule() + "\r\n"
							  + "OPTIONAL MATCH " + targetmatching.getRule() + "\r\n"
							  + "OPTIONAL MATCH (target:" + relation.getTargetLabel() + ")<-[relation:" 
							   + relation.getLabel() + " " + relationpropsstring + "]-(source:" 
							   + relation.getSourceLabel() + ") \r\n" 
							   + "with source, target, object, object.relprops as returnrelprops, relation\r\n"
							   + "CALL apoc.do.when( \r\n"
							   + "\ttarget is null , \r\n"
							   + "\t'MERGE (MissedTarget:MissedTarget { name: object1.targetuniqueid }) "
							   + "WITH source1, object1, target1, MissedTarget, identProps "
							   + "CALL apoc.merge.relationship(MissedTarget, \\\"" + relation.getLabel() + "\\\", identProps, {}, source1) "
							   + "YIELD rel return false as returnval', \r\n"
							   + "\t'CALL apoc.do.when( "
							   + "EXISTS ((target1)<-[:" + relation.getLabel() + " " + relationpropsstring1 + "]-(source1) ) , \r\n"
							   + "        \"SET relation2.runtimeid = identProps.runtimeid return false as returnval\",\r\n"
							   + "        \"CALL apoc.merge.relationship(source2, \\'" + relation.getLabel() + "\\', identProps, {}, target2) "
							   + "YIELD rel return true as returnval, {source3:source2, target3:target2, identProps:object2.relprops}\", \r\n"
							   + "\t\t{target2:target1, source2:source1, object2:object1, relation2:relation1, identProps:object1.relprops} \r\n"
							   + "\t\t) YIELD value return value.returnval as returnval', \r\n"
							   + "\t{target1:target, object1:object, source1:source, identProps:object.relprops, relation1:relation}\r\n"
							   + ") YIELD value \r\n"
							   + "return source.uniqueid as sourceuniqueid, target.uniqueid as targetuniqueid, returnrelprops, value.returnval as isNew";
		 }
											 
			
		try {
			// One record per UNWIND row; isNew is true only when the inner merge ran.
			List<Record> result = CollectorEngine.systemdb.execute(statement,params);
			
			for(Record r : result) {
				
				// Generate a new xmldata node which stores the new changed data
				XML xmldata = new XML("data");
				
				Map<String,Object> relprops = (Map)r.get("returnrelprops").asObject();
				
				String sourceuniqueid = r.get("sourceuniqueid").asString();
				String targetuniqueid = r.get("targetuniqueid").asString();
				
				// False both for refreshed relationships and for MissedTarget placeholders, so
				// neither one counts as added.
				Boolean hasBeenCreated = r.get("isNew").asBoolean();
				
				if (hasBeenCreated) {
					
					lastcountadd++;
					
					XML xmlsource = new XML("source");
					XML xmltarget = new XML("target");
					XML properties = new XML("properties");
					
					xmlsource.appendNode("sourceuniqueid",sourceuniqueid);
					xmltarget.appendNode("targetuniqueid",targetuniqueid);
					
					Set<String> keysetdelta = relprops.keySet();
					
					for(String objectname : keysetdelta) {
						
						// Backslashes are doubled before they go into the XML history payload.
						properties.appendNode(objectname,relprops.get(objectname).toString().replace("\\", "\\\\"));
						
					}
					
					xmldata.appendXML(xmlsource);
					xmldata.appendXML(xmltarget);
					xmldata.appendXML(properties);
					
					// History is written only in "delivers" history mode and only when a previous
					// run time exists, so a first run records no ADD events.
					if (collector.getHistoryProcessingMode() != null && collector.getHistoryProcessingMode().equalsIgnoreCase("delivers")
							&& !collector.getLastruntime().equals("")
							&& !collector.getLastruntime().equals("null") ) {
					
						collector.storeHistoryEvent(this.getId(), "ADD", "RELATION", relation.getName().toUpperCase(), sourceuniqueid, targetuniqueid, xmldata.toString());
					
					}
	
					
				}
				
			}
			
			// Clearing the caller's list is what lets runRelationCollection reuse it for the next
			// page.
			paramlist.clear();
				
		} catch (Exception e) {
			collectorlog.info("RelationCollection.sendCypherStatement() [ERROR]: " + e);
			// Wrapped as RuntimeException; runRelationCollection catches it as ERROR_UPDATE_GRAPH.
			throw new RuntimeException(e);
		}
		
    }
    
    /**
     * Deletes one batch of stale relations between nodes identified by uniqueid, counts them in
     * lastcountdelete, records DELETE history events, then removes MissedTarget placeholders.
     */
    private void sendCypherStatementDelete(List paramlist,Relation relation, String collectorruntimeid,Collector collector) throws GraphException {
    	
    	Map<String,Object> params=Collections.singletonMap("data", paramlist);
        
		// Delete Relations
		
    	String statement = "UNWIND $data as object \n";
			
    	// The runtimeid condition is checked again here, so a relation refreshed after the
    	// candidate query ran is not deleted.
    	if (relation.getDirection() != null && relation.getDirection().equalsIgnoreCase("reverse")) {
			
			statement = statement + "MATCH (target:" + relation.getTargetLabel() + "{uniqueid:object.targetuniqueid})-[relation:" + relation.getLabel() + "{collectionid: \""+ this.getId() +"\"}]->(source:" + relation.getSourceLabel() + "{uniqueid:object.sourceuniqueid})"
					+ " WHERE relation.runtimeid <> '" + collectorruntimeid +"'  ";
			
		} else {
			
			statement = statement + "MATCH (source:" + relation.getSourceLabel() + "{uniqueid:object.sourceuniqueid})-[relation:" + relation.getLabel() + "{collectionid: \""+ this.getId() +"\"}]->(target:" + relation.getTargetLabel() + "{uniqueid:object.targetuniqueid})"
					  + " WHERE relation.runtimeid <> '" + collectorruntimeid +"' ";
		}
		
		// Virtual node copies keep the endpoint and relationship properties readable after DETACH
		// DELETE removes the relationship.
		statement = statement + "with source, target, relation, apoc.create.vNode(['returnsource'], source) as returnsource, apoc.create.vNode(['returntarget'], target) as returntarget, apoc.create.vNode(['returnrelation'], relation) as returnrelation "
				+ "DETACH DELETE relation "
				+ "RETURN returntarget, returnsource, returnrelation, returntarget.uniqueid as targetuniqueid, returnsource.uniqueid as sourceuniqueid ";
		
		List<Record> result = CollectorEngine.systemdb.execute(statement,params);
		
		for(Record r : result) {
			
			// Generate a new xmldata node which stores the new changed data
			XML xmldata = new XML("data");
			
			String targetuniqueid = "";
			String sourceuniqueid = "";
			
			// Every property of every returned value goes into the same flat XML, so equal keys
			// from source, target and relation all appear as repeated elements.
			for(String key : r.keys()) {
				
				Value rsub = r.get(key);
				
				for(String subkey : rsub.keys()) {
					
					if (key.equalsIgnoreCase("returntarget") && subkey.equalsIgnoreCase("uniqueid")) {
						targetuniqueid = rsub.get(subkey).asString();
					}
					
					if (key.equalsIgnoreCase("returnsource") && subkey.equalsIgnoreCase("uniqueid")) {
						sourceuniqueid = rsub.get(subkey).asString();
					}
					
					xmldata.appendNode(subkey,rsub.get(subkey).asString().replace("\\", "\\\\"));
				}
				
				
				
			}
			
			// Write a history event
			if (collector.getHistoryProcessingMode() != null && collector.getHistoryProcessingMode().equalsIgnoreCase("delivers")
					&& !collector.getLastruntime().equals("")
					&& !collector.getLastruntime().equals("null") ) {
			
				// Same history condition as for additions; the event carries the ids captured from
				// the virtual nodes.
				collector.storeHistoryEvent(this.getId(), "DELETE", "RELATION", relation.getName().toUpperCase(), sourceuniqueid, targetuniqueid, xmldata.toString());
			
			}
			
			// Log some statistics
    		lastcountdelete++;
			
		}
		
		// Delete missed targets without relations
    	statement = "match(m:MissedTarget) optional match(m)-[r:" + relation.getLabel() + "]->(f) "
    			+ "where not exists ((m)-[r:" + relation.getLabel() + "]->(f)) "
    			+ "detach delete m";
    	
    	// Removes MissedTarget nodes selected by the pattern, which checks for a relationship of
    	// this relation's label; this runs once per delete batch.
    	result = CollectorEngine.systemdb.execute(statement,params);
		
    	// Clears the caller's batch list so the next 1000 candidates start fresh.
    	paramlist.clear();
			
		
    }
    
    /**
     * Builds one statistic row for the run and returns true only if the history database insert
     * returned non-null; a row cached to CSV instead also returns false.
     */
    public Boolean storeRelationCollectionStatisticEvent(Date dDatetime, Collector collector, String collectionid,String result,String resultcode,
    		String total_count, String add_count, String modify_count, String delete_count) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		long lStartdate = dDatetime.getTime();
		
		Date dEnddate = new Date();
		long lEnddate = dEnddate.getTime();

		// Runtime in milliseconds from the run start to now.
		long lRuntime = lEnddate - lStartdate;

		String datetime = sdf.format(dDatetime);
		String startdatetime = sdf.format(dDatetime);;
		String enddatetime = sdf.format(dEnddate);;
		String runtime = Long.toString(lRuntime);
		
		Calendar c = Calendar.getInstance();
		c.setTime(dDatetime);
		// Expiry date is the start plus statisticMaxnumberofdays days, for example 30 turns a
		// start of 2 o'clock on a given day into 2 o'clock 30 days later; a non-numeric setting
		// throws NumberFormatException.
		c.add(Calendar.DATE, Integer.valueOf(collector.getStatisticMaxnumberofdays()));
		Date dDeletiondatetime = c.getTime();
		
		String deletiondatetime = sdf.format(dDeletiondatetime);;
		
		String collectorid = collector.getCollectorid();
		
		// collectorid, collectionid and the counts go in unquoted, while dates, result and
		// resultcode are quoted.
		String SQL = "INSERT INTO collection_statistic (datetime,collectorid,collectionid,result,resultcode,total_count,add_count,modify_count,delete_count,"
				+ "startdatetime,enddatetime,runtime,deletiondatetime) VALUES ('"+datetime+
					"'," + collectorid + "," + collectionid + ",'" + result + "','" + resultcode + "'," + total_count + "," + add_count + "," + 
				modify_count + "," + delete_count + ",'" + startdatetime + "','" + enddatetime + "'," + runtime + ",'" + deletiondatetime +"')";
		
		float fPercentage = (float)80.0;
		// About 80 percent of calls insert directly and the rest go to the daily CSV cache.
		Boolean simulate = getRandomBoolean(fPercentage);
		
		if (simulate) {
		
			DatabaseAction update = new DatabaseAction(CollectorEngine.historydb);
			
			log.debug("storeRelationCollectionStatisticEvent()...sql: "+SQL);
			
			String success = update.modifyRecord(new Query(SQL));
			
			if (success != null) {
				
				return true;
				
			} else {
				
				return false;
				
			}
			
		} else {
			
			cacheRelationCollectionStatisticEvent(datetime,collectorid,collectionid,result,resultcode,
		    		total_count, add_count, modify_count, delete_count,
					startdatetime,enddatetime,
					runtime,deletiondatetime);
			
			// False here means "cached", not necessarily that writing failed.
			return false;
			
		}
		
	}
    
    /**
     * Appends one semicolon-separated row to today's cache file, writing the header first when the
     * file is new; errors are printed and not thrown.
     */
    public static void cacheRelationCollectionStatisticEvent(String datetime, String collectorid, String collectionid,String result,String resultcode,
    		String total_count, String add_count, String modify_count, String delete_count,
			String startdatetime, String enddatetime, String runtime,
			String deletiondatetime) {
		
		// workpath is joined without a separator, so it must end with one; the file is named by
		// the current date, not the run date.
		String statisticfile = CollectorEngine.workpath +"statisticcache"+File.separator+ new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_collection.csv";
		
		File fStatistics = null;
		FileWriter fwStatistics = null;
		
		
		try {
			
			fStatistics = new File(statisticfile);
			
			// A new file gets the header line before its first row, so every cache file starts
			// with column names.
			if (fStatistics.exists()) {
				
				fwStatistics = new FileWriter(statisticfile, true);
				
			} else {
				
				fwStatistics = new FileWriter(statisticfile, false);
				
				writeRelationCollectionStatisticFirstline(fwStatistics);
				
				
			}
			
			String linebreak = System.getProperty("line.separator");
			
			// Column order must match the header written by
			// writeRelationCollectionStatisticFirstline.
			String string = datetime + ";" + collectorid + ";" + 
					collectionid + ";" + result + ";" + resultcode + ";" + total_count + ";" + add_count + ";" + modify_count + ";" + delete_count + ";" + 
					startdatetime + ";" + enddatetime + ";" + runtime + ";" + 
					deletiondatetime + linebreak;
			
			fwStatistics.write(string);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(fwStatistics != null) {
				try {
					fwStatistics.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
	}
    
    /**
     * Writes the CSV header; an IOException becomes ERROR_UNABLETOWRITECOLLECTORSTATISTIC, which
     * cacheRelationCollectionStatisticEvent catches and prints.
     */
    public static void writeRelationCollectionStatisticFirstline(FileWriter fwStatistic) throws Exception {
		
		String linebreak = System.getProperty("line.separator");
		
		String string = "datetime;collectorid;collectionid;result;resultcode;total_count;add_count;modify_count;delete_count;" + 
				"startdatetime;enddatetime;runtime;deletiondatetime"
				+linebreak;
		
		try {
			fwStatistic.write(string);
		} catch (IOException e) {
			throw new Exception("ERROR_UNABLETOWRITECOLLECTORSTATISTIC");
		}
		
	}
    
    /**
     * Math.random()*100 lies in [0,100), so a probability of 80 returns true for draws up to 80,
     * roughly 80 percent of calls; 0 is almost never true and 100 always is.
     */
    static boolean getRandomBoolean(float probability) {
       double randomValue = Math.random() * 100;  
       return (randomValue <= probability);  
    }
    
}
