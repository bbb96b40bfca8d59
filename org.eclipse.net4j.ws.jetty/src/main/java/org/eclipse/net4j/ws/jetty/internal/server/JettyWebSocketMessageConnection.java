/*
 * Adapts a server-side Jetty WebSocket session to the Net4j message-connection contract. Jetty
 * calls the listener methods as frames arrive, the acceptor hands the connection to Net4j, and
 * Net4j drives send, request, closeGracefully and abort. One lock guards all mutable state, and
 * Jetty, send callbacks and the Net4j listener are called outside it. Receive credit from request
 * is turned into at most one outstanding Jetty demand. Accepted sends are tracked until their
 * outcome is reported, a graceful close waits until none remain, and terminate fails unfinished
 * sends, optionally disconnects, and reports closed to the listener once.
 */
package org.eclipse.net4j.ws.jetty.internal.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;

public final class JettyWebSocketMessageConnection implements IMessageConnection, Session.Listener
{
  private final IWSAcceptor acceptor;

  private final Object lock = new Object();

  private final Set<PendingSend> pendingSends = new HashSet<>();

  private IMessageConnection.Listener listener;

  private Session session;

  /**
   * Messages Net4j has asked for but not yet received; a binary message is accepted only while
   * this is positive.
   */
  private long receiveDemand;

  /**
   * True while a Session.demand() is outstanding, so at most one is issued; any delivered frame
   * clears it.
   */
  private boolean jettyDemanded;

  /**
   * Set by closeGracefully; from then on send refuses new messages and demandIfNeeded stops
   * issuing credit-based demand.
   */
  private boolean closing;

  /**
   * Makes the close sequence start at most once, whichever path claims it first.
   */
  private boolean gracefulCloseStarted;

  /**
   * Accepted sends not yet through finishSend; the graceful close is claimed only when this is
   * zero.
   */
  private int outstandingSends;

  private boolean terminated;

  /**
   * Stays false while terminate may still replace terminationSendFailure with a disconnect
   * failure; until then send completions leave the outcome to terminate's second sweep.
   */
  private boolean terminationCleanupComplete;

  private Throwable terminationCause;

  /**
   * Failure reported to sends ended by termination; a normal close has a null cause, so a generic
   * IOException is used instead.
   */
  private Throwable terminationSendFailure;

  private boolean closedNotified;

  public JettyWebSocketMessageConnection(IWSAcceptor acceptor)
  {
    if (acceptor == null)
    {
      throw new IllegalArgumentException("acceptor == null");
    }

    this.acceptor = acceptor;
  }

  @Override
  public void start(IMessageConnection.Listener listener)
  {
    if (listener == null)
    {
      throw new IllegalArgumentException("listener == null");
    }

    synchronized (lock)
    {
      if (this.listener != null || terminated)
      {
        throw new IllegalStateException("Connection has already been started or terminated");
      }

      this.listener = listener;
    }
  }

  /**
   * Returns false only when the message was not taken; once true, the pending entry counts toward
   * outstandingSends until finishSend runs.
   */
  @Override
  public boolean send(IBuffer buffer, IMessageConnection.SendCallback callback)
  {
    Session current;
    PendingSend pending;

    synchronized (lock)
    {
      if (terminated || closing || session == null)
      {
        return false;
      }
      current = session;
      ++outstandingSends;
      pending = new PendingSend(callback);
      pendingSends.add(pending);
    }

    // Jetty may run this callback on another thread, possibly before sendBinary returns.
    Callback jettyCallback = Callback.from(() -> completeJettySend(pending, null), failure -> completeJettySend(pending, failure));

    try
    {
      if (!current.isOpen())
      {
        finishAcceptedSend(pending, new IOException("WebSocket session is not open"), true);
        return true;
      }

      synchronized (lock)
      {
        if (pending.terminal || terminated)
        {
          return true;
        }
        // During copying, terminate skips this send and completeJettySend ignores it, so this
        // method decides the outcome once the copy ends.
        pending.copying = true;
      }

      ByteBuffer source = Net4jUtil.prepareForSending(buffer);
      // The payload is copied into a buffer Jetty owns outright, so the caller's IBuffer is not
      // referenced after send returns.
      ByteBuffer owned = ByteBuffer.allocate(source.remaining());
      owned.put(source).flip();

      boolean submit;
      Throwable failure;
      synchronized (lock)
      {
        pending.copying = false;
        submit = !pending.terminal && !terminated;
        // If termination is still disconnecting, failure stays null and this method reports
        // nothing; copying is now false, so terminate's second sweep fails the send.
        failure = pending.terminal ? pending.failure : terminated && terminationCleanupComplete ? terminationSendFailure : null;
        // Terminate's sweeps have already passed, so this path must claim the send itself.
        if (!submit && !pending.terminal && terminated && terminationCleanupComplete)
        {
          pending.terminal = true;
          pending.failure = failure;
        }
      }

      if (!submit)
      {
        if (failure != null)
        {
          notifySend(pending, failure, false);
        }

        return true;
      }

      current.sendBinary(owned, jettyCallback);
      return true;
    }
    catch (RuntimeException | Error ex)
    {
      // A failure in the copy or in sendBinary is reported through the callback, and the
      // connection is torn down; the message still counts as taken.
      finishAcceptedSend(pending, ex, true);
      return true;
    }
  }

  @Override
  public void request(long messages)
  {
    if (messages <= 0)
    {
      throw new IllegalArgumentException("messages must be positive");
    }

    synchronized (lock)
    {
      // Saturating add: with receiveDemand at Long.MAX_VALUE - 2 and messages = 5, only 2 is
      // added, ending at Long.MAX_VALUE instead of overflowing.
      receiveDemand += Math.min(Long.MAX_VALUE - receiveDemand, messages);
    }

    demandIfNeeded();
  }

  @Override
  public void closeGracefully()
  {
    Session current;
    synchronized (lock)
    {
      if (terminated || closing)
      {
        return;
      }

      closing = true;
      // With sends outstanding or no session yet, nothing is claimed here; finishSend or
      // onWebSocketOpen starts the close later.
      current = claimGracefulCloseLocked();
    }

    if (current != null)
    {
      startGracefulClose(current);
    }
  }

  @Override
  public void abort()
  {
    terminate(new IOException("WebSocket connection aborted"), true);
  }

  @Override
  public void onWebSocketOpen(Session session)
  {
    boolean reject;
    synchronized (lock)
    {
      // A connection aborted before the socket opened drops it without publishing the session.
      reject = terminated;
      if (!reject)
      {
        this.session = session;
      }
    }

    if (reject)
    {
      session.disconnect();
      return;
    }

    try
    {
      // The acceptor is expected to call start; a missing listener afterwards is treated as
      // failure.
      acceptor.accept(this);
    }
    catch (RuntimeException | Error ex)
    {
      terminate(ex, true);
      return;
    }

    IMessageConnection.Listener target;
    synchronized (lock)
    {
      target = listener;
    }

    if (target == null)
    {
      terminate(new IllegalStateException("Accepted connection has no Net4j listener"), true);
      return;
    }

    try
    {
      target.ready();
    }
    catch (RuntimeException | Error ex)
    {
      terminate(ex, true);
      return;
    }

    Session closeSession;
    synchronized (lock)
    {
      // Picks up a closeGracefully issued before the session existed or during ready().
      closeSession = claimGracefulCloseLocked();
    }

    if (closeSession != null)
    {
      startGracefulClose(closeSession);
    }
    else
    {
      demandIfNeeded();
    }
  }

  @Override
  public void onWebSocketBinary(ByteBuffer payload, Callback callback)
  {
    boolean accepted;
    boolean closingNow;
    IMessageConnection.Listener target;
    Session current;

    synchronized (lock)
    {
      // Delivering this frame used up the single outstanding Jetty demand.
      jettyDemanded = false;
      accepted = !terminated && receiveDemand > 0;
      if (accepted)
      {
        --receiveDemand;
      }
      closingNow = closing && !terminated;
      target = listener;
      current = session;
    }

    // While closing, messages beyond the granted credit are discarded and reading continues so the
    // peer's close frame can arrive.
    if (!accepted && closingNow)
    {
      callback.succeed();
      demandForClose(current);
      return;
    }

    if (!accepted)
    {
      callback.fail(new IllegalStateException("Jetty delivered a binary message without Net4j receive demand"));
      terminate(new IllegalStateException("Unexpected WebSocket message"), true);
      return;
    }

    AtomicBoolean completed = new AtomicBoolean();

    // Idempotent release: the listener may call it from any thread, and only the first call
    // completes Jetty's callback.
    Runnable release = () -> {
      if (completed.compareAndSet(false, true))
      {
        callback.succeed();
        demandForClose(current);
      }
    };

    // Read-only view keeps the listener from changing Jetty's buffer.
    ByteBuffer data = payload.asReadOnlyBuffer();
    if (closingNow)
    {
      // While closing, the bytes are copied and released at once, so Jetty can keep reading toward
      // the close frame without waiting on the listener.
      data = ByteBuffer.allocate(data.remaining()).put(data).flip().asReadOnlyBuffer();
      release.run();
    }

    try
    {
      target.received(data, release);
    }
    catch (RuntimeException | Error ex)
    {
      // Jetty's callback is failed only if the listener had not already released the message.
      if (completed.compareAndSet(false, true))
      {
        callback.fail(ex);
      }

      terminate(ex, true);
    }

    // Credit left for further messages renews the Jetty demand that this message used up.
    demandIfNeeded();
  }

  @Override
  public void onWebSocketText(String message)
  {
    terminate(new IllegalArgumentException("Text WebSocket messages are not supported"), true);
  }

  @Override
  public void onWebSocketPing(ByteBuffer payload)
  {
    Session current;
    synchronized (lock)
    {
      current = terminated ? null : session;
    }

    // Jetty answers a Ping itself only for listeners that do not override this method.
    if (current != null)
    {
      current.sendPong(payload, Callback.NOOP);
    }

    // Control frames also consume the outstanding demand, so demand must be renewed for reading to
    // continue.
    demandAfterControlFrame();
  }

  @Override
  public void onWebSocketPong(ByteBuffer payload)
  {
    demandAfterControlFrame();
  }

  @Override
  public void onWebSocketError(Throwable cause)
  {
    terminate(cause, false);
  }

  @Override
  public void onWebSocketClose(int statusCode, String reason, Callback callback)
  {
    // A normal close reaches the listener as closed(null); any other status becomes an IOException
    // carrying the status and reason.
    Throwable cause = statusCode == StatusCode.NORMAL //
        ? null
        : new IOException("WebSocket closed with status " + statusCode + ": " + reason);

    try
    {
      terminate(cause, false);
    }
    finally
    {
      // Jetty's callback succeeds even if terminate or the listener's closed() throws.
      callback.succeed();
    }
  }

  private void demandIfNeeded()
  {
    Session current;
    synchronized (lock)
    {
      // Demand is credit-based only outside closing; during a close demandForClose takes over.
      if (terminated || closing || session == null || jettyDemanded || receiveDemand == 0)
      {
        return;
      }

      jettyDemanded = true;
      current = session;
    }

    try
    {
      current.demand();
    }
    catch (RuntimeException | Error ex)
    {
      terminate(ex, true);
    }
  }

  private void demandAfterControlFrame()
  {
    Session current;
    synchronized (lock)
    {
      if (terminated || session == null)
      {
        return;
      }

      jettyDemanded = false;
      current = session;
    }

    demandIfNeeded();
    demandForClose(current);
  }

  private void closeSession(Session session)
  {
    try
    {
      // A failed close falls back to termination with disconnect.
      session.close(StatusCode.NORMAL, null, Callback.from(() -> {}, failure -> terminate(failure, true)));
    }
    catch (RuntimeException | Error ex)
    {
      terminate(ex, true);
    }
  }

  private void demandForClose(Session session)
  {
    synchronized (lock)
    {
      // The session check ignores stale sessions; demand here needs no credit, so remaining frames
      // and the close reply can still be read.
      if (terminated || !closing || session != this.session || jettyDemanded)
      {
        return;
      }

      jettyDemanded = true;
    }

    try
    {
      session.demand();
    }
    catch (RuntimeException | Error ex)
    {
      terminate(ex, true);
    }
  }

  /**
   * Caller must hold lock; returns the session to close at most once, when closing, open and no
   * sends remain.
   */
  private Session claimGracefulCloseLocked()
  {
    if (!terminated && closing && !gracefulCloseStarted && outstandingSends == 0 && session != null)
    {
      gracefulCloseStarted = true;
      return session;
    }

    return null;
  }

  private void startGracefulClose(Session session)
  {
    // Demand is issued before closing so the peer's close reply can be read.
    demandForClose(session);

    boolean shouldClose;
    synchronized (lock)
    {
      shouldClose = !terminated && this.session == session;
    }

    if (shouldClose)
    {
      closeSession(session);
    }
  }

  private void completeJettySend(PendingSend pending, Throwable failure)
  {
    boolean terminateConnection;
    synchronized (lock)
    {
      // A send already decided, or still inside the copy window, is left to whichever path owns
      // it.
      if (pending.terminal || pending.copying)
      {
        return;
      }

      // A Jetty send failure terminates the connection without disconnecting; after termination
      // the send takes terminationSendFailure even if Jetty reported success.
      terminateConnection = failure != null && !terminated;
      if (terminated)
      {
        if (!terminationCleanupComplete)
        {
          return;
        }

        failure = terminationSendFailure;
      }

      pending.terminal = true;
      pending.failure = failure;
    }

    notifySend(pending, failure, terminateConnection);
  }

  private void finishAcceptedSend(PendingSend pending, Throwable failure, boolean terminateConnection)
  {
    synchronized (lock)
    {
      // Clearing copying lets terminate's second sweep fail this send if cleanup is still running.
      pending.copying = false;
      if (pending.terminal)
      {
        return;
      }

      if (terminated)
      {
        if (!terminationCleanupComplete)
        {
          return;
        }

        failure = terminationSendFailure;
        terminateConnection = false;
      }

      pending.terminal = true;
      pending.failure = failure;
    }

    notifySend(pending, failure, terminateConnection);
  }

  private void notifySend(PendingSend pending, Throwable failure, boolean terminateConnection)
  {
    // Callback exceptions do not stop termination or finishSend; they are rethrown when the send
    // succeeded, otherwise attached to its failure.
    Throwable callbackFailure = null;
    try
    {
      if (failure == null)
      {
        pending.callback.completed();
      }
      else
      {
        pending.callback.failed(failure);
      }
    }
    catch (RuntimeException | Error ex)
    {
      callbackFailure = ex;
    }

    try
    {
      if (terminateConnection)
      {
        terminate(failure, false);
      }
    }
    catch (RuntimeException | Error ex)
    {
      callbackFailure = combineFailures(callbackFailure, ex);
    }
    finally
    {
      // Always decrements the outstanding count, which may start a deferred graceful close.
      finishSend(pending);
    }

    if (callbackFailure != null)
    {
      if (failure == null)
      {
        if (callbackFailure instanceof RuntimeException)
        {
          throw (RuntimeException)callbackFailure;
        }

        throw (Error)callbackFailure;
      }

      addSuppressed(failure, callbackFailure);
    }
  }

  private void finishSend(PendingSend pending)
  {
    Session current;
    synchronized (lock)
    {
      pendingSends.remove(pending);
      --outstandingSends;
      current = claimGracefulCloseLocked();
    }

    if (current != null)
    {
      startGracefulClose(current);
    }
  }

  private void terminate(Throwable cause, boolean disconnect)
  {
    List<PendingSend> sendsToFail = new ArrayList<>();
    Session current;
    IMessageConnection.Listener target;

    synchronized (lock)
    {
      if (terminated)
      {
        return;
      }

      terminated = true;
      terminationCause = cause;
      // For example, a normal close passes a null cause: sends fail with the generic IOException
      // while the listener receives closed(null).
      terminationSendFailure = cause == null ? new IOException("WebSocket connection terminated during a send") : cause;
      current = session;
      target = closedNotified ? null : listener;
      closedNotified = true;

      // First sweep; sends still copying are skipped and finished by the send path.
      for (PendingSend pending : pendingSends)
      {
        if (!pending.copying && !pending.terminal)
        {
          pending.terminal = true;
          pending.failure = terminationSendFailure;
          sendsToFail.add(pending);
        }
      }
    }

    try
    {
      if (disconnect && current != null && current.isOpen())
      {
        current.disconnect();
      }
    }
    catch (RuntimeException | Error ex)
    {
      // A disconnect failure becomes the cause when there was none, otherwise it is attached as
      // suppressed.
      synchronized (lock)
      {
        if (terminationCause == null)
        {
          terminationCause = ex;
          terminationSendFailure = ex;
        }
        else
        {
          addSuppressed(terminationCause, ex);
        }
      }
    }

    synchronized (lock)
    {
      // Second sweep catches sends that left the copy window during disconnect; later completions
      // now use terminationSendFailure directly.
      terminationCleanupComplete = true;
      for (PendingSend pending : pendingSends)
      {
        if (!pending.copying && !pending.terminal)
        {
          pending.terminal = true;
          pending.failure = terminationSendFailure;
          sendsToFail.add(pending);
        }
      }
    }

    for (PendingSend pending : sendsToFail)
    {
      try
      {
        notifySend(pending, pending.failure, false);
      }
      catch (RuntimeException | Error ex)
      {
        synchronized (lock)
        {
          if (terminationCause == null)
          {
            terminationCause = ex;
          }
          else
          {
            addSuppressed(terminationCause, ex);
          }
        }
      }
    }

    // closedNotified ensures only one terminate call reports closed to the listener.
    if (target != null)
    {
      target.closed(terminationCause);
    }
  }

  private static Throwable combineFailures(Throwable primary, Throwable secondary)
  {
    if (primary == null)
    {
      return secondary;
    }

    addSuppressed(primary, secondary);
    return primary;
  }

  private static void addSuppressed(Throwable primary, Throwable secondary)
  {
    // Throwable.addSuppressed rejects self-suppression, so identical failures are skipped.
    if (primary != secondary)
    {
      primary.addSuppressed(secondary);
    }
  }

  /**
   * Per-send state guarded by lock: terminal means the outcome is fixed, failure is that outcome,
   * null meaning success.
   */
  private static final class PendingSend
  {
    private final IMessageConnection.SendCallback callback;

    private boolean copying;

    private boolean terminal;

    private Throwable failure;

    public PendingSend(IMessageConnection.SendCallback callback)
    {
      this.callback = callback;
    }
  }
}
