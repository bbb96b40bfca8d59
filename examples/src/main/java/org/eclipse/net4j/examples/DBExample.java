/*
 * Models the two tables, compiles statements from that model against the H2 adapter, and only then
 * opens the database, creates the tables with plain JDBC DDL and runs the compiled statements on
 * one connection. A compiled statement is prepared, bound and closed on each use, so one compiled
 * insert serves several rows.
 */
package org.eclipse.net4j.examples;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBDatabase;
import org.eclipse.net4j.db.IDBPreparedStatement;
import org.eclipse.net4j.db.IDBPreparedStatement.ReuseProbability;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQL;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.dml.SQLTableRef;
import org.eclipse.net4j.db.dml.SQLTemplate;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.db.mysql.MYSQLAdapter;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Compiles an INSERT and a joined SELECT from a two-table schema, runs them on an in-memory H2 database and shows the
 * SELECT in the MySQL dialect, too.
 */
public final class DBExample
{
  public static void main(String[] args) throws SQLException
  {
    IDBSchema schema = DBUtil.createSchema("PUBLIC");
    IDBTable authors = schema.addTable("AUTHOR");
    IDBField authorID = authors.addField("ID", DBType.INTEGER, true);
    IDBField authorName = authors.addField("NAME", DBType.VARCHAR);
    IDBTable books = schema.addTable("BOOK");
    IDBField bookAuthor = books.addField("AUTHOR_ID", DBType.INTEGER, true);
    IDBField bookTitle = books.addField("TITLE", DBType.VARCHAR);
    IDBField bookYear = books.addField("PUBLISHED", DBType.INTEGER);

    IDBAdapter h2 = new H2Adapter();
    // No column list is given, so the calls below bind the ID first and the name second, in the
    // order of AUTHOR's fields.
    SQLStatement insertAuthor = SQL.insertInto(authors).values(SQL.param(), SQL.param()).build().compile(h2);
    SQLStatement insertBook = SQL.insertInto(books).columns(bookAuthor, bookTitle, bookYear)
        .values(SQL.param(), SQL.param(), SQL.param()).build().compile(h2);

    SQLTableRef a = authors.as("a");
    SQLTableRef b = books.as("b");
    // The single parameter is the lower bound of the year. Bound to 1900 below, it keeps the 1936
    // and 1950 books and drops the 1843 one. Each row pairs a title with its author's name through
    // the join on the author ID.
    SQLTemplate select = SQL.select(a.column(authorName), b.column(bookTitle), b.column(bookYear)).from(b)
        .join(a).on(b.column(bookAuthor)).eq(a.column(authorID))
        .where(b.column(bookYear)).gt(SQL.param())
        .orderBy(b.column(bookYear)).build();
    // Compiling against the H2 adapter yields the H2 dialect.
    SQLStatement query = select.compile(h2);

    System.out.println(insertAuthor.getSQL());
    System.out.println(insertBook.getSQL());
    System.out.println(query.getSQL());

    JdbcDataSource dataSource = new JdbcDataSource();
    dataSource.setURL("jdbc:h2:mem:example");
    IDBDatabase database = DBUtil.openDatabase(h2, h2.createConnectionProvider(dataSource), "PUBLIC");
    try
    {
      IDBConnection connection = database.getConnection();
      // The compiled statements assume these tables exist, with column names matching the modelled
      // fields, so this DDL must run before any insert.
      try (Statement ddl = connection.createStatement())
      {
        ddl.executeUpdate("CREATE TABLE AUTHOR (ID INTEGER PRIMARY KEY, NAME VARCHAR(40))");
        ddl.executeUpdate("CREATE TABLE BOOK (AUTHOR_ID INTEGER NOT NULL, TITLE VARCHAR(80), PUBLISHED INTEGER)");
      }

      execute(connection, insertAuthor, 1, "Ada Lovelace");
      execute(connection, insertAuthor, 2, "Alan Turing");
      execute(connection, insertBook, 1, "Notes on the Analytical Engine", 1843);
      execute(connection, insertBook, 2, "Computing Machinery and Intelligence", 1950);
      execute(connection, insertBook, 2, "On Computable Numbers", 1936);

      // LOW because the query runs once, whereas execute prepares its inserts repeatedly with
      // HIGH.
      try (IDBPreparedStatement stmt = query.prepare(connection, ReuseProbability.LOW))
      {
        query.bind(stmt, 1900);
        try (ResultSet rows = stmt.executeQuery())
        {
          while (rows.next())
          {
            // Columns are read by position, in the order of the select list: name, title, year.
            System.out.println(rows.getString(1) + " | " + rows.getString(2) + " | " + rows.getInt(3));
          }
        }
      }
    }
    finally
    {
      database.close();
    }

    // Compiling needs only an adapter, not a connection, so this still works after the database is
    // closed.
    System.out.println(select.compile(new MYSQLAdapter()).getSQL());
  }

  /**
   * Binds the values to the parameters in order and runs an update; the prepared statement is
   * closed each time, even on failure.
   */
  private static void execute(IDBConnection connection, SQLStatement statement, Object... values) throws SQLException
  {
    try (IDBPreparedStatement stmt = statement.prepare(connection, ReuseProbability.HIGH))
    {
      statement.bind(stmt, values);
      stmt.executeUpdate();
    }
  }
}
