<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">Certification <xsl:value-of select="(//certification_name | //Certification/name)[1]"/>: <xsl:value-of select="/mail/mailtype"/></xsl:template>
</xsl:stylesheet>
