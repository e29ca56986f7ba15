/*
 * Keeps a local SQLite database of three tables: image file paths per chat room and message,
 * e-book file paths per TIMID, and remittance payees. onCreate builds all three at the current
 * schema, and onUpgrade rebuilds PAYEE while carrying existing rows across. Each public method
 * opens a readable or writable database itself; the write methods close it afterwards, while the
 * query methods leave it open. _addPayee and _getPayeeList translate between PayeeMgrItem and
 * PAYEE rows on a given database, so the public payee methods and the upgrade share one column
 * mapping.
 */
package index.chat.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import index.chat.activity.remit.money.data.enums.MoneyTarget;
import index.chat.activity.remit.money.data.enums.PayeeType;
import index.chat.data.remit.PayeeMgrItem;
import index.chat.data.remit.TransType;

import java.util.ArrayList;

public class EECSqliteHelper extends SQLiteOpenHelper implements AutoCloseable {

    /**
     * Database file name; raising VERSION makes existing installs run onUpgrade on their next
     * open.
     */
    private static final String NAME = "EECdb";
    private static final int VERSION = 5;
    private static final String EBOOKTABLE = "EBOOK";


    /**
     * The factory is handed straight to SQLiteOpenHelper; null selects the default cursor type.
     */
    public EECSqliteHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, NAME, factory , VERSION);
    }

    /**
     * Runs only when the database file does not yet exist; IF NOT EXISTS keeps each statement
     * harmless if a table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CHATIMAGEFILE = "CREATE TABLE IF NOT EXISTS  CHATIMAGEFILE(CHATROOMID VARCHAR,MESSAGEID VARCHAR,FILEPATH VARCHAR)";
        sqLiteDatabase.execSQL(CHATIMAGEFILE);


        String ebook = "CREATE TABLE IF NOT EXISTS  EBOOK(TIMID INT,FILEPATH VARCHAR)";
        sqLiteDatabase.execSQL(ebook);

        // Shared with the upgrade path so fresh and upgraded databases end with the same PAYEE
        // schema.
        createPayeeTable(sqLiteDatabase);

    }

    private void createPayeeTable(SQLiteDatabase sqLiteDatabase){
        // PAYEEID is assigned by AUTOINCREMENT; every other column is VARCHAR, and enum-backed
        // fields are stored through their getValue().
        String payee = "CREATE TABLE IF NOT EXISTS  PAYEE(PAYEEID INTEGER PRIMARY KEY  AUTOINCREMENT,TYPE VARCHAR, BANK_NAME VARCHAR, BANK_ACCOUNT VARCHAR,NAME VARCHAR,BIRTHDAY VARCHAR,PINID VARCHAR,PINTEL VARCHAR,MONEYTAR VARCHAR,PAYEETYPE  VARCHAR)";
        sqLiteDatabase.execSQL(payee);
    }

    /**
     * SQLiteOpenHelper passes VERSION as newVersion, which is 5, so the rebuild runs on every
     * upgrade whatever oldVersion is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.d("test", "onUpgrade ~ " );
        if(newVersion>=5){
            handleUpgradeToVersion5(sqLiteDatabase);
        }
        Log.d("test", "onUpgrade ~ done ");
    }


    /**
     * Reads existing payees, drops and recreates PAYEE, then reinserts them. If the read throws,
     * the list stays empty and the table comes back empty. Reinserted rows receive fresh PAYEEID
     * values from the new table instead of their old ones.
     */
    private  void handleUpgradeToVersion5(SQLiteDatabase sqLiteDatabase){

        ArrayList<PayeeMgrItem> payeeList = new ArrayList<>();

        try {
            payeeList = _getPayeeList(sqLiteDatabase);
        } catch (Exception exp) {

        }

        sqLiteDatabase.execSQL("DROP table IF EXISTS PAYEE   ");

        createPayeeTable(sqLiteDatabase);

        for (PayeeMgrItem payee : payeeList) {
            // Uses the database handed to onUpgrade rather than opening another, since the helper
            // is still in the middle of opening it.
            _addPayee(payee, sqLiteDatabase);
        }
    }

    /**
     * Inserts only when the TIMID has no row; an existing row is left untouched and true returned,
     * so changing a stored path needs updateEBookFilePath. False only when insert reports -1.
     */
    public boolean saveEBookFilePath(int timeId , String path){

        if(!isBookExist(timeId)){
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("TIMID", timeId);
            cv.put("FILEPATH", path);
            long r = db.insert(EBOOKTABLE, null, cv);
            if(r==-1){
                db.close();
                return false;
            }
            db.close();

        }

        return true;
    }

    /**
     * Sets FILEPATH on every row with that TIMID and returns the given path, including when no row
     * matched.
     */
    public String updateEBookFilePath(int timeId , String path){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("FILEPATH", path);
        long r = db.update(EBOOKTABLE, cv,"TIMID="+timeId,null);
        if(r==-1){
            db.close();
            return null;
        }
        db.close();

        return path;
    }

    /**
     * Returns a path only when exactly one row matches; no match, or duplicate rows for the TIMID,
     * gives null.
     */
    public String getEBookFilePath(int timeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {"FILEPATH"};

        String selection = "TIMID = ?";

        String[] selectionArgs = {String.valueOf(timeId)};

        Cursor cursor =
                db.query(
                        EBOOKTABLE,   // The table to query
                        columns,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        selectionArgs,          // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        null,             // The sort order
                        null            // The row limit
                );

        if (cursor != null && cursor.getCount() ==  1)
        {
            cursor.moveToFirst();
            String filePath = cursor.getString(0);
            return filePath;
        }

        return null;
    }

    /**
     * True only for exactly one matching row; saveEBookFilePath relies on this to avoid a second
     * insert.
     */
    public boolean isBookExist(int timeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {"TIMID"};

        String selection = "TIMID = ?";
        String[] selectionArgs = {String.valueOf(timeId)};

        Cursor cursor =
                db.query(
                        EBOOKTABLE,   // The table to query
                        columns,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        selectionArgs,          // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        null,             // The sort order
                        null            // The row limit
                );

        return cursor != null && cursor.getCount() ==  1;
    }

    /**
     * Lists every stored TIMID in the order the query returns them; an empty table gives an empty
     * list.
     */
    public ArrayList<Integer> getLocalBooks(){
        ArrayList<Integer> bookList =  new ArrayList<>();

        String selectQuery = "select * from "+ EBOOKTABLE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor  =  db.rawQuery(selectQuery, null);

        while (cursor.moveToNext()){
            int timeId =  cursor.getInt(cursor.getColumnIndex("TIMID"));
            bookList.add(timeId);
        }

        return bookList;
    }

    /**
     * Removes all rows with the TIMID and returns true even when none existed, because delete
     * returns a row count.
     */
    public boolean deleteEBook(int timeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        long r = db.delete(EBOOKTABLE, "TIMID = ?", new String[]{String.valueOf(timeId)});
        if (r == -1) {
            db.close();
            return false;
        }
        db.close();

        return true;
    }

    /**
     * Always inserts a new row with no uniqueness check; saving the same room and message twice
     * leaves two rows, after which getChatFilePath returns null.
     */
    public void saveChatFilePath(String chatRoomId , String messageId, String filePath){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CHATROOMID", chatRoomId);
        cv.put("MESSAGEID", messageId);
        cv.put("FILEPATH", filePath);
        long r = db.insert("CHATIMAGEFILE", null, cv);
        if(r==-1){
            Log.d("testQQ","insertError~~");
        }
        db.close();
    }

    /**
     * Deletes rows matching all three values; String.valueOf turns a null argument into the text
     * "null", which matches only that literal.
     */
    public void removeChatFilePath(String chatRoomId , String messageId, String filePath){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CHATROOMID", chatRoomId);
        cv.put("MESSAGEID", messageId);
        cv.put("FILEPATH", filePath);
        long r = db.delete("CHATIMAGEFILE", "CHATROOMID = ? AND MESSAGEID = ? AND FILEPATH = ?",
                new String[]{String.valueOf(chatRoomId), String.valueOf(messageId), String.valueOf(filePath)});
        if(r==-1){
            Log.d("testQQ","delete error~~");
        }
        db.close();
    }

    /**
     * Like getEBookFilePath, a path comes back only when exactly one row matches the room and
     * message pair.
     */
    public String getChatFilePath(String chatRoomId ,String messageId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {"FILEPATH"};

        String selection = "CHATROOMID = ? and MESSAGEID = ?";

        String[] selectionArgs = {chatRoomId  , messageId};

        Cursor cursor =
                db.query(
                        "CHATIMAGEFILE",   // The table to query
                        columns,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        selectionArgs,          // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        null,             // The sort order
                        null            // The row limit
                );

        if (cursor != null && cursor.getCount() ==  1)
        {
            cursor.moveToFirst();
            String filePath = cursor.getString(0);
            return filePath;
        }
        return null;
    }

    /**
     * Opens a writable database, delegates to the shared insert and closes it.
     */
    public boolean addPayee(PayeeMgrItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean r = _addPayee(item, db);

        db.close();
        return r;
    }

    /**
     * Takes the database as a parameter so onUpgrade can reuse it. BTB fills the bank columns and
     * blanks the PIN ones, PIN does the reverse, and any other transType stores only TYPE, leaving
     * the rest null.
     */
    private boolean _addPayee(PayeeMgrItem item, SQLiteDatabase sqLiteDatabase) {

        ContentValues cv = new ContentValues();
        cv.put("TYPE", item.transType.getValue());
        if (item.transType == TransType.BTB) {
            cv.put("BANK_NAME", item.bankName);
            cv.put("BANK_ACCOUNT", item.bankAccount);
            cv.put("NAME", item.name);
            cv.put("BIRTHDAY", item.birthday);
            cv.put("PINID", "");
            cv.put("PINTEL", "");
            cv.put("MONEYTAR", item.moneyTarget.getValue());
            cv.put("PAYEETYPE", item.payeeType.getValue());
        } else if (item.transType == TransType.PIN) {
            cv.put("BANK_NAME", "");
            cv.put("BANK_ACCOUNT", "");
            cv.put("NAME", item.name);
            cv.put("BIRTHDAY", item.birthday);
            cv.put("PINID", item.pinId);
            cv.put("PINTEL", item.pinTel);
            cv.put("MONEYTAR", item.moneyTarget.getValue());
            cv.put("PAYEETYPE", item.payeeType.getValue());
        }

        long r = sqLiteDatabase.insert("PAYEE", null, cv);
        if (r == -1) {
            Log.d("testQQ", "insertError~~");
            return false;
        }

        return true;
    }

    /**
     * Readable database handed to the shared reader; it is not closed here.
     */
    public ArrayList<PayeeMgrItem> getPayeeList(){
        SQLiteDatabase db = this.getReadableDatabase();
        return _getPayeeList(db);
    }

    /**
     * Builds a PayeeMgrItem per PAYEE row, converting TYPE, MONEYTAR and PAYEETYPE text back to
     * enums.
     */
    private ArrayList<PayeeMgrItem> _getPayeeList(SQLiteDatabase sqLiteDatabase ){
        ArrayList<PayeeMgrItem> payeeList =  new ArrayList<>();

        String selectQuery = "select * from "+ "PAYEE";
        Cursor cursor  =  sqLiteDatabase.rawQuery(selectQuery, null);

        String  type = "";
        String bankName = "";
        String bankAccount = "";
        String name = "";
        String birthday = "";
        String  pinId = "";
        String pinTel = "";
        // Declared outside the loop; column presence is the same for every row, so when a column
        // is absent every item keeps None.
        MoneyTarget moneyTarget = MoneyTarget.None;
        PayeeType payeeType = PayeeType.None;

        while (cursor.moveToNext()){
            int id =  cursor.getInt(cursor.getColumnIndex("PAYEEID"));
            type =  cursor.getString(cursor.getColumnIndex("TYPE"));
            bankName =  cursor.getString(cursor.getColumnIndex("BANK_NAME"));
            bankAccount =  cursor.getString(cursor.getColumnIndex("BANK_ACCOUNT"));
            name =  cursor.getString(cursor.getColumnIndex("NAME"));
            birthday =  cursor.getString(cursor.getColumnIndex("BIRTHDAY"));
            pinId =  cursor.getString(cursor.getColumnIndex("PINID"));
            pinTel =  cursor.getString(cursor.getColumnIndex("PINTEL"));
            // Older PAYEE tables may lack these columns; the index check lets the upgrade read
            // them before the rebuild.
            if(cursor.getColumnIndex("MONEYTAR") != -1){
                moneyTarget = MoneyTarget.getFromValue(cursor.getString(cursor.getColumnIndex("MONEYTAR")));
            }

            if(cursor.getColumnIndex("PAYEETYPE") != -1){
                payeeType = PayeeType.getFromValue(cursor.getString(cursor.getColumnIndex("PAYEETYPE")));
            }

            PayeeMgrItem payee  = new PayeeMgrItem(id,TransType.getFromValue(type), name,birthday,bankName,bankAccount,pinId,pinTel,moneyTarget,payeeType);

            payeeList.add(payee);
        }

        return payeeList;
    }

    /**
     * Deletes by id and returns true unless delete reports -1, so a missing id still gives true.
     */
    public boolean removePayee(int payeeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        long r = db.delete("PAYEE", "PAYEEID = ?", new String[]{String.valueOf(payeeId)});
        if (r == -1) {
            db.close();
            return false;
        }
        db.close();

        return true;
    }

    /**
     * Same column mapping as _addPayee; a change to one must be mirrored in the other or updated
     * rows will differ from inserted ones. The row is chosen by item.dbId.
     */
    public boolean updatePayee(PayeeMgrItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("TYPE", item.transType.getValue());
        if (item.transType == TransType.BTB) {
            cv.put("BANK_NAME", item.bankName);
            cv.put("BANK_ACCOUNT", item.bankAccount);
            cv.put("NAME", item.name);
            cv.put("BIRTHDAY", item.birthday);
            cv.put("PINID", "");
            cv.put("PINTEL", "");
            cv.put("MONEYTAR", item.moneyTarget.getValue());
            cv.put("PAYEETYPE", item.payeeType.getValue());
        } else if (item.transType == TransType.PIN) {
            cv.put("BANK_NAME", "");
            cv.put("BANK_ACCOUNT", "");
            cv.put("NAME", item.name);
            cv.put("BIRTHDAY", item.birthday);
            cv.put("PINID", item.pinId);
            cv.put("PINTEL", item.pinTel);
            cv.put("MONEYTAR", item.moneyTarget.getValue());
            cv.put("PAYEETYPE", item.payeeType.getValue());
        }

        long r = db.update("PAYEE", cv,"PAYEEID="+item.dbId,null);
        if(r==-1){
            db.close();
            return false;
        }

        db.close();

        return true;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Implementing AutoCloseable lets the helper be used in try-with-resources, which calls this
     * close.
     */
    @Override
    public synchronized void close() {

        super.close();
    }
}
