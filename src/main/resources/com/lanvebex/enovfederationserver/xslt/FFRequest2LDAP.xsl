<?xml version="1.0" encoding="UTF-8"?>
<!--
  FFRequest or FFCond to an LDAP search filter (RFC 4515).
  An FFCond joins, in document order, its nested FFCond terms and one comparison per FFValue of
  its FFAtts: TYPE ALL as (&...), ANY as (|...); MATCH="false" as (!...). A term with no value in
  it is left out. OPER (EQ when absent): EQ NE GT GE LT LE LK; LK keeps * and turns ? into *.
  In values \ ( ) and, outside LK, * are escaped as \5c \28 \29 \2a.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:apply-templates select="FFRequest | FFCond"/>
  </xsl:template>

  <xsl:template match="FFRequest">
    <xsl:variable name="cond" select="FFCond[not(@NAME) or @NAME = ''][1][.//FFAtt/FFValue]"/>
    <xsl:choose>
      <xsl:when test="$cond">
        <xsl:text>(&amp;(objectClass=</xsl:text>
        <xsl:value-of select="@TARGET"/>
        <xsl:text>)</xsl:text>
        <xsl:apply-templates select="$cond"/>
        <xsl:text>)</xsl:text>
      </xsl:when>
      <xsl:otherwise>
        <xsl:text>(objectClass=</xsl:text>
        <xsl:value-of select="@TARGET"/>
        <xsl:text>)</xsl:text>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="FFCond">
    <xsl:variable name="items" select="FFCond[.//FFAtt/FFValue] | FFAtt/FFValue"/>
    <xsl:if test="$items">
      <xsl:if test="@MATCH = 'false'">(!</xsl:if>
      <xsl:choose>
        <xsl:when test="@TYPE = 'ANY'">(|</xsl:when>
        <xsl:otherwise>(&amp;</xsl:otherwise>
      </xsl:choose>
      <xsl:apply-templates select="$items"/>
      <xsl:text>)</xsl:text>
      <xsl:if test="@MATCH = 'false'">)</xsl:if>
    </xsl:if>
  </xsl:template>

  <xsl:template match="FFValue">
    <xsl:variable name="oper" select="@OPER"/>
    <xsl:variable name="value">
      <xsl:call-template name="escape">
        <xsl:with-param name="text" select="."/>
        <xsl:with-param name="like" select="$oper = 'LK'"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:variable name="eq" select="concat('(', ../@NAME, '=', $value, ')')"/>
    <xsl:choose>
      <xsl:when test="$oper = 'NE'">
        <xsl:value-of select="concat('(!', $eq, ')')"/>
      </xsl:when>
      <xsl:when test="$oper = 'GE'">
        <xsl:value-of select="concat('(', ../@NAME, '&gt;=', $value, ')')"/>
      </xsl:when>
      <xsl:when test="$oper = 'LE'">
        <xsl:value-of select="concat('(', ../@NAME, '&lt;=', $value, ')')"/>
      </xsl:when>
      <xsl:when test="$oper = 'GT'">
        <xsl:value-of select="concat('(&amp;(', ../@NAME, '&gt;=', $value, ')(!', $eq, '))')"/>
      </xsl:when>
      <xsl:when test="$oper = 'LT'">
        <xsl:value-of select="concat('(&amp;(', ../@NAME, '&lt;=', $value, ')(!', $eq, '))')"/>
      </xsl:when>
      <xsl:when test="$oper = 'LK'">
        <xsl:value-of select="concat('(', ../@NAME, '=', translate($value, '?', '*'), ')')"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$eq"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <!-- escapes one character at a time -->
  <xsl:template name="escape">
    <xsl:param name="text"/>
    <xsl:param name="like"/>
    <xsl:if test="string-length($text) &gt; 0">
      <xsl:variable name="c" select="substring($text, 1, 1)"/>
      <xsl:choose>
        <xsl:when test="$c = '\'">\5c</xsl:when>
        <xsl:when test="$c = '('">\28</xsl:when>
        <xsl:when test="$c = ')'">\29</xsl:when>
        <xsl:when test="$c = '*' and not($like)">\2a</xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="$c"/>
        </xsl:otherwise>
      </xsl:choose>
      <xsl:call-template name="escape">
        <xsl:with-param name="text" select="substring($text, 2)"/>
        <xsl:with-param name="like" select="$like"/>
      </xsl:call-template>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
