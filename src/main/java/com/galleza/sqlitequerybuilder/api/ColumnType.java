package com.galleza.sqlitequerybuilder.api;

/**
 * SQLite storage classes a column may be declared with; the name is the SQL keyword.
 */
public enum ColumnType {
  INTEGER,
  TEXT,
  REAL
}
