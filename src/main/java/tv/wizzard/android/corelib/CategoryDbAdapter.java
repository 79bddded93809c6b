/*
 * Stores backend categories in the local categories table, keyed by the backend id in cat_id
 * alongside an autoincrement _id. createOrUpdate looks up the row through
 * categoryExistsByCategoryId and then either inserts or updates it, returning the _id or -1. The
 * id-based fetch methods return cursors already moved to their first row, while fetchAll leaves
 * positioning to the caller.
 */
package tv.wizzard.android.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

public class CategoryDbAdapter extends DbAdapter
{
   public static final String KEY_CATEGORY_ID = "cat_id";
   public static final String KEY_CATEGORY_NAME = "name";
   public static final String KEY_CATEGORY_COUNT = "count";
   public static final String KEY_CATEGORY_IMAGE_URL = "image_url";
   
   public static final String KEY_CATEGORY_ROWID = "_id";
   
   public static final String CATEGORY_TABLE = "categories";
   
   // Database creation SQL statement
   protected static final String CATEGORY_CREATE =
           "create table " + CATEGORY_TABLE + " (" + KEY_CATEGORY_ROWID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +  
            KEY_CATEGORY_ID + " INTEGER NOT NULL, " + KEY_CATEGORY_NAME + " TEXT NOT NULL, " + KEY_CATEGORY_COUNT + " INTEGER NULL DEFAULT 0, " +
            KEY_CATEGORY_IMAGE_URL + " TEXT NULL );";

   /**
    * Column order matters: categoryExistsByCategoryId reads index 0 as the _id.
    */
   protected String[] mAllRowsArray = {KEY_CATEGORY_ROWID, KEY_CATEGORY_ID, KEY_CATEGORY_NAME, KEY_CATEGORY_COUNT, KEY_CATEGORY_IMAGE_URL};

   public CategoryDbAdapter(Context ctx)
   {
      super(ctx);
   }
   
   public long createOrUpdate(int categoryId, ContentValues values)
   {
      long rowId;
      // cat_id is filled in only when values lack it; a cat_id already present is kept even if it
      // differs from categoryId, which is still what the lookup uses.
      if (values.getAsByte(KEY_CATEGORY_ID) == null)
      {
         values.put(KEY_CATEGORY_ID, categoryId);
      }
      // Returns -1 if the database still cannot be opened after ensureDatabase.
      if (!isOpen())
      {
         ensureDatabase();
         if (!isOpen())
         {
            return -1;
         }
      }
      rowId = categoryExistsByCategoryId(categoryId);
      // No match (-1) means insert, whose result is the new _id or -1 on failure; otherwise the
      // existing row is updated by its _id, and the result becomes -1 if no row changed.
      if (rowId < 1)
      {
         rowId = mDb.insert(CATEGORY_TABLE, null, values);
      }
      else
      {
         String[] args = {String.valueOf(rowId)};
         if (mDb.update(CATEGORY_TABLE, values, KEY_CATEGORY_ROWID + "=?", args) <= 0)
         {
            rowId = -1;
         }
      }
      return rowId;
   }
   
   public long createOrUpdate(int categoryId, String name, int count, String image_url)
   {
      ContentValues values = new ContentValues();
      
      values.put(KEY_CATEGORY_ID, categoryId);
      values.put(KEY_CATEGORY_NAME, name);
      values.put(KEY_CATEGORY_COUNT, count);
      values.put(KEY_CATEGORY_IMAGE_URL, image_url);      
      return createOrUpdate(categoryId, values);
   }
   
   public long categoryExistsByCategoryId(int categoryId)
   {
      // Any exception, including one raised by closing a null cursor, is logged and leaves the
      // result at -1.
      long ret = -1;
      try
      {
         Cursor res = fetchCategoryByCategoryId(categoryId);
         if ((res != null) && (res.getCount() > 0))
         {
            ret = res.getLong(0);
            res.close();
         }
         else
            res.close();
      }
      catch (Exception e)
      {
         LSLog.i("category doesn't exist for categoryId " + categoryId + " :: " + e);
      }
      return ret;
   }
   
   public Cursor fetchCategoryByCategoryId(int categoryId) throws SQLException
   {
      Cursor mCursor;
      // Opens the database when needed, unlike fetchAll and fetchCategory, which use mDb as it is.
      ensureDatabase();
      String[] args = {String.valueOf(categoryId)};
      mCursor =
              mDb.query(true, CATEGORY_TABLE, mAllRowsArray,
                      KEY_CATEGORY_ID + "=?", args,
                      null, null, null, null);
      if (mCursor != null)
      {
         mCursor.moveToFirst();
      }
      else
      {
         Log.e("EXIST-CHECK", "FAILED, cursor was nil. wtf");
      }
      return mCursor;
   }
   
   
   /**
    * Return a Cursor to all rows in the categories table
    *
    * @return Cursor over all categories
    */
   public Cursor fetchAll()
   {
      // mDb must already be open; CategoryListActivity.ensureDatabase opens it before this is
      // called.
      return mDb.query(CATEGORY_TABLE, mAllRowsArray, null, null, null, null, null);
   }


   /**
    * Return a Cursor positioned at the category that matches the given rowId
    *
    * @param rowId id of category to retrieve
    * @return Cursor positioned to matching category, if found
    * @throws SQLException if category could not be found/retrieved
    */
   public Cursor fetchCategory(long rowId) throws SQLException
   {
      Cursor mCursor;

      String[] args = {String.valueOf(rowId)};

      mCursor =
              mDb.query(true, CATEGORY_TABLE, mAllRowsArray,
                      KEY_CATEGORY_ROWID + "=? ", args,
                      null, null, null, null);
      if (mCursor != null)
      {
         mCursor.moveToFirst();
      }
      return mCursor;
   }
}
