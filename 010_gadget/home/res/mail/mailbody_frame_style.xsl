<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/"><html><body><xsl:call-template name="content"/></body></html></xsl:template>
<!--MAIL:CONTENT-->
</xsl:stylesheet>
