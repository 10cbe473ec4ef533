/*
 * Each method returns a fresh root builder. Its methods return the next stage, and build() or
 * toString() on the last stage gives the SQL text.
 */
package com.galleza.sqlitequerybuilder.api;

import com.galleza.sqlitequerybuilder.builder.SelectBuilder;
import com.galleza.sqlitequerybuilder.builder.create.CreateBuilder;
import com.galleza.sqlitequerybuilder.builder.delete.DeleteBuilder;
import com.galleza.sqlitequerybuilder.builder.update.UpdateBuilder;
import com.galleza.sqlitequerybuilder.utils.Preconditions;

/**
 * Entry points of the SELECT, CREATE TABLE, DELETE and UPDATE chains.
 */
public final class SQLiteQueryBuilder {
  private SQLiteQueryBuilder() {
  }

  public static SelectBuilder select(String... fields) {
    // An empty or null field list fails here instead of rendering a bare SELECT. Null entries
    // inside the array are not checked.
    Preconditions.checkArgument(fields != null && fields.length > 0, "Fields cannot be empty");
    return new SelectBuilder(fields);
  }

  public static CreateBuilder create() {
    return new CreateBuilder();
  }

  public static DeleteBuilder delete() {
    return new DeleteBuilder();
  }

  public static UpdateBuilder update() {
    return new UpdateBuilder();
  }
}
