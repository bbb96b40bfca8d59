package org.eclipse.net4j;

/**
 * Knows on which side of a connection it is.
 */
public interface ILocationAware
{
  public Location getLocation();

  /**
   * The side of a connection.
   */
  public enum Location
  {
    CLIENT, SERVER
  }
}
