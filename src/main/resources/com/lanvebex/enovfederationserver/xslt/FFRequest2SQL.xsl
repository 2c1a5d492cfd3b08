<?xml version="1.0" encoding="UTF-8"?>
<!--
  FFRequest or FFCond to SQL text.
  An FFCond is one parenthesised term joining, in document order, its nested FFCond terms and one
  comparison per FFValue of its FFAtts: TYPE ALL with AND, ANY with OR; MATCH="false" negates it.
  A term with no value in it is left out. OPER (EQ when absent): EQ NE GT GE LT LE LK.
  StatementType=prepared writes every value as ?.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:param name="StatementType"/>

  <xsl:variable name="lower" select="'abcdefghijklmnopqrstuvwxyz'"/>
  <xsl:variable name="upper" select="'ABCDEFGHIJKLMNOPQRSTUVWXYZ'"/>

  <xsl:template match="/">
    <xsl:apply-templates select="FFRequest | FFCond"/>
  </xsl:template>

  <xsl:template match="FFRequest">
    <xsl:variable name="action" select="translate(@ACTION, $upper, $lower)"/>
    <xsl:variable name="cond" select="FFCond[not(@NAME) or @NAME = ''][1]"/>
    <xsl:choose>
      <xsl:when test="$action = 'query' or $action = 'select'">
        <xsl:text>SELECT </xsl:text>
        <xsl:for-each select="OUTPUT/FFAtt">
          <xsl:if test="position() &gt; 1">, </xsl:if>
          <xsl:value-of select="@NAME"/>
        </xsl:for-each>
        <xsl:if test="not(OUTPUT/FFAtt)">*</xsl:if>
        <xsl:text> FROM </xsl:text>
        <xsl:value-of select="@TARGET"/>
        <xsl:apply-templates select="$cond" mode="where"/>
      </xsl:when>
      <xsl:when test="$action = 'insert'">
        <xsl:text>INSERT INTO </xsl:text>
        <xsl:value-of select="@TARGET"/>
        <xsl:text> (</xsl:text>
        <xsl:for-each select="INPUT/FFAtt">
          <xsl:if test="position() &gt; 1">, </xsl:if>
          <xsl:value-of select="@NAME"/>
        </xsl:for-each>
        <xsl:text>) VALUES (</xsl:text>
        <xsl:for-each select="INPUT/FFAtt">
          <xsl:if test="position() &gt; 1">, </xsl:if>
          <xsl:call-template name="first-value"/>
        </xsl:for-each>
        <xsl:text>)</xsl:text>
      </xsl:when>
      <xsl:when test="$action = 'update'">
        <xsl:text>UPDATE </xsl:text>
        <xsl:value-of select="@TARGET"/>
        <xsl:text> SET </xsl:text>
        <xsl:for-each select="INPUT/FFAtt">
          <xsl:if test="position() &gt; 1">, </xsl:if>
          <xsl:value-of select="@NAME"/>
          <xsl:text> = </xsl:text>
          <xsl:call-template name="first-value"/>
        </xsl:for-each>
        <xsl:apply-templates select="$cond" mode="where"/>
      </xsl:when>
      <xsl:when test="$action = 'delete'">
        <xsl:text>DELETE FROM </xsl:text>
        <xsl:value-of select="@TARGET"/>
        <xsl:apply-templates select="$cond" mode="where"/>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="FFCond" mode="where">
    <xsl:if test=".//FFAtt/FFValue">
      <xsl:text> WHERE </xsl:text>
      <xsl:apply-templates select="."/>
    </xsl:if>
  </xsl:template>

  <!-- the first value of an FFAtt, NULL when it has none -->
  <xsl:template name="first-value">
    <xsl:choose>
      <xsl:when test="FFValue">
        <xsl:apply-templates select="FFValue[1]" mode="value"/>
      </xsl:when>
      <xsl:otherwise>NULL</xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="FFCond">
    <xsl:variable name="items" select="FFCond[.//FFAtt/FFValue] | FFAtt/FFValue"/>
    <xsl:variable name="sep">
      <xsl:choose>
        <xsl:when test="@TYPE = 'ANY'"> OR </xsl:when>
        <xsl:otherwise> AND </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:if test="$items">
      <xsl:if test="@MATCH = 'false'">NOT </xsl:if>
      <xsl:text>(</xsl:text>
      <xsl:for-each select="$items">
        <xsl:if test="position() &gt; 1">
          <xsl:value-of select="$sep"/>
        </xsl:if>
        <xsl:apply-templates select="."/>
      </xsl:for-each>
      <xsl:text>)</xsl:text>
    </xsl:if>
  </xsl:template>

  <xsl:template match="FFValue">
    <xsl:variable name="oper" select="@OPER"/>
    <xsl:value-of select="../@NAME"/>
    <xsl:choose>
      <xsl:when test="$oper = 'NE'"> &lt;&gt; </xsl:when>
      <xsl:when test="$oper = 'GT'"> &gt; </xsl:when>
      <xsl:when test="$oper = 'GE'"> &gt;= </xsl:when>
      <xsl:when test="$oper = 'LT'"> &lt; </xsl:when>
      <xsl:when test="$oper = 'LE'"> &lt;= </xsl:when>
      <xsl:when test="$oper = 'LK'"> LIKE </xsl:when>
      <xsl:otherwise> = </xsl:otherwise>
    </xsl:choose>
    <xsl:apply-templates select="." mode="value"/>
  </xsl:template>

  <!-- a value as SQL: ? when prepared, bare for INT and NUM, else quoted with ' doubled -->
  <xsl:template match="FFValue" mode="value">
    <xsl:variable name="text">
      <xsl:choose>
        <xsl:when test="@OPER = 'LK'">
          <xsl:value-of select="translate(., '*?', '%_')"/>
        </xsl:when>
        <xsl:otherwise>
          <xsl:value-of select="."/>
        </xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:choose>
      <xsl:when test="$StatementType = 'prepared'">?</xsl:when>
      <xsl:when test="../@TYPE = 'INT' or ../@TYPE = 'NUM'">
        <xsl:value-of select="$text"/>
      </xsl:when>
      <xsl:otherwise>
        <xsl:text>'</xsl:text>
        <xsl:call-template name="double-quotes">
          <xsl:with-param name="text" select="$text"/>
        </xsl:call-template>
        <xsl:text>'</xsl:text>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template name="double-quotes">
    <xsl:param name="text"/>
    <xsl:choose>
      <xsl:when test="contains($text, &quot;'&quot;)">
        <xsl:value-of select="substring-before($text, &quot;'&quot;)"/>
        <xsl:text>''</xsl:text>
        <xsl:call-template name="double-quotes">
          <xsl:with-param name="text" select="substring-after($text, &quot;'&quot;)"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$text"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
