package org.eclipse.net4j.connector;

/**
 * The states of a connector's connection.
 */
public enum ConnectorState
{
  DISCONNECTED, CONNECTING, NEGOTIATING, CONNECTED
}
