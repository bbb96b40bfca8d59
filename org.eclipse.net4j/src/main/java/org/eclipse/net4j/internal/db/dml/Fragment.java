/*
 * Holds a raw SQL fragment as an immutable list of parts, and rejects String parts containing '?'
 * so that placeholders come only from structured parameter parts.
 */
package org.eclipse.net4j.internal.db.dml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.net4j.db.dml.SQLFragment;

public class Fragment implements SQLFragment
{
  private final List<Object> parts;

  public Fragment(List<Object> parts)
  {
    // Copying the list keeps later changes by the caller out; a null list throws.
    this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    for (Object part : this.parts)
    {
      // Only String parts are checked; parts of any other type are accepted unchanged.
      if (part instanceof String && ((String)part).indexOf('?') >= 0)
      {
        throw new IllegalArgumentException(
            "Raw SQL text must not contain '?'; represent parameter placeholders with SQL.param() and structured fragment parameter tokens");
      }
    }
  }

  public List<Object> getParts()
  {
    return parts;
  }
}
