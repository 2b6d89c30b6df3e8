/*
 * Runs one monitored policy as a cron4j task. The policy is stored as a graph node. Construction
 * and every execute() reload that node's properties into fields through getData() and init(),
 * which also build the mail templates and a per-policy rolling log. A run executes the concern
 * query, grades its return value as none, low, medium or high from the configured compare rules,
 * and writes the level, result and timings back to the node. Every setter persists its field at
 * once through updateField(). Single-target runs may also send an HTML mail, and each run records
 * statistic rows in the SQL history database, falling back to a daily CSV file when the insert
 * fails.
 */
package de.melvinia.gadget;

import de.melvinia.plugin.database.DatabaseAction;
import de.melvinia.plugin.database.Query;
import de.melvinia.plugin.mail.Mail;
import de.melvinia.plugin.mail.MailEngine;
import de.melvinia.plugin.neo4j.exception.GraphException;
import de.melvinia.plugin.security.Encryption;
import de.melvinia.plugin.xml.XML;

import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.OnStartupTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.neo4j.driver.Record;
import org.neo4j.driver.Value;

/**
 * <h1>The Policy Class</h1> This class is one single executable policy to
 * monitor. A policy is always representing a cypherquery.
 * 
 */

public class Policy extends Task {

	/**
	 * Per-policy logger named "PE-LOGGER-" plus the policyid, created by prepareLogger() at the
	 * end of init(). It is rebuilt on every reload, so it always reflects the loglevel and name
	 * last read from the node.
	 */
	Logger policylog = null;

	/**
	 * Engine-wide logger shared by all Policy instances, used for messages that belong in the main
	 * log rather than in a policy's own file.
	 */
	private static Logger log = LogManager.getLogger(Gadget.NAME);


	/**
	 * The single "node" element returned by getData(). init() reads every field from it by its
	 * alias name, and update() replaces it before each scheduled execution.
	 */
	private XML xml = null;

	// POLICY STATES
	static final String STATE_SCHEDULED = "scheduled";
	/**
	 * Values of the node's state property. The run methods set running at the start and scheduled
	 * or open at the end, and execute() refuses to start while the reloaded state is still
	 * running, so overlapping runs of one policy are skipped.
	 */
	static final String STATE_RUNNING = "running";
	static final String STATE_OPEN = "open";
	static final String STATE_DISABLED = "disabled";

	// POLICY STATUS INFORMATION
	static final String STATUS_DISABLED = "disabled";
	/**
	 * Values of the node's status property. execute() skips the policy when status equals
	 * disabled, and the end of each run moves state to scheduled only when status equals
	 * scheduled.
	 */
	static final String STATUS_NOTSCHEDULED = "notscheduled";
	static final String STATUS_SCHEDULED = "scheduled";

	// RESULT VALUES
	static final String RESULT_SUCCESS = "success";
	/**
	 * Stored on the node and in each statistic row; a run starts by clearing the result to an
	 * empty string and ends with success or error.
	 */
	static final String RESULT_ERROR = "error";

	// RESULTCODE VALUES
	static final String RESULTCODE_SUCCESS = "SUCCESS";
	/**
	 * The run methods pick the timeout code when the exception text contains the driver's hint
	 * about retrying with a longer timeout, and the concern-query code for every other exception
	 * in the run body.
	 */
	static final String RESULTCODE_GENERAL_ERROR = "ERROR_GENERAL";
	static final String RESULTCODE_CONCERNQUERY_ERROR = "ERROR_CONCERNQUERY";
	static final String RESULTCODE_TIMEOUT_ERROR = "ERROR_TIMEOUT_EXCEEDED";

	// STATISTIC MODES
	static final String STATISTIC_PROCESSINGMODE_NONE = "none";
	/**
	 * Written to the node by the two statistic-mode setters below.
	 */
	static final String STATISTIC_PROCESSINGMODE_DELIVERS = "delivers";

	// RETURN VALUE TYPES
	static final String RETURNVALUETYPE_STRING = "string";
	/**
	 * Chooses the comparison in verifylevel(): string values are compared as text, integer values
	 * are parsed with Integer.parseInt, and any other type grades as not exceeded.
	 */
	static final String RETURNVALUETYPE_INTEGER = "integer";

	// COMPARE MODE LOGIC INTEGER
	static final String COMPARELOGIC_INTEGER_NOTEQUAL = "notequal";
	/**
	 * Compare-logic keywords shared by both result types; analyseStringResult() honours only equal
	 * and notequal, while between is evaluated by analyseIntegerResult() alone.
	 */
	static final String COMPARELOGIC_INTEGER_EQUAL = "equal";
	static final String COMPARELOGIC_INTEGER_BETWEEN = "between";

	// POLICY LEVEL
	static final String LEVEL_NONE = "none";
	/**
	 * Levels in rising order, ranked 0 to 3 by getlevelasInteger(); analyseLevel() returns exactly
	 * one of these four strings.
	 */
	static final String LEVEL_LOW = "low";
	static final String LEVEL_MEDIUM = "medium";
	static final String LEVEL_HIGH = "high";

	// POLICY STATUS
	static final String STATUS_SUCCESS = "success";
	/**
	 * verifylevel() sets status to error in memory when a configured level meets an empty return
	 * value.
	 */
	static final String STATUS_ERROR = "error";

	// POLICY TYPES
	static final String TYPE_SINGLE = "single";
	/**
	 * execute() calls runMultiTargetPolicy() only for type multi (any case); every other type
	 * value runs the single-target path.
	 */
	static final String TYPE_MULTI = "multi";

	// Policy Variables
	private String engineid = null;
	/**
	 * Together with engineid, policyid locates the node; every statement matches a PolicyEngine by
	 * engineid linked through BELONGS_TO, in either direction, to the Policy with this policyid.
	 */
	private String policyid = null;
	private String name = null;
	private String description = null;
	private String type = null;
	/**
	 * Used only by multi-target runs: its "id" column becomes the list bound as $data into the
	 * concern query.
	 */
	private String targetobjectquery = null;
	/**
	 * Cypher run on every execution. The single path reads its "returnvalue" column, and the multi
	 * path reads "id" and "returnvalue" from every row.
	 */
	private String concernquery = null;
	private String dataquery = null;
	/**
	 * Export queries feed getExportpdfDataXML(); exportpdffirstdataquery has the highest priority
	 * there when choosing the first-level query.
	 */
	private String exportpdffirstdataquery = null;
	private String exportpdfdataquery = null;
	private String firstdataquery = null;
	private String exportpdfseconddataquery = null;
	private String seconddataquery = null;

	/**
	 * Not loaded from the node. The single path sets it from the concern query; the multi path
	 * keeps the largest integer seen and keeps its value between runs of the same instance.
	 */
	private String returnvaluetype = null;
	private String returnvalue = null;

	/**
	 * Localised labels and descriptions are loaded only to be returned by the getters; no run
	 * logic reads them.
	 */
	private String param1_label_de = null;
	private String param2_label_de = null;
	private String param3_label_de = null;
	private String param1_label_en = null;
	private String param2_label_en = null;
	private String param3_label_en = null;

	private String param1_description_de = null;
	private String param2_description_de = null;
	private String param3_description_de = null;
	private String param1_description_en = null;
	private String param2_description_en = null;
	private String param3_description_en = null;
	/**
	 * Bound as $param1_value to $param3_value in the concern and export queries and substituted
	 * into the mail message. A matching type of "number" makes the value be parsed with
	 * Integer.parseInt first, so "42" is bound as the integer 42.
	 */
	private String param1_value = null;
	private String param2_value = null;
	private String param3_value = null;
	private String param1_type = null;
	private String param2_type = null;
	private String param3_type = null;

	/**
	 * Mail settings loaded from the node. A mail goes out only when mailenabled is "true" here,
	 * the global mail switch is also "true", and mailtype is html.
	 */
	private String mailenabled = null;
	private String mailauthentication = null;
	private String mailtype = null;
	private String mailto = null;
	private String mailfrom = null;
	private String mailcc = null;
	private String mailbc = null;
	/**
	 * Loaded from the translation_ property for the current languagecode; init() inserts it at
	 * every <!--MAIL:TRANSLATION--> marker of the subject and body templates.
	 */
	private String translation = null;
	/**
	 * Finished mail templates held as bytes. The subject is the node's text with the translation
	 * inserted; the body is the frame stylesheet file with the translation and the node's body
	 * text inserted.
	 */
	private byte[] mailsubjectstyle = null;
	private byte[] mailbodystyle = null;
	private String maillanguagecode = null;
	/**
	 * analyseMailSending() understands daily, weekly, 2weekly and monthly. An empty value allows
	 * only the initial mail, and any other text never yields a resend.
	 */
	private String mailresendinterval = null;
	// Counts how often the mail has already been resent
	private String mailresendcounter = null;
	/**
	 * Lowest policy level that triggers mail: high accepts only high, medium accepts medium or
	 * high, and low accepts any level except none.
	 */
	private String mailsendlevel = null;

	// Storing your current level, and a timestamp
	private String storedlevel = null;
	/**
	 * Written by the single path on every run as an ISO local date such as yyyy-MM-dd, from
	 * LocalDate.now().
	 */
	private String storedleveltimestamp = null;

	// Storing your last notified level and a timestamp
	private String storednotificationlevel = null;
	/**
	 * Set to the ISO date only after a successful send, and cleared by the reset in
	 * runSingleTargetPolicy(). analyseMailSending() parses it with LocalDate.parse, so it must be
	 * empty or an ISO date.
	 */
	private String storednotificationleveltimestamp = null;

	/**
	 * Each level has logic plus two values: value1 is the operand for equal or notequal and the
	 * lower bound for between, and value2 is the upper bound. With between, 5 and 10, a return
	 * value of 7 exceeds the level.
	 */
	private String level_low_comparelogic = null;
	private String level_low_comparevalue1 = null;
	private String level_low_comparevalue2 = null;

	private String level_medium_comparelogic = null;
	private String level_medium_comparevalue1 = null;
	private String level_medium_comparevalue2 = null;

	private String level_high_comparelogic = null;
	private String level_high_comparevalue1 = null;
	private String level_high_comparevalue2 = null;

	/**
	 * Result of the last grading. Single runs take analyseLevel() of the one return value; multi
	 * runs keep the highest-ranked level over all rows.
	 */
	private String level = null;
	/**
	 * Text for the current languagecode, with $returnvalue$ and the $paramN_value placeholders
	 * replaced in sendHTMLMail().
	 */
	private String message = null;
	private String message_single = null;
	/**
	 * cron4j scheduling pattern; calculateNextruntime() feeds it to a Predictor to derive
	 * nextstarttime.
	 */
	private String schedule = null;
	private String schedulerid = null;
	private String nextstarttime = null;
	private String laststarttime = null;
	private String lastruntime = null;
	private String lastendtime = null;
	/**
	 * Level name handed to Level.getLevel() when the policy logger is built.
	 */
	private String loglevel = null;
	private String state = null;
	private String status = null;
	private String statisticprocessingmode = null;
	private String statisticmaxnumberofdays = null;
	private String policyruntimeid = null;
	private String general_parameters = null;
	private String result = null;
	private String resultcode = null;
	private Boolean runscheduled = true;
	private Thread predecessorthread = null;

	private XML xmlData = null;

	/**
	 * Fixed to "de". getData() appends it to the description_, message_ and translation_ property
	 * names, so these values come from the German columns.
	 */
	private String languagecode = "de";
	/**
	 * Static, so one mail engine is shared by all policies. Each single-target run replaces it,
	 * and sendHTMLMail() uses whichever engine was assigned last.
	 */
	public static MailEngine mailengine = null;

	/**
	 * getXML()
	 * 
	 * @return xml
	 */

	public XML getXML() {
		// Returns the node element loaded by the last getData(), not a fresh query.
		return xml;
	}

	/**
	 * getPolicyid()
	 * 
	 * @return policyid
	 */
	public String getPolicyid() {
		return policyid;
	}

	/**
	 * getPolicyName()
	 * 
	 * @return name
	 */

	public String getPolicyName() {
		return name;
	}

	/**
	 * getDescription()
	 * 
	 * @return description
	 */

	public String getDescription() {
		return description;
	}

	/**
	 * getType()
	 * 
	 * @return type
	 */

	public String getType() {
		return type;
	}

	/**
	 * getTargetobjectquery()
	 * 
	 * @return targetobjectquery
	 */

	public String getTargetobjectquery() {
		return targetobjectquery;
	}

	/**
	 * getConcernquery()
	 * 
	 * @return concernquery
	 */

	public String getConcernquery() {
		return concernquery;
	}

	/**
	 * getExportpdffirstdataquery
	 * 
	 * @return getExportpdffirstdataquery
	 */
	public String getExportpdffirstdataquery() {
		return exportpdffirstdataquery;
	}

	/**
	 * getExportpdfdataquery
	 * 
	 * @return getExportpdfdataquery
	 */
	public String getExportpdfdataquery() {
		return exportpdfdataquery;
	}

	/**
	 * getFirstdataquery()
	 * 
	 * @return firstdataquery
	 */
	public String getFirstdataquery() {
		return firstdataquery;
	}

	/**
	 * getExportpdfseconddataquery()
	 * 
	 * @return exportpdfseconddataquery
	 */
	public String getExportpdfseconddataquery() {
		return exportpdfseconddataquery;
	}

	/**
	 * getSeconddataquery()
	 * 
	 * @return seconddataquery
	 */
	public String getSeconddataquery() {
		return seconddataquery;
	}

	/**
	 * getDataquery
	 * 
	 * @return dataquery
	 */

	public String getDataquery() {
		return dataquery;
	}

	/**
	 * getReturnvaluetype()
	 * 
	 * @return returnvaluetype
	 */

	public String getReturnvaluetype() {
		return returnvaluetype;
	}

	/**
	 * getParam1LabelDE()
	 * 
	 * @return param1_label_de
	 */

	public String getParam1LabelDE() {
		return param1_label_de;
	}

	/**
	 * getParam2LabelDE()
	 * 
	 * @return param2_label_de
	 */

	public String getParam2LabelDE() {
		return param2_label_de;
	}

	/**
	 * getParam3LabelDE()
	 * 
	 * @return param3_label_de
	 */

	public String getParam3LabelDE() {
		return param3_label_de;
	}

	/**
	 * getParam1LabelEN()
	 * 
	 * @return param1_label_en
	 */

	public String getParam1LabelEN() {
		return param1_label_en;
	}

	/**
	 * getParam2LabelEN()
	 * 
	 * @return param2_label_en
	 */

	public String getParam2LabelEN() {
		return param2_label_en;
	}

	/**
	 * getParam3LabelEN()
	 * 
	 * @return param3_label_en
	 */

	public String getParam3LabelEN() {
		return param3_label_en;
	}

	/**
	 * getParam1DescriptionDE()
	 * 
	 * @return param1_description_de
	 */

	public String getParam1DescriptionDE() {
		return param1_description_de;
	}

	/**
	 * getParam2DescriptionDE()
	 * 
	 * @return param2_description_de
	 */

	public String getParam2DescriptionDE() {
		return param2_description_de;
	}

	/**
	 * getParam3DescriptionDE()
	 * 
	 * @return param3_description_de
	 */

	public String getParam3DescriptionDE() {
		return param3_description_de;
	}

	/**
	 * getParam1DescriptionEN()
	 * 
	 * @return param1_description_en
	 */

	public String getParam1DescriptionEN() {
		return param1_description_en;
	}

	/**
	 * getParam2DescriptionEN()
	 * 
	 * @return param2_description_en
	 */

	public String getParam2DescriptionEN() {
		return param2_description_en;
	}

	/**
	 * getParam3DescriptionEN()
	 * 
	 * @return param3_description_en
	 */

	public String getParam3DescriptionEN() {
		return param3_description_en;
	}

	/**
	 * getParam1Value()
	 * 
	 * @return param1_value
	 */

	public String getParam1Value() {
		return param1_value;
	}

	/**
	 * getMailsendLevel()
	 * 
	 * @return mailsendlevel
	 */
	public String getMailsendLevel() {
		return mailsendlevel;
	}

	/**
	 * getMailbc()
	 * 
	 * @return mailbc
	 */
	public String getMailbc() {
		return mailbc;
	}

	/**
	 * getParam2Value()
	 * 
	 * @return param2_value
	 */

	public String getParam2Value() {
		return param2_value;
	}

	/**
	 * getParam3Value()
	 * 
	 * @return param3_value
	 */

	public String getParam3Value() {
		return param3_value;
	}

	/**
	 * getParam1Type()
	 * 
	 * @return param1_type
	 */

	public String getParam1Type() {
		return param1_type;
	}

	/**
	 * getParam2Type()
	 * 
	 * @return param2_type
	 */

	public String getParam2Type() {
		return param2_type;
	}

	/**
	 * getParam3Type()
	 * 
	 * @return param3_type
	 */

	public String getParam3Type() {
		return param3_type;
	}

	/**
	 * getMailenabled()
	 * 
	 * @return mailenabled
	 */

	public String getMailenabled() {
		return mailenabled;
	}

	/**
	 * getMailauthentication()
	 * 
	 * @return mailauthentication
	 */

	public String getMailauthentication() {
		return mailauthentication;
	}

	/**
	 * getMailtype()
	 * 
	 * @return mailtype
	 */

	public String getMailtype() {
		return mailtype;
	}

	/**
	 * getMailto()
	 * 
	 * @return mailto
	 */

	public String getMailto() {
		return mailto;
	}

	/**
	 * getMailfrom()
	 * 
	 * @return mailfrom
	 */

	public String getMailfrom() {
		return mailfrom;
	}

	/**
	 * getMailcc()
	 * 
	 * @return mailcc
	 */

	public String getMailcc() {
		return mailcc;
	}

	/**
	 * getMailsubjectstyle()
	 * 
	 * @return mailsubjectstyle
	 */

	public byte[] getMailsubjectstyle() {
		return mailsubjectstyle;
	}

	/**
	 * getMailbodystyle()
	 * 
	 * @return mailbodystyle
	 */

	public byte[] getMailbodystyle() {
		return mailbodystyle;
	}

	/**
	 * getMaillanguagecode()
	 * 
	 * @return maillanguagecode
	 */

	public String getMaillanguagecode() {
		return maillanguagecode;
	}

	/**
	 * getMailresendinterval()
	 * 
	 * @return mailresendinterval
	 */

	public String getMailresendinterval() {
		return mailresendinterval;
	}

	/**
	 * getMailresendcounter()
	 * 
	 * @return mailresendcounter
	 */

	public String getMailresendcounter() {
		return mailresendcounter;
	}

	/**
	 * getStoredLevel()
	 * 
	 * @return storedlevel
	 */

	public String getStoredLevel() {
		return storedlevel;
	}

	/**
	 * getStoredLeveltimestamp()
	 * 
	 * @return storedleveltimestamp
	 */

	public String getStoredLeveltimestamp() {
		return storedleveltimestamp;
	}

	/**
	 * getStoredNotificationLevel()
	 * 
	 * @return storednotificationlevel
	 */

	public String getStoredNotificationLevel() {
		return storednotificationlevel;
	}

	/**
	 * getStoredNotificationLeveltimestamp()
	 * 
	 * @return storednotificationleveltimestamp
	 */

	public String getStoredNotificationLeveltimestamp() {
		return storednotificationleveltimestamp;
	}

	/**
	 * getLevelLowComparelogic()
	 * 
	 * @return level_low_comparelogic
	 */

	public String getLevelLowComparelogic() {
		return level_low_comparelogic;
	}

	/**
	 * getLevelLowComparevalue1()
	 * 
	 * @return level_low_comparevalue1
	 */

	public String getLevelLowComparevalue1() {
		return level_low_comparevalue1;
	}

	/**
	 * getLevelLowComparevalue2()
	 * 
	 * @return level_low_comparevalue2
	 */

	public String getLevelLowComparevalue2() {
		return level_low_comparevalue2;
	}

	/**
	 * getLevelMediumComparelogic()
	 * 
	 * @return level_medium_comparelogic
	 */

	public String getLevelMediumComparelogic() {
		return level_medium_comparelogic;
	}

	/**
	 * getLevelMediumComparevalue1()
	 * 
	 * @return level_medium_comparevalue1
	 */

	public String getLevelMediumComparevalue1() {
		return level_medium_comparevalue1;
	}

	/**
	 * getLevelMediumComparevalue2()
	 * 
	 * @return level_medium_comparevalue2
	 */

	public String getLevelMediumComparevalue2() {
		return level_medium_comparevalue2;
	}

	/**
	 * getLevelHighComparelogic()
	 * 
	 * @return level_high_comparelogic
	 */

	public String getLevelHighComparelogic() {
		return level_high_comparelogic;
	}

	/**
	 * getLevelHighComparevalue1()
	 * 
	 * @return level_high_comparevalue1
	 */

	public String getLevelHighComparevalue1() {
		return level_high_comparevalue1;
	}

	/**
	 * getLevelHighComparevalue2()
	 * 
	 * @return level_high_comparevalue2
	 */

	public String getLevelHighComparevalue2() {
		return level_high_comparevalue2;
	}

	/**
	 * getLevel()
	 * 
	 * @return level
	 */

	public String getLevel() {
		return level;
	}

	/**
	 * getMessage()
	 * 
	 * @return message
	 */

	public String getMessage() {
		return message;
	}

	/**
	 * getSchedule()
	 * 
	 * @return schedule
	 */

	public String getSchedule() {
		return schedule;
	}

	/**
	 * getSchedulerid()
	 * 
	 * @return schedulerid
	 */

	public String getSchedulerid() {
		return schedulerid;
	}

	/**
	 * getNextstarttime()
	 * 
	 * @return nextstarttime
	 */

	public String getNextstarttime() {
		return nextstarttime;
	}

	/**
	 * getLaststarttime()
	 * 
	 * @return laststarttime
	 */
	public String getLaststarttime() {
		return laststarttime;
	}

	/**
	 * getLastendtime()
	 * 
	 * @return lastendtime
	 */
	public String getLastendtime() {
		return lastendtime;
	}

	/**
	 * getLastruntime()
	 * 
	 * @return lastruntime
	 */
	public String getLastruntime() {
		return lastruntime;
	}

	/**
	 * getLoglevel()
	 * 
	 * @return loglevel
	 */

	public String getLoglevel() {
		return loglevel;
	}

	/**
	 * getPolicyState()
	 * 
	 * @return state
	 */

	public String getPolicyState() {
		return state;
	}

	/**
	 * getStatus()
	 * 
	 * @return status
	 */

	public String getStatus() {
		return status;
	}

	/**
	 * getResult()
	 * 
	 * @return result
	 */

	public String getResult() {
		return result;
	}

	/**
	 * getResultcode()
	 * 
	 * @return resultcode
	 */

	public String getResultcode() {
		return resultcode;
	}

	/**
	 * getGeneralParameters()
	 * 
	 * @return general_parameters
	 */

	public String getGeneralParameters() {
		return general_parameters;
	}

	/**
	 * getStatisticProcessingMode()
	 * 
	 * @return statisticprocessingmode
	 */

	public String getStatisticProcessingMode() {
		return statisticprocessingmode;
	}

	/**
	 * getStatisticMaxnumberofdays()
	 * 
	 * @return statisticmaxnumberofdays
	 */

	public String getStatisticMaxnumberofdays() {
		return statisticmaxnumberofdays;
	}


	/**
	 * setStatisticProcessingMode_NONE and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStatisticProcessingMode_NONE() {
		// Every setter in this group follows one pattern: assign the field, then persist it with
		// updateField(). The returned Boolean is false only when the graph write throws
		// GraphException; the in-memory field keeps the new value either way.
		statisticprocessingmode = STATISTIC_PROCESSINGMODE_NONE;
		return updateField("statisticprocessingmode", statisticprocessingmode);
	}

	/**
	 * setStatisticProcessingMode_DELIVERS and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStatisticProcessingMode_DELIVERS() {
		statisticprocessingmode = STATISTIC_PROCESSINGMODE_DELIVERS;
		return updateField("statisticprocessingmode", statisticprocessingmode);
	}

	/**
	 * setStatisticMaxnumberofdays and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStatisticMaxnumberofdays(String statisticmaxnumberofdays) {
		this.statisticmaxnumberofdays = statisticmaxnumberofdays;
		return updateField("statisticmaxnumberofdays",
				this.statisticmaxnumberofdays);
	}

	/**
	 * setLoglevel and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLoglevel(String loglevel) {
		this.loglevel = loglevel;
		return updateField("loglevel", this.loglevel);
	}

	/**
	 * setSchedule and write it to database
	 * 
	 * @return true if OK false if not
	 */
	public Boolean setSchedule(String schedule) {
		this.schedule = schedule;
		return updateField("schedule", this.schedule);
	}

	/**
	 * setStoredLeveltimestamp and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStoredLeveltimestamp(String storedleveltimestamp) {
		this.storedleveltimestamp = storedleveltimestamp;
		return updateField("storedleveltimestamp", this.storedleveltimestamp);
	}

	/**
	 * setStoredLevel and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStoredLevel(String storedlevel) {
		this.storedlevel = storedlevel;
		return updateField("storedlevel", this.storedlevel);
	}

	/**
	 * setStoredNotificationLeveltimestamp and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStoredNotificationLeveltimestamp(
			String storednotificationleveltimestamp) {
		this.storednotificationleveltimestamp = storednotificationleveltimestamp;
		return updateField("storednotificationleveltimestamp",
				this.storednotificationleveltimestamp);
	}

	/**
	 * setStoredNotificationLevel and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStoredNotificationLevel(String storednotificationlevel) {
		this.storednotificationlevel = storednotificationlevel;
		return updateField("storednotificationlevel",
				this.storednotificationlevel);
	}

	/**
	 * setLevelLowComparevalue1 and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLevelLowComparevalue1(String level_low_comparevalue1) {
		this.level_low_comparevalue1 = level_low_comparevalue1;
		return updateField("level_low_comparevalue1",
				this.level_low_comparevalue1);
	}

	/**
	 * setLevelLowComparevalue2 and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLevelLowComparevalue2(String level_low_comparevalue2) {
		this.level_low_comparevalue2 = level_low_comparevalue2;
		return updateField("level_low_comparevalue2",
				this.level_low_comparevalue2);
	}

	/**
	 * setLevelMediumComparevalue1 and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLevelMediumComparevalue1(String level_medium_comparevalue1) {
		this.level_medium_comparevalue1 = level_medium_comparevalue1;
		return updateField("level_medium_comparevalue1",
				this.level_medium_comparevalue1);
	}

	/**
	 * setLevelMediumComparevalue2 and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLevelMediumComparevalue2(String level_medium_comparevalue2) {
		this.level_medium_comparevalue2 = level_medium_comparevalue2;
		return updateField("level_medium_comparevalue2",
				this.level_medium_comparevalue2);
	}

	/**
	 * setLevelHighComparevalue1 and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLevelHighComparevalue1(String level_high_comparevalue1) {
		this.level_high_comparevalue1 = level_high_comparevalue1;
		return updateField("level_high_comparevalue1",
				this.level_high_comparevalue1);
	}

	/**
	 * setLevelHighComparevalue2 and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLevelHighComparevalue2(String level_high_comparevalue2) {
		this.level_high_comparevalue2 = level_high_comparevalue2;
		return updateField("level_high_comparevalue2",
				this.level_high_comparevalue2);
	}

	/**
	 * setParam1Value and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setParam1Value(String param1_value) {
		this.param1_value = param1_value;
		return updateField("param1_value", this.param1_value);
	}

	/**
	 * setParam2Value and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setParam2Value(String param2_value) {
		this.param2_value = param2_value;
		return updateField("param2_value", this.param2_value);
	}

	/**
	 * setParam3Value and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setParam3Value(String param3_value) {
		this.param3_value = param3_value;
		return updateField("param3_value", this.param3_value);
	}

	/**
	 * setMailfrom and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailfrom(String mailfrom) {
		this.mailfrom = mailfrom;
		return updateField("mailfrom", this.mailfrom);
	}

	/**
	 * setMailenabled and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailenabled(String mailenabled) {
		this.mailenabled = mailenabled;
		return updateField("mailenabled", this.mailenabled);
	}

	/**
	 * setMailauthentication and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailauthentication(String mailauthentication) {
		this.mailauthentication = mailauthentication;
		return updateField("mailauthentication", this.mailauthentication);
	}

	/**
	 * setMailtype and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailtype(String mailtype) {
		this.mailtype = mailtype;
		return updateField("mailtype", this.mailtype);
	}

	/**
	 * setMailto and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailto(String mailto) {
		this.mailto = mailto;
		return updateField("mailto", this.mailto);
	}

	/**
	 * setMailcc and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailcc(String mailcc) {
		this.mailcc = mailcc;
		return updateField("mailcc", this.mailcc);
	}

	/**
	 * setMailbc and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailbc(String mailbc) {
		this.mailbc = mailbc;
		return updateField("mailbc", this.mailbc);
	}

	/**
	 * setMailsubjectstyle and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailsubjectstyle(String mailsubjectstyle) {
		// getBytes() and new String() both use the platform default charset, so the text written
		// to the node equals the argument. This setter stores the raw argument, not the framed and
		// translated body that init() builds.
		this.mailsubjectstyle = mailsubjectstyle.getBytes();
		return updateField("mailsubjectstyle", new String(this.mailsubjectstyle));
	}

	/**
	 * setMailbodystyle and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailbodystyle(String mailbodystyle) {
		this.mailbodystyle = mailbodystyle.getBytes();
		return updateField("mailbodystyle", new String(this.mailbodystyle));
	}

	/**
	 * setMaillanguagecode and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMaillanguagecode(String maillanguagecode) {
		this.maillanguagecode = maillanguagecode;
		return updateField("maillanguagecode", this.maillanguagecode);
	}

	/**
	 * setMailresendinterval and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailresendinterval(String mailresendinterval) {
		this.mailresendinterval = mailresendinterval;
		return updateField("mailresendinterval", this.mailresendinterval);
	}
	
	
	/**
	 * setMailresendcounter and write it to database
	 * 
	 * @return true if OK false if not
	 */
	

	public Boolean setMailresendcounter(String mailresendcounter) {
		this.mailresendcounter = mailresendcounter;
		return updateField("mailresendcounter", this.mailresendcounter);
	}
	
	/**
	 * setMailsendLevel and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setMailsendLevel(String mailsendlevel) {
		this.mailsendlevel = mailsendlevel;
		return updateField("mailsendlevel", this.mailsendlevel);
	}

	/**
	 * setPolicyState and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setPolicyState(String state) {
		this.state = state;
		return updateField("state", this.state);
	}

	/**
	 * setPolicyState_SCHEDULED and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setPolicyState_SCHEDULED() {
		state = STATE_SCHEDULED;
		// The next start time is recomputed only when a schedule text is present; with a null or
		// empty schedule the stored nextstarttime is left unchanged and only the state is written.
		if (schedule != null && schedule != "" && schedule.length() != 0) {
			calculateNextruntime();
		}

		// State is persisted after nextstarttime, so a reader that sees scheduled also finds an
		// updated start time.
		return updateField("state", state);
	}

	/**
	 * setStatus and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setStatus(String status) {
		this.status = status;
		return updateField("status", this.status);
	}

	/**
	 * setResult and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setResult(String result) {
		this.result = result;
		return updateField("result", this.result);
	}

	/**
	 * setResultcode and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setResultcode(String resultcode) {
		this.resultcode = resultcode;
		return updateField("resultcode", this.resultcode);
	}

	/**
	 * setSchedulerid and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setSchedulerid(String schedulerid) {
		this.schedulerid = schedulerid;
		return updateField("schedulerid", this.schedulerid);
	}

	/**
	 * setNextstarttime and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setNextstarttime(String nextstarttime) {
		this.nextstarttime = nextstarttime;
		return updateField("nextstarttime", this.nextstarttime);
	}

	/**
	 * setLaststarttime and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLaststarttime(String laststarttime) {
		this.laststarttime = laststarttime;
		return updateField("laststarttime", this.laststarttime);
	}

	/**
	 * setLastendtime and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLastendtime(String lastendtime) {
		this.lastendtime = lastendtime;
		return updateField("lastendtime", this.lastendtime);
	}

	/**
	 * setLastruntime and write it to database
	 * 
	 * @return true if OK false if not
	 */

	public Boolean setLastruntime(String lastruntime) {
		this.lastruntime = lastruntime;
		return updateField("lastruntime", this.lastruntime);
	}

	/**
	 * setNotScheduled - marks the policy as not scheduled
	 */

	public void setNotScheduled() {
		// Only the in-memory flag changes; nothing is written to the node.
		runscheduled = false;
	}

	/**
	 * Standard Constructor
	 * 
	 * @param engineid
	 * @param policyid
	 * 
	 */

	public Policy(String engineid, String policyid) throws Exception {
		// getData() must run before init(), because init() reads every value from the returned
		// node. When no matching node exists, the constructor throws Exception with the message
		// ERROR_NO_POLICY.
		this.engineid = engineid;
		this.policyid = policyid;

		// Policy aus der DB holen
		policyruntimeid = null;
		// languagecode is already "de" here, since field initialisers run before the constructor
		// body, and getData() embeds it into the statement text.
		this.xml = getData();
		init();
	}

	/**
	 * setPredecessorthread
	 * 
	 * 
	 * @param t
	 */

	public void setPredecessorthread(Thread t) {
		// Only stored; the run logic in this class does not read it.
		predecessorthread = t;
	}

	/**
	 * Constructor with runtimeid
	 * 
	 * @param engineid
	 * @param policyid
	 * @param policyruntimeid
	 * 
	 */

	public Policy(String engineid, String policyid, String policyruntimeid)
			throws Exception {
		// Same loading sequence as the two-argument constructor, with the runtime id kept in a
		// field.
		this.engineid = engineid;
		this.policyid = policyid;
		this.policyruntimeid = policyruntimeid;

		// Policy aus der DB holen
		this.xml = getData();
		init();
	}

	/**
	 * Called at the start of every execute() so that edits made to the node between runs take
	 * effect. It also rebuilds the logger, and an exception here leaves the previous field values
	 * in place.
	 */
	private void update() throws Exception {
		this.xml = getData();
		init();
	}

	private XML getData() throws Exception {

		// The ids travel as bound query parameters; only the language suffix is concatenated into
		// the statement text.
		HashMap<String, Object> params = new HashMap<>();
		params.put("engineid", engineid);
		params.put("policyid", policyid);

		// Each RETURN alias must match the key that init() passes to getValue(). Renaming an alias
		// without changing init() leaves that field filled with whatever getValue() gives for a
		// missing key. The history columns are returned but init() does not read them.
		String statement = "MATCH (pe:PolicyEngine{engineid: $engineid"
				+ "})-[:BELONGS_TO]-(p:Policy {" + "policyid: $policyid"
				+ "}) " + "RETURN p.name as name, p.description_"
				+ languagecode.toLowerCase()
				+ " as description, p.type as type, "
				+ "p.targetobjectquery as targetobjectquery, "
				+ "p.concernquery as concernquery, " + "p.dataquery as dataquery, "
				+ "p.exportpdffirstdataquery as exportpdffirstdataquery, " 
				+ "p.exportpdfdataquery as exportpdfdataquery, "
				+ "p.firstdataquery as firstdataquery, "
				+ "p.exportpdfseconddataquery as exportpdfseconddataquery, "
				+ "p.seconddataquery as seconddataquery, "
				+ "p.returnvaluetype as returnvaluetype, "
				+ "p.param1_label_de as param1_label_de, "
				+ "p.param2_label_de as param2_label_de, "
				+ "p.param3_label_de as param3_label_de, "
				+ "p.param1_label_en as param1_label_en, "
				+ "p.param2_label_en as param2_label_en, "
				+ "p.param3_label_en as param3_label_en, "
				+ "p.param1_value as param1_value, "
				+ "p.param2_value as param2_value, "
				+ "p.param3_value as param3_value, "
				+ "p.param1_description_de as param1_description_de, "
				+ "p.param2_description_de as param2_description_de, "
				+ "p.param3_description_de as param3_description_de, "
				+ "p.param1_description_en as param1_description_en, "
				+ "p.param2_description_en as param2_description_en, "
				+ "p.param3_description_en as param3_description_en, "
				+ "p.param1_type as param1_type, "
				+ "p.param2_type as param2_type, "
				+ "p.param3_type as param3_type, "
				+ "p.mailenabled as mailenabled, "
				+ "p.mailauthentication as mailauthentication, "
				+ "p.mailbc as mailbc, "
				+ "p.mailsendlevel as mailsendlevel, "
				+ "p.mailtype as mailtype, "
				+ "p.mailto as mailto, "
				+ "p.mailfrom as mailfrom, "
				+ "p.mailcc as mailcc, "
				+ "p.mailsubjectstyle as mailsubjectstyle, "
				+ "p.mailbodystyle as mailbodystyle, "
				+ "p.maillanguagecode as maillanguagecode, "
				+ "p.mailresendinterval as mailresendinterval, "
				+ "p.mailresendcounter as mailresendcounter, "
				+ "p.storedlevel as storedlevel, "
				+ "p.storedleveltimestamp as storedleveltimestamp, "
				+ "p.storednotificationlevel as storednotificationlevel, "
				+ "p.storednotificationleveltimestamp as storednotificationleveltimestamp, "
				+ "p.level_low_comparelogic as level_low_comparelogic, "
				+ "p.level_low_comparevalue1 as level_low_comparevalue1, "
				+ "p.level_low_comparevalue2 as level_low_comparevalue2, "
				+ "p.level_medium_comparelogic as level_medium_comparelogic, "
				+ "p.level_medium_comparevalue1 as level_medium_comparevalue1, "
				+ "p.level_medium_comparevalue2 as level_medium_comparevalue2, "
				+ "p.level_high_comparelogic as level_high_comparelogic, "
				+ "p.level_high_comparevalue1 as level_high_comparevalue1, "
				+ "p.level_high_comparevalue2 as level_high_comparevalue2, "
				+ "p.message_" + languagecode.toLowerCase()
				+ " as message,"
				+ "p.message_single_en as message_single,"
				+ "p.schedule as schedule, "
				+ "p.schedulerid as schedulerid, "
				+ "p.nextstarttime as nextstarttime, "
				+ "p.laststarttime as laststarttime, "
				+ "p.lastendtime as lastendtime, "
				+ "p.lastruntime as lastruntime, "
				+ "p.loglevel as loglevel, " + "p.state as state, "
				+ "p.status as status, " + "p.translation_"
				+ languagecode.toLowerCase() + " as translation, "
				+ "p.historyprocessingmode as historyprocessingmode,"
				+ "p.historymaxnumberofdays as historymaxnumberofdays,"
				+ "p.statisticprocessingmode as statisticprocessingmode,"
				+ "p.statisticmaxnumberofdays as statisticmaxnumberofdays,"
				+ "p.general_parameters as general_parameters;";

		log.debug("getData()...statement: " + statement);
		XML xmlData = null;

		try {
			// Each result row becomes a "node" element under "nodes". A GraphException is logged
			// and handled like an empty result.
			xmlData = PolicyEngine.systemdb.getXML(statement, "nodes", "node", params);
		} catch (GraphException e) {
			log.error("getData()...[ERROR]: ", e);
		}

		// Returns the node element when at least one row came back; otherwise the Exception below
		// reaches the constructor or update().
		if (xmlData != null && xmlData.hasNodes()) {
			return xmlData.findNode("node");
		}

		throw new Exception("ERROR_NO_POLICY");

	}

	private void init() {

		// Plain copies from the node; anything missing there comes through as whatever getValue()
		// returns for an absent key.
		this.name = xml.getValue("name");
		this.description = xml.getValue("description");
		this.type = xml.getValue("type");
		this.targetobjectquery = xml.getValue("targetobjectquery");
		this.concernquery = xml.getValue("concernquery");
		this.dataquery = xml.getValue("dataquery");
		this.exportpdffirstdataquery = xml.getValue("exportpdffirstdataquery");
		this.exportpdfdataquery = xml.getValue("exportpdfdataquery");
		this.firstdataquery = xml.getValue("firstdataquery");
		this.exportpdfseconddataquery = xml.getValue("exportpdfseconddataquery");
		this.seconddataquery = xml.getValue("seconddataquery");


		this.returnvaluetype = xml.getValue("returnvaluetype");
		this.param1_label_de = xml.getValue("param1_label_de");
		this.param2_label_de = xml.getValue("param2_label_de");
		this.param3_label_de = xml.getValue("param3_label_de");
		this.param1_label_en = xml.getValue("param1_label_en");
		this.param2_label_en = xml.getValue("param2_label_en");
		this.param3_label_en = xml.getValue("param3_label_en");

		this.param1_value = xml.getValue("param1_value");
		this.param2_value = xml.getValue("param2_value");
		this.param3_value = xml.getValue("param3_value");

		this.param1_description_de = xml.getValue("param1_description_de");
		this.param2_description_de = xml.getValue("param2_description_de");
		this.param3_description_de = xml.getValue("param3_description_de");
		this.param1_description_en = xml.getValue("param1_description_en");
		this.param2_description_en = xml.getValue("param2_description_en");
		this.param3_description_en = xml.getValue("param3_description_en");
		this.param1_type = xml.getValue("param1_type");
		this.param2_type = xml.getValue("param2_type");
		this.param3_type = xml.getValue("param3_type");

		this.mailenabled = xml.getValue("mailenabled");
		this.mailauthentication = xml.getValue("mailauthentication");
		this.mailtype = xml.getValue("mailtype");
		this.mailto = xml.getValue("mailto");
		this.mailfrom = xml.getValue("mailfrom");
		this.mailcc = xml.getValue("mailcc");
		this.mailsendlevel = xml.getValue("mailsendlevel");
		this.mailbc = xml.getValue("mailbc");
		this.translation = xml.getValue("translation");
		// String.replace throws NullPointerException on a null target or replacement, so the node
		// must provide both mailsubjectstyle and the translation for init() to finish.
		String msstyle = xml.getValue("mailsubjectstyle");
		msstyle = msstyle.replace("<!--MAIL:TRANSLATION-->", translation);
		String content = "";
		// An alternative resource folder is used only when it is set, non-empty, and holds
		// mailbody_frame_style.xsl as a regular file; otherwise the file is read from the default
		// mailresourcepath. A read failure prints the stack trace and leaves content empty, so the
		// body becomes empty as well.
		if (PolicyEngine.alternativemailresourcepath != null && !PolicyEngine.alternativemailresourcepath.equals("")){
			File f = new File(PolicyEngine.alternativemailresourcepath + File.separator+ "mailbody_frame_style.xsl");
			if(f.exists() && !f.isDirectory()) { 
			
				Path filePath = Path.of(PolicyEngine.alternativemailresourcepath + File.separator + "mailbody_frame_style.xsl");
				try {
					content = Files.readString(filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				Path filePath = Path.of(PolicyEngine.mailresourcepath + File.separator + "mailbody_frame_style.xsl");
				try {
					content = Files.readString(filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}else {
			Path filePath = Path.of(PolicyEngine.mailresourcepath + File.separator + "mailbody_frame_style.xsl");
			try {
				content = Files.readString(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The frame file carries two markers: the translation goes into <!--MAIL:TRANSLATION-->
		// and the node's own mailbodystyle text into <!--MAIL:CONTENT-->.
		content = content.replace("<!--MAIL:TRANSLATION-->", translation);
		content = content.replace("<!--MAIL:CONTENT-->",  xml.getValue("mailbodystyle"));
		this.mailsubjectstyle = msstyle.getBytes();
		this.mailbodystyle = content.getBytes();
		this.maillanguagecode = xml.getValue("maillanguagecode");
		this.mailresendinterval = xml.getValue("mailresendinterval");
		this.mailresendcounter = xml.getValue("mailresendcounter");

		this.storedlevel = xml.getValue("storedlevel");
		this.storedleveltimestamp = xml.getValue("storedleveltimestamp");
		this.storednotificationlevel = xml.getValue("storednotificationlevel");
		this.storednotificationleveltimestamp = xml
				.getValue("storednotificationleveltimestamp");

		this.level_low_comparelogic = xml.getValue("level_low_comparelogic");
		this.level_low_comparevalue1 = xml.getValue("level_low_comparevalue1");
		this.level_low_comparevalue2 = xml.getValue("level_low_comparevalue2");

		this.level_medium_comparelogic = xml
				.getValue("level_medium_comparelogic");
		this.level_medium_comparevalue1 = xml
				.getValue("level_medium_comparevalue1");
		this.level_medium_comparevalue2 = xml
				.getValue("level_medium_comparevalue2");

		this.level_high_comparelogic = xml.getValue("level_high_comparelogic");
		this.level_high_comparevalue1 = xml.getValue("level_high_comparevalue1");
		this.level_high_comparevalue2 = xml.getValue("level_high_comparevalue2");

		this.message = xml.getValue("message");
		this.message_single = xml.getValue("message_single");
		this.schedule = xml.getValue("schedule");
		this.schedulerid = xml.getValue("schedulerid");
		this.nextstarttime = xml.getValue("nextstarttime");
		this.laststarttime = xml.getValue("laststarttime");
		this.lastendtime = xml.getValue("lastendtime");
		this.lastruntime = xml.getValue("lastruntime");
		this.loglevel = xml.getValue("loglevel");
		this.state = xml.getValue("state");
		this.status = xml.getValue("status");
		this.statisticprocessingmode = xml.getValue("statisticprocessingmode");
		this.statisticmaxnumberofdays = xml.getValue("statisticmaxnumberofdays");
		this.general_parameters = xml.getValue("general_parameters");

		// Built last because the logger needs name, policyid and loglevel, all of which were only
		// just loaded.
		this.policylog = prepareLogger();

	}

	/**
	 * The field name is concatenated into the SET clause, so callers must pass a fixed property
	 * identifier. The value is always bound as text: String.valueOf turns a null value into the
	 * four characters "null".
	 */
	private Boolean updateField(String field, String value) {

		Boolean success = true;
		HashMap<String, Object> params = new HashMap<>();
		params.put("engineid", engineid);
		params.put("policyid", policyid);
		params.put("value", String.valueOf(value));

		String statement = "MATCH (pe:PolicyEngine{engineid: $engineid"
				+ "})-[:BELONGS_TO]-(p:Policy {" + "policyid: $policyid"
				+ "}) ";
		// Example: updateField("state", "open") runs the MATCH above followed by SET p.state =
		// $value, with $value bound to "open".
		statement = statement + "SET p." + field + " = $value";

		try {
			PolicyEngine.systemdb.getXML(statement, "nodes", "node", params);
		} catch (GraphException e) {
			success = false;
		}

		return success;
	}

	/**
	 * runMultiTargetPolicy - Calculate whether the policy is exceeded or not
	 * 
	 * @return result
	 */

	public String runMultiTargetPolicy() {
		// Passed to the database layer as the query timeout; a timeout surfaces as an exception
		// whose text selects RESULTCODE_TIMEOUT_ERROR below.
		long timeout = 10L;

		// The previous result and resultcode are cleared on the node before work starts, so a
		// reader during the run sees empty values rather than the outcome of the previous run.
		result = "";
		resultcode = "";

		setResult(result);
		setResultcode(resultcode);

		// Get Datetime before for statistic
		DateFormat dateFormat = new SimpleDateFormat(
				PolicyEngine.dac.getDatetimeformat());
		// This one timestamp is the basis for laststarttime, lastruntime and every statistic row
		// of the run.
		Date dStartdate = new Date();
		setLaststarttime(dateFormat.format(dStartdate));
		setPolicyState(STATE_RUNNING);

		try {
			// A failing target query yields null, which singletonMap accepts; the concern query
			// then receives null as $data.
			List<String> tagetobjectlist = getTargetObjectList();

			Map<String, Object> params = Collections.singletonMap("data",
					tagetobjectlist);
			String statement = this.concernquery;
			policylog.debug("verifyNew()...querying concernquery: "
					+ this.concernquery);

			// Every row is expected to carry an "id" and a "returnvalue" column; value() turns
			// both into text.
			List<Record> queryresult = PolicyEngine.systemdb.execute(statement,
					params, timeout);
			// Resetting to none, rank 0, lets the loop below raise the level to the highest row
			// level.
			level = LEVEL_NONE;
			for (Record r : queryresult) {

				String id = value(r.get("id"));
				String returnvalue = value(r.get("returnvalue"));

				policylog.debug("id: " + id);
				policylog.debug("returnvalue: " + returnvalue);

				// This local shadows the field, so the row's own level is graded here while the
				// field holds the running maximum.
				String level = analyseLevel(returnvalue);

				// StoredLevel
				setStoredLevel(level);

				// setStoredLevel() was called for every row, so after the loop storedlevel holds
				// the level of the last row, not the maximum.
				policylog.debug("level: " + level);
				policylog.debug("----------");
				// Rank comparison: rows graded low, high and medium raise the field to low and
				// then high, where it stays. An unknown level string would throw
				// IllegalArgumentException from getlevelasInteger().
				Integer thislevel = getlevelasInteger(this.level);
				if (getlevelasInteger(level) > thislevel) {
					// NEW LEVEL
					this.level = level;
				}

				// For integer results the field tracks the largest return value, starting from "0"
				// when none is held. Rows returning 3, 9 and 4 leave "9". A non-numeric return
				// value throws NumberFormatException, which the catch records as a concern-query
				// error.
				if (this.returnvaluetype
						.equalsIgnoreCase(Policy.RETURNVALUETYPE_INTEGER)) {
					if (this.returnvalue == null) {
						this.returnvalue = "0";
					}
					Integer thisreturnvalue = Integer.parseInt(returnvalue);
					Integer currentreturnvalue = Integer
							.parseInt(this.returnvalue);

					// Each row also gets its own statistic entry with the row id as target object,
					// written after the level and maximum are updated.
					if (thisreturnvalue > currentreturnvalue) {
						this.returnvalue = thisreturnvalue.toString();
					}
				}
				// Statistik speichern
				storeStatisticEvent(dStartdate, this.policyid,
						RESULT_SUCCESS, RESULTCODE_SUCCESS, returnvalue, id,
						level);
			}

			// Reached only when every row was processed; the finally block then writes one summary
			// statistic row with no target object, carrying the maximum return value and the
			// highest level.
			result = RESULT_SUCCESS;
			resultcode = RESULTCODE_SUCCESS;

		} catch (Exception e) {
			log.error("runMultiTargetPolicy()...[ERROR] Executing query. ", e);
			// The check relies on the exception message text, so getMessage() must be non-null for
			// this branch to run.
			if (e.getMessage().contains("You may want to retry with a longer timeout")) {
				resultcode = RESULTCODE_TIMEOUT_ERROR;
			} else {
				resultcode = RESULTCODE_CONCERNQUERY_ERROR;
			}
			result = RESULT_ERROR;
		} finally {
			// Statistik speichern
			storeStatisticEvent(dStartdate, this.policyid, result, resultcode, this.returnvalue, null, this.level);
		}

		// The summary statistic has already been written in finally; now the outcome is persisted
		// on the node.
		setResult(result);
		setResultcode(resultcode);

		// Runtime is end minus start in milliseconds: a start at 12:00:00.000 and an end at
		// 12:00:02.500 give "2500". lastendtime formats a fresh Date taken just after dEnddate.
		dateFormat = new SimpleDateFormat(PolicyEngine.dac.getDatetimeformat());
		long lStartdate = dStartdate.getTime();
		Date dEnddate = new Date();
		long lEnddate = dEnddate.getTime();
		long lRuntime = lEnddate - lStartdate;
		setLastendtime(dateFormat.format(new Date()));
		setLastruntime(String.valueOf(lRuntime));

		// Status must be non-null here. Only a status of scheduled puts the policy back to
		// scheduled, with a new nextstarttime; any other status, including an error set by
		// verifylevel(), leaves the state at open.
		if (status.equalsIgnoreCase(Policy.STATUS_SCHEDULED)) {
			setPolicyState_SCHEDULED();
		} else {
			setPolicyState(STATE_OPEN);
		}

		// Only a request for garbage collection; the JVM decides whether to act on it.
		System.gc();
		return (result);
	}
	
	/**
	 * analyseMailSending($mailenabled,$mailsendlevel,$mailresendinterval,$storedlevel,$storedleveltimestamp,$policylevel) Examines whether an email will be sent
	 * @param mailenabled
	 * @param mailsendlevel
	 * @param mailresendinterval
	 * @param storedlevel
	 * @param storedleveltimestamp
	 * @param policylevel
	 * @return mailsendintervaltype
	 */	
	public String analyseMailSending(String mailenabled, String mailsendlevel,
			String mailresendinterval, String storedlevel,
			String storedleveltimestamp, String policylevel) {
		// Decides whether to mail and returns "initial", "resend" or "false".
		// runSingleTargetPolicy() passes the notification level and timestamp as storedlevel and
		// storedleveltimestamp; the storedlevel argument is only logged and never affects the
		// result.
		policylog.debug("analyseMailSending...[running]");
		policylog.debug("analyseMailSending...[mailenabled] : " + mailenabled);
		policylog.debug("analyseMailSending...[mailsendlevel] : " + mailsendlevel);
		policylog.debug("analyseMailSending...[mailresendinterval] : " + mailresendinterval);
		policylog.debug("analyseMailSending...[storedlevel] : " + storedlevel);
		policylog.debug("analyseMailSending...[storedleveltimestamp] : " + storedleveltimestamp);
		policylog.debug("analyseMailSending...[policylevel] : " + policylevel);
		
		
		// Generall Checks
		// --> mailenabled
		if( mailenabled != null && mailenabled.equalsIgnoreCase("true")) {
			// Anything other than "true" (any case), including null, ends in "false".
			policylog.debug("analyseMailSending...Mailsending is enabled...");
			// mailsendlevel - THIS WILL SEND MAIL
			if(mailsendlevel != null && mailsendlevel.equalsIgnoreCase("high")) {
				// With mailsendlevel high, only a high policy level qualifies; any lower level
				// returns "false" immediately.
				if(policylevel != null && policylevel.equalsIgnoreCase("high")) {
					policylog.debug("analyseMailSending...mailsendlevel and policylevel is high...");
					// No notification timestamp means no mail has been recorded since the last
					// reset, so this is the first mail.
					if(storedleveltimestamp == null || storedleveltimestamp.equals("")) {	
						policylog.debug("analyseMailSending...Sending the first Mail...");
						return "initial";
					}else if(storedleveltimestamp != null && !storedleveltimestamp.equals("")) {
						
						// Storedleveltimestamp is set, so an email was already sent successfully
						// Waiting Time...
						// The point of this Wait and give a kind of break between the mails
						if(mailresendinterval == null || mailresendinterval.equals("")) {
							// Without a resend interval, a level that stays high after the initial
							// mail never produces another mail.
							policylog.debug("analyseMailSending...No resend interval configured. Not sending mail...");
							return "false";
						}else if(mailresendinterval != null && mailresendinterval.equals("daily")) {
							// Daily rule: with a timestamp of day D, runs on day D return "false"
							// and runs from D+1 onward return "resend". LocalDate.parse accepts
							// only ISO yyyy-MM-dd text; anything else throws
							// DateTimeParseException, which the calling run records as an error.
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate savedDatePlus1Day = savedDate.plusDays(1);
							if(currentDate.isEqual(savedDatePlus1Day) || currentDate.isAfter(savedDatePlus1Day)) {
								policylog.debug("analyseMailSending...Resend Interval 1 day overdue. sending mail...");
								return "resend";
							}else {
								policylog.debug("analyseMailSending...Resend Interval 1 day not overdue. not sending mail...");
								return "false";
							}
						}else if(mailresendinterval != null && mailresendinterval.equals("weekly")) {
							// Weekly rule: resend once seven or more days have passed since the
							// recorded date.
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate savedDatePlus1Week = savedDate.plusWeeks(1);
							
							if(currentDate.isEqual(savedDatePlus1Week) || currentDate.isAfter(savedDatePlus1Week)) {
								policylog.debug("analyseMailSending...Resend Interval 1 week overdue. sending mail...");
								return "resend";
							}else {
								policylog.debug("analyseMailSending...Resend Interval 1 week not overdue. not sending mail...");
								return "false";
							}
						}else if(mailresendinterval != null && mailresendinterval.equals("2weekly")) {
							// Two-week rule: resend from the day fourteen days after the recorded
							// date onward.
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate savedDatePlus2Week = savedDate.plusWeeks(2);
							policylog.debug("analyseMailSending...Resend Interval 2 week overdue. sending mail...");
							if (currentDate.isEqual(savedDatePlus2Week) || currentDate.isAfter(savedDatePlus2Week)) {
								return "resend";
							}else {
								policylog.debug("analyseMailSending...Resend Interval 2 week not overdue. not sending mail...");
								return "false";
							}
						}else if(mailresendinterval != null && mailresendinterval.equals("monthly")) {
							// plusMonths clamps to the month's end, so a timestamp on the 31st
							// becomes due on the last day of a shorter following month.
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate currentDatePlus1Months = savedDate.plusMonths(1);
							if(currentDate.isEqual(currentDatePlus1Months) || currentDate.isAfter(currentDatePlus1Months)) {
								policylog.debug("analyseMailSending...Resend Interval 1 month overdue. sending mail...");
								return "resend";
							}else {
								policylog.debug("analyseMailSending...Resend Interval 1 month not overdue. not sending mail...");
								return "false";
							}
						}
						
					}
				}else {
					return "false";
				}
			}else if(mailsendlevel != null && mailsendlevel.equalsIgnoreCase("medium")) {
				// Medium threshold: a policy level of medium or high passes; the interval logic
				// below repeats the high branch without debug output.
				if(policylevel != null && (policylevel.equalsIgnoreCase("high") || policylevel.equalsIgnoreCase("medium"))) {
					// policylevel pass here
					if(storedleveltimestamp == null || storedleveltimestamp.equals("")) {	
						return "initial";
					}else if(storedleveltimestamp != null && !storedleveltimestamp.equals("")) {
						
						// Storedleveltimestamp is set, so an email was already sent successfully
						// Waiting Time...
						// The point of this Wait and give a kind of break between the mails
						if(mailresendinterval == null || mailresendinterval.equals("")) {
							return "false";
						}else if(mailresendinterval != null && mailresendinterval.equals("daily")) {
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate savedDatePlus1Day = savedDate.plusDays(1);
							if(currentDate.isEqual(savedDatePlus1Day) || currentDate.isAfter(savedDatePlus1Day)) {
								return "resend";
							}else {
								return "false";
							}
						}else if(mailresendinterval != null && mailresendinterval.equals("weekly")) {
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate savedDatePlus1Week = savedDate.plusWeeks(1);
							
							if(currentDate.isEqual(savedDatePlus1Week) || currentDate.isAfter(savedDatePlus1Week)) {
								return "resend";
							}else {
								return "false";
							}
						}else if(mailresendinterval != null && mailresendinterval.equals("2weekly")) {
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate savedDatePlus2Week = savedDate.plusWeeks(2);
							
							if (currentDate.isEqual(savedDatePlus2Week) || currentDate.isAfter(savedDatePlus2Week)) {
								return "resend";
							}else {
								return "false";
							}
						}else if(mailresendinterval != null && mailresendinterval.equals("monthly")) {
							LocalDate currentDate = LocalDate.now();
							LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
							LocalDate currentDatePlus1Months = savedDate.plusMonths(1);
							if(currentDate.isEqual(currentDatePlus1Months) || currentDate.isAfter(currentDatePlus1Months)) {
								return "resend";
							}else {
								return "false";
							}
						}
					}
				}
			}
			// This is a separate if, not an else-if, so a high or medium branch that did not
			// return, such as an unrecognised interval, falls through here, fails this test, and
			// ends at the final "false".
			if(mailsendlevel != null && mailsendlevel.equalsIgnoreCase("low")) {
				// mailsendlevel - THIS WILL SEND MAIL
				if(policylevel != null && (policylevel.equalsIgnoreCase("high") || policylevel.equalsIgnoreCase("medium") || policylevel.equalsIgnoreCase("low"))) {
					// policylevel pass here
					if(storedleveltimestamp == null || storedleveltimestamp.equals("")) {	
						// Low threshold: low, medium and high all pass; only none or an unknown
						// level is rejected.
						return "initial";
					}else if(storedleveltimestamp != null && !storedleveltimestamp.equals("")) {
						
						// Storedleveltimestamp is set, so an email was already sent successfully
						// Waiting Time...
						// The point of this Wait and give a kind of break between the mails
						if(storedleveltimestamp != null && !storedleveltimestamp.equals("")) {
							if(mailresendinterval == null || mailresendinterval.equals("")) {
								return "false";
							}else if(mailresendinterval != null && mailresendinterval.equals("daily")) {
								LocalDate currentDate = LocalDate.now();
								LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
								LocalDate savedDatePlus1Day = savedDate.plusDays(1);
								if(currentDate.isEqual(savedDatePlus1Day) || currentDate.isAfter(savedDatePlus1Day)) {
									return "resend";
								}else {
									return "false";
								}
							}else if(mailresendinterval != null && mailresendinterval.equals("weekly")) {
								LocalDate currentDate = LocalDate.now();
								LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
								LocalDate savedDatePlus1Week = savedDate.plusWeeks(1);
								
								if(currentDate.isEqual(savedDatePlus1Week) || currentDate.isAfter(savedDatePlus1Week)) {
									return "resend";
								}else {
									return "false";
								}
							}else if(mailresendinterval != null && mailresendinterval.equals("2weekly")) {
								LocalDate currentDate = LocalDate.now();
								LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
								LocalDate savedDatePlus2Week = savedDate.plusWeeks(2);
								
								if (currentDate.isEqual(savedDatePlus2Week) || currentDate.isAfter(savedDatePlus2Week)) {
									return "resend";
								}else {
									return "false";
								}
							}else if(mailresendinterval != null && mailresendinterval.equals("monthly")) {
								LocalDate currentDate = LocalDate.now();
								LocalDate savedDate = LocalDate.parse(storedleveltimestamp);
								LocalDate currentDatePlus1Months = savedDate.plusMonths(1);
								if(currentDate.isEqual(currentDatePlus1Months) || currentDate.isAfter(currentDatePlus1Months)) {
									return "resend";
								}else {
									return "false";
								}
							}
						}else {
							return "false";
						}
					}
					
				}else {
					return "false";
				}
			}
		}else {
			return "false";
		}
		
		
		// Fallback for a mailsendlevel that is none, empty or unknown, and for intervals not
		// matched above.
		return "false";
		
		
	}

	/**
	 * analyseStoredlevel($mailsendlevel, $storedlevel, $policylevel)
	 * @param mailsendlevel
	 * @param storedlevel
	 * @param policylevel
	 * @return true if the stored notification level has to be reset
	 */
	public boolean analyseStoredlevel(String mailsendlevel, String storedlevel,
			String policylevel) {
		// Decides whether the stored notification level has to be reset,
		// because the policy level dropped below the mailsendlevel
		
		if(mailsendlevel != null && !mailsendlevel.equals("")){
			// Returns true when the notification level was at or above the threshold and the
			// current level is below it. With threshold medium: stored high and current low gives
			// true; current medium gives false. storedlevel is compared case-sensitively,
			// policylevel ignoring case, and a null policylevel gives false.
			if(mailsendlevel != null && mailsendlevel.equalsIgnoreCase("high")) {
				if(storedlevel != null && storedlevel.equals("high")) {
					if(policylevel != null && !policylevel.equalsIgnoreCase("high")) {
						return true;	
					}else {
						return false;
					}
				}else {
					return false;
				}
			}else if(mailsendlevel != null && mailsendlevel.equalsIgnoreCase("medium")) {
				if(storedlevel != null && (storedlevel.equals("high") || storedlevel.equals("medium"))) {
					if(policylevel != null && !policylevel.equalsIgnoreCase("high") && !policylevel.equalsIgnoreCase("medium")) {
						return true;	
					}else {
						return false;
					}
				}else {
					return false;
				}
			}else if(mailsendlevel != null && mailsendlevel.equalsIgnoreCase("low")) {
				if(storedlevel != null && (storedlevel.equals("high") || storedlevel.equals("medium") || storedlevel.equals("low"))) {
					// At threshold low, a reset happens only when the current level is none or any
					// text outside the three graded levels.
					if(policylevel != null && !policylevel.equalsIgnoreCase("high") && !policylevel.equalsIgnoreCase("medium") && !policylevel.equalsIgnoreCase("low")) {
						return true;	
					}else {
						return false;
					}
				}else {
					return false;
				}
			}else {
				return false;
			}
		}else {
			return false;
		}
		
		
	}

	/**
	 * runSingleTargetPolicy - Calculate whether the policy is exceeded or not
	 * 
	 * @return result
	 */

	public String runSingleTargetPolicy() {
		// Passed as the query timeout to getString(); its expiry is detected by message text in
		// the catch below.
		long timeout = 10;

		result = "";
		resultcode = "";

		setResult(result);
		setResultcode(resultcode);
		
		// The shared mail engine is rebuilt on every single-target run from the global settings,
		// with the mail password decrypted using the configured decryptionhash. Any failure prints
		// the stack trace and leaves mailengine as it was, and the run continues.
		try {
			Daccord dac = new Daccord();
			String mailauthentication = dac.getMailauthentication();
			
			boolean mauthentication = false;
			
			// Authentication is enabled only when the global setting reads "true" in any case;
			// null or other text means false.
			if(mailauthentication != null && mailauthentication.equalsIgnoreCase("true")) {
				mauthentication = true;
			}
			
			mailengine = new MailEngine(dac.getMailhost(),dac.getMailport(),dac.getMailencryption(),
					PolicyEngine.mailresourcepath,dac.getMailuser(), Encryption.decrypt(dac.getMailuserpw(),PolicyEngine.gdConfig.getParameter("decryptionhash")),
					mauthentication
					);

			// Mail resources come from the alternative folder only when the frame stylesheet
			// exists there as a regular file, the same test init() applies.
			File f = new File(PolicyEngine.alternativemailresourcepath + File.separator+ "mailbody_frame_style.xsl");
			if(f.exists() && !f.isDirectory()) { 
				mailengine.setAlternativeResourcepath(PolicyEngine.alternativemailresourcepath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		// Get Datetime before for statistic
		DateFormat dateFormat = new SimpleDateFormat(
				PolicyEngine.dac.getDatetimeformat());
		// Shared start time for laststarttime, lastruntime and the statistic row written in
		// finally.
		Date dStartdate = new Date();
		setLaststarttime(dateFormat.format(dStartdate));
		setPolicyState(STATE_RUNNING);

		try {

			Map<String, Object> params = new HashMap<>();

			// A parameter with a null or empty value is left out of the map, so the query sees it
			// as missing. With type "number", the text must be an integer: "abc" throws
			// NumberFormatException, which is recorded as a concern-query error.
			if (param1_value != null && !param1_value.equals("")) {
				if (param1_type.equalsIgnoreCase("number")) {
					params.put("param1_value", Integer.parseInt(param1_value));
				} else {
					params.put("param1_value", param1_value);
				}
			}

			if (param2_value != null && !param2_value.equals("")) {
				if (param2_type.equalsIgnoreCase("number")) {
					params.put("param2_value", Integer.parseInt(param2_value));
				} else {
					params.put("param2_value", param2_value);
				}
			}

			if (param3_value != null && !param3_value.equals("")) {
				if (param3_type.equalsIgnoreCase("number")) {
					params.put("param3_value", Integer.parseInt(param3_value));
				} else {
					params.put("param3_value", param3_value);
				}
			}

			
			String statement = this.concernquery;
			policylog.debug("verifyNew()...querying concernquery: "
					+ this.concernquery);
			// Reads the "returnvalue" column. The value stays in the field for grading, mail
			// placeholders and the statistic row.
			returnvalue = PolicyEngine.systemdb.getString(statement,
					params, "returnvalue", timeout);
			level = LEVEL_NONE;
			policylog.debug("returnvalue: " + returnvalue);
			
			// The none assignment above is overwritten here; it only matters when getString()
			// throws first, since level then keeps none for the statistic.
			level = analyseLevel(returnvalue);
			
			// StoredLevel + Storedlevel timestamp
			setStoredLevel(level);
			// The stored level and today's date are written on every successful query, whatever
			// the level is.
			setStoredLeveltimestamp(String.valueOf(LocalDate.now()));

		
			
			// The notification level and timestamp, not the per-run stored ones, decide about
			// mail, so a mail series is tracked separately from the grading history.
			String sendmailintervaltype = analyseMailSending(mailenabled, mailsendlevel, mailresendinterval, storednotificationlevel, storednotificationleveltimestamp, level);
			
			policylog.debug("sendmailintervaltype: " + sendmailintervaltype);

			
			if(sendmailintervaltype.equalsIgnoreCase("initial") || sendmailintervaltype.equalsIgnoreCase("resend")) {

				// Mail needs both the global switch and a policy mailtype of html; for any other
				// type nothing is sent and no notification data changes.
				if(PolicyEngine.dac.getMailenabled().equalsIgnoreCase("true")) {
					if(this.mailtype.equalsIgnoreCase("html")) {
						
						// Only a resend raises the counter: "2" becomes "3", and an empty counter
						// becomes "1". The counter is persisted before sending, so a failed send
						// still counts.
						if(sendmailintervaltype.equalsIgnoreCase("resend")) {
							int counter = 0;
						    if (mailresendcounter != null && !mailresendcounter.equalsIgnoreCase("")) {
						    	counter = Integer.parseInt(mailresendcounter) + 1;
						    }else {
						    	counter = 1;
						    }	
						    setMailresendcounter(String.valueOf(counter));
						}
					    
					    
					    // Notification level and date are recorded only after a successful send.
					    // After a failed initial mail the next run returns "initial" again; after
					    // a failed resend the old date keeps the resend due.
					    boolean success = sendHTMLMail(sendmailintervaltype);
					    if(success) {
				    		// Write Values to DB
					    		setStoredNotificationLevel(level);
					    		setStoredNotificationLeveltimestamp(String.valueOf(LocalDate.now()));
					    }
				    }
				}
			}else {
				
          	  	// When no mail is due, the notification state is cleared once the level has fallen
          	  	// below the threshold. The cleared timestamp makes the next exceedance start again
          	  	// with an "initial" mail and a counter of "0".
          	  	boolean resetstoredlevel = analyseStoredlevel(mailsendlevel, storednotificationlevel, level);
          	  	policylog.debug("resetstoredlevel: " + resetstoredlevel);
          	  	if(resetstoredlevel) {
          	  		setStoredNotificationLeveltimestamp("");
          	  		setStoredNotificationLevel("");
          	  		setMailresendcounter("0");
          	  	}
				
				
				// KEIN MAIL VERSAND
			}
			
			
			
			

			// Success means the query and grading completed; a mail that failed to send does not
			// change this result.
			result = RESULT_SUCCESS;
			resultcode = RESULTCODE_SUCCESS;

		} catch (Exception e) {
			log.error("runSingleTargetPolicy()...[ERROR] Executing query. ", e);
			// Same timeout detection as the multi path. Parse failures from parameters,
			// comparisons or dates also land here and are recorded as concern-query errors.
			if (e.getMessage().contains("You may want to retry with a longer timeout")) {
				resultcode = RESULTCODE_TIMEOUT_ERROR;
			} else {
				resultcode = RESULTCODE_CONCERNQUERY_ERROR;
			}
			result = RESULT_ERROR;
		} finally {
			// Statistik speichern
			storeStatisticEvent(dStartdate, this.policyid, result, resultcode,
					this.returnvalue, null, this.level);
		}

		// The single statistic row, with no target object, has already been written in finally.
		setResult(result);
		setResultcode(resultcode);

		dateFormat = new SimpleDateFormat(PolicyEngine.dac.getDatetimeformat());
		long lStartdate = dStartdate.getTime();
		Date dEnddate = new Date();
		long lEnddate = dEnddate.getTime();
		// Runtime in milliseconds from the run start to now, persisted after lastendtime.
		long lRuntime = lEnddate - lStartdate;
		setLastendtime(dateFormat.format(new Date()));
		setLastruntime(String.valueOf(lRuntime));
		
		// Status must be non-null; a status of scheduled schedules the next run, and anything
		// else, including an in-memory error from verifylevel(), leaves the state at open.
		if (status.equalsIgnoreCase(Policy.STATUS_SCHEDULED)) {
			setPolicyState_SCHEDULED();
		} else {
			setPolicyState(STATE_OPEN);
		}

		System.gc();
		return (result);
	}
	
	
	/**
	 * Send Mails and sendhtmlmail
	 * @param sendmailintervaltype
	 */
	
	
	public boolean sendHTMLMail(String sendmailintervaltype) {
		 
		 // Returns true only when the mail engine reports success. Every exception, including a
		 // null mailengine or a failed export query, is logged at debug level and yields false.
		 boolean success = false;
		 
        try {

            // Mail data tree: a settings element with the external URL, the policy element with
            // level, description, counter and message, and the export rows, in that order.
            XML data = new XML("data");
            XML policy = new XML("policy");

            policy.appendNode("level",level);
            policy.appendNode("description",description);
            policy.appendNode("mailresendcounter",mailresendcounter);

            // Example: "Found $returnvalue$ users over $param1_value days" with returnvalue 7 and
            // param1_value 30 becomes "Found 7 users over 30 days". The parameter placeholders
            // have no closing $. Each replacement value must be non-null, since String.replace
            // throws NullPointerException and the catch then returns false.
            String message = this.message;

            // Replace returnvalue with actual returnvalue
            message = message.replace("$returnvalue$",this.returnvalue);

            // Replace param1 value
            message = message.replace("$param1_value",this.param1_value);

            message = message.replace("$param2_value",this.param2_value);

            message = message.replace("$param3_value",this.param3_value);

            policy.appendNode("message",message);
            
            // Export rows may be null when the first-level query failed; that value is appended as
            // is.
            XML exportxml = getExportpdfDataXML();
            
            XML daccordXML = new XML("daccord");
            daccordXML.appendNode("externalurl", PolicyEngine.dac.getExternalUrl());
            data.appendXML(daccordXML);
            data.appendXML(policy);
            data.appendXML(exportxml);
            
            

            // The sender comes from the global settings, the recipients from the policy; the
            // subject and body are the byte templates built in init().
            Mail policymail = new Mail(PolicyEngine.dac.getMailfrom(),
            		this.mailto,
            		this.mailcc,
                    "",
                            this.mailsubjectstyle, 
                            this.mailbodystyle,
                            this.maillanguagecode,
                    data);
            
            // Inline resources are read from the "inline" subfolder of the engine's resource path.
            policymail.setContentfolder(File.separator + "inline");
            policymail.setTypeHTML();
            
        
                    
            success = mailengine.sendMail(policymail);
        
        } catch (Exception e)  {
            policylog.debug("ERROR: " + e);
        }
        
        return success;
        	
	}
	
	
	/**
	 * Thin wrapper so the lambda in getExportpdfDataXML() can run queries that declare
	 * GraphException.
	 */
	private XML getQuery(String statement, String parent, String child, HashMap<String, Object> params) throws GraphException{
		return PolicyEngine.systemdb.getXML(statement,parent,child, params);
	}

	
	/**
	 * getExportpdfDataXML() - queries the export data and attaches the
	 * second-level entries to each object
	 * 
	 * @return export data as XML
	 */
	public XML getExportpdfDataXML() {
		
		// Returns the first-level export rows, each optionally enriched with a subentries element
		// from a second query, or null when the first query failed.
		XML xmlDataFirstValues = null;
		HashMap<String, Object> params = new HashMap<>();

		// Same parameter binding as the single run: empty values are left out, and "number" values
		// are parsed to Integer.
		if (param1_value != null && !param1_value.equals("")) {
			if (param1_type.equalsIgnoreCase("number")) {
				params.put("param1_value", Integer.parseInt(this.param1_value));
			} else {
				params.put("param1_value", this.param1_value);
			}
		}

		if (param2_value != null && !param2_value.equals("")) {
			if (param2_type.equalsIgnoreCase("number")) {
				params.put("param2_value", Integer.parseInt(this.param2_value));
			} else {
				params.put("param2_value", this.param2_value);
			}
		}

		if (param3_value != null && !param3_value.equals("")) {
			if (param3_type.equalsIgnoreCase("number")) {
				params.put("param3_value", Integer.parseInt(this.param3_value));
			} else {
				params.put("param3_value", this.param3_value);
			}
		}
		
		String statement = "";
		// Priority for the first-level query: exportpdffirstdataquery, then exportpdfdataquery,
		// then firstdataquery. If all three are empty, an empty statement is sent.
		if(!StringUtils.isEmpty(exportpdffirstdataquery)){
			statement = exportpdffirstdataquery;
		} else if (!StringUtils.isEmpty(exportpdfdataquery)) {
			statement = exportpdfdataquery;
		} else if (!StringUtils.isEmpty(firstdataquery)) {
			statement = firstdataquery;
		}
		log.debug("getExportpdfDataXML() first " + statement);

		try {

			// Each result row becomes an "object" element under "objects".
			xmlDataFirstValues = getQuery(statement, "objects", "object",params);

		} catch (GraphException e) {

			log.error("getExportpdfDataXML()...[ERROR] querying exportpdffirstdataquery || exportpdfdataquery.");

		}
		// Name of the child element whose text is substituted for $objectid$ in the second-level
		// query.
		String objectid = "objectid";
		if (xmlDataFirstValues != null && xmlDataFirstValues.count() > 0) {

			String seconddataquery = "";

			// A second query is taken only in its pair: exportpdfseconddataquery needs
			// exportpdffirstdataquery, and seconddataquery needs firstdataquery. So with
			// exportpdfdataquery chosen above and firstdataquery and seconddataquery also set, the
			// second level still runs seconddataquery.
			if (!StringUtils.isEmpty(this.exportpdffirstdataquery) && !StringUtils.isEmpty(this.exportpdfseconddataquery)) {
				seconddataquery = this.exportpdfseconddataquery;
			} else if (!StringUtils.isEmpty(this.firstdataquery) && !StringUtils.isEmpty(this.seconddataquery)) {
				seconddataquery = this.seconddataquery;
			}

			if (!StringUtils.isEmpty(seconddataquery)) {

					String secondQueryTemplate = seconddataquery;

					// For each object, findFirst() stops at the first objectid child, so each
					// object runs at most one second-level query. Objects without that child make
					// orElseThrow() throw NoSuchElementException, which is swallowed, and the
					// object stays without subentries.
					xmlDataFirstValues.getElementStream().forEach(parentElement -> {
						try {
							parentElement.elements().stream()
									.filter(pEl -> {
										if (pEl.getName().equals(objectid)) {

											try {
												// Built only for the debug line; the query call
												// rebuilds the same text. Object 17 turns
												// "$objectid$" into "17".
												String secondQuery = secondQueryTemplate.replace("$objectid$", pEl.getText());
												log.debug("getExportpdfDataXML() secondQuery (pEl.getText() [" + pEl.getText() + "] )" + secondQuery);
												// Subentry rows come back as "subentry" elements
												// under "subentries", and that element is added
												// inside the current object. A failing second query
												// is logged and the object keeps no subentries.
												XML xmlDataSecondValues = getQuery(secondQueryTemplate.replace("$objectid$", pEl.getText()), "subentries", "subentry",params);
												parentElement.add(xmlDataSecondValues.getElement());

											} catch (GraphException e2){
												log.error("getExportpdfDataXML()...[ERROR] querying exportpdfseconddataquery.");
											}

											return true;
										}
										return false;
									}).findFirst().orElseThrow();
						} catch (NoSuchElementException e1){}
					});
			}
		}

		if (xmlDataFirstValues != null) {
			log.debug("getExportpdfDataXML()...xmlData: " + xmlDataFirstValues.toFormatedString());
		}
		// Null when the first query threw GraphException; callers must tolerate a null tree.
		return xmlDataFirstValues;
	}

	/**
	 * getlevelasInteger($level) - returns the level for INTEGER comparison
	 * 
	 * @param level
	 */
	private Integer getlevelasInteger(String level) {

		Integer value;
		// Ranks: none 0, low 1, medium 2, high 3; "medium" gives 2. Matching is case-sensitive,
		// any other text throws IllegalArgumentException, and a null level throws
		// NullPointerException from the string switch.
		switch (level) {
		case Policy.LEVEL_NONE:
			value = 0;
			break;
		case Policy.LEVEL_LOW:
			value = 1;
			break;
		case Policy.LEVEL_MEDIUM:
			value = 2;
			break;
		case Policy.LEVEL_HIGH:
			value = 3;
			break;
		default:
			throw new IllegalArgumentException("Invalid level: " + level);
		}

		return value;
	}

	/**
	 * analyseLevel($value) - checks the level in order of (HIGH,MEDIUM,LOW).
	 * First found is returned as level
	 * 
	 * @param value
	 */
	private String analyseLevel(String value) {

		policylog.debug("analyseLevel()...value: " + value);

		String level = "none";
		Boolean exceeded;

		// High is tested first, then medium, then low, so overlapping ranges resolve to the
		// highest level. With low between 1 and 5, medium between 6 and 10 and high between 11 and
		// 100, a value of 8 fails high, matches medium, and returns medium.
		exceeded = verifylevel(level_high_comparelogic, level_high_comparevalue1,
				level_high_comparevalue2, value);
		if (exceeded) {
			level = LEVEL_HIGH;
		} else {
			exceeded = verifylevel(level_medium_comparelogic,
					level_medium_comparevalue1, level_medium_comparevalue2, value);

			if (exceeded) {
				level = LEVEL_MEDIUM;
			} else {
				exceeded = verifylevel(level_low_comparelogic,
						level_low_comparevalue1, level_low_comparevalue2, value);

				if (exceeded) {
					level = LEVEL_LOW;
				} else {
					level = LEVEL_NONE;
				}
			}
		}

		return level;
	}

	/**
	 * value($value) - returns the value as String for INTEGER, STRING, etc...
	 * 
	 * @param value
	 */
	private String value(Value value) {
		// Chooses by the runtime class name: a driver StringValue yields its raw text through
		// asString(), and every other value uses toString().
		String classname = value.getClass().getName();
		if (classname
				.equalsIgnoreCase("org.neo4j.driver.internal.value.StringValue")) {
			return value.asString();
		} else if (classname
				.equalsIgnoreCase("class org.neo4j.driver.internal.value.IntegerValue")) {
			return value.toString();
		} else {
			return value.toString();
		}

	}

	/**
	 * getTargetObjectList() - returns the ids of the target objects
	 * 
	 */
	
	private List<String> getTargetObjectList() {
		String statement = this.targetobjectquery;

		List<String> targetobjectlist = null;

		policylog.debug("getTargetObjectMap()...querying targetobjectquery: "
				+ this.targetobjectquery);

		try {
			// Reads the "id" column of every row. On GraphException the error is logged and null
			// is returned.
			targetobjectlist = PolicyEngine.systemdb.getList(statement, "id");
		} catch (GraphException e) {
			policylog.error("verify()...[ERROR] querying concernquery.", e);
		}

		return targetobjectlist;
	}

	public void calculateNextruntime() {

		DateFormat dateFormat = new SimpleDateFormat(
				PolicyEngine.dac.getDatetimeformat());
		
		if(schedule != "") {
			// The cron4j Predictor starts from the current time, so nextMatchingDate() is the
			// first moment after now that fits the pattern; it is formatted with the configured
			// datetime format.
			Predictor p = new Predictor(this.schedule);
			setNextstarttime(dateFormat.format(p.nextMatchingDate()));
		}else{
			setNextstarttime("");
		}
		

	}

	/**
	 * prepareLogger() - Creates a logger for Policy
	 * 
	 * 
	 */

	public Logger prepareLogger() {

		// logpath is concatenated directly, so it must end with a separator. The file name comes
		// from the policy name, so two policies with the same name share a file.
		String logFileName = PolicyEngine.logpath + "Policy_" + name
				+ "_engine.log";

		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		((AbstractConfiguration) config).removeAppender("PE-APPENDER-" + policyid);
		// The appender and logger registered for this policyid are removed before new ones are
		// added, so repeated init() calls replace rather than pile up.
		config.removeLogger("PE-LOGGER-" + policyid);

		// Keeps at most five rolled files per policy.
		RolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax("5").build();

		// Rolls when the file reaches 10 MB, or at startup when the existing file holds at least 1
		// byte.
		TriggeringPolicy policy = CompositeTriggeringPolicy.createPolicy(SizeBasedTriggeringPolicy.createPolicy("10 M"),
				OnStartupTriggeringPolicy.createPolicy(1));

		Layout layout = PatternLayout.newBuilder().withPattern("%d{ISO8601} %p [%c] %m%n").build();

		// Rolled files get the base name plus "-%i.log", so the first backup of X_engine.log is
		// X_engine.log-1.log.
		RollingFileAppender rfa = RollingFileAppender.newBuilder()
				.setName("PE-APPENDER-" + policyid)
				.withStrategy(strategy)
				.withPolicy(policy)
				.setLayout(layout)
				.withFileName(logFileName)
				.withFilePattern(logFileName + "-%i.log").build();

		// The appender must be started before it is attached, otherwise it would not accept
		// events.
		rfa.start();

		AppenderRef ref = AppenderRef.createAppenderRef("PE-APPENDER-"
				+ policyid, null, null);

		AppenderRef[] refs = new AppenderRef[] { ref };

		// Additivity false keeps policy messages out of parent and root appenders. The level is
		// looked up by the name in loglevel.
		LoggerConfig loggerConfig = LoggerConfig.createLogger(false,
				Level.getLevel(loglevel), "PE-LOGGER-" + policyid, "PE-LOGGER-"
				+ policyid, refs, null, config, null);

		loggerConfig.addAppender(rfa, null, null);
		config.addAppender(rfa);
		config.addLogger("PE-LOGGER-" + policyid, loggerConfig);

		// Applies the changed configuration to existing loggers, so the logger returned next
		// already writes to the new file.
		ctx.updateLoggers();
		return LogManager.getLogger("PE-LOGGER-" + policyid);

	}

	/**
	 * Looks up the configuration that currently governs the logger. When that belongs to an
	 * ancestor, for example root governing "a.b", a dedicated configuration named "a.b" is created
	 * with the ancestor as parent, and only that one gets the new level.
	 */
	public static void setLogLevel(Logger logger, Level level) {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		LoggerConfig loggerConfig = config
				.getLoggerConfig(logger.getName());
		LoggerConfig specificConfig = loggerConfig;
		// We need a specific configuration for this logger,
		// otherwise we would change the level of all other
		// loggers having the original configuration as
		// parent as well

		if (!loggerConfig.getName().equals(logger.getName())) {
			specificConfig = new LoggerConfig(logger.getName(), level,
					true);
			specificConfig.setParent(loggerConfig);
			config.addLogger(logger.getName(), specificConfig);
		}
		specificConfig.setLevel(level);
		ctx.updateLoggers();
	}
	
	public static Long getFreeMemory() {
		// Heap still obtainable: unallocated headroom plus free space inside the allocated heap.
		// With a max of 1024 MB, a total of 512 MB and 100 MB free, this gives 612 MB.
		return  (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory());
	}

	/**
	 * verifylevel() - verify the return of cypherquery with the compareparameter
	 * 
	 */
	private boolean verifylevel(String comparelogic, String comparevalue1, String comparevalue2, String returnvalue) {

		policylog.debug("verifylevel()...running.");
		
		Boolean exceeded = false;

		// A level whose logic is null, empty or the text "null" is treated as not configured and
		// never exceeded.
		if (comparelogic != null && !comparelogic.equalsIgnoreCase("") && !comparelogic.equalsIgnoreCase("null")) {
			if (returnvalue != null && !returnvalue.equalsIgnoreCase("")) {
				// A return value type other than string or integer leaves exceeded false.
				if (this.returnvaluetype.equalsIgnoreCase(RETURNVALUETYPE_STRING)) {
					exceeded = analyseStringResult(comparelogic, comparevalue1, returnvalue);
				} else if (this.returnvaluetype.equalsIgnoreCase(RETURNVALUETYPE_INTEGER)) {
					exceeded = analyseIntegerResult(comparelogic, comparevalue1, comparevalue2, returnvalue);
				}
			} else {
				policylog.error("verify()...no correct returnvalue: " + returnvalue + " was retrieved. Please check the concernquery!");
				// Only the in-memory status changes; it is not persisted here. Its effect is that
				// the run ends with state open instead of scheduled, until the next update()
				// reloads the status from the node.
				status = STATUS_ERROR;
			}
		}
		
		return (exceeded);

	}

	/**
	 * analyseIntegerResult() - analyse the return of cypherquery with the
	 * compareparameter
	 * 
	 * @param returnvalue
	 */

	private Boolean analyseIntegerResult(String comparelogic, String comparevalue1, String comparevalue2, String returnvalue) {

		policylog.debug("analyseIntegerResult()...with comparelogic: " + comparelogic + " running.");
		
		// The return value must be integer text, or NumberFormatException propagates to the run
		// method. A null comparevalue1 counts as 0.
		int iReturnvalue = Integer.parseInt(returnvalue);

		int iComparevalue1 = 0;
		if (comparevalue1 != null) {
			iComparevalue1 = Integer.parseInt(comparevalue1);
		}

		policylog.debug("analyseIntegerResult()...comparevalue1: " + comparevalue1);
		
		int iComparevalue2 = 0;
		// An absent upper bound counts as 0, so "between 5 and (empty)" matches only values from 5
		// up to 0, which is none.
		if (comparevalue2 != null && !comparevalue2.equalsIgnoreCase("") && !comparevalue2.equalsIgnoreCase("null")) {
			iComparevalue2 = Integer.parseInt(comparevalue2);
		}

		policylog.debug("analyseIntegerResult()...iComparevalue2: " + iComparevalue2);
		
		if (comparelogic.equalsIgnoreCase(COMPARELOGIC_INTEGER_NOTEQUAL)) {
			if (iReturnvalue != iComparevalue1) {
				policylog.debug("analyseIntegerResult()...return value: " + iReturnvalue + " is not equal comparevalue1: " + iComparevalue1 + " --> policy EXCEEDED");
				return true;
			} else {
				policylog.debug("analyseIntegerResult()...return value: " + iReturnvalue + " is equal comparevalue1: " + iComparevalue1 + " --> policy NOT exceeded");
				return false;
			}
		} else if (comparelogic.equalsIgnoreCase(COMPARELOGIC_INTEGER_EQUAL)) {
			if (iReturnvalue == iComparevalue1) {
				policylog.debug("analyseIntegerResult()...return value: " + iReturnvalue + " is equal comparevalue1: " + iComparevalue1 + " --> policy EXCEEDED");
				return true;
			} else {
				policylog.debug("analyseIntegerResult()...return value: " + iReturnvalue + " is not equal comparevalue1: " + iComparevalue1 + " --> policy NOT exceeded");
				return false;
			}
		} else if (comparelogic.equalsIgnoreCase(COMPARELOGIC_INTEGER_BETWEEN)) {
			// Both bounds are inclusive: between 5 and 10 matches 5, 7 and 10, but not 4 or 11.
			if (iReturnvalue >= iComparevalue1&& iReturnvalue <= iComparevalue2) {
				policylog.debug("analyseIntegerResult()...return value: " + iReturnvalue + " is between comparevalue1: " + iComparevalue1 + " and comparevalue2: "+ iComparevalue2 + " --> policy EXCEEDED");
				return true;
			} else {
				policylog.debug("analyseIntegerResult()...return value: " + iReturnvalue + " is not between comparevalue1: " + iComparevalue1 + " and comparevalue2: " + iComparevalue2 + " --> policy not exceeded");
				return false;
			}
		}

		return false;
	}

	private Boolean analyseStringResult(String comparelogic, String comparevalue1, String returnvalue) {

		policylog.debug("analyseStringResult()...with comparelogic: " + comparelogic + " running.");
		
		// The text comparison is case-sensitive. A null comparevalue1 makes notequal always true
		// and equal always false, and between is not supported here, so it yields false.
		if (comparelogic.equalsIgnoreCase(COMPARELOGIC_INTEGER_NOTEQUAL)) {
			policylog.debug("analyseStringResult()...return value: " + returnvalue + " compared with comparevalue1: " + comparevalue1 + " --> policy EXCEEDED if not equal");
			return !returnvalue.equals(comparevalue1);
		} else if (comparelogic.equalsIgnoreCase(COMPARELOGIC_INTEGER_EQUAL)) {
			policylog.debug("analyseStringResult()...return value: " + returnvalue + " compared with comparevalue1: " + comparevalue1 + " --> policy EXCEEDED if equal");
			return returnvalue.equals(comparevalue1);
		}
		
		return (false);
	}

	@Override
	public void execute(TaskExecutionContext taskexecutioncontext) throws RuntimeException {
		// Every execution reloads the node first. If that fails, the error is logged and the
		// checks below use the values from the previous load.
		try {
			update();
		} catch (Exception e) {
			log.error("run()...[ERROR] - Error updating collectorinformation",e);
		}
		try {
			// Three gates in order: license, status not disabled, and state not running. Each
			// failed gate only writes an info line.
			if (PolicyEngine.dac.isLicensed()) {
				if (!status.equalsIgnoreCase(STATUS_DISABLED)) {
					// Guards against overlapping runs, since the state is set to running at the
					// start of a run and cleared at its end.
					if (!state.equalsIgnoreCase(STATE_RUNNING)) {
					
						
						// Free memory is divided by 1024 for the log, so 5242880 bytes are
						// reported as 5120 kbytes.
						long freemem = getFreeMemory();
						
						log.info("run()   **********************************************************************");
						log.info("run()...Running Policy: " + name + " with free memory: " + freemem/1024 + " kbytes.");

						policylog.info("run()   **********************************************************************");
						policylog.info("run...Running Policy with free memory: " + freemem/1024 + " kbytes.");
						
						if (type.equalsIgnoreCase(TYPE_MULTI)) {
							runMultiTargetPolicy();
						} else {
							runSingleTargetPolicy();
						}
						
						freemem = getFreeMemory();
						
						policylog.info("run...Finished Policy with free memory: " + freemem/1024 + " kbytes.");
						
						
						policylog.info("run()   **********************************************************************");
						log.info("run()...Finished Policy: " + name);
						log.info("run()...Result: " + result.toUpperCase());
						log.info("run()...Resultcode: " + resultcode);
						log.info("run()...Free memory: " + freemem/1024 + " kbytes.");
						
					} else {
						log.info("run()...[WARNING] - NOT ANALYZING! Policy is still RUNNING!");
					}
				} else {
					log.info("run()...[WARNING] - NOT ANALYZING! Policy is DISABLED!");
				}
			} else {
				log.info("run()...[WARNING] - NOT ANALYZING! This daccord system is not licensed!");
			}
		} catch (Exception e) {
			log.error("run()...[ERROR] - Error running Policy.",e);
		}
	
		
		
	}
	
	/**
	 * Writes one row to the SQL history database and falls back to the daily CSV cache when the
	 * insert reports failure. The return is true unless caching throws.
	 */
	public Boolean storeStatisticEvent(Date dDatetime,
			String policyid, String result, String resultcode,
			String returnvalue, String targetobject, String level) {
		if (targetobject == null) {
			targetobject = "";
		}

		// Fixed SQL-style format, independent of the configured datetime format used on the node.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String datetime = sdf.format(dDatetime);
		Calendar c = Calendar.getInstance();
		c.setTime(dDatetime);
		// The deletion time is the start time plus statisticmaxnumberofdays days: 30 gives a date
		// 30 days later. The value must be integer text, or Integer.valueOf throws
		// NumberFormatException.
		c.add(Calendar.DATE, Integer.valueOf(statisticmaxnumberofdays));
		Date dDeletiondatetime = c.getTime();
		String deletiondatetime = sdf.format(dDeletiondatetime);

		long lStartdate = dDatetime.getTime();
		Date dEnddate = new Date();
		long lEnddate = dEnddate.getTime();
		// Runtime up to now, so the multi path's summary row covers all per-row work before it.
		long lRuntime = lEnddate - lStartdate;

		String startdatetime = sdf.format(dDatetime);
		String enddatetime = sdf.format(dEnddate);
		String runtime = Long.toString(lRuntime);

		// policyid goes in unquoted and must therefore be numeric text. The return value and
		// target object pass through Engine.escape; the column order matches the CSV header.
		String SQL = "INSERT INTO policy_statistic (datetime,policyid,result,resultcode,returnvalue,"
				+ "targetobject,level,startdatetime,enddatetime,runtime,deletiondatetime) "
				+ "VALUES ('"
				+ datetime
				+ "',"
				+ policyid
				+ ",'"
				+ result
				+ "','"
				+ resultcode
				+ "','"
				+ Engine.escape(returnvalue)
				+ "','"
				+ Engine.escape(targetobject)
				+ "','"
				+ level
				+ "','"
				+ startdatetime
				+ "','"
				+ enddatetime
				+ "'," + runtime + ",'" + deletiondatetime + "')";

		DatabaseAction update = new DatabaseAction(PolicyEngine.historydb);
		log.debug("storeStatisticEvent()...sql: " + SQL);
		// A null result from modifyRecord counts as a failed insert and routes the row to the CSV
		// cache.
		String success = update.modifyRecord(new Query(SQL));

		if (success == null) {
			try {
				cacheStatisticEvent(datetime, policyid, result, resultcode,
						returnvalue, targetobject, level, startdatetime,
						enddatetime, runtime, deletiondatetime);

			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	public static void writestatisticfirstline(FileWriter fwStatistic)
			throws Exception {
		// Header columns in the same order as the SQL columns and as the lines
		// cacheStatisticEvent() writes.
		String linebreak = System.getProperty("line.separator");
		String header = "datetime;policyid;result;resultcode;returnvalue;"
				+ "targetobject;level;startdatetime;enddatetime;runtime;deletiondatetime"
				+ linebreak;
		try {
			fwStatistic.write(header);
		} catch (IOException e) {
			throw new Exception("ERROR_UNABLETOWRITEPOLICYSTATISTIC");
		}
	}
	
	public static void cacheStatisticEvent(String datetime, String policyid, String result,
		String resultcode, String returnvalue, String targetobject, String level, String startdatetime, String enddatetime, String runtime, String deletiondatetime) {
		
		 // One file per day, named from yyyyMMdd plus "_policy.csv", in workpath's statisticcache
		 // folder. workpath is concatenated directly, so it must end with a separator, and the
		 // folder must exist.
		 String statisticfile  = PolicyEngine.workpath +  "statisticcache" + File.separator + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_policy.csv";
		 File fStatistics = null;
		 FileWriter fwStatistics = null;
		 try {
		     fStatistics = new File(statisticfile);
		     // An existing file is appended to; a new file gets the header line first.
		     if(fStatistics.exists()) {
		    	// true - Append on existing file
		    	 fwStatistics = new FileWriter(statisticfile, true);
		     }else{
		    	// false - Create a new file
		    	 fwStatistics = new FileWriter(statisticfile, false);
		    	 //Statistik erstellen... Statisikfile muss angelegt werden.
				 writestatisticfirstline(fwStatistics);
		     }

			String linebreak = System.getProperty("line.separator");

            if(targetobject == null){
                targetobject = "";
            }

            // Semicolon-separated fields in header order; values are written as is, without
            // quoting.
            String line = datetime + ";" +
                    policyid + ";" +
                    result + ";" +
                    resultcode + ";" +
                    returnvalue + ";" +
                    targetobject + ";" +
                    level + ";" +
                    startdatetime + ";" +
                    enddatetime + ";" +
                    runtime + ";" +
                    deletiondatetime + linebreak;
 
            fwStatistics.write(line);
		     

		} catch (IOException e) {
		     e.printStackTrace();
		} catch (Exception e) {
		     e.printStackTrace();
		}finally {
		     // Closing in finally flushes the line even when writing failed part-way; close errors
		     // only print a stack trace.
		     if (fwStatistics != null) {
		         try {
		        	 fwStatistics.close();
		         } catch (IOException e) {
		             e.printStackTrace();
		         }
		     }
		 }
		
	}
	
     /**
      * Probability is a percentage: Math.random() * 100 lies in [0, 100), so 25 returns true for
      * draws up to 25 and 100 always returns true.
      */
     static boolean getRandomBooleanOLD(float probability) {
         
         double randomValue = Math.random() * 100; 
         
         return randomValue <= probability;
    }
	
}
