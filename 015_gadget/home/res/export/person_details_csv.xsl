<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:text>globaluniqueid;surname;givenname;mail;manager&#10;</xsl:text>
    <xsl:for-each select="//person">
      <xsl:value-of select="concat(globaluniqueid, ';', surname, ';', givenname, ';', mail, ';', managerglobaluniqueid, '&#10;')"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
