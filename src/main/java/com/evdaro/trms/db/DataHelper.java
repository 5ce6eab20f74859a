/*
 * Wraps the app's SQLite database, built by SqliteHelper, with read and write calls for four
 * tables. These hold screen download records (superdown), their child items (childdown), liked
 * resources (praiseid) and per-thread download progress (ThreadInfo). A single instance comes from
 * getInstance. Each method opens the database into the shared db field, runs its statement and
 * then closes that handle, so no connection stays open between calls. Writing methods are
 * synchronized on the instance and reading methods are not. Cursor rows are copied into entity
 * objects by column name, so those names must match the schema in SqliteHelper.
 */
package com.evdaro.trms.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.PraiseInfo;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.entity.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DataHelper {
    private static DataHelper helper;
    /**
     * Static and tested by getInstance, so the Context given on the first call is the one the
     * database helper stays bound to.
     */
    private static SqliteHelper dbHelper;
    /**
     * Overwritten by every method call and closed at the end of it; nothing relies on a handle
     * surviving between calls.
     */
    private SQLiteDatabase db;
    private static String DB_NAME = "trms.db";
    /**
     * Raising this number makes SqliteHelper.onUpgrade drop and recreate every table on the next
     * open.
     */
    private static int DB_VERSION = 3;


    private DataHelper(Context context) {
        dbHelper = new SqliteHelper(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The first call builds the SqliteHelper; later calls return the same instance and ignore ctx.
     */
    public static DataHelper getInstance(Context ctx) {
        // 采用单例设计模式
        if (dbHelper == null) {

            helper = new DataHelper(ctx);
        }
        return helper;
    }


    /**
     * 获取下载记录，传递enable则按enable筛选, 无参传递则获取下载列表信息
     */
    public List<ScreenCollection> GetDownloadInfoList(Integer enable)
    {
        List<ScreenCollection> coll = null;
        try {
            db =dbHelper.getReadableDatabase();
            coll = new ArrayList<ScreenCollection>();
            Cursor cursor;

            // With enable null, every row is returned, ordered by enable descending. Otherwise
            // only rows whose enable equals the given value are returned, ordered by screenid
            // descending; for example, 1 yields the clause " enable=1".
            if (enable==null){
                cursor = db.query(SqliteHelper.TB_SUPERDOWN,null, null, null, null, null,
                        " enable " + " " + " DESC");
            }else {
                cursor = db.query(SqliteHelper.TB_SUPERDOWN,null, " enable" + "=" + enable, null, null, null,
                        "screenid"+" " + " DESC");
            }
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    ScreenCollection coll1 = new ScreenCollection();
                    coll1.id = cursor.getString(cursor.getColumnIndex("id"));
                    coll1.screenId = cursor.getString(cursor.getColumnIndex("screenid"));
                    coll1.name = cursor.getString(cursor.getColumnIndex("name"));
                    coll1.zipfile = cursor.getString(cursor.getColumnIndex("zipfile"));
                    coll1.enable = cursor.getInt(cursor.getColumnIndex("enable"));
                    coll1.date = cursor.getInt(cursor.getColumnIndex("date"));
                    coll1.filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
                    coll1.download_num = cursor.getInt(cursor.getColumnIndex("downloadnum"));
                    coll1.pic_num = cursor.getInt(cursor.getColumnIndex("picnum"));
                    // cover and config are never written by SaveSuperInfo, so they read back as
                    // null until UpdateCollectionInfo sets them.
                    coll1.cover = cursor.getString(cursor.getColumnIndex("cover"));
                    coll1.config = cursor.getString(cursor.getColumnIndex("config"));
                    coll.add(coll1);
                }
                cursor.close();
            }
            db.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return coll;
    }

    /**
     * 根据screenid获取下载记录
     */
    public List<ScreenCollection> GetDownloadInfoListByScreenId(String screen_id)
    {
        try {
            db =dbHelper.getReadableDatabase();
            List<ScreenCollection> list=new ArrayList<ScreenCollection>();
            // A null screen_id skips the query and returns an empty list.
            if (screen_id!=null){
                Cursor cursor =db.query(SqliteHelper.TB_SUPERDOWN,null, "screenid = ?", new String[] { screen_id }, null, null,null);
                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        ScreenCollection coll = new ScreenCollection();
                        coll.id = cursor.getString(cursor.getColumnIndex("id"));
                        coll.screenId = cursor.getString(cursor.getColumnIndex("screenid"));
                        coll.name = cursor.getString(cursor.getColumnIndex("name"));
                        coll.zipfile = cursor.getString(cursor.getColumnIndex("zipfile"));
                        coll.enable = cursor.getInt(cursor.getColumnIndex("enable"));
                        coll.date = cursor.getInt(cursor.getColumnIndex("date"));
                        coll.filesize = cursor.getInt(cursor.getColumnIndex("filesize"));
                        coll.download_num = cursor.getInt(cursor.getColumnIndex("downloadnum"));
                        coll.pic_num = cursor.getInt(cursor.getColumnIndex("picnum"));
                        coll.cover = cursor.getString(cursor.getColumnIndex("cover"));
                        coll.config = cursor.getString(cursor.getColumnIndex("config"));
                        list.add(coll);
                    }
                    cursor.close();
                }
                db.close();
            }
            return list;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 添加下载对象
     *
     * @param coll
     */
    public synchronized long SaveSuperInfo(ScreenCollection coll) {
        db =dbHelper.getWritableDatabase();
        long uid = 0;
        ContentValues values = new ContentValues();
        // A null coll inserts nothing and returns 0.
        if (coll == null){db.close(); return 0;}
        // The record's id field, not screenId, goes into the screenid column; cover and config are
        // left unset.
        values.put("screenid", coll.id);
        values.put("name", coll.name);
        values.put("zipfile", coll.zipfile);
        values.put("enable", coll.enable);
        values.put("date", coll.date);
        values.put("filesize", coll.filesize);
        values.put("downloadnum", coll.download_num);
        values.put("picnum", coll.pic_num);
        // insert returns the new row id, or -1 if SQLite rejects the row.
        uid = db.insert(SqliteHelper.TB_SUPERDOWN, null, values);
        db.close();
        return uid;
    }

    /**
     * 更新下载对象
     *
     * @param coll
     */
    public synchronized int UpdateCollectionInfo(ScreenCollection coll,String screen_id) {
        // Only non-null fields are copied into values, so a field left null keeps its stored
        // value; this relies on the entity fields being boxed types.
        ContentValues values = new ContentValues();
        db =dbHelper.getWritableDatabase();

        if (coll.screenId !=null){
            values.put("screenid", coll.screenId);
        }
        if (coll.date !=null){
            values.put("date", coll.date);
        }
        if (coll.filesize !=null){
            values.put("filesize", coll.filesize);
        }
        if (coll.name !=null){
            values.put("name", coll.name);
        }
        if (coll.cover !=null){
            values.put("cover", coll.cover);
        }
        if (coll.config !=null){
            values.put("config", coll.config);
        }
        if (coll.enable !=null){
            values.put("enable", coll.enable);
        }
        if (coll.zipfile !=null){
            values.put("zipfile", coll.zipfile);
        }
        if (coll.download_num !=null){
            values.put("downloadnum", coll.download_num);
        }
        if (coll.pic_num !=null){
            values.put("picnum", coll.pic_num);
        }
        // Rows are matched on the screen_id argument, not on coll.screenId, so a different
        // coll.screenId rewrites the stored screenid. The result is the number of rows changed, 0
        // when none match.
        int d = db.update(SqliteHelper.TB_SUPERDOWN, values, "screenid = ? ", new String[] { screen_id });
        db.close();
        return d;

    }

    /**
     * 删除下载记录，通过screen_id
     *
     * @param Screen_id
     */
    public synchronized int DelDownLoadInfo(String Screen_id)
    {
        int result = 0;
        db =dbHelper.getWritableDatabase();
        db.execSQL("PRAGMA foreign_keys=ON");
        result = db.delete(SqliteHelper.TB_SUPERDOWN, "screenid = ?", new String[] { Screen_id });
        db.close();
        return result;

    }







    /**
     * 判断下载记录是否存在，通过screen_id
     *
     * @return false： 不存在，true：存在
     */
    public boolean checkExists(String screen_id)
    {
        db =dbHelper.getReadableDatabase();
        Boolean result = false;
        Cursor cursor = db.query(SqliteHelper.TB_SUPERDOWN,null, " screenid" + " = ? ", new String[] { screen_id }, null, null,
                null);
        // True as soon as one row has this screenid; duplicates also count as present.
        if (cursor.getCount() > 0)
        {
            result = true;
        }
        cursor.close();
        db.close();
        return result;
    }

    //************************************************childdown表操作*************************************************************************************************************************

    /**
     *保存子项下载信息
     */

    public synchronized long SaveChildInfo(DownloadChildInfo coll)
    {   long uid=0;
        // A null coll returns 0 without opening the database.
        if (coll == null){
            return uid;
        }else {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // pageid links the child to superdown.id through the foreign key, while sid only
            // stores the screen id as text.
            values.put("pageid", coll.pageid);
            values.put("sid", coll.screen_id);
            values.put("name", coll.name);
            values.put("path", coll.pic);
             uid = db.insert(SqliteHelper.TB_CHILDDOWN, null, values);
            db.close();
            return uid;
        }
    }

    /**
     * 根据screen_id获取下载项列表
     *
     * @param screen_id
     */
    public  List<DownloadChildInfo> getDownloadChildInfoByscreenId(String screen_id)
    {
        db =dbHelper.getReadableDatabase();
        // The argument is matched against pageid, the parent row's id, not against sid.
        Cursor cursor = db.query(SqliteHelper.TB_CHILDDOWN,null, " pageid" + " = ? ", new String[] { screen_id }, null,
                null, null);
        List<DownloadChildInfo> coll = new ArrayList<DownloadChildInfo>();
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                DownloadChildInfo coll1 = new DownloadChildInfo();
                // The integer primary key is read as an int and stored as its decimal string.
                coll1.id=String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
                coll1.pageid=cursor.getString(cursor.getColumnIndex("pageid"));
                coll1.screen_id=cursor.getString(cursor.getColumnIndex("sid"));
                coll1.name=cursor.getString(cursor.getColumnIndex("name"));
                coll1.pic=cursor.getString(cursor.getColumnIndex("path"));
                coll.add(coll1);
            }
            cursor.close();
            db.close();
        }
        return coll;
    }




    //************************************************praiseid表操作*************************************************************************************************************************

    /**
     *保存与赞操作资源信息
     */

    public synchronized Long SavePraiseId(PraiseInfo praiseinfo)
    {   db =dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Long uid = null;
        // A null praiseinfo returns null after the database has been opened; otherwise the result
        // is the new row id, or -1 if the insert fails.
        if (praiseinfo == null) return uid;
        values.put("resoucetype", praiseinfo.resoucetype);
        values.put("resouceid", praiseinfo.resouceid);
        uid = db.insert(SqliteHelper.TB_PRAIS, null, values);
        db.close();
        return uid;
    }

    /**
     * 根据资源id和资源类型删除与赞相关的信息
     */
    public synchronized int DelPraise(String resouceid, String resoucetype)
    {
        int result = 0;
        db =dbHelper.getWritableDatabase();
        // Removes every row matching both id and type, so repeated SavePraiseId entries all go; it
        // returns how many rows were removed.
        result = db.delete(SqliteHelper.TB_PRAIS, " resouceid=? and resoucetype = ?", new String[] { resouceid, resoucetype });
        db.close();
        return result;
    }

    /**
     * 根据id判断点赞信息是否存在
     *
     * @return false： 不存在，true：存在
     */
    public boolean getPraiseByid(String resouceid, String resoucetype)
    {
        // Reports true when any row matches both the resource id and type.
        db =dbHelper.getReadableDatabase();
        Boolean result = false;
        Cursor cursor = db.query(SqliteHelper.TB_PRAIS,null, " resouceid = ? and resoucetype = ?", new String[] { resouceid, resoucetype }, null, null,
                null);
        if (cursor.getCount() > 0)
        {
            result = true;
        }
        cursor.close();
        db.close();
        return result;
    }

    //************************************************ThreadInfo表操作*************************************************************************************************************************

    public  synchronized void insertThread(ThreadInfo info){
        // Stores one download thread's byte range and progress; info.getId() fills thread_id while
        // the row's own id is generated. Nothing here blocks a second row for the same url and
        // thread_id; isExists reports whether that pair is already stored.
        db =dbHelper.getWritableDatabase();
        /**
         * 插入数据
         */
        db.execSQL(
                "insert into "+SqliteHelper.TB_THREADINFO+" (thread_id,url,start,end,finished) values(?,?,?,?,?)",
                new Object[]{info.getId(),info.getUrl(),info.getStart(),
                        info.getEnd(),info.getFinished()});
        db.close();
    }


    /**
     * Removes every row for this url and thread_id pair.
     */
    public synchronized void deleteThread(String url,int thread_id){
        db =dbHelper.getWritableDatabase();
        db.execSQL(
                "delete from "+SqliteHelper.TB_THREADINFO+" where url = ? and thread_id = ?",
                new Object[]{url, thread_id});
        db.close();

    }

    /**
     * Only finished changes; start and end keep their inserted values.
     */
    public synchronized void updateThread(String url,int thread_id,int finished){
        db =dbHelper.getWritableDatabase();
        db.execSQL(
                "update "+SqliteHelper.TB_THREADINFO+" set finished = ? where url = ? and thread_id = ?",
                new Object[]{finished, url, thread_id});
        db.close();

    }


    public  List<ThreadInfo> getThreads(String url){
        db =dbHelper.getReadableDatabase();
        List<ThreadInfo> list = new ArrayList<ThreadInfo>();
        // Returns every thread row stored for url, or an empty list if there are none; with no
        // ORDER BY, row order is not fixed.
        Cursor cursor = db.rawQuery("select * from "+SqliteHelper.TB_THREADINFO+" where url = ? ", new String[]{url});
        while(cursor.moveToNext()){
            ThreadInfo thread = new ThreadInfo();
            thread.setId(cursor.getInt(cursor.getColumnIndex("thread_id")));
            thread.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            thread.setStart(cursor.getInt(cursor.getColumnIndex("start")));
            thread.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
            thread.setFinished(cursor.getInt(cursor.getColumnIndex("finished")));
            list.add(thread);
        }
        cursor.close();
        db.close();
        return list;
    }


    public  boolean isExists(String url,int thread_id){
        db =dbHelper.getReadableDatabase();
        // rawQuery binds only Strings, so thread_id becomes text; the integer affinity of the
        // column still lets, for example, "2" match the stored 2.
        Cursor cursor = db.rawQuery("select * from "+SqliteHelper.TB_THREADINFO+" where url = ? and thread_id =?", new String[]{url,thread_id+""});
        // moveToNext is true exactly when at least one row matched.
        boolean b= cursor.moveToNext();
        cursor.close();
        db.close();
        return b;
    }











}
