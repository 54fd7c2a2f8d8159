/*
 * Wraps the Ads table kept by DatabaseHelper behind a small open, use and close API. A caller
 * opens it, which stores a writable SQLiteDatabase in a shared field, then adds, deletes or lists
 * ads, and finally closes it through the helper. Every read goes through cursorToAd, which fills a
 * DealDetail from the id and title columns only. The methods that touch the table all use that
 * field, so open must be called first.
 */
package com.garratec.cart.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppUtils;

import java.util.ArrayList;

public class DatabaseHandler {

  // Database fields
  private SQLiteDatabase database;
  private DatabaseHelper dbHelper;
  /**
   * The order here is the column order of each query's result. cursorToAd reads indexes 0 and 1 as
   * ad_id and title, so reordering this array changes what it reads.
   */
  private String[] allColumns = { 
      DatabaseHelper.COLUMN_AD_ID,
      DatabaseHelper.COLUMN_TITLE,
      DatabaseHelper.COLUMN_BRAND_ID,
      DatabaseHelper.COLUMN_CAMPAIGN_ID,
      DatabaseHelper.COLUMN_IMAGE,
      DatabaseHelper.COLUMN_LINE1,
      DatabaseHelper.COLUMN_LINE2,
      DatabaseHelper.COLUMN_DISTANCE,
      DatabaseHelper.COLUMN_TOTAL_OFFER_VALUE,
      DatabaseHelper.COLUMN_PROOF_CREATED,
      DatabaseHelper.COLUMN_INGREDIENTS,
      DatabaseHelper.COLUMN_ACTIVATION_DATE,
      DatabaseHelper.COLUMN_EXPIRATION_DATE,
      DatabaseHelper.COLUMN_MAX_REDEMPTIONS,
      DatabaseHelper.COLUMN_MAX_REDEMPTIONS_PER_DAY,
      DatabaseHelper.COLUMN_MAX_REDEMPTIONS_PER_USER,
      DatabaseHelper.COLUMN_MISC_DETAILS,
      DatabaseHelper.COLUMN_CREATED_BY,
      DatabaseHelper.COLUMN_BRAND_USER_APPROVED,
      DatabaseHelper.COLUMN_BRAND_USER_APPROVAL_DATE,
      DatabaseHelper.COLUMN_ACTIVE,
      DatabaseHelper.COLUMN_DELETED,
      DatabaseHelper.COLUMN_CREATED,
      DatabaseHelper.COLUMN_UPDATED,
      DatabaseHelper.COLUMN_INFO_LOADED
  };

  public DatabaseHandler(Context context) {
    dbHelper = new DatabaseHelper(context);
  }

  public void open() throws SQLException {
    // Stores the handle the other methods use; until this runs, database is null.
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    // Closes through the helper, which closes the database it opened; the database field keeps its
    // old reference.
    dbHelper.close();
  }

  /**
   * Only ad_id is written. The row is looked up by the ad's own id, so an ad already in the table
   * (insert then fails and returns -1) gives back the stored row.
   */
  public DealDetail createAd(DealDetail ad) {
    ContentValues values = new ContentValues();
    values.put(DatabaseHelper.COLUMN_AD_ID, ad.getAd_id());
    
    database.insert(DatabaseHelper.TABLE_ADS, null,
        values);
    // The id is bound as text, so ad 42 becomes "42"; the column's INTEGER affinity lets SQLite
    // compare it as a number.
    Cursor cursor = database.query(DatabaseHelper.TABLE_ADS,
        allColumns, DatabaseHelper.COLUMN_AD_ID + " = ?", new String[] { "" + ad.getAd_id() },
        null, null, null);
    // Places the cursor on the one matching row; ad_id is the primary key, so at most one row
    // matches.
    cursor.moveToFirst();
    DealDetail newDealDetail = cursorToAd(cursor);
    cursor.close();
    return newDealDetail;
  }

  public void deleteDealDetail(DealDetail ad) {
    int id = ad.getAd_id();
    AppUtils.printLog("", "DealDetail deleted with id: " + id);
    // Deletes by id alone; an id that is not stored deletes nothing.
    database.delete(DatabaseHelper.TABLE_ADS, DatabaseHelper.COLUMN_AD_ID
        + " = " + id, null);
  }

  public ArrayList<DealDetail> getAllDealDetails() {
    ArrayList<DealDetail> ads = new ArrayList<DealDetail>();

    Cursor cursor = database.query(DatabaseHelper.TABLE_ADS,
        allColumns, null, null, null, null, null);

    // Handles an empty table: with no rows the cursor is already after the last row, the loop
    // never runs, and an empty list is returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      DealDetail ad = cursorToAd(cursor);
      ads.add(ad);
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();
    return ads;
  }

  private DealDetail cursorToAd(Cursor cursor) {
    DealDetail ad = new DealDetail();
    // Reads by position rather than by column name, so it relies on allColumns listing ad_id first
    // and title second. The other selected columns are not copied into the DealDetail.
    ad.setAd_id(cursor.getInt(0));
    ad.setTitle(cursor.getString(1));
    return ad;
  }
}
