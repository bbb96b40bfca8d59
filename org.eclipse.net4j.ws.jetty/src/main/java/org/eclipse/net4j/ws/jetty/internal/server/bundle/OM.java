package org.eclipse.net4j.ws.jetty.internal.server.bundle;

import org.eclipse.net4j.util.om.OMBundle;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.OSGiActivator;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.eclipse.net4j.util.om.trace.OMTracer;

/**
 * Bundle specific constants interface.
 */
public abstract class OM
{
  public static final String BUNDLE_ID = "org.eclipse.net4j.ws.jetty.server";

  /**
   * Life cycle manager and schema registry for bundle.
   */
  public static final OMBundle BUNDLE = OMPlatform.INSTANCE.bundle(BUNDLE_ID, OM.class);

  /**
   * Tracing facility for bundle.
   */
  public static final OMTracer DEBUG = BUNDLE.tracer("debug");

  /**
   * Logging facility for bundle.
   */
  public static final OMLogger LOG = BUNDLE.logger();

  /**
   * Class of events to be triggered from a PDE runtime.
   */
  public static final class Activator extends OSGiActivator
  {
    public Activator()
    {
      super(BUNDLE);
    }
  }
}
