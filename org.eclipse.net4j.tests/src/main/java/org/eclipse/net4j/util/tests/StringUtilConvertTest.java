/*
 * Tests how StringUtil.convert expands $$$name(arguments)$$$ expressions by looking up string
 * converters in a managed container under the "org.eclipse.net4j.util.stringConverters" group.
 * Each test gets a new initialized container in doSetUp that is deactivated in doTearDown, so
 * converters registered by one test do not carry over to the next. The tests cover nested and
 * side-by-side expressions, $ escaping of argument text, results that are not expanded again,
 * unknown or malformed expressions left as text, and argument errors. They also cover
 * system_property defaults, alone and inside if:true conditions handled by
 * XMLUtil.preprocessConditions. Tests that change JVM-wide system properties save the old value
 * first and restore it in a finally block.
 */
package org.eclipse.net4j.util.tests;

import java.util.regex.Pattern;

import org.eclipse.net4j.util.StringConverter;
import org.eclipse.net4j.util.StringUtil;
import org.eclipse.net4j.util.XMLUtil;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.SingletonFactory;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StringUtilConvertTest extends AbstractOMTest
{
  /**
   * JVM-wide property read by system_property(transport,...), so every test that changes it puts
   * back the prior value or absence afterwards.
   */
  private static final String TRANSPORT_PROPERTY = "transport"; //$NON-NLS-1$

  /**
   * Set to text containing a comma, together with SECOND_PROPERTY, to check that a nested result
   * keeps its argument boundaries.
   */
  private static final String FIRST_PROPERTY = "org.eclipse.net4j.tests.stringConverter.first"; //$NON-NLS-1$

  private static final String SECOND_PROPERTY = "org.eclipse.net4j.tests.stringConverter.second"; //$NON-NLS-1$

  /**
   * Namespace bound to the if prefix; the if:true attribute in this namespace holds the condition
   * that preprocessing evaluates.
   */
  private static final String IF_NAMESPACE = "urn:org.eclipse.net4j:xml:if"; //$NON-NLS-1$

  /**
   * Per-test container; some tests register extra converter factories on it, which are dropped
   * when it is deactivated.
   */
  private IManagedContainer container;

  @Override
  protected void doSetUp() throws Exception
  {
    // Must be an initialized container, because the built-in converters are looked up from it by
    // name.
    container = ContainerUtil.createInitializedContainer();
  }

  @Override
  protected void doTearDown() throws Exception
  {
    LifecycleUtil.deactivate(container);
  }

  public void testOrdinaryExpressionsAndPatternOverload() throws Exception
  {
    assertEquals("before FOO after", StringUtil.convert("before $$$upper(foo)$$$ after", container));
    // An unknown converter name leaves the expression text exactly as written.
    assertEquals("$$$unknown(foo)$$$", StringUtil.convert("$$$unknown(foo)$$$", container));

    // Custom syntax for the pattern overload: group 1 is the converter name and group 2 its
    // argument, so "$$$upper:foo$$$" gives name "upper" and argument "foo", which converts to
    // "FOO".
    Pattern pattern = Pattern.compile("\\$\\$\\$([^(]+):([^$]*)\\$\\$\\$"); //$NON-NLS-1$
    assertEquals("FOO", StringUtil.convert("$$$upper:foo$$$", container, pattern)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void testNestedAndIndependentExpressions() throws Exception
  {
    // The inner result is used as an argument: upper(ws) gives "WS", then
    // equals_ignore_case(WS,WS) gives "true".
    assertEquals("true", StringUtil.convert("$$$equals_ignore_case($$$upper(ws)$$$,WS)$$$", container));
    // The expected true shows that the space after the comma does not break the comparison of "WS"
    // with "ws".
    assertEquals("true", StringUtil.convert("$$$equals_ignore_case($$$upper(ws)$$$, $$$lower(WS)$$$)$$$", container));
    assertEquals("VALUE", StringUtil.convert("$$$upper($$$lower($$$upper(value)$$$)$$$)$$$", container));
    // Each complete expression is replaced on its own and the literal dashes between them are
    // kept.
    assertEquals("A-b-C", StringUtil.convert("$$$upper(a)$$$-$$$lower(B)$$$-$$$upper(c)$$$", container));
  }

  public void testBuiltInConverterRegistrations() throws Exception
  {
    String[] names = { "equals_ignore_case", "contains", "contains_ignore_case", "starts_with", "ends_with", "and", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        "or", "xor", "not" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // The MetaFactory is created on its own, without a container, so both registration sources are
    // checked for every name.
    IFactory[] factories = new StringConverter.MetaFactory().create(null);
    boolean legacyNameRegistered = false;
    for (String name : names)
    {
      boolean registered = false;
      for (IFactory factory : factories)
      {
        // Uses |= so the name counts as registered if any one factory has a matching key type.
        registered |= name.equals(factory.getKey().getType());
      }

      assertTrue("The standalone MetaFactory registers " + name, registered); //$NON-NLS-1$
      assertNotNull("The initialized container registers " + name,
          container.getElementOrNull("org.eclipse.net4j.util.stringConverters", name)); //$NON-NLS-1$
    }

    // Only the snake_case name may exist; the camel-case form must be absent from both sources.
    for (IFactory factory : factories)
    {
      legacyNameRegistered |= "equalsIgnoreCase".equals(factory.getKey().getType()); //$NON-NLS-1$
    }

    assertFalse(
        "The legacy equalsIgnoreCase name is not registered in the standalone MetaFactory", legacyNameRegistered); //$NON-NLS-1$
    assertNull(
        "The legacy equalsIgnoreCase name is not registered in the initialized container",
        container.getElementOrNull("org.eclipse.net4j.util.stringConverters", "equalsIgnoreCase")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void testStringAndBooleanConverters() throws Exception
  {
    assertEquals("true", StringUtil.convert("$$$contains(Hello World,World)$$$", container));
    assertEquals("true", StringUtil.convert("$$$contains_ignore_case(Hello World,WORLD)$$$", container));
    assertEquals("true", StringUtil.convert("$$$starts_with(Hello World,Hello)$$$", container));
    assertEquals("true", StringUtil.convert("$$$ends_with(Hello World,World)$$$", container));
    // Evaluates from the inside out: equals(a,b) gives false, then not(false) gives true.
    assertEquals("true", StringUtil.convert("$$$not($$$equals(a,b)$$$)$$$", container));
    assertEquals("true", StringUtil.convert("$$$and($$$equals(a,a)$$$,$$$contains(abc,b)$$$)$$$", container));
    assertEquals("true", StringUtil.convert("$$$or(false,$$$equals(a,a)$$$)$$$", container));
    // Consistent with pairwise chaining: true xor true is false, then false xor true is true.
    assertEquals("true", StringUtil.convert("$$$xor(true,true,true)$$$", container));
    // Empty arguments are valid, so two empty strings compare as equal.
    assertEquals("true", StringUtil.convert("$$$equals(,)$$$", container));
    assertEquals("true", StringUtil.convert("$$$contains(,)$$$", container));

    // Called directly, a converter gets the whole comma-separated argument text as one string.
    assertEquals("true", StringConverter.CONTAINS.apply("Hello World,World"));
    assertEquals("true", StringConverter.EQUALS_IGNORE_CASE.apply("WS,ws"));
  }

  public void testWithArgumentsDirectInvocation()
  {
    StringConverter.WithArguments equals = (StringConverter.WithArguments)StringConverter.EQUALS;

    // The escaped commas are not separators, so the text splits into the two arguments "a,b" and
    // "a,b", the same values that the array form on the next line passes.
    assertEquals("true", equals.apply("a$,b,a$,b")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("true", equals.apply(new String[] { "a,b", "a,b" })); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void testArgumentEscaping()
  {
    // Outside any expression, escape sequences are copied through unchanged.
    assertEquals("a$,b", StringUtil.convert("a$,b", container));
    // Each line compares an argument with an identical copy; true shows that escaped $, commas and
    // parentheses stay inside one argument instead of splitting it or ending the expression.
    assertEquals("true", StringUtil.convert("$$$equals(a$,b,a$,b)$$$", container));
    assertEquals("true", StringUtil.convert("$$$equals($$,$$)$$$", container));
    assertEquals("true", StringUtil.convert("$$$equals($$$$$$,$$$$$$)$$$", container));
    assertEquals("true", StringUtil.convert("$$$equals($($),$($))$$$", container));
    assertEquals("true", StringUtil.convert("$$$equals($x,x)$$$", container));
    // The nested result is a single argument equal to the escaped literal a$,b on the other side.
    assertEquals("true", StringUtil.convert("$$$equals($$$identity(a$,b)$$$,a$,b)$$$", container));
  }

  public void testNestedResultsWithCommasKeepArgumentBoundaries()
  {
    String previousFirst = System.getProperty(FIRST_PROPERTY);
    String previousSecond = System.getProperty(SECOND_PROPERTY);

    try
    {
      System.setProperty(FIRST_PROPERTY, "a,b"); //$NON-NLS-1$
      System.setProperty(SECOND_PROPERTY, "a,b"); //$NON-NLS-1$

      // Both properties hold "a,b"; true shows that each nested result stays one argument instead
      // of splitting into four.
      String expression = "$$$equals($$$system_property(" + FIRST_PROPERTY + ")$$$,$$$system_property(" //$NON-NLS-1$ //$NON-NLS-2$
          + SECOND_PROPERTY + ")$$$)$$$"; //$NON-NLS-1$
      assertEquals("true", StringUtil.convert(expression, container)); //$NON-NLS-1$
    }
    finally
    {
      restoreProperty(FIRST_PROPERTY, previousFirst);
      restoreProperty(SECOND_PROPERTY, previousSecond);
    }
  }

  public void testInvalidBooleanValuesAndArgumentCounts()
  {
    // Each case has either the wrong number of arguments or a value that is not a boolean, such as
    // "perhaps" or an empty string.
    assertIllegalArgument("$$$contains(onlyOne)$$$");
    assertIllegalArgument("$$$starts_with(a,b,c)$$$");
    assertIllegalArgument("$$$and(true)$$$");
    assertIllegalArgument("$$$or(true,false,perhaps)$$$");
    assertIllegalArgument("$$$xor(true,)$$$");
    assertIllegalArgument("$$$not(true,false)$$$");
  }

  public void testUnknownAndMalformedExpressions() throws Exception
  {
    // Nested expressions are still converted inside an unknown outer expression, and existing
    // escapes are kept.
    assertEquals("$$$unknown(FOO)$$$", StringUtil.convert("$$$unknown($$$upper(foo)$$$)$$$", container));
    assertEquals("$$$unknown(a$,b)$$$", StringUtil.convert("$$$unknown(a$,b)$$$", container));
    assertEquals("$$$unknown(FOO,a$,b)$$$", StringUtil.convert("$$$unknown($$$upper(foo)$$$,a$,b)$$$", container));

    // An expression without closing parentheses or a closing $$$ is left as plain text.
    assertEquals("$$$upper(foo", StringUtil.convert("$$$upper(foo", container));
    assertEquals("$$$upper(foo)$$", StringUtil.convert("$$$upper(foo)$$", container));
    assertEquals("$$$upper foo$$$", StringUtil.convert("$$$upper foo$$$", container));
    // The open start that is never closed does not swallow the later complete lower(BAR)
    // expression, which is still converted.
    assertEquals("$$$upper(foo) and bar", StringUtil.convert("$$$upper(foo) and $$$lower(BAR)$$$", container));
    assertEquals("$$$upper(foo and bar", StringUtil.convert("$$$upper(foo and $$$lower(BAR)$$$", container));
    assertEquals("$$$equals_ignore_case($$$upper(foo) and bar",
        StringUtil.convert("$$$equals_ignore_case($$$upper(foo) and $$$lower(BAR)$$$", container));
  }

  public void testConverterResultsAreNotConvertedAgain() throws Exception
  {
    // Registers a lambda converter under the converter group with the given type name, so
    // $$$returnsExpression(...)$$$ resolves to it.
    container.registerFactory(new SingletonFactory("org.eclipse.net4j.util.stringConverters", "returnsExpression", //$NON-NLS-1$ //$NON-NLS-2$
        (StringConverter)value -> "$$$upper(foo)$$$")); //$NON-NLS-1$
    container.registerFactory(new SingletonFactory("org.eclipse.net4j.util.stringConverters", "returnsEscapedText", //$NON-NLS-1$ //$NON-NLS-2$
        (StringConverter)value -> "a$,b")); //$NON-NLS-1$
    container
        .registerFactory(new SingletonFactory("org.eclipse.net4j.util.stringConverters", "acceptsString", //$NON-NLS-1$ //$NON-NLS-2$
            (StringConverter)value -> value instanceof String ? value.toString() : "not a String")); //$NON-NLS-1$

    // Converter output is inserted as it is: expression syntax is not expanded again and escapes
    // are not undone.
    assertEquals("$$$upper(foo)$$$", StringUtil.convert("$$$returnsExpression(value)$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals("a$,b", StringUtil.convert("$$$returnsEscapedText()$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$
    // The lambda gets its argument text "a,b" as a single String, not split at the comma.
    assertEquals("a,b", StringUtil.convert("$$$acceptsString(a,b)$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void testUnknownConverterEscapesSyntacticCharactersFromNestedResults() throws Exception
  {
    // The result contains a comma, both parentheses and $, which all need escaping when placed
    // back into expression text.
    container.registerFactory(new SingletonFactory("org.eclipse.net4j.util.stringConverters", "returnsSyntax", //$NON-NLS-1$ //$NON-NLS-2$
        (StringConverter)value -> "a,b()$")); //$NON-NLS-1$

    String expression = "$$$unknown($$$returnsSyntax(value)$$$)$$$"; //$NON-NLS-1$
    String converted = StringUtil.convert(expression, container);

    // Because the unknown expression stays as text, the nested result is escaped again: "a,b()$"
    // becomes "a$,b$($)$$".
    assertEquals("$$$unknown(a$,b$($)$$)$$$", converted); //$NON-NLS-1$
    // Converting the output a second time changes nothing, so the escaped form stays stable.
    assertEquals(converted, StringUtil.convert(converted, container));
  }

  public void testSystemPropertyDefaultSemantics() throws Exception
  {
    String previousValue = System.getProperty(TRANSPORT_PROPERTY);

    try
    {
      System.clearProperty(TRANSPORT_PROPERTY);
      // If the property is unset, the text after the first comma is returned as the default.
      assertEquals("fallback", StringUtil.convert("$$$system_property(transport,fallback)$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$
      // Everything after the first comma forms the default, so three arguments give
      // "fallback,value".
      assertEquals("fallback,value", //$NON-NLS-1$
          StringUtil.convert("$$$system_property(transport,fallback,value)$$$", container)); //$NON-NLS-1$

      // An empty value counts as set, so the default is not used.
      System.setProperty(TRANSPORT_PROPERTY, ""); //$NON-NLS-1$
      assertEquals("", StringUtil.convert("$$$system_property(transport,fallback)$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$

      System.setProperty(TRANSPORT_PROPERTY, "false"); //$NON-NLS-1$
      assertEquals("false", StringUtil.convert("$$$system_property(transport,fallback)$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$
      assertEquals("false", StringUtil.convert("$$$system_property(transport)$$$", container)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    finally
    {
      // Same restore logic as restoreProperty: a null saved value means the property was absent
      // before the test.
      if (previousValue == null)
      {
        System.clearProperty(TRANSPORT_PROPERTY);
      }
      else
      {
        System.setProperty(TRANSPORT_PROPERTY, previousValue);
      }
    }
  }

  public void testNestedSystemPropertyDefaultForConditionalTransport() throws Exception
  {
    String previousValue = System.getProperty(TRANSPORT_PROPERTY);

    try
    {
      System.clearProperty(TRANSPORT_PROPERTY);
      // With the property unset, the default "tcp" makes only the tcp acceptor's condition true.
      assertConditionalTransportSelected("tcp"); //$NON-NLS-1$
      assertEquals("true", convertTransportCondition("tcp")); //$NON-NLS-1$ //$NON-NLS-2$
      assertEquals("false", convertTransportCondition("ws")); //$NON-NLS-1$ //$NON-NLS-2$

      System.setProperty(TRANSPORT_PROPERTY, "ws"); //$NON-NLS-1$
      assertConditionalTransportSelected("ws"); //$NON-NLS-1$
      assertEquals("false", convertTransportCondition("tcp")); //$NON-NLS-1$ //$NON-NLS-2$
      assertEquals("true", convertTransportCondition("ws")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    finally
    {
      if (previousValue == null)
      {
        System.clearProperty(TRANSPORT_PROPERTY);
      }
      else
      {
        System.setProperty(TRANSPORT_PROPERTY, previousValue);
      }
    }
  }

  /**
   * Passes only if conversion throws IllegalArgumentException with "Converter" in its message; any
   * other exception is not caught here and fails the test.
   */
  private void assertIllegalArgument(String expression)
  {
    try
    {
      StringUtil.convert(expression, container);
      fail("Expected an IllegalArgumentException for " + expression); //$NON-NLS-1$
    }
    catch (IllegalArgumentException ex)
    {
      assertTrue(ex.getMessage().contains("Converter")); //$NON-NLS-1$
    }
  }

  /**
   * A null value means the property was absent, so it is cleared; System.setProperty would throw
   * NullPointerException for a null value.
   */
  private static void restoreProperty(String name, String value)
  {
    if (value == null)
    {
      System.clearProperty(name);
    }
    else
    {
      System.setProperty(name, value);
    }
  }

  private String convertTransportCondition(String transport)
  {
    // Same condition text as the acceptor conditions, evaluated directly so its true or false
    // result can be checked.
    String expression = "$$$equals_ignore_case($$$system_property(transport,tcp)$$$," + transport + ")$$$"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    return StringUtil.convert(expression, container);
  }

  /**
   * Builds a configuration with four acceptors, each guarded by an if:true condition, and requires
   * that preprocessing leaves exactly the expected one.
   */
  private void assertConditionalTransportSelected(String expectedTransport) throws Exception
  {
    Document document = XMLUtil.createDocumentBuilder().newDocument();
    Element root = document.createElement("configuration"); //$NON-NLS-1$
    // Declares the if prefix in the reserved xmlns namespace so the if:true attributes resolve to
    // IF_NAMESPACE.
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:if", IF_NAMESPACE); //$NON-NLS-1$ //$NON-NLS-2$
    document.appendChild(root);

    for (String transport : new String[] { "tcp", "ssl", "ws", "wss" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    {
      Element acceptor = document.createElement("acceptor"); //$NON-NLS-1$
      acceptor.setAttribute("type", transport); //$NON-NLS-1$
      String condition = "$$$equals_ignore_case($$$system_property(transport,tcp)$$$," + transport + ")$$$"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      acceptor.setAttributeNS(IF_NAMESPACE, "if:true", condition); //$NON-NLS-1$
      root.appendChild(acceptor);
    }

    XMLUtil.preprocessConditions(document, null, container);

    NodeList acceptors = root.getElementsByTagName("acceptor"); //$NON-NLS-1$
    // Exactly one acceptor must remain, since the property or its default matches just one
    // transport type.
    assertEquals(1, acceptors.getLength());
    assertEquals(expectedTransport, ((Element)acceptors.item(0)).getAttribute("type")); //$NON-NLS-1$
  }
}
