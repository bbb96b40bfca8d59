package org.eclipse.net4j.util.factory;

/**
 * Identifies an {@link IFactory} by product group and type.
 */
public record FactoryKey(String productGroup, String type)
{
  public String getType()
  {
    return type;
  }
}
