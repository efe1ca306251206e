/*
 * Creates and migrates the app's local SQLite database, named xd1FileListProf, at schema version
 * 4. SQLiteOpenHelper calls onCreate once, for a database that does not exist yet, and it builds
 * all seventeen tables in their version-4 form. For an existing file with a lower version, the
 * helper calls onUpgrade instead, which adds only what older versions lack. Both paths must end at
 * the same schema, so a change to any CREATE statement needs a matching onUpgrade step and a
 * higher version number in the constructor.
 */
package com.zenrivio.storage.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.utils.ExceptionLogger;

public class XD1DatabaseHelper extends SQLiteOpenHelper {

    public XD1DatabaseHelper(Context context) {
        // Passing null selects the default cursor factory. The database file is opened lazily, on
        // the first getReadableDatabase or getWritableDatabase call, and raising the 4 is what
        // makes existing installs run onUpgrade.
        super(context, "xd1FileListProf", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // file_list holds one row per file, and fileId is its only required column besides the
        // key. When an insert omits them, sizeinbytes, deleted, isDirectory, childrenCount and
        // iscloudfile default to 0.
        database.execSQL("CREATE TABLE file_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,fileId INTEGER not null,remoteId  TEXT ,sync_status INTEGER,lastmodified INTEGER,sizeinbytes INTEGER DEFAULT 0,parentDirectory TEXT, filename TEXT,path TEXT,mimetype TEXT, extention TEXT,deviceId TEXT,sourceId INTEGER,original_path TEXT,_data TEXT,dirty INTEGER,deleted INTEGER DEFAULT 0,parentId TEXT,isDirectory INTEGER DEFAULT 0,childrenCount INTEGER DEFAULT 0,data1 TEXT,data2 TEXT,data3 TEXT,sync1 TEXT,sync2 TEXT,iscloudfile INTEGER DEFAULT 0);");
        database.execSQL("CREATE TABLE name_value (_id INTEGER PRIMARY KEY AUTOINCREMENT,sourceId INTEGER,name TEXT NOT NULL,type TEXT,value TEXT);");
        database.execSQL("create table monitor_ext (_id integer primary key autoincrement, ext_name text not null);");
        database.execSQL("CREATE TABLE watch_path (_id INTEGER PRIMARY KEY AUTOINCREMENT,file_paths TEXT NOT NULL,sourceId INTEGER);");
        database.execSQL("CREATE TABLE files_paths (_id INTEGER PRIMARY KEY AUTOINCREMENT,FileName TEXT NOT NULL,Action INTEGER,modifiedDate INTEGER,BasicInfo INTEGER DEFAULT 0,ExtendedInfo INTEGER DEFAULT 0,DelayedInfo INTEGER DEFAULT 0,sourceId INTEGER,is_directory INTEGER,data1 TEXT,data2 TEXT,data3 TEXT,sync1 TEXT,sync2 TEXT);");
        // UserName is the only required column here. LinkStatus defaults to 1, while isPrimary and
        // is_local default to 0. lastLinkedDate and lastUpdatedDate are the two columns that
        // onUpgrade adds to version-1 databases.
        database.execSQL("CREATE TABLE sources (_id INTEGER PRIMARY KEY AUTOINCREMENT,UserName TEXT NOT NULL,SourceType text, DeviceId TEXT,OAuthToken TEXT,RefreshToken TEXT,DisplayName TEXT,LinkStatus INTEGER DEFAULT 1,isPrimary INTEGER DEFAULT 0,is_local INTEGER DEFAULT 0,data1 TEXT,data2 TEXT,data3 TEXT,sync1 TEXT,sync2 TEXT,lastLinkedDate TEXT,lastUpdatedDate TEXT);");
        database.execSQL("create table sync_email_table (__id integer primary key autoincrement, sync_owner text not null, sync_status INTEGER DEFAULT 0);");
        database.execSQL("CREATE TABLE rename_entry_table (renameID INTEGER PRIMARY KEY AUTOINCREMENT,oldPath TEXT NOT NULL,newPath TEXT NOT NULL,sourceId INTEGER);");
        // The sourceId columns in this and the other tables are plain integers with no foreign-key
        // clause, so SQLite never checks that a matching sources row exists.
        database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,sourceId INTEGER,fileId INTEGER,mimeid INTEGER,remoteId INTEGER,name TEXT,createdTime TEXT,lastmodified TEXT,data TEXT,type INTEGER,data1 TEXT,data2 TEXT,data3 TEXT,data4 TEXT,data5 TEXT,data6 TEXT,data7 TEXT,data8 TEXT,data9 TEXT,data10 TEXT,sync1 TEXT,sync2 TEXT);");
        database.execSQL("CREATE TABLE mimetype (_id INTEGER PRIMARY KEY AUTOINCREMENT,sourceId INTEGER,mimetype TEXT);");
        database.execSQL("CREATE TABLE sources_sync_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,sourceId INTEGER,_data TEXT,extention TEXT,fileId INTEGER,remoteId TEXT,is_basicinfo_synced INTEGER DEFAULT 0,is_delayedinfo_synced INTEGER DEFAULT 0,is_extendedinfo_synced INTEGER DEFAULT 0,isDirectory INTEGER DEFAULT 0,lastmodified TEXT,filename TEXT,original_path TEXT,parentDirectory TEXT,parentId INTEGER,path TEXT,sizeinbytes INTEGER DEFAULT 0,data1 TEXT,data2 TEXT,data3 TEXT,sync1 TEXT,sync2 TEXT);");
        database.execSQL("CREATE TABLE file_metaTag(fileMetaTagID INTEGER PRIMARY KEY AUTOINCREMENT,fileMetaTagType TEXT NOT NULL,fileBasicID INTEGER not null,deviceId TEXT,ProfileId TEXT,metaTagKey TEXT NOT NULL,metaTagValue TEXT);");
        database.execSQL("CREATE TABLE file_userTag(fileTagsID INTEGER PRIMARY KEY AUTOINCREMENT,fileBasicID INTEGER not null,deviceId TEXT NOT NULL,ProfileId TEXT NOT NULL,tagValue TEXT NOT NULL,tagUserName TEXT NOT NULL,tagDate TEXT);");
        database.execSQL("CREATE TABLE file_scanTag(fileScanTagsID INTEGER PRIMARY KEY AUTOINCREMENT,fileBasicID INTEGER not null,deviceId TEXT NOT NULL,ProfileId TEXT NOT NULL,scanOS TEXT NOT NULL,scanDate TEXT NOT NULL,scanUser TEXT NOT NULL,scanDatVersion TEXT);");
        // correlation_Links, facebook_Map and Duplicate_File declare no primary key. Their rows
        // are keyed only by SQLite's implicit rowid, so identical rows can be inserted repeatedly.
        database.execSQL("CREATE TABLE correlation_Links(correlation_id INTEGER not null,fileBasicID INTEGER not null,deviceId TEXT);");
        database.execSQL("CREATE TABLE facebook_Map(deviceId TEXT NOT NULL,ProfileId TEXT NOT NULL,file_tid TEXT NOT NULL,facebook_fileId TEXT)");
        database.execSQL("CREATE TABLE Duplicate_File(srcDeviceId TEXT NOT NULL,srcTid TEXT NOT NULL,duplicateDeviceId TEXT NOT NULL,duplicateFileId TEXT NOT NULL,distance INTEGER,is_deleted INTEGER)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If any statement throws, the remaining upgrade steps are skipped and the exception is
        // only logged, so it never reaches the framework.
        try {
            // Version 1 lacks the two sources columns of version 2; every version below 4 lacks
            // the Duplicate_File table.
            if (oldVersion < 2){
                db.execSQL("ALTER TABLE sources ADD COLUMN lastLinkedDate string;");
                db.execSQL("ALTER TABLE sources ADD COLUMN lastUpdatedDate string;");
            }
            if(oldVersion<4){
                // This statement matches the one in onCreate, so upgraded and freshly created
                // databases end with the same Duplicate_File layout, and changing one requires
                // changing the other.
                db.execSQL("CREATE TABLE Duplicate_File(srcDeviceId TEXT NOT NULL,srcTid TEXT NOT NULL,duplicateDeviceId TEXT NOT NULL,duplicateFileId TEXT NOT NULL,distance INTEGER,is_deleted INTEGER)");
            }
        } catch (Exception e) {
            ExceptionLogger.logException("XD1ContentHelper", e);
        }
    }
}
