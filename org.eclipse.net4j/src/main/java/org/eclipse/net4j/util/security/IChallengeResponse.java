package org.eclipse.net4j.util.security;

/**
 * The states and events of a challenge-response {@link Negotiator}.
 */
public interface IChallengeResponse
{
  /**
   * The states of a challenge-response negotiation.
   */
  public enum State
  {
    INITIAL, CHALLENGE, SUCCESS, FAILURE
  }

  /**
   * The events of a challenge-response negotiation.
   */
  public enum Event
  {
    START, BUFFER
  }
}
