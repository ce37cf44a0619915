/*
 * Manages the SQLite file mpos.db with one table, signdata, whose four text columns hold a trade
 * time, data, a resend count and an account. One helper instance serves the process; reads return
 * cursors, inserts add rows, and rows are matched by trade time and account for updates and by
 * trade time alone for deletion.
 */
package com.unionpay.client.mpos.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.unionpay.client.mpos.util.Logger;

public final class SignDataHelper extends SQLiteOpenHelper
{

	/**
	 * 通过单例模式创建数据库，保持只有一个实例被使用
	 */
	private SignDataHelper(Context context) {
        super(context, MPOS_DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	private SignDataHelper(Context context, String name){
		super(context, name, null ,DATABASE_VERSION);
	}
	
	public static SignDataHelper getInstance(Context ctx){
		if(instance == null){
			instance = new SignDataHelper(ctx);
		}
		return instance;
	}
	
	public Cursor queryAll(){
		// The returned cursor stays open; the caller must close it.
		SQLiteDatabase db = getReadableDatabase();	
		Cursor cursor = db.query(TABLE_NAME, null,null ,null , null, null, null, null);
		return cursor;
	}
	
	public Cursor queryByAccount(String queryData) {
		SQLiteDatabase db = getReadableDatabase();
		Logger.debug(logTag, "query(String queryData)"+queryData);
		// Without a signed-in user (the plugin) the rows saved without an account match.
		Cursor cursor = queryData == null ? db.query(TABLE_NAME, null, COL_ACCOUNT+" IS NULL", null, null, null, null, null)
				: db.query(TABLE_NAME, null, COL_ACCOUNT+"=?", new String[]{queryData}, null, null, null, null);
		return cursor; 
	}
	
	public void insertRecord(ContentValues  values){
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, values);
		Logger.debug(logTag, "insert Database"+values.toString());
		// Closes the database after each insert; the next getReadableDatabase or
		// getWritableDatabase call reopens it.
		db.close();
	}
	
	/**
	 * Matches rows on both trade time and account (a null account matches the rows saved without
	 * one, as in queryByAccount); the count is stored as text like every other column.
	 */
	public void updateResendCount(String insertTime, String account, String resendCount){
		ContentValues values = new ContentValues();
		values.put("resendCount", resendCount);
		SQLiteDatabase db = getWritableDatabase();
		// Unlike insert and delete, this leaves the database open.
		db.update(TABLE_NAME, values, account == null ? "tradetime=? and account IS NULL" : "tradetime=? and account=?",
				account == null ? new String[]{insertTime} : new String[]{insertTime, account});
	}
	
	public void deleteByTradeTime(String tradeTime){
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every row with that trade time, whatever its account.
		db.delete(TABLE_NAME, "tradetime=?", new String[]{tradeTime});	
		Logger.debug(logTag, "delete Database"+tradeTime);
		db.close();
	}

	public void close(){
		// Only closes a database captured in onCreate, that is when the file was created in this
		// process.
		if(database != null){
			database.close();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.database = db;	
		Logger.debug(logTag, "Create Database");
		// Column names here must match the literals used in updateResendCount and
		// deleteByTradeTime and in COL_ACCOUNT.
		db.execSQL("create table signdata(tradetime text,data text,resendCount text,account text)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// At version 1 nothing is migrated; raising DATABASE_VERSION would leave the existing
		// table unchanged.
		Logger.debug(logTag, "update Database");
	}
		private SQLiteDatabase database;

	private static final String TABLE_NAME = "signdata";	//表名
	
	private static final String COL_ACCOUNT = "account";
	
	private static final String MPOS_DATABASE_NAME = "mpos.db";	//库名
    private static final int DATABASE_VERSION=1; 
	
	private static SignDataHelper instance=null;
	private String logTag="DBHelper";
}
