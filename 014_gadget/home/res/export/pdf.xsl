<?xml version="1.0" encoding="UTF-8"?>
<!-- every record of the data (an element whose children are all values) as a paragraph of name: value pairs -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
  <xsl:variable name="landscape" select="false()"/>
  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="page" margin="1.5cm">
          <xsl:attribute name="page-width"><xsl:choose><xsl:when test="$landscape">29.7cm</xsl:when><xsl:otherwise>21cm</xsl:otherwise></xsl:choose></xsl:attribute>
          <xsl:attribute name="page-height"><xsl:choose><xsl:when test="$landscape">21cm</xsl:when><xsl:otherwise>29.7cm</xsl:otherwise></xsl:choose></xsl:attribute>
          <fo:region-body/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="page">
        <fo:flow flow-name="xsl-region-body" font-size="9pt">
          <fo:block/>
          <xsl:for-each select="//*[* and not(*/*) and name() != 'page']">
            <fo:block space-after="4pt"><xsl:value-of select="name()"/>:<xsl:for-each select="*"><xsl:text> </xsl:text><xsl:value-of select="name()"/>=<xsl:value-of select="."/></xsl:for-each></fo:block>
          </xsl:for-each>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>
</xsl:stylesheet>
