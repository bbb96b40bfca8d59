/*
 * Tests that FunctionWithException.function turns a lambda that may throw into a plain
 * java.util.function.Function. A normal return passes through unchanged. Anything the lambda
 * throws reaches the caller as a RuntimeException whose cause is the original exception, even when
 * it is already unchecked. In the three-argument form, the handler sees the exception first, but
 * only when it matches the given class.
 */
package org.eclipse.net4j.util.tests;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.net4j.util.FunctionWithException;

public class FunctionWithExceptionTest extends AbstractOMTest
{
  public void testFunctionResult()
  {
    // String::length returns 4 for "test" and is boxed to Integer, so the adapter must hand back
    // the inner function's value untouched.
    Function<String, Integer> function = FunctionWithException.function(String::length);

    assertEquals(Integer.valueOf(4), function.apply("test"));
  }

  public void testCheckedExceptionIsWrapped()
  {
    Function<String, String> function = FunctionWithException.function(value -> {
      throw new IOException(value);
    });

    try
    {
      function.apply("failure");
      fail("Expected checked exception to be wrapped");
    }
    catch (RuntimeException ex)
    {
      // Only the cause is checked, so any RuntimeException subtype is accepted as the wrapper.
      assertTrue(ex.getCause() instanceof IOException);
      assertEquals("failure", ex.getCause().getMessage());
    }
  }

  public void testTypedExceptionHandlerRunsBeforeWrapping()
  {
    AtomicReference<IOException> handled = new AtomicReference<>();
    Function<String, String> function = FunctionWithException.function(value -> {
      throw new IOException(value);
    }, IOException.class, handled::set);

    try
    {
      function.apply("handled");
      fail("Expected checked exception to be wrapped");
    }
    catch (RuntimeException ex)
    {
      // assertSame shows the handler gets the very instance that then becomes the cause, so
      // handling happens before wrapping and on the same object.
      assertSame(handled.get(), ex.getCause());
      assertEquals("handled", handled.get().getMessage());
    }
  }

  public void testMismatchedExceptionSkipsHandler()
  {
    AtomicReference<IOException> handled = new AtomicReference<>();
    Function<String, String> function = FunctionWithException.function(value -> {
      throw new IllegalStateException(value);
    }, IOException.class, handled::set);

    try
    {
      function.apply("unchecked");
      fail("Expected exception to be wrapped");
    }
    catch (RuntimeException ex)
    {
      // The handler never ran, because an IllegalStateException is not an IOException, yet the
      // exception is still wrapped rather than rethrown as it is.
      assertNull(handled.get());
      assertTrue(ex.getCause() instanceof IllegalStateException);
      assertEquals("unchecked", ex.getCause().getMessage());
    }
  }
}
