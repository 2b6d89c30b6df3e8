package de.melvinia.plugin.xml.base;

/**
 * Names of the paging information nodes appended to a page of an XML.
 */
public enum PagingInfoXML {
    /**
     * detail() is the element name. The test reads these below a page element, for example
     * page/pagecount and page/prevpage.
     */
    PAGE("page"), PAGESIZE("pagesize"), COUNT("count"), CURRENTPAGE("currentpage"), PAGECOUNT("pagecount"),
    STARTPAGE("startpage"), ENDPAGE("endpage"), STARTENTRY("startentry"), ENDENTRY("endentry"),
    PREVPAGE("prevpage"), NEXTPAGE("nextpage");

    private final String detail;

    PagingInfoXML(String detail) {
	this.detail = detail;
    }

    public String detail() {
	return detail;
    }
}
