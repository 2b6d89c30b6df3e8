package de.melvinia.gadget.convertinghelper;

import de.melvinia.gadget.ConvertingHelper;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversion methods that turn raw directory values (group flags, user status bits,
 * group scopes, logon timestamps, and domain parts of user names) into readable labels.
 */
public class StandardConvertingHelper implements ConvertingHelper {

	public String azureadgroupcategory(String value)
	{
		try
		{
			if (value.endsWith(",")) {value = value + "dummy";}

			String[] valuearr = value.split (",");

			String mailEnabled = "";
			String securityEnabled = "";
			String groupTypes = "";
			String category = "";

			if (valuearr[0] != null) {mailEnabled = valuearr[0];}
			if (valuearr[1] != null) {securityEnabled = valuearr[1];}
			if (valuearr[2] != null) {groupTypes = valuearr[2];}
			
			if (groupTypes.equalsIgnoreCase("Unified"))
			{
				category = "m365";		
			} else
			{
				if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("true"))))
				{
					category = "msg";
				} else if ((mailEnabled.equalsIgnoreCase("false") && (securityEnabled.equalsIgnoreCase("true"))))
				{
						category = "sg";
				} else if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("false"))))
				{
						category = "vg";
				}
			}

			return category;

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return "";
}

	public String entraidgroupcategory(String value)
{
	try
	{
		if (value.endsWith(",")) {value = value + "dummy";}

		String[] valuearr = value.split (",");
		
		String mailEnabled = "";
		String securityEnabled = "";
		String groupTypes = "";
		String category = "";
		if (valuearr[0] != null) {mailEnabled = valuearr[0];}
		if (valuearr[1] != null) {securityEnabled = valuearr[1];}
		if (valuearr[2] != null) {groupTypes = valuearr[2];}

		if (groupTypes.equalsIgnoreCase("Unified"))
		{
			category = "m365";		
		} else
		{
			if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("true"))))
			{
				category = "msg";
			} else if ((mailEnabled.equalsIgnoreCase("false") && (securityEnabled.equalsIgnoreCase("true"))))
			{
					category = "sg";
			} else if ((mailEnabled.equalsIgnoreCase("true") && (securityEnabled.equalsIgnoreCase("false"))))
			{
					category = "vg";
			}
		}
		return category;
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	public String getDomainFromAzureADUser(String value)
{
	try
	{
		if (!value.contains("@")) {return "";}

		String[] valuearr = value.split ("@");	
		String domain = valuearr[1];
		return domain;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	public String getDomainFromEntraIDUser(String value)
{
	try
	{
		if (!value.contains("@")) {return "";}

		String[] valuearr = value.split ("@");	
		String domain = valuearr[1];
		return domain;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	public String localuserstatus(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("false"))
		{
			returnvalue = "active";
		} else
		{
			returnvalue = "disabled";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	public String azureadstatus(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("true"))
		{
			returnvalue = "active";
		} else
		{
			returnvalue = "disabled";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	public String entraidstatus(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("true"))
		{
			returnvalue = "active";
		} else
		{
			returnvalue = "disabled";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}

	public String adgrouptypesecurity(String value)
{
	String returnvalue = "security";
	return returnvalue;
}

	public String adgrouptypespecial(String value)
{
	String returnvalue = "special";
	return returnvalue;
}

	public String adusertype(String value)
{
	String returnvalue = "standard";
	return returnvalue;
}
	
	
	public String adsisactive(String value)
{
	try
	{
		
		String returnvalue = "";
		if (!value.equals(""))
		{
			// bit 2 of the account control flags marks a disabled account
			int disabled = 2;
			int valuebyte = Integer.valueOf(value);
			if ((valuebyte & disabled) == disabled)
			{
				returnvalue = "disabled";
			} else
			{
				returnvalue = "active";
			}
		}
		
		return returnvalue;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	public String ldapactive(String value)
{
	try
	{
		String returnvalue = "";	
		if (value.equalsIgnoreCase("true"))
		{
			returnvalue = "disabled";
		} else
		{
			returnvalue = "active";
		}
		return returnvalue;
		
	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	
	public String adgroupscope(String value)
{
	try
	{
		String returnvalue = "";
		
		if (!value.equals(""))
		{
			// group type flags: 2 = global, 4 = domain local, 8 = universal
			if ((Integer.parseInt(value) & 2) == 2)
			{
				returnvalue = "global";
			} else if ((Integer.parseInt(value) & 4) == 4)
			{
				returnvalue = "domain local";
			} else if ((Integer.parseInt(value) & 8) == 8)
			{
				returnvalue = "universal";
			}
		}
		
		return returnvalue;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	
	public String adslogondate(String value)
{
	try
	{
		if (value.equals("")) {return "";}
		
		// 100-ns ticks since 1601-01-01 to milliseconds since 1970-01-01
		long time = (Long.parseLong(value) / 10000) - Long.parseLong("11644473600000");
		
		Date date = new Date();
		date.setTime(time);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String format = formatter.format(date);
		
		return format;

	} catch (Exception e)
	{
		e.printStackTrace();
	}

	return "";
}
	
	
}
