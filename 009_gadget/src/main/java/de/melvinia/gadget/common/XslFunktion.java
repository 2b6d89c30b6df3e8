/*
 * Static string helpers that prepare text for XSL-FO output. They replace substrings, break text
 * into chunks of a fixed maximum length (followed by a separator or wrapped in fo:block tags),
 * reformat ISO dates for German or English, translate risk levels, and split strings into
 * fixed-size pieces. The methods keep no state; they share only the logger and the two block-tag
 * constants. An unknown language or level falls back to returning the input unchanged.
 */
package de.melvinia.gadget.common;

import de.melvinia.gadget.Gadget;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XslFunktion {
	
	
	/**
	 * These are the opening and closing tags that the three-argument replaceAndPutMaxLenght wraps
	 * around each chunk; they are public and not final, so any caller can reassign them.
	 */
	static public String BLOCKFIRST = "<fo:block>";
	static public String BLOCKSECOND = "</fo:block>";
	
private static Logger LOG = LogManager.getLogger(Gadget.NAME);
	
	public static String test(String test){
		return "XXXXX";
		
	}
	public static String replaceStr(String str, String what, String with){
		return str.replace(what, with);
		
	}
	/**
	 * Splits str on what, which is a regular expression rather than a literal, then cuts each
	 * piece into chunks of at most maxLenght characters and appends with after every chunk, the
	 * last one included. For example, "ab;cdefg" split on ";" with maxLenght 3 and "|" gives
	 * "ab|cde|fg|".
	 */
	public static String replaceAndPutMaxLenght(String str,String what, String with, int maxLenght){
		StringBuilder strb = new StringBuilder();
		for(String part:str.split(what)){
			if(part.length() > maxLenght){
				strb.append( part.substring(0, maxLenght) + with );
				String subPart = part.substring(maxLenght);
				while(subPart.length() > maxLenght){
					strb.append(subPart.substring(0, maxLenght) + with);
					subPart = subPart.substring(maxLenght);
				}
				strb.append(subPart + with);
			}
			else{
				strb.append( part + with );
			}
		}
		
		return strb.toString();
		
	}
	
	/**
	 * Parses yyyy-MM-dd input and zero-pads day and month to two digits: "de" gives dd.MM.yyyy and
	 * "en" gives MM/dd/yyyy. Input that cannot be parsed is logged at debug level and returned
	 * unchanged, as it is for any other language.
	 */
	public static String dateformat(String language, String dateStr){
		try {
			LocalDate parsedDate = LocalDate.parse(dateStr, DateTimeFormatter.ISO_LOCAL_DATE);
			switch (language.toLowerCase()) {
			case "de":
				return ((parsedDate.getDayOfMonth()<10?"0"+parsedDate.getDayOfMonth() : parsedDate.getDayOfMonth()) 
				+ "." +(parsedDate.getMonth().getValue() < 10? "0"+parsedDate.getMonth().getValue() : parsedDate.getMonth().getValue()) 
				+ "." +parsedDate.getYear());
				case "en":
					return ((parsedDate.getMonth().getValue() < 10? "0"+parsedDate.getMonth().getValue() : parsedDate.getMonth().getValue()) 
					+ "/" +(parsedDate.getDayOfMonth()<10?"0"+parsedDate.getDayOfMonth() : parsedDate.getDayOfMonth())
					+ "/" +parsedDate.getYear());
				default:
					break;
			}
		} catch (DateTimeParseException e) {
			LOG.debug(e);
		}
		return dateStr;
	}
	
	/**
	 * The level must match "high", "medium" or "low" exactly, while the language is compared
	 * case-insensitively; any other level or language returns level as given.
	 */
	public static String choiceLevel(String language, String level){
		switch(level){
		case "high":
			return choiceLevelLanguageHigh(language, level);
		case "medium":
			return choiceLevelLanguageMedium(language, level);
		case "low":
			return choiceLevelLanguageLow(language, level);
		default:
			return level;
		}
	}

	private static String choiceLevelLanguageMedium(String language, String level) {
		switch (language.toLowerCase()) {
		case "de":
			return "mittleres Risiko";
		case "en":
			return "medium risk";
		default:
			return level;
		}
	}
	
	private static String choiceLevelLanguageLow(String language, String level) {
		switch (language.toLowerCase()) {
		case "de":
			return "niedriges Risiko";
		case "en":
			return "low risk";
		default:
			return level;
		}
	}

	private static String choiceLevelLanguageHigh(String language, String level) {
		switch (language.toLowerCase()) {
		case "de":
			return "hohes Risiko";
		case "en":
			return "high risk";
		default:
			return level;
		}
	}
	
	/**
	 * Chunks text the same way as the overload above, but wraps each chunk in BLOCKFIRST and
	 * BLOCKSECOND instead of appending a separator, so every chunk becomes its own block.
	 */
	public static String replaceAndPutMaxLenght(String str,String what, int maxLenght){
		StringBuilder strb = new StringBuilder();
		for(String part:str.split(what)){
			if(part.length() > maxLenght){
				strb.append( BLOCKFIRST+part.substring(0, maxLenght) + BLOCKSECOND );
				String subPart = part.substring(maxLenght);
				while(subPart.length() > maxLenght){
					strb.append(BLOCKFIRST+subPart.substring(0, maxLenght)+BLOCKSECOND);
					subPart = subPart.substring(maxLenght);
				}
				strb.append(BLOCKFIRST+subPart+BLOCKSECOND);
			}
			else{
				strb.append(BLOCKFIRST+ part+BLOCKSECOND );
			}
		}
		
		return strb.toString();
		
	}
	
	/**
	 * The lookbehind \G.{n} splits after every n characters, so "abcdefg" with splitLen 3 yields
	 * "abc", "def" and "g". Null or empty input yields a one-element array holding an empty
	 * string.
	 */
	public static String[] splitToArray(String input, int splitLen){
		if (!StringUtils.isEmpty(input)) {
			String[] ret_splittet = input.split(
			    String.format("(?<=\\G.{%1$d})", splitLen)
			);
			return ret_splittet;
		}
		String[] emptyOne = {""};
		return emptyOne;
	}
}
