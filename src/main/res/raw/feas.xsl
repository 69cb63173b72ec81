<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:template match="/"><html><body>
<xsl:for-each select="(//DatiGeneraliDocumento)[1]">
<h2><xsl:value-of select="concat(TipoDocumento,' n. ',Numero,' del ',Data)"/></h2>
<p>Fornitore: <xsl:apply-templates select="//CedentePrestatore//Anagrafica"/></p>
<p>Cliente: <xsl:apply-templates select="//CessionarioCommittente//Anagrafica"/></p>
<h3>Riepilogo IVA</h3>
<table><xsl:for-each select="//DatiRiepilogo"><tr><td><xsl:value-of select="concat(AliquotaIVA,'%')"/></td><td><xsl:value-of select="ImponibileImporto"/></td><td><xsl:value-of select="Imposta"/></td></tr></xsl:for-each></table>
<p>Totale: <xsl:value-of select="concat(ImportoTotaleDocumento,' ',Divisa)"/></p>
</xsl:for-each></body></html></xsl:template>
<xsl:template match="Anagrafica"><xsl:value-of select="normalize-space(concat(Denominazione,' ',Nome,' ',Cognome))"/></xsl:template>
</xsl:stylesheet>
