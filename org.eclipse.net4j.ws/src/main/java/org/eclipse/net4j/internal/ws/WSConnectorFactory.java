/*
 * Turns a description into a connector in two steps. Parsing yields the service URI, acceptor
 * name, provider type and cookies. The named message connection provider is then looked up in the
 * container and asked for a connection described by the connector's URL plus one name=value line
 * per cookie. getDescription goes the other way, and encode and decode let names and arguments
 * survive the round trip.
 */
package org.eclipse.net4j.internal.ws;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.internal.ws.jdk.JDKMessageConnectionFactory;
import org.eclipse.net4j.util.factory.Factory;
import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.spi.net4j.MessageConnectionFactory;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;

/**
 * Creates {@link WSConnector connectors} from descriptions <code>host[:port]/path/@acceptorName</code> (the name
 * percent-encoded) with the arguments <code>provider:type</code> and <code>cookie:name=value</code>, each after a
 * <code>|</code> (percent-escaped) or, in the older form, on its own line. Each connector gets its own connection of
 * the message connection provider.
 */
public class WSConnectorFactory extends Factory
{
  public static final String PRODUCT_GROUP = "org.eclipse.net4j.connectors";

  public static final String TYPE = "ws";

  private static final String PROVIDER = "provider:";

  private static final String COOKIE = "cookie:";

  public WSConnectorFactory()
  {
    this(TYPE);
  }

  protected WSConnectorFactory(String type)
  {
    super(PRODUCT_GROUP, type);
  }

  @Override
  public IWSConnector create(String description) throws ProductCreationException
  {
    // A description without any line feed is taken as the piped form; only in that form are the
    // arguments percent-decoded.
    boolean piped = description.indexOf('\n') < 0;
    String[] parts = description.split(piped ? "\\|" : "\n");
    // Used unless a provider argument names another.
    String providerType = JDKMessageConnectionFactory.TYPE;
    List<HttpCookie> cookies = new ArrayList<>();
    WSConnector connector;
    try
    {
      int at = parts[0].lastIndexOf("/" + IWSConnector.ACCEPTOR_NAME_PREFIX);
      URI serviceURI = new URI(getType() + "://" + parts[0].substring(0, at + 1));
      for (int i = 1; i < parts.length; i++)
      {
        String arg = piped ? decode(parts[i]) : parts[i];
        if (arg.startsWith(PROVIDER))
        {
          providerType = arg.substring(PROVIDER.length());
        }
        else if (arg.startsWith(COOKIE))
        {
          String cookie = arg.substring(COOKIE.length());
          // Without an '=', eq is -1 and the substring at the add fails, which is reported as an
          // invalid description.
          int eq = cookie.indexOf('=');
          String value = cookie.substring(eq + 1);
          // RFC 6265 cookie-octets only
          if (value.chars().anyMatch(c -> c < 0x21 || c > 0x7e || "\",;\\".indexOf(c) >= 0))
          {
            throw new IllegalArgumentException("Invalid cookie value: " + value);
          }

          cookies.add(new HttpCookie(cookie.substring(0, eq), value));
        }
      }

      connector = new WSConnector(serviceURI, decode(parts[0].substring(at + 2)), providerType, cookies);
      connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)4096));
    }
    catch (Exception ex)
    {
      throw new ProductCreationException("Invalid connector description: " + description, ex);
    }

    IFactory provider = getManagedContainer().getFactory(MessageConnectionFactory.PRODUCT_GROUP, providerType);
    if (provider == null)
    {
      throw new ProductCreationException("No message connection provider of type " + providerType);
    }

    StringBuilder builder = new StringBuilder(connector.getURL());
    // For a cookie sid=42 the provider receives the URL, a line feed and sid=42.
    cookies.forEach(cookie -> builder.append('\n').append(cookie.getName()).append('=').append(cookie.getValue()));
    connector.setMessageConnection((IMessageConnection)provider.create(builder.toString()));
    return connector;
  }

  public String getDescriptionFor(Object product)
  {
    IWSConnector connector = (IWSConnector)product;
    List<String> args = new ArrayList<>();
    args.add(PROVIDER + connector.getProviderType());
    connector.getCookies().forEach(cookie -> args.add(COOKIE + cookie.getName() + "=" + cookie.getValue()));
    return getDescription(connector.getServiceURI(), connector.getAcceptorName(), args.toArray(new String[args.size()]));
  }

  /**
   * @see org.eclipse.net4j.ws.WSUtil#getConnectorDescription(URI, String, String...)
   */
  public static String getDescription(URI serviceURI, String acceptorName, String... args)
  {
    String path = serviceURI.getRawPath();
    StringBuilder builder = new StringBuilder(serviceURI.getRawAuthority()).append(path.endsWith("/") ? path : path + "/")
        .append(IWSConnector.ACCEPTOR_NAME_PREFIX).append(encode(acceptorName));
    for (String arg : args)
    {
      // A line feed would make create treat the whole description as the older line form.
      if (arg.indexOf('\r') >= 0 || arg.indexOf('\n') >= 0)
      {
        throw new IllegalArgumentException("Connector argument contains CR or LF: " + arg);
      }

      // % is escaped before |, so the %7C added for a | is not escaped again; decode restores
      // both.
      builder.append('|').append(arg.replace("%", "%25").replace("|", "%7C"));
    }

    return builder.toString();
  }

  /**
   * Percent-encodes the UTF-8 bytes of the string, except for letters, digits and <code>-._*+</code>.
   */
  public static String encode(String string)
  {
    // "a+b c" becomes "a%2Bb+c" from URLEncoder, then "a%2Bb%20c", then "a+b%20c". The reverse
    // order of replacements would turn the restored + into %20.
    return URLEncoder.encode(string, StandardCharsets.UTF_8).replace("+", "%20").replace("%2B", "+");
  }

  /**
   * Decodes percent-escapes; a <code>+</code> stays as it is.
   */
  public static String decode(String string)
  {
    // Protecting + as %2B first stops URLDecoder from turning it into a space, so "a+b%20c"
    // decodes to "a+b c".
    return URLDecoder.decode(string.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
