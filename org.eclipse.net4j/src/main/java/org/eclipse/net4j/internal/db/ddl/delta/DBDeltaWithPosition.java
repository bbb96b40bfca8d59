package org.eclipse.net4j.internal.db.ddl.delta;

import org.eclipse.net4j.db.ddl.delta.IDBDelta;
import org.eclipse.net4j.db.ddl.delta.IDBDeltaWithPosition;

/**
 * Base class for deltas whose element has a position, stored in the "position" property.
 *
 */
public abstract class DBDeltaWithPosition extends DBDeltaWithProperties implements IDBDeltaWithPosition
{
  private static final long serialVersionUID = 1L;

  public DBDeltaWithPosition(DBDelta parent, String name, IDBDelta.ChangeKind kind)
  {
    super(parent, name, kind);
  }

  protected DBDeltaWithPosition()
  {
  }

  @Override
  public int getPosition()
  {
    Integer position = (Integer)getPropertyValue("position");
    if (position == null)
    {
      return 0;
    }

    return position;
  }
}
