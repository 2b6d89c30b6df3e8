<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"><xsl:import href="pdf.xsl"/><xsl:variable name="landscape" select="true()"/></xsl:stylesheet>
