/*
 * Pins the exact SQL text the query builder renders for a select chain, a delete chain and a table
 * creation, including clause order, separators and spacing.
 */
package com.galleza.sqlitequerybuilder;

import com.galleza.sqlitequerybuilder.api.Column;
import com.galleza.sqlitequerybuilder.api.SQLiteQueryBuilder;

import org.junit.Test;

import static com.galleza.sqlitequerybuilder.api.ColumnConstraint.NOT_NULL;
import static com.galleza.sqlitequerybuilder.api.ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT;
import static com.galleza.sqlitequerybuilder.api.ColumnType.INTEGER;
import static com.galleza.sqlitequerybuilder.api.ColumnType.REAL;
import static com.galleza.sqlitequerybuilder.api.ColumnType.TEXT;
import static org.junit.Assert.assertEquals;

public class SQLiteQueryBuilderTest {

  @Test
  public void selectChainRendersClausesInOrder() {
    // Each and() after where() is joined with AND, and desc() attaches to the orderBy column
    // before it.
    String sql = SQLiteQueryBuilder.select("_id", "crs_code")
        .from("section_list")
        .where("download_queue_id>0")
        .and("download_status<5")
        .and("crs_code='C1'")
        .orderBy("download_queue_id").desc()
        .limit(1)
        .build();
    assertEquals("SELECT _id,crs_code FROM section_list WHERE download_queue_id>0"
        + " AND download_status<5 AND crs_code='C1' ORDER BY download_queue_id DESC LIMIT 1", sql);
  }

  @Test
  public void deleteChainRendersWhereAndAnd() {
    // The where() text goes through unchanged, so the parenthesised OR stays grouped before the
    // AND.
    String sql = SQLiteQueryBuilder.delete()
        .from("lecture_list")
        .where("(user_id='a' OR user_id='b')")
        .and("crs_code='C1'")
        .build();
    assertEquals("DELETE FROM lecture_list WHERE (user_id='a' OR user_id='b') AND crs_code='C1'", sql);
  }

  @Test
  public void createChainRendersConstraintsAndDefault() {
    // The create chain is rendered with toString. Columns are joined with commas and no space, a
    // null constraint adds nothing, and the fourth Column argument becomes DEFAULT 0.
    String sql = SQLiteQueryBuilder.create()
        .table("section_list")
        .column(new Column("_id", INTEGER, PRIMARY_KEY_AUTO_INCREMENT))
        .column(new Column("user_id", TEXT, NOT_NULL))
        .column(new Column("base_time", REAL))
        .column(new Column("file_id", INTEGER, null, "0"))
        .toString();
    assertEquals("CREATE TABLE section_list(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "user_id TEXT NOT NULL,base_time REAL,file_id INTEGER DEFAULT 0)", sql);
  }
}
