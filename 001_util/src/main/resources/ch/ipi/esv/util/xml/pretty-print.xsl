<?xml version="1.0" encoding="UTF-8"?>
<!--
  Indenting identity transform for ch.ipi.esv.util.xml.PrettyPrinter:
  copies the document unchanged, drops whitespace-only text between elements
  and lets the serializer indent the result (the indentation amount is set by PrettyPrinter).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes" encoding="UTF-8"/>
  <xsl:strip-space elements="*"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
