<?xml version="1.0" encoding="UTF-8"?>
<!--
  FFCond to an XPath 1.0 boolean expression, to use as FFObject[...] on FFObject XML.
  An FFCond joins, in document order, its nested FFCond terms and one comparison per FFValue of
  its FFAtts: TYPE ALL with and, ANY with or; MATCH="false" as not(...). A term with no value in
  it is left out. OPER (EQ when absent): EQ NE GT GE LT LE LK. XPath 1.0 has no pattern match, so
  LK only tests that the value starts with the pattern up to its first * or ?.
  INT and NUM values are bare, others quoted ('...', or "..." when the value holds a ').
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="FFCond"/>
  </xsl:template>

  <xsl:template match="FFCond">
    <xsl:variable name="items" select="FFCond[.//FFAtt/FFValue] | FFAtt/FFValue"/>
    <xsl:variable name="sep">
      <xsl:choose>
        <xsl:when test="@TYPE = 'ANY'"> or </xsl:when>
        <xsl:otherwise> and </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:if test="$items">
      <xsl:if test="@MATCH = 'false'">not(</xsl:if>
      <xsl:text>(</xsl:text>
      <xsl:for-each select="$items">
        <xsl:if test="position() &gt; 1">
          <xsl:value-of select="$sep"/>
        </xsl:if>
        <xsl:apply-templates select="."/>
      </xsl:for-each>
      <xsl:text>)</xsl:text>
      <xsl:if test="@MATCH = 'false'">)</xsl:if>
    </xsl:if>
  </xsl:template>

  <xsl:template match="FFValue">
    <xsl:variable name="oper" select="@OPER"/>
    <xsl:variable name="att" select="concat('FFAtt[@NAME=', &quot;'&quot;, ../@NAME, &quot;'&quot;, ']/FFValue')"/>
    <xsl:choose>
      <xsl:when test="$oper = 'LK'">
        <xsl:variable name="prefix" select="substring-before(concat(translate(., '?', '*'), '*'), '*')"/>
        <xsl:value-of select="concat($att, '[starts-with(., ')"/>
        <xsl:call-template name="literal">
          <xsl:with-param name="text" select="$prefix"/>
        </xsl:call-template>
        <xsl:text>)]</xsl:text>
      </xsl:when>
      <xsl:otherwise>
        <xsl:if test="$oper = 'NE'">not(</xsl:if>
        <xsl:value-of select="$att"/>
        <xsl:choose>
          <xsl:when test="$oper = 'GT'"> &gt; </xsl:when>
          <xsl:when test="$oper = 'GE'"> &gt;= </xsl:when>
          <xsl:when test="$oper = 'LT'"> &lt; </xsl:when>
          <xsl:when test="$oper = 'LE'"> &lt;= </xsl:when>
          <xsl:otherwise> = </xsl:otherwise>
        </xsl:choose>
        <xsl:choose>
          <xsl:when test="../@TYPE = 'INT' or ../@TYPE = 'NUM'">
            <xsl:value-of select="."/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:call-template name="literal">
              <xsl:with-param name="text" select="."/>
            </xsl:call-template>
          </xsl:otherwise>
        </xsl:choose>
        <xsl:if test="$oper = 'NE'">)</xsl:if>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="literal">
    <xsl:param name="text"/>
    <xsl:choose>
      <xsl:when test="contains($text, &quot;'&quot;)">
        <xsl:value-of select="concat('&quot;', $text, '&quot;')"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="concat(&quot;'&quot;, $text, &quot;'&quot;)"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
