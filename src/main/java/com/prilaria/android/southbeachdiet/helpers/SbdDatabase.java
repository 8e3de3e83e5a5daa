/*
 * Keeps message drafts in a private SQLite database as rows of one draft table, and exchanges them
 * with callers as maps keyed by the column names. The constructor opens the database and, when its
 * stored version is not the current one, drops and recreates the table, so all saved drafts are
 * lost on any version change. getDrafts builds maps whose keys and boxed types (Long id and date,
 * Integer type and folder index, String for the rest) match the casts in updateDraft and
 * insertDraft. A map read from the table can therefore be edited and saved back.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SbdDatabase {
	private static final String DB_NAME = "SbdDatabase";
	private SQLiteDatabase mDb = null;
	
	/**
	 * Compared with the database's stored version; a new database reports 0, so the first open
	 * also creates the table.
	 */
	private static final int DB_VERSION = 13;
	/**
	 * Table and column names; the same strings are the keys of the draft maps.
	 */
	public static class DRAFT_SCHEMA {
		public static final String TABLE_NAME = "draft";
		public static final String ID = "id";
		public static final String TYPE = "type";
		public static final String CREATOR = "creator";
		public static final String FOLDER_IDs = "folderIds";
		public static final String FOLDER_NAMEs = "folderNames";
		public static final String FOLDER_DISPLAY_NAMEs = "folderDisplayNames";
		public static final String FOLDER_ID_INDEX = "folderIdIndex";
		public static final String TOPIC_NAME = "topicName";
		public static final String BODY = "body";
		public static final String PARENT_ID = "parentId";
		public static final String REPLIED_TO = "repliedTo";
		public static final String LINK = "link";
		public static final String MODULE = "module";
		public static final String AUTHOR = "author";
		public static final String DATE_CREATED = "dateCreated";
	}

	public SbdDatabase(Context context) {
		mDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// Any mismatch, higher or lower, recreates the table; old rows are not migrated.
		if(mDb.getVersion() != DB_VERSION) {
			createTables();
			mDb.setVersion(DB_VERSION);
		}
	}

	/**
	 * Drops before creating so that a table left by an older version, possibly with other columns,
	 * is replaced.
	 */
	private void createTables() {
		String sqlDeclare = 
	        "DROP TABLE IF EXISTS " + DRAFT_SCHEMA.TABLE_NAME + ";";
	    mDb.execSQL(sqlDeclare);
		
		// The id column is AUTOINCREMENT, so SQLite assigns it on insert and does not reuse ids of
		// deleted rows.
		sqlDeclare = "CREATE TABLE " 
		+ DRAFT_SCHEMA.TABLE_NAME
		+ "(" + DRAFT_SCHEMA.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ DRAFT_SCHEMA.TYPE + " NUMERIC, "
		+ DRAFT_SCHEMA.CREATOR + " TEXT, "
		+ DRAFT_SCHEMA.FOLDER_IDs + " TEXT, "
		+ DRAFT_SCHEMA.FOLDER_NAMEs + " TEXT, "
		+ DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs + " TEXT, "
		+ DRAFT_SCHEMA.FOLDER_ID_INDEX + " INTEGER, "
		+ DRAFT_SCHEMA.TOPIC_NAME + " TEXT, "
		+ DRAFT_SCHEMA.BODY + " TEXT, "
		+ DRAFT_SCHEMA.PARENT_ID + " TEXT, "
		+ DRAFT_SCHEMA.REPLIED_TO + " TEXT, "
		+ DRAFT_SCHEMA.LINK + " TEXT, "
		+ DRAFT_SCHEMA.MODULE + " TEXT, "
		+ DRAFT_SCHEMA.AUTHOR + " TEXT, "
		+ DRAFT_SCHEMA.DATE_CREATED + " INTEGER"
		+ ")";
		mDb.execSQL(sqlDeclare);
	}

	/**
	 * Returns every draft of the given type, or of all types when type is -1, in ascending id
	 * order. With no match it returns an empty list, not null.
	 */
	public ArrayList<Map<String,Object>> getDrafts(int type) {
        Cursor c = mDb.query(
                DRAFT_SCHEMA.TABLE_NAME, 
                new String[] { 
                		DRAFT_SCHEMA.ID,
                		DRAFT_SCHEMA.TYPE,
                		DRAFT_SCHEMA.CREATOR,
                		DRAFT_SCHEMA.FOLDER_IDs,
                		DRAFT_SCHEMA.FOLDER_NAMEs,
                		DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs,
                		DRAFT_SCHEMA.FOLDER_ID_INDEX,
                		DRAFT_SCHEMA.TOPIC_NAME,
                		DRAFT_SCHEMA.BODY,
                		DRAFT_SCHEMA.PARENT_ID,
                		DRAFT_SCHEMA.REPLIED_TO,
                		DRAFT_SCHEMA.LINK,
                		DRAFT_SCHEMA.MODULE,
                		DRAFT_SCHEMA.AUTHOR,
                		DRAFT_SCHEMA.DATE_CREATED
                		}, 
                type != -1 ? (DRAFT_SCHEMA.TYPE + " = ?") : null, 
                type != -1 ? new String[] { Integer.toString(type) } : null,
                null, null, DRAFT_SCHEMA.ID + " ASC", null);
        ArrayList<Map<String,Object>> drafts = new ArrayList<Map<String,Object> >();
        if(c != null) {
        	if(c.moveToFirst()) {
        		do {
					Map<String, Object> draft = new HashMap<String, Object>();
					// Column indexes follow the projection order above, so adding or moving a
					// column means changing both lists together.
					draft.put(DRAFT_SCHEMA.ID, c.getLong(0));
					draft.put(DRAFT_SCHEMA.TYPE, c.getInt(1));
					draft.put(DRAFT_SCHEMA.CREATOR, c.getString(2));
					draft.put(DRAFT_SCHEMA.FOLDER_IDs, c.getString(3));
					draft.put(DRAFT_SCHEMA.FOLDER_NAMEs, c.getString(4));
					draft.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, c.getString(5));
					draft.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, c.getInt(6));
					draft.put(DRAFT_SCHEMA.TOPIC_NAME, c.getString(7));
					draft.put(DRAFT_SCHEMA.BODY, c.getString(8));
					draft.put(DRAFT_SCHEMA.PARENT_ID, c.getString(9));
					draft.put(DRAFT_SCHEMA.REPLIED_TO, c.getString(10));
					draft.put(DRAFT_SCHEMA.LINK, c.getString(11));
					draft.put(DRAFT_SCHEMA.MODULE, c.getString(12));
					draft.put(DRAFT_SCHEMA.AUTHOR, c.getString(13));
					draft.put(DRAFT_SCHEMA.DATE_CREATED, c.getLong(14));
	        		drafts.add(draft);
				} while (c.moveToNext());
			}
        	c.close();
		}
		return drafts;
	}

	public void deleteDraft(long id) {
		// The long id is formatted into the SQL text; an id with no matching row deletes nothing.
		String sql = String.format("delete from %s where %s = %s", DRAFT_SCHEMA.TABLE_NAME, DRAFT_SCHEMA.ID, Long.toString(id));
		mDb.execSQL(sql);
	}

	public void updateDraft(Map<String, Object> draftRecord) {
		// The map must hold a Long under ID, or the unboxing fails before anything is written.
		// Every other value must have the boxed type that getDrafts puts there, or its cast
		// throws.
		final long docId = (Long)draftRecord.get(DRAFT_SCHEMA.ID);
		ContentValues cv = new ContentValues();
		cv.put(DRAFT_SCHEMA.TYPE, (Integer)draftRecord.get(DRAFT_SCHEMA.TYPE));
		cv.put(DRAFT_SCHEMA.CREATOR, (String)draftRecord.get(DRAFT_SCHEMA.CREATOR));
		cv.put(DRAFT_SCHEMA.FOLDER_IDs, (String)draftRecord.get(DRAFT_SCHEMA.FOLDER_IDs));
		cv.put(DRAFT_SCHEMA.FOLDER_NAMEs, (String)draftRecord.get(DRAFT_SCHEMA.FOLDER_NAMEs));
		cv.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, (String)draftRecord.get(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs));
		cv.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, (Integer)draftRecord.get(DRAFT_SCHEMA.FOLDER_ID_INDEX));
		cv.put(DRAFT_SCHEMA.TOPIC_NAME, (String)draftRecord.get(DRAFT_SCHEMA.TOPIC_NAME));
		cv.put(DRAFT_SCHEMA.BODY, (String)draftRecord.get(DRAFT_SCHEMA.BODY));
		cv.put(DRAFT_SCHEMA.PARENT_ID, (String)draftRecord.get(DRAFT_SCHEMA.PARENT_ID));
		cv.put(DRAFT_SCHEMA.REPLIED_TO, (String)draftRecord.get(DRAFT_SCHEMA.REPLIED_TO));
		cv.put(DRAFT_SCHEMA.LINK, (String)draftRecord.get(DRAFT_SCHEMA.LINK));
		cv.put(DRAFT_SCHEMA.MODULE, (String)draftRecord.get(DRAFT_SCHEMA.MODULE));
		cv.put(DRAFT_SCHEMA.AUTHOR, (String)draftRecord.get(DRAFT_SCHEMA.AUTHOR));
		cv.put(DRAFT_SCHEMA.DATE_CREATED, (Long)draftRecord.get(DRAFT_SCHEMA.DATE_CREATED));
        // Rewrites every column except id on the row with that id; if no row matches, nothing
        // changes.
        mDb.update(
        		DRAFT_SCHEMA.TABLE_NAME,
        		cv,
        		DRAFT_SCHEMA.ID + " = ?", new String[]{ Long.toString(docId) });
	}

	public void insertDraft(Map<String, Object> draftRecord) {
		// Any ID already in the map is ignored here; the new row gets a fresh id from the table.
		ContentValues cv = new ContentValues();
		cv.put(DRAFT_SCHEMA.TYPE, (Integer)draftRecord.get(DRAFT_SCHEMA.TYPE));
		cv.put(DRAFT_SCHEMA.CREATOR, (String)draftRecord.get(DRAFT_SCHEMA.CREATOR));
		cv.put(DRAFT_SCHEMA.FOLDER_IDs, (String)draftRecord.get(DRAFT_SCHEMA.FOLDER_IDs));
		cv.put(DRAFT_SCHEMA.FOLDER_NAMEs, (String)draftRecord.get(DRAFT_SCHEMA.FOLDER_NAMEs));
		cv.put(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs, (String)draftRecord.get(DRAFT_SCHEMA.FOLDER_DISPLAY_NAMEs));
		cv.put(DRAFT_SCHEMA.FOLDER_ID_INDEX, (Integer)draftRecord.get(DRAFT_SCHEMA.FOLDER_ID_INDEX));
		cv.put(DRAFT_SCHEMA.TOPIC_NAME, (String)draftRecord.get(DRAFT_SCHEMA.TOPIC_NAME));
		cv.put(DRAFT_SCHEMA.BODY, (String)draftRecord.get(DRAFT_SCHEMA.BODY));
		cv.put(DRAFT_SCHEMA.PARENT_ID, (String)draftRecord.get(DRAFT_SCHEMA.PARENT_ID));
		cv.put(DRAFT_SCHEMA.REPLIED_TO, (String)draftRecord.get(DRAFT_SCHEMA.REPLIED_TO));
		cv.put(DRAFT_SCHEMA.LINK, (String)draftRecord.get(DRAFT_SCHEMA.LINK));
		cv.put(DRAFT_SCHEMA.MODULE, (String)draftRecord.get(DRAFT_SCHEMA.MODULE));
		cv.put(DRAFT_SCHEMA.AUTHOR, (String)draftRecord.get(DRAFT_SCHEMA.AUTHOR));
		cv.put(DRAFT_SCHEMA.DATE_CREATED, (Long)draftRecord.get(DRAFT_SCHEMA.DATE_CREATED));
		// insert returns -1 on failure; the new row's id goes back into the caller's map, so a
		// later save of the same map updates that row.
		final long docId = mDb.insert(DRAFT_SCHEMA.TABLE_NAME, null, cv);
		draftRecord.put(DRAFT_SCHEMA.ID, docId);
	}

	/**
	 * Checks for a row of any type; the limit of 1 stops the query after the first match.
	 */
	public boolean hasDrafts(){
		boolean hasDrafts = false;
		Cursor c = mDb.query(
                DRAFT_SCHEMA.TABLE_NAME, 
                new String[] { 
                		DRAFT_SCHEMA.ID }, 
                null,
                null, null, null, null, "1");
        if(c != null) {
        	if(c.moveToFirst()) {
        		hasDrafts = true;
        	}
        	c.close();
		}
		return hasDrafts;
	}
}
