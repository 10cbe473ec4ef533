package com.galleza.sqlitequerybuilder.api;

/**
 * Column constraints; toString() gives the SQL text.
 */
public enum ColumnConstraint {
  NOT_NULL("NOT NULL"),
  PRIMARY_KEY_AUTO_INCREMENT("PRIMARY KEY AUTOINCREMENT");

  private final String sql;

  ColumnConstraint(String sql) {
    this.sql = sql;
  }

  @Override
  public String toString() {
    return sql;
  }
}
