<?xml version="1.0" encoding="UTF-8"?>
<!-- every record of the data (an element whose children are all values) as a line of values separated by ';',
     a line of the column names before the first record of each kind -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//*[* and not(*/*) and name() != 'page']">
      <xsl:if test="not(preceding-sibling::*[name() = name(current())])">
        <xsl:for-each select="*"><xsl:value-of select="name()"/><xsl:if test="position() != last()">;</xsl:if></xsl:for-each>
        <xsl:text>&#10;</xsl:text>
      </xsl:if>
      <xsl:for-each select="*"><xsl:value-of select="translate(., ';&#10;', ', ')"/><xsl:if test="position() != last()">;</xsl:if></xsl:for-each>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
