package org.eclipse.net4j.util.factory;

/**
 * Reports that an {@link IFactory} could not create a product.
 */
public class ProductCreationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ProductCreationException(String message)
  {
    super(message);
  }

  public ProductCreationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
