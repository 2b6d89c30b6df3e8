<?xml version="1.0" encoding="UTF-8"?>
<!-- Frame of every policy mail: the policy's translation and its body style go into the markers. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!--MAIL:TRANSLATION-->
<xsl:template match="/data">
<html><body>
<!--MAIL:CONTENT-->
</body></html>
</xsl:template>
</xsl:stylesheet>
