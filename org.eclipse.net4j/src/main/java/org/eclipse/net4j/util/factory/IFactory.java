package org.eclipse.net4j.util.factory;

/**
 * Creates products of one type in one product group from a description.
 */
public interface IFactory
{
  public FactoryKey getKey();

  public Object create(String description) throws ProductCreationException;
}
