<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns ValidationRules.xml into the rules of this client: a rule may hold one query per engine
     (query/@engine); the queries written for another engine are dropped, the rest is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="engine"/>
  <xsl:template match="query[@engine and @engine != $engine]"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
