<?xml version="1.0" encoding="UTF-8"?>
<!-- every kind of record of the data (an element whose children are all values) as a table -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html><body>
      <xsl:for-each select="//*[* and not(*/*) and name() != 'page']"><xsl:if test="not(preceding-sibling::*[name() = name(current())])">
        <h2><xsl:value-of select="name()"/></h2>
        <table border="1">
          <tr><xsl:for-each select="*"><th><xsl:value-of select="name()"/></th></xsl:for-each></tr>
          <xsl:for-each select=". | following-sibling::*[name() = name(current())]">
            <tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
          </xsl:for-each>
        </table>
      </xsl:if></xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
