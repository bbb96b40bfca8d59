/*
 * Runs a client WebSocket for a message connector, with flow control in both directions. start
 * sends the upgrade request with the acceptor and cookie headers, and the JDK then calls the
 * WebSocket.Listener methods on this object. Those methods join fragments into one message and
 * hand it on only while credit granted by request lasts; otherwise they hold it back and ask for
 * no more frames. Flags are guarded by the object's monitor, and listener calls are made outside
 * it. terminate ends everything once, whichever path reaches it first, and stops the pong
 * heartbeat.
 */
package org.eclipse.net4j.internal.ws.jdk;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.net4j.ws.jdk.JDKWSOptions;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;

/**
 * A client {@link IMessageConnection} over the JDK's {@link WebSocket}: one binary message per frame, one callback
 * demand and one binary send outstanding at a time, and a pong as heartbeat.
 */
public class JDKWebSocketMessageConnection implements IMessageConnection, WebSocket.Listener
{
  /**
   * A daemon timer shared by every connection created without its own timer, so it does not keep
   * the JVM alive.
   */
  private static final Timer FALLBACK_TIMER = new Timer("Net4j WebSocket heartbeat", true);

  private final URI uri;

  private final List<HttpCookie> cookies;

  private final HttpClient client;

  private final JDKWSOptions options;

  private final Timer heartbeatTimer;

  private volatile Listener listener;

  private CompletableFuture<WebSocket> pendingUpgrade;

  private TimerTask heartbeatTask;

  private WebSocket webSocket;

  private boolean terminated;

  private boolean closing;

  private boolean closeSent;

  private boolean pongPending;

  private boolean sending;

  /**
   * True while a request(1) to the WebSocket is outstanding, so at most one is pending at a time.
   */
  private boolean demanded;

  private long credit;

  /**
   * The fragments of the message being received.
   */
  private ByteBuffer partial;

  /**
   * A complete message that arrived without credit.
   */
  private ByteBuffer deferred;

  public JDKWebSocketMessageConnection(URI uri, List<HttpCookie> cookies)
  {
    this(uri, cookies, null, JDKWSOptions.defaults(), null);
  }

  /**
   * @param client the client to connect with, or <code>null</code> for a new default one.
   * @param timer the heartbeat timer, or <code>null</code> for a shared one.
   */
  public JDKWebSocketMessageConnection(URI uri, List<HttpCookie> cookies, HttpClient client, JDKWSOptions options,
      Timer timer)
  {
    this.uri = uri;
    this.cookies = cookies;
    this.client = client;
    this.options = options;
    heartbeatTimer = timer == null ? FALLBACK_TIMER : timer;
  }

  @Override
  public void start(Listener listener)
  {
    this.listener = listener;
    WebSocket.Builder builder = (client == null ? HttpClient.newHttpClient() : client).newWebSocketBuilder()
        .connectTimeout(options.getWebSocketConnectTimeout());
    String path = uri.getPath();
    int at = path.lastIndexOf("/" + IWSConnector.ACCEPTOR_NAME_PREFIX);
    if (at >= 0)
    {
      // The name starts two characters past the match, after the slash and the character that
      // follows it; with an @ prefix, a path ending in /@repo yields repo.
      builder.header(IWSConnector.ACCEPTOR_HEADER_NAME, path.substring(at + 2));
    }

    if (!cookies.isEmpty())
    {
      builder.header("Cookie",
          cookies.stream().map(cookie -> cookie.getName() + "=" + cookie.getValue()).collect(Collectors.joining("; ")));
    }

    CompletableFuture<WebSocket> upgrade = builder.buildAsync(uri, this);
    boolean cancel;
    synchronized (this)
    {
      pendingUpgrade = upgrade;
      cancel = terminated;
    }

    // If abort ran before the future was recorded, terminate had nothing to cancel, so the cancel
    // happens here instead.
    if (cancel)
    {
      upgrade.cancel(true);
    }

    upgrade.whenComplete((ws, ex) -> {
      if (ex != null)
      {
        // Unwraps the CompletionException so the listener sees the real failure; after a cancel,
        // terminate has already run and returns at once.
        terminate(ex instanceof CompletionException ? ex.getCause() : ex, true);
      }
    });
  }

  @Override
  public boolean send(IBuffer buffer, SendCallback callback)
  {
    WebSocket ws;
    synchronized (this)
    {
      // Only one binary send may be outstanding; false tells the caller that the buffer was not
      // taken.
      if (terminated || sending || webSocket == null)
      {
        return false;
      }

      sending = true;
      ws = webSocket;
    }

    ByteBuffer frame = Net4jUtil.prepareForSending(buffer);
    CompletableFuture<WebSocket> future;
    if (frame.remaining() > options.getMaxMessageSize())
    {
      // An oversized frame fails through the same path as a failed send, so sent reports it and
      // ends the connection.
      future = CompletableFuture.failedFuture(new IOException("Frame exceeds " + options.getMaxMessageSize() + " bytes"));
    }
    else
    {
      // The frame is a view of the buffer, which stays borrowed until the future settles.
      future = call(() -> ws.sendBinary(frame, true));
    }

    future.whenComplete((result, ex) -> sent(callback, ex));
    return true;
  }

  @Override
  public void request(long messages)
  {
    ByteBuffer message;
    synchronized (this)
    {
      if (terminated)
      {
        return;
      }

      // Example: with no credit and one message deferred, request(2) makes credit 2, delivering
      // the deferred message leaves 1, and demand then asks for the next frame.
      credit += messages;
      message = deferred;
      deferred = null;
      if (message != null)
      {
        --credit;
      }
    }

    if (message != null)
    {
      deliver(message);
    }

    demand(false);
  }

  @Override
  public void closeGracefully()
  {
    synchronized (this)
    {
      if (closing || terminated)
      {
        return;
      }

      closing = true;
    }

    // The close frame may still wait for an outstanding send or pong; sendClose is called again
    // when those finish.
    sendClose();
  }

  @Override
  public void abort()
  {
    terminate(new IOException("WebSocket connection aborted"), true);
  }

  @Override
  public void onOpen(WebSocket ws)
  {
    TimerTask task = null;
    synchronized (this)
    {
      if (!terminated)
      {
        webSocket = ws;
        // Marked before the request below, so a concurrent demand call does not ask a second time.
        demanded = true;
        heartbeatTask = task = new Heartbeat();
      }
    }

    // If the connection was terminated during the upgrade, the new socket is aborted right away
    // and no heartbeat starts.
    if (task == null)
    {
      ws.abort();
      return;
    }

    long interval = options.getHeartbeatInterval().toMillis();
    heartbeatTimer.schedule(task, interval, interval);
    ws.request(1);
    if (listener != null)
    {
      listener.ready();
    }
  }

  @Override
  public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last)
  {
    ByteBuffer message = null;
    synchronized (this)
    {
      demanded = false;
      // Example: 100 bytes already collected plus a 50-byte fragment give 150, and this is checked
      // against the limit before anything is copied.
      int size = (partial == null ? 0 : partial.position()) + data.remaining();
      if (terminated || size > options.getMaxMessageSize())
      {
        // data marks the case that ends the connection below; if the connection is already
        // terminated, terminate returns at once and the fragment is just dropped.
        message = data;
      }
      else
      {
        // Each fragment copies the collected bytes into a buffer of the exact new size, so the
        // delivered message is a buffer this class allocated itself.
        ByteBuffer joined = ByteBuffer.allocate(size);
        if (partial != null)
        {
          joined.put(partial.flip());
        }

        partial = joined.put(data);
        if (last)
        {
          message = partial.flip();
          partial = null;
          if (credit > 0)
          {
            --credit;
          }
          else if (!closing)
          {
            // Without credit the message is kept, and no further frame is requested until request
            // grants credit.
            deferred = message;
            return null;
          }
          else
          {
            // Discarded during a graceful close.
            message = null;
          }
        }
      }
    }

    if (message == data)
    {
      terminate(new IOException("Message exceeds " + options.getMaxMessageSize() + " bytes"), true);
      return null;
    }

    if (message != null)
    {
      deliver(message);
    }

    // After a fragment, the rest of the message is always requested; after a whole message, only
    // when credit remains or a close is under way.
    demand(!last);
    return null;
  }

  @Override
  public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last)
  {
    terminate(new IOException("Unexpected text message"), true);
    return null;
  }

  @Override
  public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message)
  {
    // The JDK answers the ping itself.
    return renew();
  }

  @Override
  public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message)
  {
    return renew();
  }

  @Override
  public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason)
  {
    // The peer closed the socket, so it is not aborted; a normal closure reaches the listener as a
    // null cause.
    terminate(statusCode == WebSocket.NORMAL_CLOSURE ? null : new IOException("WebSocket closed: " + statusCode + " " + reason),
        false);
    return null;
  }

  @Override
  public void onError(WebSocket ws, Throwable error)
  {
    terminate(error, true);
  }

  private void deliver(ByteBuffer message)
  {
    if (listener != null)
    {
      listener.received(message, () -> {
        // The message is a copy that needs no release.
      });
    }
  }

  /**
   * Requests the next callback unless one is outstanding; without <code>always</code> only if credit remains or a close
   * is in progress.
   */
  private void demand(boolean always)
  {
    WebSocket ws;
    synchronized (this)
    {
      // A close in progress keeps frames flowing, so the peer's close frame can arrive even
      // without credit.
      if (terminated || demanded || webSocket == null || !always && credit == 0 && !closing)
      {
        return;
      }

      demanded = true;
      ws = webSocket;
    }

    ws.request(1);
  }

  /**
   * Replaces the demand a control message used up.
   */
  private CompletionStage<?> renew()
  {
    synchronized (this)
    {
      // Control frames use up a request just as data does, so a new one is asked for whatever the
      // credit.
      demanded = false;
    }

    demand(true);
    return null;
  }

  private void sent(SendCallback callback, Throwable failure)
  {
    boolean wasTerminated;
    synchronized (this)
    {
      // Cleared before the callbacks, so a send made from writable can go through.
      sending = false;
      wasTerminated = terminated;
    }

    if (failure == null && !wasTerminated)
    {
      callback.completed();
      if (listener != null)
      {
        listener.writable();
      }

      // A graceful close may have been waiting for this send to finish.
      sendClose();
    }
    else
    {
      // A send that finished after termination still fails its callback, with a generic exception
      // when the JDK reported none; terminate is then a no-op.
      callback.failed(failure == null ? new IOException("WebSocket connection terminated") : failure);
      terminate(failure, true);
    }
  }

  /**
   * Sends the close frame once a close is requested and neither a binary send nor a pong is outstanding.
   */
  private void sendClose()
  {
    WebSocket ws;
    synchronized (this)
    {
      if (!closing || closeSent || terminated || sending || pongPending || webSocket == null)
      {
        return;
      }

      // Makes sure the close frame goes out once, however many completions call sendClose.
      closeSent = true;
      ws = webSocket;
    }

    call(() -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "")).whenComplete((result, ex) -> {
      if (ex != null)
      {
        terminate(ex, true);
      }
    });
  }

  private void terminate(Throwable cause, boolean abort)
  {
    WebSocket ws;
    TimerTask task;
    CompletableFuture<WebSocket> upgrade;
    synchronized (this)
    {
      if (terminated)
      {
        return;
      }

      // The first call wins, so the listener's closed is called at most once.
      terminated = true;
      ws = webSocket;
      task = heartbeatTask;
      upgrade = pendingUpgrade;
      partial = null;
      deferred = null;
    }

    if (task != null)
    {
      task.cancel();
    }

    if (upgrade != null)
    {
      // Cancelling an upgrade that has already completed has no effect, so this only stops a
      // handshake still in progress.
      upgrade.cancel(true);
    }

    if (abort && ws != null)
    {
      ws.abort();
    }

    if (listener != null)
    {
      listener.closed(cause);
    }
  }

  private static CompletableFuture<WebSocket> call(Supplier<CompletableFuture<WebSocket>> sender)
  {
    try
    {
      // Turns a RuntimeException thrown at once by the JDK call into a failed future, so the
      // completion handlers run on every outcome.
      return sender.get();
    }
    catch (RuntimeException ex)
    {
      return CompletableFuture.failedFuture(ex);
    }
  }

  /**
   * Sends an unsolicited pong unless one is outstanding.
   */
  private final class Heartbeat extends TimerTask
  {
    @Override
    public void run()
    {
      WebSocket ws;
      synchronized (JDKWebSocketMessageConnection.this)
      {
        // Skipping while a pong is outstanding keeps heartbeats from piling up on a slow
        // connection.
        if (terminated || pongPending)
        {
          return;
        }

        pongPending = true;
        ws = webSocket;
      }

      // A failed pong, e.g. one competing with an automatic pong, does not end the connection.
      call(() -> ws.sendPong(ByteBuffer.allocate(0))).whenComplete((result, ex) -> {
        synchronized (JDKWebSocketMessageConnection.this)
        {
          pongPending = false;
        }

        // A close requested while this pong was outstanding is sent now.
        sendClose();
      });
    }
  }
}
