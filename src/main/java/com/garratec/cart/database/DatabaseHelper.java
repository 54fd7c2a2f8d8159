/*
 * Defines the schema of a single Ads table and hands it to SQLiteOpenHelper. The column names are
 * public constants that DatabaseHandler uses in its queries, and CREATE_ADS_TABLE builds the table
 * from them. SQLiteOpenHelper calls onCreate when the database is new and onUpgrade when
 * DATABASE_VERSION is above the stored version. An upgrade drops the table and recreates it, so
 * every stored ad is lost.
 */
package com.garratec.cart.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garratec.cart.utils.AppUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static String DATABASE_PATH = "";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which empties
	 * the Ads table.
	 */
	public static final int DATABASE_VERSION = 1;

	private static final String DATABASE_NAME = "";

	public static final String TABLE_ADS = "Ads";
	/**
	 * Declared INTEGER PRIMARY KEY in CREATE_ADS_TABLE, so it is the rowid and an ad is stored
	 * once. Every other column except info_loaded is stored as TEXT.
	 */
	public static final String COLUMN_AD_ID = "ad_id";
	/**
	 * DatabaseHandler reads this as the second column of each query, right after ad_id.
	 */
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_BRAND_ID = "brand_id";
	public static final String COLUMN_CAMPAIGN_ID = "campaign_id";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_LINE1 = "line1";
	public static final String COLUMN_LINE2 = "line2";
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_TOTAL_OFFER_VALUE = "total_offer_value";
	public static final String COLUMN_PROOF_CREATED = "proof_created";
	public static final String COLUMN_INGREDIENTS = "ingredients";
	public static final String COLUMN_ACTIVATION_DATE = "activation_date";
	public static final String COLUMN_EXPIRATION_DATE = "expiration_date";
	public static final String COLUMN_MAX_REDEMPTIONS = "max_redemptions";
	public static final String COLUMN_MAX_REDEMPTIONS_PER_DAY = "max_redemptions_per_day";
	public static final String COLUMN_MAX_REDEMPTIONS_PER_USER = "max_redemptions_per_user";
	public static final String COLUMN_MISC_DETAILS = "misc_details";
	public static final String COLUMN_CREATED_BY = "created_by";
	public static final String COLUMN_BRAND_USER_APPROVED = "brand_user_approved";
	public static final String COLUMN_BRAND_USER_APPROVAL_DATE = "brand_user_approval_date";
	public static final String COLUMN_ACTIVE = "active";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_UPDATED = "updated";
	/**
	 * Its declared type BOOL contains none of the substrings SQLite checks for, so the column gets
	 * NUMERIC affinity.
	 */
	public static final String COLUMN_INFO_LOADED = "info_loaded";

	// Database creation sql statement
	private String CREATE_ADS_TABLE = "CREATE TABLE " + TABLE_ADS + "("
			+ COLUMN_AD_ID + " INTEGER PRIMARY KEY, " 
			+ COLUMN_TITLE + " TEXT, "
			+ COLUMN_BRAND_ID + " TEXT, "
			+ COLUMN_CAMPAIGN_ID + " TEXT, "
			+ COLUMN_IMAGE + " TEXT, "
			+ COLUMN_LINE1 + " TEXT, "
			+ COLUMN_LINE2 + " TEXT, "
			+ COLUMN_DISTANCE + " TEXT, "
			+ COLUMN_TOTAL_OFFER_VALUE + " TEXT, "
			+ COLUMN_PROOF_CREATED + " TEXT, "
			+ COLUMN_INGREDIENTS + " TEXT, "
			+ COLUMN_ACTIVATION_DATE + " TEXT, "
			+ COLUMN_EXPIRATION_DATE + " TEXT, "
			+ COLUMN_MAX_REDEMPTIONS + " TEXT, "
			+ COLUMN_MAX_REDEMPTIONS_PER_DAY + " TEXT, "
			+ COLUMN_MAX_REDEMPTIONS_PER_USER + " TEXT, "
			+ COLUMN_MISC_DETAILS + " TEXT, "
			+ COLUMN_CREATED_BY + " TEXT, "	
			+ COLUMN_BRAND_USER_APPROVED + " TEXT, "
			+ COLUMN_BRAND_USER_APPROVAL_DATE + " TEXT, "
			+ COLUMN_ACTIVE + " TEXT, "			
			+ COLUMN_DELETED + " TEXT, "			
			+ COLUMN_CREATED + " TEXT, "			
			+ COLUMN_UPDATED + " TEXT, "			
			+ COLUMN_INFO_LOADED + " BOOL" + ");";

	public DatabaseHelper(Context context) {
		// Passing null as the cursor factory makes SQLiteOpenHelper use its default cursors. The
		// version given here is the one compared against the stored version to decide between
		// onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database has no tables yet, inside the transaction SQLiteOpenHelper
		// opens for it.
		db.execSQL(CREATE_ADS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Logs the old and new version numbers before any rows are dropped.
		AppUtils.printLog(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// IF EXISTS keeps the drop from failing when the table is missing. The onCreate call that
		// follows rebuilds the table with the current columns, so older installs get the new
		// schema but lose their rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADS);
		onCreate(db);
	}
}
