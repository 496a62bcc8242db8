/*
 * Keeps a local SQLite copy of bundle plans and of purchase history, starting from a database
 * shipped with the app through SQLiteAssetHelper. Server JSON reaches the plan table through
 * setDB, updateDB and addPlan, which all map the same eight fields into ContentValues, while
 * addPurchase appends rows to the history table. Readers rebuild BundleModel or PurchaseModel
 * objects from cursor rows, and history rows are joined to their plan by tml_flexiplan_bundle_id
 * at read time instead of holding copied plan details. Discount text loses minus signs when
 * written and percent signs when read, so callers get a bare number string. Most methods close the
 * database when done, and getWritableDatabase reopens it on the next call.
 */
package com.bridavio.myplan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridavio.myplan.model.BundleModel;
import com.bridavio.myplan.model.PurchaseModel;
import com.bridavio.myplan.utils.Constant;
import com.bridavio.myplan.utils.Utils;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteAssetHelper, so the first open copies the bundled flexiplan.db from the app's
 * assets instead of running a create script, which is why no onCreate appears here.
 */
public class DBManager extends SQLiteAssetHelper {
	// Database Version
    private static final int DATABASE_VERSION = 8;
    // Database Name
    private static final String DATABASE_NAME = "flexiplan.db";
    /**
     * Shared instance built lazily by getInstance; once set it is kept for the life of the
     * process.
     */
    private static DBManager sDbInstance;
    
    public DBManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
        // Tells SQLiteAssetHelper to overwrite an installed database older than this version with
        // the bundled asset file instead of migrating it, so plan and history rows already on the
        // device are replaced by the asset's contents on that upgrade.
        setForcedUpgrade(8);
    }    
    
    /**
     * synchronized so two threads racing on the first call cannot each build a helper; later calls
     * return the same object and ignore the Context they pass.
     */
    public static synchronized DBManager getInstance(Context context) {

		if (sDbInstance == null) {
			sDbInstance = new DBManager(context);
		}
		return sDbInstance;
	}
    
    /**
     * Applies a server sync found under "result" in three phases, in order: insert, update,
     * delete. Each phase runs in its own transaction, so a failure in a later phase does not undo
     * an earlier one. Deletes run last, so an id that appears in both "insert" and "delete" ends
     * up deleted. A plan lacking a field rolls its phase back and throws, so the later phases do
     * not run.
     */
    public void setDB(JSONObject response) throws JSONException {
        // Throws JSONException when "result" is missing, before any connection is opened.
        JSONObject resultObject = response.getJSONObject("result");
        // One writable connection serves all three phases and is closed at the end.
        SQLiteDatabase db = this.getWritableDatabase();
        
        // Insert new plans, or update the ones that already exist
        try {
			db.beginTransaction();
			// A missing "insert" array throws inside the try, so the finally ends the transaction
			// without committing and nothing is written.
			JSONArray mArrayList = resultObject.getJSONArray("insert");
			for (int i = 0; i < mArrayList.length(); i++) {
				JSONObject mJsonObject = mArrayList.getJSONObject(i);
				BundleModel book = new BundleModel();
				book.setId(mJsonObject.getString("tml_flexiplan_bundle_id"));
				book.setType(mJsonObject.getString("type"));
				book.setVoice(mJsonObject.getString("voice"));
				book.setData(mJsonObject.getString("data"));
				book.setSms(mJsonObject.getString("sms"));
				book.setValidity(mJsonObject.getString("validity"));
				book.setPrice(mJsonObject.getString("price"));
				
				// Every '-' is removed, not only a leading one: "-15%" is stored as "15%", and the
				// percent sign stays in the table until a reader strips it.
				if(mJsonObject.getString("discount").contains("-"))
				{
					book.setDiscount(mJsonObject.getString("discount").replace("-",""));
				}
				else
				{
					book.setDiscount(mJsonObject.getString("discount"));	
				}
				
				ContentValues values = new ContentValues();
				values.put("tml_flexiplan_bundle_id", book.getId());
				values.put("type", book.getType());
				values.put("voice",book.getVoice());
				values.put("data", book.getData());
				values.put("sms", book.getSms());
				values.put("validity", book.getValidity());
				values.put("price", book.getPrice());
				values.put("discount", book.getDiscount());
				
				// Upsert by id: the SELECT 1 probe picks update or insert, so an id repeated
				// within the same array is inserted once and then overwritten by its later entry.
				Cursor cursor = db.rawQuery("SELECT 1 FROM " + Constant.TABLE_PLAN +" WHERE tml_flexiplan_bundle_id=?", new String[] { book.getId() });
				boolean exists = (cursor != null ? cursor.moveToFirst() : false);
				cursor.close();
					
				if(exists)
				{
					db.update(Constant.TABLE_PLAN, values, "tml_flexiplan_bundle_id = ?", new String[] { book.getId() });
				}
				else
				{
					db.insert(Constant.TABLE_PLAN, null, values);	
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
       
		/************************** Update Plan ******************************** */
		
		JSONArray updateArrayList = resultObject.getJSONArray("update");
		// An empty "update" array skips opening a transaction at all; a missing key still throws
		// here.
		if(updateArrayList.length()>0)
		{
			try {
				db.beginTransaction();
				
				for (int i = 0; i < updateArrayList.length(); i++) {
					JSONObject mJsonObject = updateArrayList.getJSONObject(i);
					BundleModel book = new BundleModel();
					book.setId(mJsonObject.getString("tml_flexiplan_bundle_id"));
					book.setType(mJsonObject.getString("type"));
					book.setVoice(mJsonObject.getString("voice"));
					book.setData(mJsonObject.getString("data"));
					book.setSms(mJsonObject.getString("sms"));
					book.setValidity(mJsonObject.getString("validity"));
					book.setPrice(mJsonObject.getString("price"));
					
					if(mJsonObject.getString("discount").contains("-"))
					{
						book.setDiscount(mJsonObject.getString("discount").replace("-",""));
					}
					else
					{
						book.setDiscount(mJsonObject.getString("discount"));
					}

					ContentValues values = new ContentValues();
					values.put("tml_flexiplan_bundle_id", book.getId());
					values.put("type", book.getType());
					values.put("voice",book.getVoice());
					values.put("data", book.getData());
					values.put("sms", book.getSms());
					values.put("validity", book.getValidity());
					values.put("price", book.getPrice());
					values.put("discount", book.getDiscount());
					
					// Plain update with no probe: an id not already in the table changes zero rows
					// and is dropped without error, unlike the insert phase.
					db.update(Constant.TABLE_PLAN, values, "tml_flexiplan_bundle_id = ?",new String[] { mJsonObject.getString("tml_flexiplan_bundle_id") });
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		
		/************************** Delete Plan ******************************** */
		
		JSONArray deleteArrayList = resultObject.getJSONArray("delete");
		if(deleteArrayList.length()>0)
		{
			try {
				db.beginTransaction();
				
				for(int k=0;k<deleteArrayList.length();k++)
				{
					// toString accepts ids sent as JSON numbers or strings; the number 12 becomes
					// the argument "12".
					String id = deleteArrayList.get(k).toString();
					// An id with no matching row deletes nothing and raises no error.
					db.delete(Constant.TABLE_PLAN,"tml_flexiplan_bundle_id = ?", new String[] { id });
				}
				
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		
		// Closing ends this connection only; the next getWritableDatabase call opens a fresh one.
		if(db.isOpen())
		{
			db.close();
		}
	}
    
    /**
     * Runs the same insert, update and delete phases as setDB, in the same order and with the same
     * per-phase transactions, but reads the three arrays from the "plan" object and throws when
     * that object is absent.
     */
    public void updateDB(JSONObject response) throws JSONException {
        JSONObject planObject = response.getJSONObject("plan");
        SQLiteDatabase db = this.getWritableDatabase();
        // Insert new plans, or update the ones that already exist
        try {
			db.beginTransaction();
			JSONArray mArrayList = planObject.getJSONArray("insert");
			for (int i = 0; i < mArrayList.length(); i++) {
				JSONObject mJsonObject = mArrayList.getJSONObject(i);
				BundleModel book = new BundleModel();
				book.setId(mJsonObject.getString("tml_flexiplan_bundle_id"));
				book.setType(mJsonObject.getString("type"));
				book.setVoice(mJsonObject.getString("voice"));
				book.setData(mJsonObject.getString("data"));
				book.setSms(mJsonObject.getString("sms"));
				book.setValidity(mJsonObject.getString("validity"));
				book.setPrice(mJsonObject.getString("price"));
				
				// Same minus stripping as setDB, so "-5" is stored as "5".
				if(mJsonObject.getString("discount").contains("-"))
				{
					book.setDiscount(mJsonObject.getString("discount").replace("-",""));
				}
				else
				{
					book.setDiscount(mJsonObject.getString("discount"));	
				}
				
				ContentValues values = new ContentValues();
				values.put("tml_flexiplan_bundle_id", book.getId());
				values.put("type", book.getType());
				values.put("voice",book.getVoice());
				values.put("data", book.getData());
				values.put("sms", book.getSms());
				values.put("validity", book.getValidity());
				values.put("price", book.getPrice());
				values.put("discount", book.getDiscount());
				
				// Existing ids are updated in place and new ones inserted, so the insert array may
				// safely resend plans the device already has.
				Cursor cursor = db.rawQuery("SELECT 1 FROM " + Constant.TABLE_PLAN +" WHERE tml_flexiplan_bundle_id=?", new String[] { book.getId() });
				boolean exists = (cursor != null ? cursor.moveToFirst() : false);
				cursor.close();
					
				if(exists)
				{
					db.update(Constant.TABLE_PLAN, values, "tml_flexiplan_bundle_id = ?", new String[] { book.getId() });
				}
				else
				{
					db.insert(Constant.TABLE_PLAN, null, values);	
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
       
		/************************** Update Plan ******************************** */
		
		JSONArray updateArrayList = planObject.getJSONArray("update");
		if(updateArrayList.length()>0)
		{
			try {
				db.beginTransaction();
				
				for (int i = 0; i < updateArrayList.length(); i++) {
					JSONObject mJsonObject = updateArrayList.getJSONObject(i);
					BundleModel book = new BundleModel();
					book.setId(mJsonObject.getString("tml_flexiplan_bundle_id"));
					book.setType(mJsonObject.getString("type"));
					book.setVoice(mJsonObject.getString("voice"));
					book.setData(mJsonObject.getString("data"));
					book.setSms(mJsonObject.getString("sms"));
					book.setValidity(mJsonObject.getString("validity"));
					book.setPrice(mJsonObject.getString("price"));
					
					if(mJsonObject.getString("discount").contains("-"))
					{
						book.setDiscount(mJsonObject.getString("discount").replace("-",""));
					}
					else
					{
						book.setDiscount(mJsonObject.getString("discount"));
					}
					
					ContentValues values = new ContentValues();
					values.put("tml_flexiplan_bundle_id", book.getId());
					values.put("type", book.getType());
					values.put("voice",book.getVoice());
					values.put("data", book.getData());
					values.put("sms", book.getSms());
					values.put("validity", book.getValidity());
					values.put("price", book.getPrice());
					values.put("discount", book.getDiscount());
					
					// The row is chosen by the id read straight from JSON, the same value put into
					// values above.
					db.update(Constant.TABLE_PLAN, values, "tml_flexiplan_bundle_id = ?",new String[] { mJsonObject.getString("tml_flexiplan_bundle_id") });
				}
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		
		/************************** Delete Plan ******************************** */
		
		JSONArray deleteArrayList = planObject.getJSONArray("delete");
		if(deleteArrayList.length()>0)
		{
			try {
				db.beginTransaction();
				
				for(int k=0;k<deleteArrayList.length();k++)
				{
					// Ids are compared as text after toString, whatever JSON type they arrived as.
					String id = deleteArrayList.get(k).toString();
					db.delete(Constant.TABLE_PLAN,"tml_flexiplan_bundle_id = ?", new String[] { id });
				}
				
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		
		if(db.isOpen())
		{
			db.close();
		}
	}
    
    /**
     * Bulk load with no existence check: every entry is a straight insert inside one transaction,
     * so a JSON error on any entry rolls back the whole batch.
     */
    public void addPlan(JSONArray arrayList) throws JSONException {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
			db.beginTransaction();
			for (int i = 0; i < arrayList.length(); i++) {
				JSONObject mJsonObject = arrayList.getJSONObject(i);
				BundleModel book = new BundleModel();
				book.setId(mJsonObject.getString("tml_flexiplan_bundle_id"));
				book.setType(mJsonObject.getString("type"));
				book.setVoice(mJsonObject.getString("voice"));
				book.setData(mJsonObject.getString("data"));
				book.setSms(mJsonObject.getString("sms"));
				book.setValidity(mJsonObject.getString("validity"));
				book.setPrice(mJsonObject.getString("price"));
				
				// Only one branch applies: "-10%" loses just the minus and is stored as "10%",
				// while "10%" becomes "10"; readers later remove any remaining '%'.
				if(mJsonObject.getString("discount").contains("-"))
				{
					book.setDiscount(mJsonObject.getString("discount").replace("-",""));
				}
				else if(mJsonObject.getString("discount").contains("%"))
				{
					book.setDiscount(mJsonObject.getString("discount").replace("%",""));	
				}
				else
				{
					book.setDiscount(mJsonObject.getString("discount"));	
				}
				
				ContentValues values = new ContentValues();
				values.put("tml_flexiplan_bundle_id", book.getId());
				values.put("type", book.getType());
				values.put("voice",book.getVoice());
				values.put("data", book.getData());
				values.put("sms", book.getSms());
				values.put("validity", book.getValidity());
				values.put("price", book.getPrice());
				values.put("discount", book.getDiscount());
				
				// A row the table rejects makes SQLiteDatabase.insert return -1 rather than throw,
				// so that entry is skipped and the batch continues.
				db.insert(Constant.TABLE_PLAN, null, values);	
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		// The close comes after endTransaction, which has already committed or rolled back.
		db.close();
	}
    
    /**
     * Stores only the purchase fields and the bundle id; plan details are looked up again by the
     * history readers, so they reflect the plan table at read time.
     */
    public void addPurchase(PurchaseModel mPurchaseModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("number", mPurchaseModel.getNumber());
        values.put("purchaseTime", mPurchaseModel.getDate());
        values.put("tml_flexiplan_bundle_id", mPurchaseModel.getId());
        values.put("purchase_number", mPurchaseModel.getPurchaseNumber());
        db.insert("history", null, values);
        db.close();
    }
    
    /**
     * Runs the caller's SQL as given; its result must include number, purchaseTime,
     * tml_flexiplan_bundle_id and purchase_number, because a missing column gives index -1 and the
     * read fails.
     */
    public ArrayList<PurchaseModel> getAllHistory(String sql) {
	    ArrayList<PurchaseModel> PurchaseList = new ArrayList<PurchaseModel>();
	    SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            do
            {
                PurchaseModel mPurchasePackage = new PurchaseModel();
                mPurchasePackage.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                mPurchasePackage.setDate(cursor.getString(cursor.getColumnIndex("purchaseTime")));
                mPurchasePackage.setId(cursor.getString(cursor.getColumnIndex("tml_flexiplan_bundle_id")));
                mPurchasePackage.setPurchaseNumber(cursor.getString(cursor.getColumnIndex("purchase_number")));
                
                // Fill in the plan details of the purchased bundle
                Cursor cur = db.rawQuery("SELECT * FROM "+Constant.TABLE_PLAN+" WHERE tml_flexiplan_bundle_id = ?", new String[] { String.valueOf(mPurchasePackage.getId()) });     
                // If the bundle is no longer in the plan table, moveToFirst is false and the
                // purchase keeps only its history fields, with plan fields at the model's
                // defaults.
                if (cur.moveToFirst()){
               	 	mPurchasePackage.setType(cur.getString(cur.getColumnIndex("type")));
               	 	mPurchasePackage.setVoice(cur.getString(cur.getColumnIndex("voice")));
	    	 		mPurchasePackage.setData(cur.getString(cur.getColumnIndex("data")));
	    	 		mPurchasePackage.setSms(cur.getString(cur.getColumnIndex("sms")));
	    	 		mPurchasePackage.setValidity(cur.getString(cur.getColumnIndex("validity")));
	    	 		mPurchasePackage.setPrice(cur.getString(cur.getColumnIndex("price")));
	    	 		// The '%' is dropped here, so a stored "20%" reaches the caller as "20".
	    	 		mPurchasePackage.setDiscount(cur.getString(cur.getColumnIndex("discount")).replace("%",""));
                }
                // Closed per row, since one plan lookup is opened for every history row while the
                // outer cursor stays open.
                cur.close();
                
                PurchaseList.add(mPurchasePackage);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return PurchaseList;
    }
    
    /**
     * Same row mapping and plan join as the overload, fixed to the ten most recent purchases.
     */
    public ArrayList<PurchaseModel> getAllHistory() {
	    ArrayList<PurchaseModel> PurchaseList = new ArrayList<PurchaseModel>();
	    SQLiteDatabase db = this.getWritableDatabase();
        	// datetime() parses purchaseTime so rows sort by time rather than as text; a value
        	// SQLite cannot parse becomes NULL and sorts last under DESC.
        	Cursor cursor = db.rawQuery("SELECT * FROM history ORDER BY datetime(purchaseTime) DESC limit 10", null);
        if (cursor.moveToFirst())
        {
            do
            {
                PurchaseModel mPurchasePackage = new PurchaseModel();
                mPurchasePackage.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                mPurchasePackage.setDate(cursor.getString(cursor.getColumnIndex("purchaseTime")));
                mPurchasePackage.setId(cursor.getString(cursor.getColumnIndex("tml_flexiplan_bundle_id")));
                mPurchasePackage.setPurchaseNumber(cursor.getString(cursor.getColumnIndex("purchase_number")));
                
                // Fill in the plan details of the purchased bundle
                Cursor cur = db.rawQuery("SELECT * FROM "+Constant.TABLE_PLAN+" WHERE tml_flexiplan_bundle_id = ?", new String[] { String.valueOf(mPurchasePackage.getId()) });     
                if (cur.moveToFirst()){
               	 	mPurchasePackage.setType(cur.getString(cur.getColumnIndex("type")));
               	 	mPurchasePackage.setVoice(cur.getString(cur.getColumnIndex("voice")));
	    	 		mPurchasePackage.setData(cur.getString(cur.getColumnIndex("data")));
	    	 		mPurchasePackage.setSms(cur.getString(cur.getColumnIndex("sms")));
	    	 		mPurchasePackage.setValidity(cur.getString(cur.getColumnIndex("validity")));
	    	 		mPurchasePackage.setPrice(cur.getString(cur.getColumnIndex("price")));
	    	 		mPurchasePackage.setDiscount(cur.getString(cur.getColumnIndex("discount")).replace("%",""));
                }
                cur.close();
                
                PurchaseList.add(mPurchasePackage);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return PurchaseList;
    }
   
    /**
     * True only when a row matches both the id and a type equal to flag; selecting the constant 1
     * means no columns are read.
     */
    public boolean isPlanExists(String id,String flag)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT 1 FROM " + Constant.TABLE_PLAN +" WHERE tml_flexiplan_bundle_id=? AND type = ?", 
				new String[] { id ,flag});
		boolean exists = (cursor.moveToFirst());
		cursor.close();
		db.close();
		return exists;
	}
    
    /**
     * Id-only form: a row of any type counts as existing.
     */
    public boolean isPlanExists(String id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT 1 FROM " + Constant.TABLE_PLAN +" WHERE tml_flexiplan_bundle_id=?", 
				new String[] { id });
		boolean exists = (cursor.moveToFirst());
		cursor.close();
		db.close();
		return exists;
	}
    
    /**
     * Collapses the count of deleted rows into a flag: true when at least one row had this id,
     * false when none did.
     */
    public boolean deletePlan(String id) {
		boolean result;
		SQLiteDatabase db = this.getWritableDatabase();
		result = db.delete(Constant.TABLE_PLAN, 
				"tml_flexiplan_bundle_id = ?", new String[] { String.valueOf(id) }) > 0;
		return result;
	}
    
    /**
     * Overwrites every plan column except the id, which only selects the row; an id with no row
     * changes nothing.
     */
    public void updatePlan(BundleModel plan) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
	    values.put("type", plan.getType());
	    values.put("voice", plan.getVoice());
	    values.put("data", plan.getData());
	    values.put("sms", plan.getSms());
	    values.put("validity", plan.getValidity());
	    values.put("price", plan.getPrice());
	    // Stored exactly as the model holds it, with none of the '-' stripping the JSON loaders
	    // apply.
	    values.put("discount", plan.getDiscount());
	    
	    db.update(Constant.TABLE_PLAN, values, "tml_flexiplan_bundle_id = ?",new String[] { plan.getId() });
	    db.close();
    }
    
    public int getTotalRowCount() {
        // Counts only rows whose type is 'Onnet' or 'Anynet'; plans of any other type are left out
        // of the total.
        String sql = "SELECT  * FROM " + Constant.TABLE_PLAN +" WHERE type='Onnet' OR type='Anynet'";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		// getCount walks the whole result set, so this costs a full fetch of the matching rows.
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
    }
    
    /**
     * Counts every history row, while getAllHistory() returns at most ten of them.
     */
    public int getHistoryTotalRowCount() {
        String sql = "SELECT  * FROM history";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
    }
    
    /**
     * Returns every plan row, of any type, in whatever order SQLite yields; an empty table gives
     * an empty list.
     */
    public List<BundleModel> getAllBundle()
	{
		List<BundleModel> BookList = new ArrayList<BundleModel>();
		String selectQuery = "SELECT * FROM " + Constant.TABLE_PLAN;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				BundleModel book = new BundleModel();
				book.setId(cursor.getString(cursor.getColumnIndex("tml_flexiplan_bundle_id")));
				book.setType(cursor.getString(cursor.getColumnIndex("type")));
				book.setVoice(cursor.getString(cursor.getColumnIndex("voice")));
				book.setData(cursor.getString(cursor.getColumnIndex("data")));
				book.setSms(cursor.getString(cursor.getColumnIndex("sms")));
				book.setValidity(cursor.getString(cursor.getColumnIndex("validity")));
				book.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				
				book.setDiscount(cursor.getString(cursor.getColumnIndex("discount")).replace("%",""));
				
				BookList.add(book);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return BookList;
	}
    
    /**
     * Expects the caller's query to return one row whose column is named after flag; isNull checks
     * column 0 while the value is read by name, so the named column must be the first one
     * selected.
     */
    public int getMaxValue(String sql,String flag)
	{
		int max = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		
		// MAX over no rows gives one row holding NULL
		if(cursor.moveToFirst() && !cursor.isNull(0))
		{
			// Only voice and data are handled; any other flag leaves max at 0.
			if(flag.equals("voice"))
			{
				// Parsed with Integer.parseInt, so "500" gives 500 and non-integer text throws
				// NumberFormatException.
				max = Integer.parseInt(cursor.getString(cursor.getColumnIndex("voice")));
			}
			else if(flag.equals("data"))
			{
				max = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
			}
		}
		cursor.close();
		db.close();
		return max;
	}
    
    /**
     * Maps only the first row of the caller's query; with no rows the new BundleModel comes back
     * unpopulated rather than null.
     */
    public BundleModel getSavings(String sql) {
        BundleModel book = new BundleModel();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			book.setId(cursor.getString(cursor.getColumnIndex("tml_flexiplan_bundle_id")));
			book.setType(cursor.getString(cursor.getColumnIndex("type")));
			book.setVoice(cursor.getString(cursor.getColumnIndex("voice")));
			book.setData(cursor.getString(cursor.getColumnIndex("data")));
			book.setSms(cursor.getString(cursor.getColumnIndex("sms")));
			book.setValidity(cursor.getString(cursor.getColumnIndex("validity")));
			book.setPrice(cursor.getString(cursor.getColumnIndex("price")));
			book.setDiscount(cursor.getString(cursor.getColumnIndex("discount")).replace("%",""));
		}
		cursor.close();
		db.close();
        return book;
    }
    
    /**
     * Collects one integer per row from the column named by flag, keeping duplicates, and returns
     * them as a JSONArray after sorting with Utils.ValueComparator.
     */
    public JSONArray getData(String sql,String flag)
    {
    	int count=0;
		ArrayList<Integer> mArrayList = new ArrayList<Integer>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				
				// With a flag other than these four, count is never assigned and each row adds 0.
				if(flag.equals("voice"))
				{
					// Each value must be integer text, as with getMaxValue: "1.5" or an empty
					// string throws NumberFormatException.
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("voice")));
				}
				else if(flag.equals("data"))
				{
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
				}
				else if(flag.equals("sms"))
				{
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("sms")));
				}
				else if(flag.equals("validity"))
				{
					count = Integer.parseInt(cursor.getString(cursor.getColumnIndex("validity")));
				}
				mArrayList.add(count);
				
			} while (cursor.moveToNext());
		}
		
		// Sort the values with Utils.ValueComparator
        Collections.sort(mArrayList,new Utils.ValueComparator());
       
        // Create a JSONArray from the sorted integer array
		JSONArray jArray = new JSONArray(mArrayList);
		
		// Values were already copied into mArrayList, so the cursor can stay open through sorting
		// and be closed afterwards.
		cursor.close();
		db.close();
		return jArray;
    }
    
    /**
     * Looks up one plan by id; when none matches, the returned BundleModel is new and unpopulated,
     * so callers should check a field such as the id rather than test for null.
     */
    public BundleModel getPlan(String id)
	{
		BundleModel book = new BundleModel();
		String sql = "SELECT * FROM " + Constant.TABLE_PLAN + " WHERE tml_flexiplan_bundle_id = ?";
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
		if (cursor.moveToFirst()) {
			
			book.setId(cursor.getString(cursor.getColumnIndex("tml_flexiplan_bundle_id")));
			book.setType(cursor.getString(cursor.getColumnIndex("type")));
			book.setVoice(cursor.getString(cursor.getColumnIndex("voice")));
			book.setData(cursor.getString(cursor.getColumnIndex("data")));
			book.setSms(cursor.getString(cursor.getColumnIndex("sms")));
			book.setValidity(cursor.getString(cursor.getColumnIndex("validity")));
			book.setPrice(cursor.getString(cursor.getColumnIndex("price")));
			
			book.setDiscount(cursor.getString(cursor.getColumnIndex("discount")).replace("%",""));
		}
		cursor.close();
		db.close();
		return book;
	}

    /**
     * Clears the plan table only; history rows stay, and the history readers return them without
     * plan details until plans are loaded again.
     */
    public void resetTables() {

        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete(Constant.TABLE_PLAN, null, null);
        db.close();

    }
    
    /**
     * Clears purchase history only; the plan table is untouched.
     */
    public void resetTableHistory() {

        SQLiteDatabase db = this.getWritableDatabase();
        // Delete All Rows
        db.delete("history", null, null);
        db.close();
    }
}
