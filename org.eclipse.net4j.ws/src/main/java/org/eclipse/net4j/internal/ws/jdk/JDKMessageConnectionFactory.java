/*
 * Turns a text description into a client WebSocket connection: the first line is parsed as the URI
 * and every further line as a cookie. The HttpClient is either handed in or built on first use,
 * with the SSL context if one was given. It is then reused for every connection this factory
 * creates.
 */
package org.eclipse.net4j.internal.ws.jdk;

import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.ws.jdk.JDKWSOptions;
import org.eclipse.spi.net4j.MessageConnectionFactory;

/**
 * Creates {@link JDKWebSocketMessageConnection JDK WebSocket connections} from descriptions of the form
 * <code>ws[s]://host[:port]/path/@acceptor</code>, optionally followed by one <code>name=value</code> cookie line
 * each. All connections of a factory share its own {@link HttpClient}.
 */
public class JDKMessageConnectionFactory extends MessageConnectionFactory
{
  public static final String TYPE = "jdk";

  private final SSLContext sslContext;

  private final JDKWSOptions options;

  /**
   * Set only by the client constructor or by the first getClient call, and not replaced
   * afterwards.
   */
  private HttpClient client;

  public JDKMessageConnectionFactory()
  {
    this(TYPE, null);
  }

  public JDKMessageConnectionFactory(String type, SSLContext sslContext)
  {
    this(type, sslContext, JDKWSOptions.defaults());
  }

  public JDKMessageConnectionFactory(String type, SSLContext sslContext, JDKWSOptions options)
  {
    super(type);
    this.sslContext = sslContext;
    this.options = options;
  }

  public JDKMessageConnectionFactory(String type, HttpClient client, JDKWSOptions options)
  {
    // The SSL context is null here, so the supplied client is used as it is; only a null client
    // makes getClient build a default one.
    this(type, (SSLContext)null, options);
    this.client = client;
  }

  @Override
  public JDKWebSocketMessageConnection create(String description) throws ProductCreationException
  {
    String[] lines = description.split("\n");
    List<HttpCookie> cookies = new ArrayList<>();
    for (int i = 1; i < lines.length; i++)
    {
      int eq = lines[i].indexOf('=');
      // Splits at the first '=', so a value may contain more of them: the line a=b=c gives the
      // cookie a with the value b=c.
      cookies.add(new HttpCookie(lines[i].substring(0, eq), lines[i].substring(eq + 1)));
    }

    return new JDKWebSocketMessageConnection(URI.create(lines[0]), cookies, getClient(), options, null);
  }

  private synchronized HttpClient getClient()
  {
    if (client == null)
    {
      HttpClient.Builder builder = HttpClient.newBuilder();
      if (sslContext != null)
      {
        builder.sslContext(sslContext);
      }

      client = builder.build();
    }

    return client;
  }
}
