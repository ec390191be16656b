/*
 * Stores Bluetooth lock keys, automatic-lock settings, one saved login account and received FCM
 * notifications in a SQLCipher database. The constructor opens a writable database into the shared
 * static db, and every query and update method works through that handle. onCreate builds the
 * schema for new installs, and onUpgrade replays the same additions step by step for older
 * versions. Several reads treat a key as usable only while StartDate <= now <= EndDate and
 * KeyTimes > UseTimes; SetBleTimes raises UseTimes and clearkey deletes rows that fail the count
 * or end-date test.
 */
package com.zenviria.phonekey;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    static String nowtime = "";
    private static final String DATABASE_NAME = "phonekey.db";
    /**
     * The onUpgrade switch walks its cases up to this value, so raising it needs a matching case
     * that sets transFlag, or the upgrade transaction is rolled back.
     */
    private static final int DATABASE_VERSION = 7;
    //表名
    static final String tableBLEDev = "BLEDev";
    static final String tableNFCDev = "NFCDev";
    //字段名
    static final String colID = "ID";
    static final String colTimestamp = "Timestamp";

    static final String colKeyA = "KeyA";
    static final String colKeyB = "KeyB";
    static final String colKeyType = "KeyType";
    static final String colSDT = "SDT";
    static final String colEDT = "EDT";

    static final String colDevID = "DevID";
    static final String colDevName = "DevName";
    static final String colElockName = "ElockName";
    static final String colEntries = "Entries";
    static final String colElockID = "ElockID";
    static final String colMACAddress = "MACAddress";
    static final String colPWD = "PWD";
    static final String colPhoneID16 = "PhoneID16";
    static final String colPhoneNo = "PhoneNo";
    static final String colRecordNo = "RecordNo";
    static final String colRecordState = "RecordState";
    static final String colTriG = "TriG";

    private static final String TAG = "DatabaseHelper";

    /**
     * Holds the instance that getInstance returns; it is created on first use and kept for the
     * life of the process.
     */
    private static DatabaseHelper _instance = null;
    /**
     * Synchronized so that two threads calling at the same time cannot each build a helper; the
     * constructor is still public, and any other instance also reassigns the static db.
     */
    public static  synchronized DatabaseHelper getInstance(Context context) {
        if (_instance == null) {
            _instance = new DatabaseHelper(context);
        }
        return _instance;
    }


    /**
     * Static, so every method and every helper instance shares the handle last opened by a
     * constructor.
     */
    private static SQLiteDatabase db = null;
    private Context context = null;

    //构造函数
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The SQLCipher native libraries must be loaded before the next line opens the database,
        // which also runs onCreate or onUpgrade when needed.
        SQLiteDatabase.loadLibs(context);
        db = getWritableDatabase("");
        this.context = context; //注意构函数中context的使用
    }

    //建表
    @Override
    public void onCreate(SQLiteDatabase _db) {
        //Create table
        _db.execSQL("CREATE TABLE " + tableBLEDev + " (" +
                colID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "KeyName" + " TEXT," +
                "LockAddress" + " TEXT," +
                "LockName" + " TEXT," +
                "LockID" + " TEXT," +
                colKeyA + " TEXT," +
                colKeyB + " TEXT," +
                "GroupID" + " TEXT," +
                "UserPW" + " TEXT," +
                colKeyType + " TEXT," +
                "LockType" + " TEXT," +
                "IMEI" + " TEXT," +
                "StartDate" + " TEXT," +
                "EndDate" + " TEXT ," +
                "KeyTimes INTEGER," +
                "UseTimes INTEGER," +
                "MasterPW TEXT," +
                "mem_address TEXT," +
                "other_arg TEXT," +
                "logo TEXT," +
                "website TEXT," +
                "KeyB_2 TEXT," +
                "default_openview INTEGER DEFAULT 0," +
                "touch_open INTEGER DEFAULT 0," +
                "default_vibrate INTEGER DEFAULT 1, " +
                "default_sound INTEGER DEFAULT 1," +
                "order_sort INTEGER DEFAULT 0)");
        // AutoKey holds at most one row per LockID because LockID is the primary key.
        _db.execSQL("CREATE TABLE AutoKey (" +
                "LockID  TEXT PRIMARY KEY," +
                "LockType  TEXT," +
                "OpenClose INTEGER DEFAULT 0," +
                "UseTime INTEGER DEFAULT 0," +
                "UserPW TEXT) ");
        // IF NOT EXISTS here and INSERT OR IGNORE below mean that a second onCreate, such as the
        // one cleardb runs, keeps the existing account row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS account (" +
                "acc_index INTEGER  PRIMARY KEY," +
                "accountID  TEXT ," +
                "password  TEXT," +
                "othername TEXT," +
                "autologin INTEGER DEFAULT 0) ");
        // Seeds row acc_index 1, which member_account updates and GetAccount reads; neither method
        // inserts it.
        _db.execSQL("INSERT OR IGNORE INTO account( acc_index,accountID,password,othername )" +
                " VALUES (1,'','','')");

        // The type column defaults to 0; getFCM lists types 0 and 1, and update_FCMtype changes
        // it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS FCMnotification (" +
                "fcm_index INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title  TEXT ," +
                "context  TEXT," +
                "updatetime TEXT," +
                "type INTEGER DEFAULT 0) ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion){
        // The else branch runs onCreate against the database that is already open.
        if (newVersion > oldVersion) {
            // All steps share one transaction, so a failed step or an unknown oldVersion leaves
            // the schema as it was.
            _db.beginTransaction(); //开始事务
            boolean transFlag = false;
            // The cases fall through on purpose: starting at oldVersion 4, cases 4, 5 and 6 all
            // run and oldVersion reaches 7 before case 7 sets transFlag.
            switch (oldVersion) {
                case 1:
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN  mem_address TEXT DEFAULT '' " );
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN  other_arg TEXT DEFAULT '' " );
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN  logo TEXT DEFAULT '' " );
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN website TEXT DEFAULT '' " );
                    // Each step raises oldVersion, so the log line after the switch shows the
                    // version reached, not the starting one.
                    oldVersion++;
                case 2:
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN KeyB_2 TEXT DEFAULT '' " );
                    oldVersion++;
                case 3:
                    _db.execSQL("CREATE TABLE AutoKey (" +
                            "LockID  TEXT PRIMARY KEY," +
                            "LockType  TEXT," +
                            "OpenClose INTEGER DEFAULT 0," +
                            "UseTime INTEGER DEFAULT 0," +
                            "UserPW TEXT) ");
                    oldVersion++;
                case 4:
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN default_openview INTEGER DEFAULT 0");
                    oldVersion++;
                case 5:
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN touch_open INTEGER DEFAULT 0");
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN default_vibrate INTEGER DEFAULT 1");
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN default_sound INTEGER DEFAULT 1");
                    _db.execSQL("ALTER TABLE BLEDev ADD COLUMN order_sort INTEGER DEFAULT 0");
                    oldVersion++;
                // Creates the same account and FCMnotification tables as onCreate, including the
                // seeded acc_index 1 row.
                case 6:
                    _db.execSQL("CREATE TABLE account (" +
                            "acc_index INTEGER  PRIMARY KEY," +
                            "accountID  TEXT ," +
                            "password  TEXT," +
                            "othername TEXT," +
                            "autologin INTEGER DEFAULT 0) ");
                    _db.execSQL("INSERT INTO account( acc_index,accountID,password,othername )" +
                            " VALUES (1,'','','')");
                    _db.execSQL("CREATE TABLE FCMnotification (" +
                            "fcm_index INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "title  TEXT ," +
                            "context  TEXT," +
                            "updatetime TEXT," +
                            "type INTEGER DEFAULT 0) ");
                    oldVersion++;
                case 7:
                    transFlag = true;
                    break;

                // An oldVersion outside 1 to 7 leaves transFlag false, so endTransaction discards
                // anything done in the transaction.
                default:
                    break;
            }
            // setTransactionSuccessful is what makes endTransaction commit; without it the
            // transaction rolls back.
            if (transFlag){
                _db.setTransactionSuccessful();
            }
            _db.endTransaction();//结束事务
        }else{
            onCreate(_db);
        }

        Log.i(TAG,"new="+Integer.toString(newVersion)+",old="+Integer.toString(oldVersion));
    }

    /**
     * Adds nothing to the superclass open handling.
     */
    @Override
    public void onOpen(SQLiteDatabase _db){
        super.onOpen(_db);

    }
    //添加蓝牙锁钥匙资料,全部字符
    public void AddBleKey(String keyname, String lockaddress, String lockname, String lockID, String keyA, String keyB, String userpw, String keytype, String locktype, String imei, String sdt, String edt, String _keytimes, String mpw, String memberaddress, String other_arg,String logo) {
        // The value map is shared by the update and insert paths; columns it does not set, such as
        // website and the default_* flags, take their column defaults only on insert.
        ContentValues values = new ContentValues();
        values.put("KeyName", keyname);
        values.put("LockAddress", lockaddress);
        values.put("LockName", lockname);
        values.put("LockID", lockID);
        values.put("KeyA", keyA);
        values.put("KeyB", keyB);
        // Every key added here is placed in group "1", whatever the caller passes; SetBleKeyGroup
        // can move it later.
        values.put("GroupID", "1");
        values.put("UserPW", userpw);
        values.put("KeyType", keytype);
        values.put("LockType", locktype);
        values.put("IMEI", imei);
        values.put("StartDate", sdt);
        values.put("EndDate", edt);
        // Integer.parseInt throws NumberFormatException for a null or non-numeric _keytimes,
        // before the database is touched.
        values.put("KeyTimes", Integer.parseInt(_keytimes));
        // On the update path this resets the count, so re-adding a key for the same lock makes it
        // valid again.
        values.put("UseTimes", 0);
        values.put("MasterPW", mpw);
        values.put("mem_address",  memberaddress);
        values.put("other_arg", other_arg);
        values.put("logo",logo);
        values.put("KeyB_2", "00000000000000000000");

        String[] cols={"ID"};
        String where="LockAddress=?";
        String[] whereArgs={lockaddress};
        // LockAddress acts as the upsert key: an existing row for the address is overwritten,
        // otherwise a new row is inserted.
        if (db.query("BLEDev", cols, where, whereArgs, null, null, null, null).getCount()>0) {
            db.update("BLEDev", values, where, whereArgs);

        } else {
            db.insert("BLEDev", null, values);
        }

    }

    //设定蓝牙锁资料
    public Boolean SetBleData(String la, String sql_colname, String sql_value) {
        //local db
        String sql_up = "UPDATE BLEDev SET " + sql_colname + "=?  WHERE LockAddress=? ";
        // Only the value and the address are bound; sql_colname is placed in the SQL text, so it
        // must be a real BLEDev column name. Returns true without checking whether a row matched.
        Object[] bindArgs = {sql_value, la};
        db.execSQL(sql_up,bindArgs);
        return true;
    }
    /**
     * The int overload writes the number into the SQL text itself, as with SetBleData(la,
     * "touch_open", 1), and binds only the address.
     */
    public Boolean SetBleData(String la, String sql_colname, int sql_value) {
        //local db
        String sql_up = "UPDATE BLEDev SET " + sql_colname + "=" +Integer.toString(sql_value)+ "  WHERE LockAddress=? ";
        db.execSQL(sql_up, new Object[]{la});
        return true;
    }
    //按ID设定蓝牙锁资料
    public void SetBleDataforID(String id, String sql_colname, String sql_value) {
        //local db
        String sql_up = "UPDATE BLEDev SET " + sql_colname + "=?  WHERE ID=? ";
        // Same as SetBleData but matches the row by its ID primary key, so only one row can
        // change.
        Object[] bindArgs = {sql_value, id};
        db.execSQL(sql_up,bindArgs);
    }

    //更新蓝牙锁钥匙使用次数
    public void SetBleTimes(String la) {
        //local
        String keytimes = this.GetBleData("KeyTimes", la);
        // Both reads go through GetBleData and return null when no row has this address, so the
        // equals calls below need a stored key for la.
        String keytype = this.GetBleData("KeyType", la);
        // For key type "03" the first use always sets UseTimes to 1, even when KeyTimes is
        // "999999"; later uses count only when KeyTimes is not "999999".
        if (keytype.equals("03") ) { //次数key
            if (this.GetBleData("UseTimes", la).equals("0")) {  //第一次+1
                String sql_up = "UPDATE BLEDev SET UseTimes=1  WHERE LockAddress=? ";
                db.execSQL(sql_up, new Object[]{la});
            } else {
                // Example: KeyTimes 5 and UseTimes 4 gives UseTimes 5, so KeyTimes > UseTimes
                // fails, the key leaves GetBleAllKey and isBleKey, and clearkey deletes it.
                if (!keytimes.equals("999999")) {
                    String sql_up = "UPDATE BLEDev SET UseTimes=UseTimes+1  WHERE LockAddress=? ";
                    db.execSQL(sql_up, new Object[]{la});
                }
            }
        } else { //无限与时间钥匙，key次数+1
            // Other key types count every use except when KeyTimes is "999999", which keeps
            // UseTimes unchanged for those keys.
            if (!keytimes.equals("999999")) {
                String sql_up = "UPDATE BLEDev SET UseTimes=UseTimes+1  WHERE LockAddress=? ";
                db.execSQL(sql_up, new Object[]{la});
            }
        }

    }

    //改变蓝牙锁钥匙群组名称
    public void SetBleKeyGroup(String gname, String newgname) {
        //local
        String sql_up = "UPDATE BLEDev SET GroupID=?  WHERE GroupID=? ";
        // String.valueOf turns a null name into the text "null" rather than binding SQL NULL, so a
        // null gname matches no group stored as NULL.
        Object[] bindArgs = {String.valueOf(newgname), String.valueOf(gname)};
        db.execSQL(sql_up, bindArgs);
    }

    //删除蓝牙锁钥匙资料
    public void DeleteBleKey(String la) {
        //local
        String sql_up = "DELETE FROM BLEDev  WHERE LockAddress=? ";
        // Removes every row with this address; the AutoKey row for the same lock is left in place.
        db.execSQL(sql_up, new Object[]{la});
    }

    //取出有效的蓝牙锁钥匙资料
    public String[][] GetBleAllKey() {
        // now comes from Userstar and is compared as TEXT with StartDate and EndDate, so the
        // comparison only orders correctly when both use the same fixed-width date layout.
        Userstar userstar = new Userstar();
        String now = userstar.get_nowtime();
        // The index comments are positions in each returned row; callers read fields by these
        // positions, so inserting a column shifts every later index.
        String[] cols = {"KeyName",
                "LockAddress",
                "LockName",
                "LockID",
                colKeyA,
                colKeyB,
                "GroupID",
                "UserPW",
                colKeyType,
                "LockType",
                "IMEI",
                "StartDate",
                "EndDate",
                "KeyTimes",
                "UseTimes",
                "mem_address",  // 15
                "logo",         // 16
                "default_openview",  // 17
                "touch_open"}; // 18
        // The same validity filter appears in GetBleKeyCounter, isBleKey and isShareKey; changing
        // one without the others makes the count and the list disagree.
        String where = "StartDate" + "<=? and " + "EndDate" + ">=? and KeyTimes > UseTimes";
        String[] whereArgs = {now, now};
        Integer columnCount = cols.length;
        // order_sort gives the display order; rows with equal order_sort come back in an order
        // SQLite chooses.
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, "order_sort  ASC", null);
        Integer rowCount = cur.getCount();
        cur.moveToFirst();
        // A query with no matches gives a zero-length array, and both loops are skipped.
        String[][] strs = new String[rowCount][columnCount];

        for (int h = 0; h < rowCount; ++h) {
            for (int i = 0; i < columnCount; ++i) {
                // The test lists more names than the column set holds; only KeyTimes, UseTimes,
                // default_openview and touch_open are present and read through getInt.
                if (cur.getColumnName(i).equals("KeyTimes") || cur.getColumnName(i).equals("UseTimes")
                        || cur.getColumnName(i).equals("default_openview") || cur.getColumnName(i).equals("touch_open")
                        || cur.getColumnName(i).equals("default_vibrate") || cur.getColumnName(i).equals("default_sound")) {
                    // getInt turns a NULL count or flag into 0, so these entries are never null,
                    // for example "0" for a key row that has not been used.
                    strs[h][i] = Integer.toString(cur.getInt(i));
                } else {
                    // Text columns are copied as they are, so a NULL field such as logo is null in
                    // the array.
                    strs[h][i] = cur.getString(i);
                }

            }
            cur.moveToNext();
        }

        cur.close();

        return strs;

    }
    //取得蓝牙锁钥匙数目
    public Integer GetBleKeyCounter(){
        // Counts the same rows GetBleAllKey returns, so the count matches that array's length when
        // both run at the same time.
        Integer rowCount = 0;

        Userstar userstar = new Userstar();
        String now = userstar.get_nowtime();
        String[] cols = {"ID"};
        String where = "StartDate" + "<=? and " + "EndDate" + ">=? and KeyTimes > UseTimes";
        String[] whereArgs = {now, now};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);
        rowCount = cur.getCount();
        cur.close();
        return rowCount;
    }

    //取出群组蓝牙锁钥匙资料
    public String[][] GetBleGroupKey(String groupname) {
        // Unlike GetBleAllKey, ID is column 0, so every later index is one higher, and no date or
        // count filter is applied.
        String[] cols = {"ID",
                "KeyName",
                "LockAddress",
                "LockName",
                "LockID",
                colKeyA,
                colKeyB,
                "GroupID",
                "UserPW",
                colKeyType,
                "LockType",
                "IMEI",
                "StartDate",
                "EndDate",
                "KeyTimes",
                "UseTimes",
                "mem_address",  // 16
                "logo"};        // 17
        String where = "GroupID=? ";
        String[] whereArgs = {String.valueOf(groupname)};
        Integer columnCount = cols.length;
        // Ordered by ID, so keys appear in the order they were inserted.
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, "ID ASC", null);
        Integer rowCount = cur.getCount();
        cur.moveToFirst();
        String[][] strs = new String[rowCount][columnCount];

        for (int h = 0; h < rowCount; ++h) {
            for (int i = 0; i < columnCount; ++i) {
                if (  cur.getColumnName(i).equals("KeyTimes") || cur.getColumnName(i).equals("UseTimes")
                        || cur.getColumnName(i).equals("default_openview")
                        || cur.getColumnName(i).equals("default_vibrate") || cur.getColumnName(i).equals("default_sound")) {
                    strs[h][i] = Integer.toString(cur.getInt(i));
                } else {
                    strs[h][i] = cur.getString(i);
                }

            }
            cur.moveToNext();
        }

        cur.close();

        return strs;

    }

    //取出特定蓝牙锁钥匙资料
    public String[] GetBleKey(String la) {

        // Returns one row as 20 strings; MasterPW and website are included here but not in the
        // list queries.
        String[] cols = {"KeyName",
                "LockAddress",
                "LockName",
                "LockID", // 3
                colKeyA,  //4
                colKeyB,  //5
                "GroupID",
                "UserPW",
                colKeyType,  // 8
                "LockType",
                "IMEI",
                "StartDate",
                "EndDate",
                "KeyTimes",
                "UseTimes",
                "MasterPW",
                "mem_address",  // 16
                "logo",         // 17
                "website",      // 18
                "touch_open"};  // 19
        Integer columnCount = cols.length;
        String[] strs = new String[columnCount];

        String where = "LockAddress=?";
        String[] whereArgs = {la};
        // If several rows share the address, the one with the lowest ID is returned.
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, "ID ASC", null);
        // The reads below assume a matching row exists; the method does not check for an empty
        // result.
        cur.moveToFirst();
        for (int i = 0; i < columnCount; ++i) {
            if (cur.getColumnName(i).equals("KeyTimes") || cur.getColumnName(i).equals("UseTimes") ||
                    cur.getColumnName(i).equals("default_openview") || cur.getColumnName(i).equals("touch_open") ||
                    cur.getColumnName(i).equals("default_vibrate") || cur.getColumnName(i).equals("default_sound")) {
                strs[i] = Integer.toString(cur.getInt(i));
            } else {
                // Null text becomes an empty string here, so callers can call string methods on
                // any text entry, unlike GetBleKeyforID.
                if (cur.getString(i) == null) {
                    strs[i] = "";
                } else {
                    strs[i] = cur.getString(i);
                }


            }
        }
        cur.close();
        return strs;

    }
    /**
     * Returns the same 20 fields as GetBleKey, matched on ID, with NULL text left as null.
     */
    public String[] GetBleKeyforID(String id) {

        String[] cols = {"KeyName",
                "LockAddress",
                "LockName",
                "LockID",
                colKeyA,
                colKeyB,
                "GroupID",
                "UserPW",
                colKeyType,
                "LockType",
                "IMEI",
                "StartDate",
                "EndDate",
                "KeyTimes",
                "UseTimes",
                "MasterPW",
                "mem_address",  // 16
                "logo",         // 17
                "website",      // 18
                "touch_open"    // 19
        };

        Integer columnCount = cols.length;
        String[] strs = new String[columnCount];

        String where = "ID=?";
        String[] whereArgs = {id};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);
        cur.moveToFirst();
        for (int i = 0; i < columnCount; ++i) {
            if (cur.getColumnName(i).equals("KeyTimes") || cur.getColumnName(i).equals("UseTimes")
                    || cur.getColumnName(i).equals("default_openview") || cur.getColumnName(i).equals("touch_open")
                    || cur.getColumnName(i).equals("default_vibrate") || cur.getColumnName(i).equals("default_sound")) {
                strs[i] = Integer.toString(cur.getInt(i));
            } else {
                // Text columns are copied unchanged, so NULL fields stay null.
                strs[i] = cur.getString(i);

            }
        }
        cur.close();
        return strs;

    }

    //取出特定蓝牙锁开门资料
    public String[] GetBleOpenKey(String la) {

        // Thirteen fields are needed to open a lock: KeyTimes and UseTimes at indexes 9 and 10
        // come back as decimal strings, the rest as stored.
        String[] cols = {"LockID", "KeyA", "KeyB", "UserPW", "KeyType", "LockType","IMEI","StartDate","EndDate","KeyTimes","UseTimes","MasterPW","mem_address"};

        Integer columnCount = cols.length;
        String[] strs = new String[columnCount];

        String where = "LockAddress=?";
        String[] whereArgs = {la};
        // Uses the lowest-ID row for the address and, like GetBleKey, needs that row to exist.
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, "ID ASC", null);
        cur.moveToFirst();
        for (int i = 0; i < columnCount; ++i) {
            if (cur.getColumnName(i).equals("KeyTimes") || cur.getColumnName(i).equals("UseTimes")
                    || cur.getColumnName(i).equals("touch_open") || cur.getColumnName(i).equals("default_vibrate")
                    || cur.getColumnName(i).equals("touch_open")|| cur.getColumnName(i).equals("default_sound")) {
                strs[i] = Integer.toString(cur.getInt(i));
            } else {

                strs[i] = cur.getString(i);

            }
        }
        cur.close();
        return strs;

    }

    //取出蓝牙锁钥匙单一字段
    public String GetBleData(String sql_colname, String la) {

        // sql_colname becomes the selected column, so it must name a BLEDev column.
        String[] cols = {sql_colname};
        String where = "LockAddress=?";
        String[] whereArgs = {la};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);

        // Stays null when no row has this address, which callers such as SetBleTimes see directly.
        String strs = null;
        if (cur.getCount() > 0) {
            cur.moveToFirst();

            // KeyTimes, UseTimes and default_openview are read through getInt, so a NULL there
            // comes back as "0".
            if (sql_colname.equals("KeyTimes") || sql_colname.equals("UseTimes")
                    || sql_colname.equals("default_openview") || cur.equals("touch_open")
                    || cur.equals("default_vibrate") || cur.equals("default_sound")) {
                strs = Integer.toString(cur.getInt(0));
            } else {
                strs = cur.getString(0);
            }

        }
        cur.close();
        return strs;

    }
    //按指定字段取出蓝牙锁钥匙单一字段
    public String GetBleData(String sql_colname, String whereColname, String value) {

        // Reads one column of the first matching row, selected by any column instead of only
        // LockAddress.
        String[] cols = {sql_colname};
        // whereColname is placed directly into the SQL text, so it must be a real BLEDev column
        // name. Only value is bound.
        String where = whereColname + "=?";
        String[] whereArgs = {value};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);

        // null is the result when no row matches value.
        String strs = null;
        if (cur.getCount() > 0) {
            cur.moveToFirst();

            // All six count and flag columns go through getInt, giving for example "1" for a
            // touch_open flag that is set.
            if (sql_colname.equals("KeyTimes") || sql_colname.equals("UseTimes")
                    || sql_colname.equals("default_openview")|| sql_colname.equals("touch_open")
                    || sql_colname.equals("default_vibrate")|| sql_colname.equals("default_sound")) {
                strs = Integer.toString(cur.getInt(0));
            } else {
                strs = cur.getString(0);
            }

        }
        cur.close();
        return strs;

    }

    //取出触摸开锁钥匙数目
    public int GetCounterTouchOpen(){
        // Counts every row flagged for touch opening, with no date or use-count check.
        Integer rowCount = 0;
        String[] cols = {"ID"};
        String where = "touch_open=1";
        Cursor cur = db.query("BLEDev", cols, where, null, null, null, null, null);
        rowCount = cur.getCount();
        cur.close();
        return rowCount;
    }

    //取出触摸开锁钥匙地址
    public List<String> GetAddressTouchOpen(){
        // Returns an empty list when no row has touch_open=1.
        List<String> opendoor_list = new ArrayList<String>() ;
        String[] cols = {"LockAddress"};
        String where = "touch_open=1";
        Cursor cur = db.query("BLEDev", cols, where, null, null, null, null, null);
        Integer rowCount = cur.getCount();
        cur.moveToFirst();
        // Walks the rows by count, so the list has one address per matching row, with repeats if a
        // lock has several rows.
        for (int i = 0; i < rowCount; i++) {
            opendoor_list.add(cur.getString(0));
            cur.moveToNext();
        }
        cur.close();
        return opendoor_list;
    }

    //判断该地址是否有有效钥匙
    public Boolean isBleKey(String address) {
        // Returns true when at least one row for the address passes the validity filter, for
        // example StartDate before now, EndDate after now and KeyTimes 5 with UseTimes 2.
        Userstar userstar = new Userstar();
        Boolean _isBleKey=false;
        String now = userstar.get_nowtime();
        //查询条件
        String where = "LockAddress=? and " + "StartDate" + "<=? and " + "EndDate" + ">=? and KeyTimes > UseTimes";
        // Three placeholders are bound in order: the address, then now twice for the two date
        // bounds.
        String[] whereArgs = {address, now, now};
        String[] cols = {colID};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);
        if (cur.getCount() > 0) {
            _isBleKey = true;
        }
        cur.close();
        return _isBleKey;

    }

    //判断是否为分享钥匙
    public Boolean isShareKey(String lockid) {
        // Same test as isBleKey but keyed on LockID, so it matches keys that share a lock ID under
        // different addresses.
        Userstar userstar = new Userstar();
        Boolean _isShareKey=false;
        String now = userstar.get_nowtime();
        //查询条件
        String where = "LockID=? and " + "StartDate" + "<=? and " + "EndDate" + ">=? and KeyTimes > UseTimes";
        // Bound in order: the lock ID, then now for StartDate and for EndDate.
        String[] whereArgs = {lockid, now, now};
        String[] cols = {colID};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);
        if (cur.getCount() > 0) {
            _isShareKey = true;
        }
        cur.close();
        return _isShareKey;

    }

    //判断是否为默认显示锁
    public Boolean isDefaultopen(String address) {
        // Only rows with default_openview exactly 1 count; NULL or 0 gives false.
        Boolean _isDefaultopen=false;
        //查询条件
        String where = "LockAddress=? and default_openview=1 ";
        // The address is bound; a missing row also gives false.
        String[] whereArgs = {address};
        String[] cols = {colID};
        Cursor cur = db.query("BLEDev", cols, where, whereArgs, null, null, null, null);
        if (cur.getCount() > 0) {
            _isDefaultopen = true;
        }
        cur.close();
        return _isDefaultopen;

    }

    //删除过期钥匙
    public void clearkey() {

        //local
        Userstar userstar = new Userstar();
        // now is only used by the second statement; it is compared as TEXT against EndDate.
        String now = userstar.get_nowtime();
        // Removes used-up keys: KeyTimes 3 with UseTimes 3 is deleted, KeyTimes 3 with UseTimes 2
        // is kept.
        String sql_up = "DELETE FROM BLEDev  WHERE KeyTimes <= UseTimes";
        db.execSQL(sql_up);
        // Removes keys whose end date has passed; keys whose StartDate is still ahead are kept.
        sql_up = "DELETE FROM BLEDev  WHERE EndDate<?";
        db.execSQL(sql_up, new Object[]{now});

    }


    //取出自动上锁钥匙资料

    public String GetAutoKeyData(String sql_colname, String lockid) {

        // sql_colname becomes the selected AutoKey column, so it must be one of its column names.
        String[] cols = {sql_colname};
        String where = "LockID=?";
        String[] whereArgs = {lockid};
        Cursor cur = db.query("AutoKey", cols, where, whereArgs, null, null, null, null);

        // Returns null when LockID has no AutoKey row.
        String strs = null;
        if (cur.getCount() > 0) {

            cur.moveToFirst();

            // The two integer columns come back as decimal text, so an OpenClose of 1 gives "1".
            if (sql_colname.equals("OpenClose") || sql_colname.equals("UseTime")) {
                strs = Integer.toString(cur.getInt(0));
            } else {
                strs = cur.getString(0);
            }

        }
        cur.close();
        return strs;

    }

    //设定自动上锁钥匙资料

    public void SetAutoKeyData(String lockid, String sql_colname, String sql_value) {
        // Both branches build the same statement; the value is always bound, as text, and the
        // column name is written into the SQL.
        String sql_up=" ";
        //local db
        if (sql_colname.equals("KeyTimes") || sql_colname.equals("UseTimes") || sql_colname.equals("default_openview")
                || sql_colname.equals("touch_open") || sql_colname.equals("default_vibrate") || sql_colname.equals("default_sound")) {

            sql_up = "UPDATE AutoKey  SET " + sql_colname + "=?  WHERE LockID=? ";
        } else {
            sql_up = "UPDATE AutoKey  SET " + sql_colname + "=?  WHERE LockID=? ";
        }
        // Updates at most one row, because LockID is the AutoKey primary key.
        db.execSQL(sql_up, new Object[]{sql_value, lockid});


    }

    //设定默认显示锁

    public void SetDefault_openview(String lockAddress) {
        // Toggles which single lock is shown by default: pressing the current default clears it,
        // pressing another lock moves the flag to it.
        String sql_up = "";
        // The flag is read before any update so the branch below knows the current state; the read
        // needs a row for this address.
        String sql = "SELECT default_openview FROM BLEDev WHERE LockAddress=?";
        Cursor c = db.rawQuery(sql, new String[]{lockAddress});
        c.moveToFirst();
        // Already the default: clearing its flag leaves no default lock at all.
        if (c.getInt(0) == 1) {
            sql_up = "UPDATE BLEDev    SET default_openview=0  where LockAddress=?";
        } else {
            // Clearing every row first keeps at most one row with default_openview=1 after the
            // update below sets this one.
            db.execSQL("UPDATE BLEDev    SET default_openview=0");
            sql_up = "UPDATE BLEDev    SET default_openview=1  where LockAddress=?";
        }
        db.execSQL(sql_up, new Object[]{lockAddress});
    }

    //添加自动上锁钥匙资料
    public void AddAutoKey(String lockid, String locktype, int openclose, int usetime, String userpw) {

        // OpenClose and UseTime are stored as integers; GetAutoKeyData turns them back into
        // strings.
        ContentValues values = new ContentValues();
        values.put("LockID", lockid);
        values.put("LockType", locktype);
        values.put("OpenClose", openclose);
        values.put("UseTime", usetime);
        values.put("UserPW", userpw);
        // Because LockID is the primary key, adding a second row for the same lock fails instead
        // of replacing it; SetAutoKeyData changes an existing row.
        db.insert("AutoKey", "LockID", values);

    }

    // 删除蓝牙锁钥匙表与自动上锁钥匙表后重新建表
    public void cleardb() {
        // Drops only the BLEDev and AutoKey tables; the account and FCMnotification data remain.
        db.execSQL("DROP TABLE IF EXISTS " + tableBLEDev);
        db.execSQL("DROP TABLE IF EXISTS AutoKey");
        // Rebuilds the dropped tables; onCreate's IF NOT EXISTS and INSERT OR IGNORE keep the kept
        // tables and the account row as they are.
        onCreate(db);
    }

    //记录帐号资料
    public void member_account(String accountID, String password, String othername, Boolean autologin) {
        // Always updates row acc_index 1, seeded at creation, and never inserts, so the account
        // table stays a single row.
        String sql_up = "";
        Object[] bindArgs = {};
        // A null autologin throws NullPointerException when unboxed; String.valueOf below stores a
        // null argument as the text "null".
        if (autologin) {
            sql_up = "UPDATE account SET " +
                    "accountID=?," +
                    "password =?," +
                    "othername=?," +
                    "autologin=1 " +
                    "WHERE acc_index=1  ";
            bindArgs = new Object[]{String.valueOf(accountID), String.valueOf(password), String.valueOf(othername)};
        } else {
            sql_up = "UPDATE account SET " +
                    "accountID=''," +
                    "password =''," +
                    "othername=''," +
                    "autologin=0 " +
                    "WHERE acc_index=1  ";
        }
        // The clearing branch has no placeholders, so the empty bindArgs array matches it.
        db.execSQL(sql_up, bindArgs);

    }
    //登入帐号表
    public String[] GetAccount() {
        // Returns accountID, password, othername and autologin in that order, from the single
        // account row.
        String[] cols = {"accountID",
                "password",
                "othername",
                "autologin"};
        Integer columnCount = cols.length;
        String[] strs = new String[columnCount];
        // Row acc_index 1 is created by onCreate or the version-6 upgrade step, so the read below
        // finds it.
        String where = "acc_index=1";
        Cursor cur = db.query("account", cols, where, null, null, null, null, null);
        cur.moveToFirst();
        for (int i = 0; i < columnCount; ++i) {
               // autologin comes back as "0" or "1"; the other three fields are read as stored
               // text.
               if (cur.getColumnName(i).equals("autologin")) {
                strs[i] = Integer.toString(cur.getInt(i));
            } else {
                strs[i] = cur.getString(i);
            }
        }
        cur.close();
        return strs;
    }

    // FCM通知
    public void add_fcm(String _title, String _context) {
        // The notification is stamped with the Userstar time, and type takes its default of 0.
        Userstar userstar = new Userstar();
        String now = userstar.get_nowtime();
        ContentValues values = new ContentValues();
        values.put("title", _title);
        values.put("context", _context);
        // updatetime uses the same text layout as get_nowtime, so it sorts as text like the key
        // dates.
        values.put("updatetime", now);
        db.insert("FCMnotification", null, values);

    }
    /**
     * Returns one row per listed notification as {fcm_index, title, context, updatetime, type},
     * with fcm_index and type as decimal strings.
     */
    public String[][] getFCM() {
        String[] cols = {"fcm_index",
                "title",
                "context",
                "updatetime",
                "type"};
        // Types 0 and 1 are listed; update_FCMtype with any other value removes a notification
        // from this list without deleting it.
        String where = "type in (0,1) ";
        Integer columnCount = cols.length;
        Cursor cur = db.query("FCMnotification", cols, where, null, null, null, "fcm_index ASC", null);
        Integer rowCount = cur.getCount();
        cur.moveToFirst();
        String[][] strs = new String[rowCount][columnCount];

        for (int h = 0; h < rowCount; ++h) {
            for (int i = 0; i < columnCount; ++i) {
                if (  cur.getColumnName(i).equals("fcm_index") || cur.getColumnName(i).equals("type")) {
                    strs[h][i] = Integer.toString(cur.getInt(i));
                } else {
                    strs[h][i] = cur.getString(i);
                }

            }
            cur.moveToNext();
        }

        cur.close();
        return strs;

    }
    // 更改FCM type
    public void update_FCMtype(int fcmid, int _type) {
        // Both ints are written into the SQL text, so no placeholders are used; an fcmid with no
        // row changes nothing.
        String sql_up = "UPDATE FCMnotification  SET type="+String.valueOf(_type)+"  where fcm_index="+String.valueOf(fcmid);
        db.execSQL(sql_up);

    }




}
