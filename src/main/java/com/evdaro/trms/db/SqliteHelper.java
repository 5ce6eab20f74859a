/*
 * Defines the schema of trms.db as an SQLiteOpenHelper, and its table name constants are what
 * DataHelper queries with. onCreate makes five tables the first time the file is opened. onUpgrade
 * runs when the version passed to the constructor rises; it drops all of them and calls onCreate
 * again, so stored rows are lost on every upgrade.
 */
package com.evdaro.trms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {
	/**
	 * The users table is the one updateColumn renames columns in.
	 */
	public final static String TB_NAME = "users";
    public final static String TB_SUPERDOWN = "superdown";   //超屏下载信息实体表
    public final static String TB_CHILDDOWN = "childdown";   //超屏下载信息子项表
    public final static String TB_PRAIS = "praiseid";   //赞id号表
    public final static String TB_THREADINFO = "ThreadInfo";// 下载线程信息表


	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TB_NAME
				+ "(_id integer primary key AUTOINCREMENT,userId varchar,token varchar,email varchar,tokenSecret varchar," +
				"userName varchar,userIcon blob)");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_PRAIS +
                " ( _id integer primary key AUTOINCREMENT, resoucetype varchar , resouceid varchar) ");

       db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TB_SUPERDOWN
                + " (id integer primary key AUTOINCREMENT, screenid varchar,"
                + "name varchar, enable integer, date integer, "
                + "filesize integer,cover varchar, config varchar,"
                + "zipfile varchar,downloadnum integer,picnum integer)");


        // childdown rows point at superdown.id through pageid. ON DELETE CASCADE removes them with
        // their parent only while foreign keys are enabled on the connection, as
        // DataHelper.DelDownLoadInfo does.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + TB_CHILDDOWN
                + " (id integer primary key AUTOINCREMENT,pageid integer,sid varchar, name varchar, path varchar,"
                + "FOREIGN KEY (pageid) REFERENCES " + TB_SUPERDOWN
                + " (id) on delete cascade on update cascade )");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_THREADINFO +
                " (id integer primary key autoincrement,thread_id integer,url text,start integer,end integer,finished integer)");

    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
        // Also drops a downloads table that onCreate does not create, so it is gone after any
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + "downloads ");
        // childdown is dropped before superdown, the table it references.
        db.execSQL("DROP TABLE IF EXISTS " + TB_CHILDDOWN);
        db.execSQL("DROP TABLE IF EXISTS " + TB_SUPERDOWN);
		db.execSQL("DROP TABLE IF EXISTS " + TB_PRAIS);
        db.execSQL("DROP TABLE IF EXISTS " + TB_THREADINFO);
        onCreate(db);
	}
	
	/**
	 * Renames a column of the users table. SQLite keeps the column's type, so typeColumn is not
	 * used.
	 */
	public void updateColumn(SQLiteDatabase db, String oldColumn,
			String newColumn, String typeColumn) {
		// Any failure, such as an unknown column name, is printed and swallowed, so the caller
		// gets no sign that the rename did not happen.
		try {
			db.execSQL("ALTER TABLE " + TB_NAME + " RENAME COLUMN " + oldColumn + " TO " + newColumn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
