package de.melvinia.gadget;

import de.melvinia.plugin.daccord.Datafile;
import de.melvinia.plugin.neo4j.container.base.QueryParameters;
import de.melvinia.plugin.neo4j.exception.GraphException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DataHelper {

	
	public static Datafile exportCertificationConfiguration(GadgetLogger log, String certificationid, String certificationname, String startdate, String status) {
		Boolean success = false;
		QueryParameters queryParameters = new QueryParameters();
		Properties prop = new Properties();
		prop.setProperty("dac.export.type", "certification");
		prop.setProperty("dac.export.certification.id", certificationid);
		prop.setProperty("dac.export.certification.name", certificationname);
		
		String exportdata = null;
		String responsible_globaluniqueid = null;
		String statement = "CALL apoc.export.cypher.query('MATCH (c:Certification{certificationid: \"" + certificationid + "\"}) RETURN c;', null, { writeNodeProperties: true, stream: true, format: \"cypher-shell\", cypherFormat: \"updateAll\", separateFiles: false }) YIELD file, batches, source, format, nodes, relationships, cypherStatements, time, rows, batchSize RETURN file, batches, source, format, nodes, relationships, cypherStatements, time, rows, batchSize;";
		String statementResponsible = "MATCH (c:Certification{certificationid: " + queryParameters.addParameter("certificationid",certificationid,"c") + "})<-[:IS_CERTIFICATIONRESPONSIBLE]-(responsible:Person) RETURN responsible.globaluniqueid as responsible_globaluniqueid;";
		try {
			exportdata = Governance.dacconnection.dacsystemdb().db().getString(statement,"cypherStatements");
			responsible_globaluniqueid = Governance.dacconnection.dacsystemdb().db().getString(statementResponsible,"responsible_globaluniqueid",queryParameters.getQueryParameters());
		} catch (GraphException e) {
			e.printStackTrace();
		}
		if (exportdata != null) {
			exportdata = exportdata.replaceAll(":commit", "//");
			exportdata = exportdata.replaceAll(":begin", "//");
			exportdata = exportdata.replace(", certificationid:\"" + certificationid + "\"", ", certificationid: $certificationid");
			exportdata = exportdata.replace(", certificationid:'" + certificationid + "'", ", certificationid: $certificationid");
			exportdata = exportdata.replace(", certificationid: '" + certificationid + "'", ", certificationid: $certificationid");
			exportdata = exportdata.replace(", certificationid: \"" + certificationid + "\"", ", certificationid: $certificationid");	
			exportdata = exportdata.replace(", name:\"" + certificationname + "\"", ", name: $certificationname");
			exportdata = exportdata.replace(", name:'" + certificationname + "'", ", name: $certificationname");
			exportdata = exportdata.replace(", name: '" + certificationname + "'", ", name: $certificationname");
			exportdata = exportdata.replace(", name: \"" + certificationname + "\"", ", name: $certificationname");
			exportdata = exportdata.replace(", startdate:\"" + startdate + "\"", ", startdate: $startdate");
			exportdata = exportdata.replace(", startdate:'" + startdate + "'", ", startdate: $startdate");
			exportdata = exportdata.replace(", startdate: '" + startdate + "'", ", startdate: $startdate");
			exportdata = exportdata.replace(", startdate: \"" + startdate + "\"", ", startdate: $startdate");
			exportdata = exportdata.replace(", status:\"" + status + "\"", ", status: $status");
			exportdata = exportdata.replace(", status:'" + status + "'", ", status: $status");
			exportdata = exportdata.replace(", status: '" + status + "'", ", status: $status");
			exportdata = exportdata.replace(", status: \"" + status + "\"", ", status: $status");
			String addResponsibleStatement = "MATCH (c:Certification{certificationid: $certificationid}), (p:Person{globaluniqueid:\"" + responsible_globaluniqueid + "\"}) \r\n" 
					+ "CREATE (c)<-[:IS_CERTIFICATIONRESPONSIBLE]-(p);";
			exportdata = exportdata + addResponsibleStatement;
			// CREATE ZIP FILE
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try (ZipOutputStream zos = new ZipOutputStream(baos)) {
					ZipEntry cypher = new ZipEntry("certification.neo4j");
					zos.putNextEntry(cypher);
					zos.write(exportdata.getBytes());
					zos.closeEntry();
					ZipEntry properties = new ZipEntry("certification.properties");
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					try {
						prop.store(byteArrayOutputStream, "");
					} catch (IOException e) {
						log.error("...an error occurred while storing properties to a byte array: " + e.getStackTrace());
					}
					zos.putNextEntry(properties);
					zos.write(byteArrayOutputStream.toByteArray());
					zos.closeEntry();
					success = true;
				} catch (IOException ioe) {
					log.error("...an error occurred while generating zip file: " + ioe.getStackTrace());
				}
			if (success) {
               	String filename = "daccord_certification_export_" + certificationname + ".zip";
               	Datafile datafile = new Datafile(baos.toByteArray(), filename);
            	return datafile;
			} else return null;
		} else return null;
	}
	
	
	public static boolean importCertificationConfiguration(GadgetLogger log, byte[] data, String certificationname_new, String startdate, String status) throws Exception {
		Boolean success = false;
		String certificationid = getNextCertificationconfigurationid(log);
		log.info("...importing certification with id: " + certificationid);
		InputStream stream = new ByteArrayInputStream(data);
		String exporttype = null;
		Properties properties = new Properties();
		List<String> lStatements = new ArrayList<>();
		try {
			ZipInputStream zis = new ZipInputStream(stream);
			ZipEntry zipEntry = zis.getNextEntry();
			while(zipEntry != null) {
				String filename = zipEntry.getName();
				log.debug("...zip filename: " + filename);
				InputStreamReader is = new InputStreamReader(zis);
				if (filename.endsWith(".properties")) {
					properties = new Properties();
					properties.load(is);
				} else if (filename.endsWith(".neo4j")) {
					BufferedReader br = new BufferedReader(is);
					String read = br.readLine();
					String line = "";
					while(read != null) {
						if (read != null && !read.equalsIgnoreCase("//")) {
							if (read.endsWith(";")) {
								line = line + " " + read;
								lStatements.add(line);
								line = "";
							} else {
								line = line + " " + read;
							}
						}
						read = br.readLine();
					}
				} else {
					throw new Exception("ERROR_IMPORT_WRONGFILE");
				}
				zipEntry = zis.getNextEntry();
			}
			zis.closeEntry();
			zis.close();
		} catch (IOException e) {
			throw new Exception("ERROR_IMPORT_WRONGFILE");
		}
		
		Map<String, Object> mParameters = new HashMap<String, Object>();
		mParameters.put("certificationid", certificationid);
		mParameters.put("certificationname", certificationname_new);
		mParameters.put("startdate", startdate);
		mParameters.put("status", status);
		
		exporttype = properties.getProperty("dac.export.type");
		if (exporttype != null && exporttype.equalsIgnoreCase("CERTIFICATION")) {
			for (String singlestatement : lStatements) {
				try {
					Governance.dacconnection.dacsystemdb().db().execute(singlestatement,mParameters);
					success = true;
				} catch (GraphException e) {
					log.debug("GraphException: " + e);
				}
			}
			return success;
		} else throw new Exception("ERROR_IMPORT_WRONGTYPE");
	}
	
	
	private static String buildDuedateFilter(String duedate, String criticalityfield, String durationfield) {
		if (duedate != null && !duedate.equals("")) {
			if (duedate.equalsIgnoreCase("overdue")) {
				return "WHERE " + durationfield + " < 0 \r\n";
			} else if (duedate.equalsIgnoreCase("critical")) {
				return "WHERE " + criticalityfield + " = 2 \r\n";
			} else if (duedate.equalsIgnoreCase("upcoming")) {
				return "WHERE " + criticalityfield + " = 1 \r\n";
			} else {
				return"";
			}
		} else {
			return "";
		}
	}

}
