package de.melvinia.gadget.convertinghelper;

import de.melvinia.gadget.ConvertingHelper;

import java.math.BigDecimal;

public class StandardConvertingHelper implements ConvertingHelper {
    public String tolower(String value){
        try{
            value = value.toLowerCase();
            return value;
        }
        catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public String ldapdate(String value){
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(0,4)+"-"+value.substring(4,6)+"-"+value.substring(6,8);
            }
            return returnvalue;
        }
        catch(Exception e){
            e.printStackTrace();
            return "";
        }
    }

    public String convertexchangedate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(6,10)+"-"+value.substring(0,2)+"-"+value.substring(3,5);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertazureaddate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(0,10);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertentraiddate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(0,10);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertsharepointdate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(6,10)+"-"+value.substring(0,2)+"-"+value.substring(3,5);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertsharepointpercentage(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = BigDecimal.valueOf(Double.parseDouble(value)*100).toPlainString();
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertbytesize(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                if(!value.contains(" (")){
                    returnvalue = value;
                }
                else{
                    returnvalue = value.split(" \\(")[0];
                }
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertbytesizeasbyte(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                if(!value.contains(" (")){
                    returnvalue = value;
                }
                else{
                    returnvalue = value.split(" ",4)[2];
                    returnvalue = returnvalue.replaceAll("[^0-9]", "");
                }
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String azuredate(String value) {
        try{
            String returnvalue = "";
            if(!value.equals("")){
                returnvalue = value.substring(0,10);
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertazureadgroupcategory(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Unified")){
                returnvalue = "o365";
            }
            else{
                returnvalue = "security";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertentraidgroupcategory(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Unified")){
                returnvalue = "o365";
            }
            else{
                returnvalue = "security";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    public String convertazureadmembershiptype(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("On")){
                returnvalue = "dynamic";
            }
            else{
                returnvalue = "static";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertentraidmembershiptype(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("On")){
                returnvalue = "dynamic";
            }
            else{
                returnvalue = "static";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertazureadisconnected(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("true")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertentraidisconnected(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("true")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertazureadcapabilitystatus(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Enabled")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String convertentraidcapabilitystatus(String value) {
        try{
            String returnvalue = "";
            if(value.equalsIgnoreCase("Enabled")){
                returnvalue = "true";
            }
            else{
                returnvalue = "false";
            }
            return returnvalue;
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
