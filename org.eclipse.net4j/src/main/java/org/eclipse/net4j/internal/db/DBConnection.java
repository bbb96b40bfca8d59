package org.eclipse.net4j.internal.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBPreparedStatement;
import org.eclipse.net4j.db.IDBPreparedStatement.ReuseProbability;

/**
 * Makes a JDBC connection an {@link IDBConnection}, and the statements it prepares {@link IDBPreparedStatement}s, by
 * delegating every JDBC call. An SQLException of a prepareStatement with a {@link ReuseProbability} surfaces as the
 * cause of an unchecked UndeclaredThrowableException.
 */
public final class DBConnection implements InvocationHandler
{
  private final Object delegate;

  private DBConnection(Object delegate)
  {
    this.delegate = delegate;
  }

  public static IDBConnection wrap(Connection connection)
  {
    return wrap(IDBConnection.class, connection);
  }

  private static <T> T wrap(Class<T> type, Object delegate)
  {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new DBConnection(delegate)));
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    if (args != null && args[args.length - 1] instanceof ReuseProbability)
    {
      Connection connection = (Connection)delegate;
      PreparedStatement statement = args.length == 2 ? connection.prepareStatement((String)args[0])
          : connection.prepareStatement((String)args[0], (Integer)args[1], (Integer)args[2]);
      return wrap(IDBPreparedStatement.class, statement);
    }

    try
    {
      return method.invoke(delegate, args);
    }
    catch (InvocationTargetException ex)
    {
      throw ex.getCause();
    }
  }
}
