<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html><body><table>
      <tr><th>Surname</th><th>Given name</th><th>Department</th></tr>
      <xsl:for-each select="//*[globaluniqueid]">
        <tr><td><xsl:value-of select="surname"/></td><td><xsl:value-of select="givenname"/></td><td><xsl:value-of select="department"/></td></tr>
      </xsl:for-each>
    </table></body></html>
  </xsl:template>
</xsl:stylesheet>
