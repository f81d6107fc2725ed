/*
 * Stores a song-learning app's songs, their numbered lyric lines, the words picked from those
 * lines, and recycle-bin records in one SQLite database, and exposes one method per insert,
 * delete, query or update. Callers get the shared instance through getInstance, which opens the
 * database through DatabaseHelper and keeps it writable in the db field that every other method
 * uses. Rows are tied together by id columns: Words.id_line points at Lines, Lines.id_song at
 * Songs, and Recycle.id_song at Songs. A song counts as recycled while at least one Recycle row
 * carries its id, and several queries filter songs by that rule.
 */
package com.talmevan.musicenglish.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	
	// Variable to hold the database instance
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private final Context context;
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built adapter.
	 */
	private static volatile DBAdapter dbAdapter;
	
	/**
	 * Opens the database immediately, so onCreate or onUpgrade of the helper runs here on first
	 * use or after a version change.
	 */
	private DBAdapter(Context ctx) {
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * Lazily creates the single adapter, and also replaces it when its database was closed
	 * elsewhere. The context given on the first call is the one kept, and later contexts are
	 * ignored while the database stays open. The unlocked check avoids synchronizing on every
	 * call; the second check inside the lock stops two threads from both building an adapter.
	 */
	public static DBAdapter getInstance(Context ctx) {
		if (dbAdapter == null || !dbAdapter.db.isOpen()) 
			synchronized (DBAdapter.class) {
				if (dbAdapter == null || !dbAdapter.db.isOpen())
					dbAdapter = new DBAdapter(ctx);
			}
		return dbAdapter;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {    
        DatabaseHelper(Context context) {        
            super(context, DATABASE_NAME, null, DATABASE_VERSION);    
        }
        @Override    
        public void onCreate(SQLiteDatabase db) {        
            try {
            	db.execSQL(CREATE_TABLE_SONGS); 
                db.execSQL(CREATE_TABLE_WORDS);
                db.execSQL(CREATE_TABLE_LINES);
                db.execSQL(CREATE_TABLE_RECYCLE);
            } catch (SQLException e) {
                e.printStackTrace();
            } 
        }   
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
        	db.execSQL("DROP TABLE IF EXISTS Songs");
        	db.execSQL("DROP TABLE IF EXISTS Words");
        	db.execSQL("DROP TABLE IF EXISTS Lines"); 
        	db.execSQL("DROP TABLE IF EXISTS Recycle"); 
            onCreate(db);
        }
    }    
	
	private static final String DATABASE_NAME = "AppDB";    
    private static final String CREATE_TABLE_SONGS =        
        "create table Songs (id_song integer primary key autoincrement, "    
        + "path text not null, title text not null, artist text not null, ids_offer text, languages text, synchronized text not null);";
    private static final String CREATE_TABLE_WORDS =        
            "create table Words (id_word integer primary key autoincrement, "    
            + "id_line integer not null, original text not null, translation text, learned integer not null, parent text not null);";
    private static final String CREATE_TABLE_LINES =        
            "create table Lines (id_line integer primary key autoincrement, "    
            + "id_song integer not null, original text not null, translation text, karaoke_point integer, karaoke_start integer, number integer not null);";
    private static final String CREATE_TABLE_RECYCLE =        
            "create table Recycle (id_recycle integer primary key autoincrement, "    
            + "id_song integer, restore_path text not null, path text not null);";
    /**
     * Raising this number makes onUpgrade run on existing installs the next time the database is
     * opened.
     */
    private static final int DATABASE_VERSION = 1; 

	// ---insert a song into the database---
	public long insertSong(String path, String title, String artist, String idsOffer, String languages, String sync) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("path", path);
		initialValues.put("title", title);
		initialValues.put("artist", artist);
		initialValues.put("ids_offer", idsOffer);
		initialValues.put("languages", languages);
		initialValues.put("synchronized", sync);
		return (int) db.insert("Songs", null, initialValues);
	}
	
	// ---удалить слово из DB---
	public int deleteWord(long id) {
		return db.delete("Words", "id_word=" + id, null);
	}

	// ---insert a word into the database---
	public int insertWord(long id_line, String original, String translation, String parent) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("id_line", id_line);
		initialValues.put("original", original);
		initialValues.put("translation", translation);
		initialValues.put("learned", 0);
		initialValues.put("parent", parent);
		return (int) db.insert("Words", null, initialValues);
	}

	// ---insert a learned word into the database---
	public int insertWordLearned(long id_line, String original,
			String translation, String parent) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("id_line", id_line);
		initialValues.put("original", original);
		initialValues.put("translation", translation);
		initialValues.put("learned", 1);
		initialValues.put("parent", parent);
		return (int) db.insert("Words", null, initialValues);
	}

	// ---удалить слова строки из DB---
	public int deleteWordsByLine(long id) {
		return db.delete("Words", "id_line=" + id, null);
	}

	// ---insert a song line into the database---
	public int insertLine(long songId, String original, String translation, int number) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("id_song", songId);
		initialValues.put("original", original);
		initialValues.put("translation", translation);
		initialValues.put("karaoke_point", 0);
		initialValues.put("karaoke_start", 0);
		initialValues.put("number", number);
		return (int) db.insert("Lines", null, initialValues);
	}	
	
	// ---insert a song line into the database with karaoke data---
	public int insertLine(long songId, String original, String translation, int number, int karaokeStart, int karaokeFinish) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("id_song", songId);
		initialValues.put("original", original);
		initialValues.put("translation", translation);
		initialValues.put("number", number);
		initialValues.put("karaoke_point", karaokeFinish);
		initialValues.put("karaoke_start", karaokeStart);
		return (int) db.insert("Lines", null, initialValues);
	}
	
	// ---удалить строку из DB---
	public int deleteLine(long id) {
		return db.delete("Lines", "id_line=" + id, null);
	}
	
	// ---insert a recycle line into the database---
	public int insertRecycle(String restorePath, String recyclingPath, long idSong) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("path", recyclingPath);
		initialValues.put("restore_path", restorePath);
		initialValues.put("id_song", idSong);
		return (int) db.insert("Recycle", null, initialValues);
	}	

	// ---deletes a particular Song---
	public int deleteSong(long id) {
		return db.delete("Songs", "id_song=" + id, null);
	}

	// ---returns the record counts of all tables---
	public String getRecordCounts() throws SQLException {
		String str = "";
		Cursor c = db.query(true, "Songs", new String[] { "id_song" }, null, null,
				null, null, null, null);
		str = "Songs: " + c.getCount();
		c.close();
		c = db.query(true, "Lines", new String[] { "id_line" }, null, null, null, null, null,
				null);
		str += "; Lines: " + c.getCount();
		c.close();
		c = db.query(true, "Words", new String[] { "id_word" }, null, null, null, null, null,
				null);
		str += "; Words: " + c.getCount();
		c.close();
		c = db.query(true, "Recycle", new String[] { "id_recycle" }, null, null, null, null, null,
				null);
		str += "; Recycle: " + c.getCount();
		c.close();
		return str;
	}

	/**
	 * Counts every song, then takes one back for each song that has any Recycle row. For example,
	 * 3 songs with one of them in Recycle gives 3 - 1 = 2.
	 */
	public int getNotRecycledSongsAmount() throws SQLException {
		int songs = 0;
		Cursor mCursor = db.query(true, "Songs", new String[] { "id_song" },
				null, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				songs++;
				// The id is read as text and parsed, so a song id that is not a number throws
				// NumberFormatException.
				Cursor recycleCursor = getRecycleBySongId(Long.parseLong(mCursor.getString(0)));
				if (recycleCursor.moveToFirst()) {
					songs--;
				}
				recycleCursor.close();
				mCursor.moveToNext();
			}
			mCursor.close();
		}
		return songs;
	}	
	
	/**
	 * Walks songs in the order the query returns them and returns the first id with no Recycle
	 * row, or -1 when there are no songs or all of them are recycled.
	 */
	public int getFirstNotRecycledSong() throws SQLException {
		int song;
		Cursor mCursor = db.query(true, "Songs", new String[] { "id_song" },
				null, null, null, null, null, null);
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			song=Integer.parseInt(mCursor.getString(0));
			Cursor recycleCursor = getRecycleBySongId(song);
			if (!recycleCursor.moveToFirst()) {
				recycleCursor.close();
				mCursor.close();
				return song;
			}
			recycleCursor.close();
			mCursor.moveToNext();
		}
		mCursor.close();
		return -1;
	}
	
	/**
	 * Despite taking a letter, this matches it anywhere in the title or artist, e.g. "a" matches
	 * "Adele" and "Coldplay"; results are sorted by artist and the cursor is already on the first
	 * row.
	 */
	public Cursor getSongsOnLetter(String letter) throws SQLException {
		Cursor mCursor = db.query(true, "Songs", new String[] {
				"id_song", "path", "title", "artist" },
				"title LIKE ? OR artist LIKE ?", new String[] { "%"+letter+"%", "%"+letter+"%" }, null, null, "artist", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// ---возвращает песню по id---
	public Cursor getSongById(long id) throws SQLException {
		Cursor mCursor = db.query(true, "Songs", new String[] {
				"id_song", "path", "title", "artist", "artist", "ids_offer", "languages" },
				"id_song" + "=" + id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	// ---возвращает песню по ids_offer---
	public Cursor getSongByOffer(String offer) throws SQLException {
		Cursor mCursor = db.query(true, "Songs", new String[] {
				"id_song" },
				"ids_offer LIKE ?", new String[] { "%,"+offer+",%" }, null, null, null, null);
		return mCursor;
	}	

	// ---возвращает песню по пути---
	public Cursor getSongByPath(String path) throws SQLException {
		Cursor mCursor = db.query(true, "Songs", new String[] {
				"id_song", "path", "title", "artist" },
				"path=?",
				new String[] { String.valueOf(path) }, null, null, null, null);
		return mCursor;
	}
	
	/**
	 * Prefix match: every song whose path starts with the given text, e.g. all songs inside one
	 * folder.
	 */
	public Cursor getSongLikePath(String path) throws SQLException {
		Cursor mCursor = db.query(true, "Songs", new String[] {
				"id_song", "path", "title", "artist" },
				"path LIKE ?",
				new String[] { path + "%" }, null, null, null, null);
		return mCursor;
	}
	
	// Получаем путь к песне по id слова
	public Cursor getSongPathByWordId(long id) throws SQLException {
		Cursor mCursor = db
				.rawQuery(
						"SELECT Words.id_word, Words.id_line, Lines.id_line, Lines.id_song, Songs.id_song,"
								+ " Songs.path, Lines.karaoke_start, Lines.karaoke_point, Songs.artist, Songs.title, Songs.languages"
								+ " FROM Words, Lines, Songs "
								+ "WHERE Words.id_word="
								+ id
								+ " "
								+ "AND  Words.id_line=Lines.id_line "
								+ "AND Lines.id_song=Songs.id_song "
								+ "GROUP BY Words.id_word",
								null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}		
	
	// Получаем список языков для песни по id строки
	public Cursor getLanguagesByLineId(long id) throws SQLException {
		Cursor mCursor = db
				.rawQuery(
						"SELECT Lines.id_line, Lines.id_song, Songs.id_song,"
								+ " Songs.languages"
								+ " FROM Lines, Songs "
								+ "WHERE Lines.id_line="
								+ id
								+ " "
								+ "AND Lines.id_song=Songs.id_song "
								+ "GROUP BY Lines.id_line",
								null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}			

	// получаем все слова в DB
	public int getAllWordsAmount() throws SQLException {
		Cursor mCursor = db.rawQuery("SELECT COUNT(*) FROM Words",
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return Integer.parseInt(mCursor.getString(0));
	}

	//получаем закрепленные слова в DB
	public int getLearnedWordsAmount() throws SQLException {
		Cursor mCursor = db.rawQuery(
				"SELECT COUNT(*) FROM Words WHERE learned = 1", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return Integer.parseInt(mCursor.getString(0));
	}

	//получаем новые слова в DB
	public int getNewWordsAmount() throws SQLException {
		Cursor mCursor = db.rawQuery(
				"SELECT COUNT(*) FROM Words WHERE learned = 0", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return Integer.parseInt(mCursor.getString(0));
	}

	//получаем слова по условию
	public Cursor getWords(String selection) throws SQLException {
		Cursor mCursor = db.query(true, "Words", new String[] { "id_word",
				"id_line", "original", "translation", "learned", "parent" },
				selection, null, null, null, "id_word DESC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	//получаем слово по id
	public Cursor getWordById(int id) throws SQLException {
		Cursor mCursor = db.query(true, "Words", new String[] { "id_word",
				"id_line", "original", "translation", "learned" },
				"id_word" + " = " + id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	

	/**
	 * Each song id that has at least one recycle record, once thanks to distinct; rows with no
	 * song id are left out by id_song > 0.
	 */
	public Cursor getAllRecycleSongs() throws SQLException {
		Cursor mCursor = db.query(true, "Recycle", new String[] { "id_song" },
				"id_song > 0", null, null, null, null, null);
		return mCursor;
	}
	
	/**
	 * Songs whose synchronized text equals false, the value compared here against what insertSong
	 * and updateSongSynchronized store.
	 */
	public Cursor getSongsNotSynchronized() throws SQLException {
		Cursor mCursor = db.query(true, "Songs", new String[] { "id_song", "artist", "title", "languages" },
				"synchronized = \"false\"", null, null, null, null, null);
		return mCursor;
	}	

	/**
	 * Matches the path itself or anything below it as a directory: for "/a/b" both "/a/b" and
	 * "/a/b/c.mp3" match, but "/a/bc" does not, because of the "/" before "%".
	 */
	public Cursor getRecycleLikePath(String recp) throws SQLException {
		Cursor mCursor = db.query(true, "Recycle", new String[] { "id_recycle", "id_song", "path", "restore_path" },
				"path = ? OR path LIKE ?", new String[] { recp, recp + "/%" }, null, null, null, null);
		return mCursor;
	}

	// ---удаляет элемент из таблицы Recycle по пути---
	public int deleteRecycleLikePath(String recp) {
		return db.delete("Recycle", "path = ? OR path LIKE ?", new String[] { recp, recp + "/%" });
	}

	// получаем записи таблицы Recycle по id песни
	public Cursor getRecycleBySongId(long id) throws SQLException {
		Cursor mCursor = db.query(true, "Recycle", new String[] { "id_recycle", "id_song", "path", "restore_path" },
				"id_song" + "=" + id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	// получаем данные караоке для строки по её id
	public Cursor getLineKaraoke(long id) throws SQLException {
		Cursor mCursor = db.query(true, "Lines", new String[] { "id_line", "karaoke_start", "karaoke_point" },
				"id_line=" + id, null, null, null, null, null);
		return mCursor;
	}	

	// ---удаляет элемент из таблицы Recycle по songId---
	public int deleteRecycleBySongId(long id) {
		return db.delete("Recycle", "id_song=" + id, null);
	}
	
	// ---удаляет элемент из таблицы Recycle по id_recycle---
	public int deleteRecycleById(long id) {
		return db.delete("Recycle", "id_recycle=" + id, null);
	}
	//возвращаем строку по id песни и номеру строки
	public Cursor getLineBySongAndNumber (long id, int number) throws SQLException {
		Cursor cursor = db.query(true, "Lines", 
				new String[] { "id_line", "id_song", "original", "translation", "number", "karaoke_start", "karaoke_point"} , 
				"id_song"+ "="+ id +" AND "
				+"number="+ number, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	//возвращаем все строки песни по id песни
	public Cursor getLinesTextBySong (long id) throws SQLException {
		Cursor mCursor = db.query(true, "Lines", 
				new String[] { "id_line", "id_song", "original", "translation", "number" } , 
				"id_song=" + id, null, null, null, "number", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;	
	}
	
	//возвращаем все строки с караоке по id песни
	public Cursor getLinesKaraokeBySong (long id) throws SQLException {
		Cursor mCursor = db.query(true, "Lines", 
				new String[] { "id_line", "id_song", "karaoke_point", "original" } , 
				"id_song=" + id, null, null, null, "number", null);
		return mCursor;	
	}	
	
	//возвращаем три строки по id слова - саму строку в которой встретилось слово и предыдущую и следующую
	public String[] getThreeLinesByWordId (long id) throws SQLException {
		String[] lines = new String[3];
		long idSong;
		int number;
		
		//получаем id песни и номер строки
		Cursor cursor = db.rawQuery("SELECT Words.id_word, Words.id_line, Lines.id_line, Lines.number, Lines.original, Lines.id_song"
				+ " FROM Words, Lines "
				+ "WHERE Words.id_word="
				+ id
				+ " "
				+ "AND  Words.id_line=Lines.id_line "
				+ "GROUP BY Words.id_word",
				null);
		// Assumes the word and its line exist; with no joined row the cursor has no current row
		// and the getString calls below throw.
		cursor.moveToFirst();
		lines[1] = cursor.getString(4);
		number = cursor.getInt(3);
		idSong = Long.parseLong(cursor.getString(5));
		
		//получаем предыдущую строку
		cursor = db.rawQuery("SELECT Lines.id_song, Lines.number, Lines.original"
							+ " FROM Lines "
							+ "WHERE id_song="
							+ idSong
							+ " "
							+ "AND number="
							+ (number-1),
							null);	
		if (cursor.getCount() != 0) { //значит такая строка имеет место быть
			cursor.moveToFirst();
			if (!cursor.getString(2).equals("")) {
				lines[0] = cursor.getString(2);	
			} else {//если предыдущая строка пустая, попробуем взять строку перед ней
				//получаем строку через одну перед текущей
				cursor = db.rawQuery("SELECT Lines.id_song, Lines.number, Lines.original"
						+ " FROM Lines "
						+ "WHERE id_song="
						+ idSong
						+ " "
						+ "AND number="
						+ (number-2),
						null);	
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					lines[0] = cursor.getString(2);	
				}						
			}
		}
		
		//получаем следующую строку
		cursor = db.rawQuery("SELECT Lines.id_song, Lines.number, Lines.original"
							+ " FROM Lines "
							+ "WHERE id_song="
							+ idSong
							+ " "
							+ "AND number=" //следующая строка
							+ (number+1),
							null);
		if (cursor.getCount() != 0) { //значит такая строка имеет место быть
			cursor.moveToFirst();	
			if (!cursor.getString(2).equals("")) {
				lines[2] = cursor.getString(2);		
			} else {//если следующая строка пустая, попробуем взять строку после нее
				//получаем строку через одну после текущей
				cursor = db.rawQuery("SELECT Lines.id_song, Lines.number, Lines.original"
						+ " FROM Lines "
						+ "WHERE id_song="
						+ idSong
						+ " "
						+ "AND number="
						+ (number+2),
						null);	
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					lines[2] = cursor.getString(2);	
				}				
			}
		}
		return lines;
	}	

	// --- обновляет перевод в строке на переданный---
	public boolean updateLineTranslation(long idLine, String translation) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("translation", translation);
		// Each update returns true only when at least one row matched the id, so a missing line
		// gives false, not an exception.
		return db.update("Lines", vals, "id_line=" + idLine, null) > 0;		
	}		

	// --- обновляет оригинал строки на переданный---
	public boolean updateLineOriginal(long id, String original) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("original", original);
		return db.update("Lines", vals, "id_line=" + id, null) > 0;		
	}	

	// --- обновляет номер строки на переданный---
	public boolean updateLineNumber(long id, int number) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("number", number);
		return db.update("Lines", vals, "id_line=" + id, null) > 0;		
	}			
	
	// --- обновляет караоке для строки---
	public boolean updateLineKaraoke(long idLine, int point, int start) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("karaoke_point", point);
		vals.put("karaoke_start", start);
		return db.update("Lines", vals, "id_line=" + idLine, null) > 0;		
	}	
	
	// --- обновляет конец петли для строки---
	public boolean updateLineKaraokeFinish(long idLine, int point) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("karaoke_point", point);
		return db.update("Lines", vals, "id_line=" + idLine, null) > 0;		
	}	

	// --- обновляет начало петли для строки---
	public boolean updateLineKaraokeStart(long idLine, int start) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("karaoke_start", start);
		return db.update("Lines", vals, "id_line=" + idLine, null) > 0;		
	}	
	
	// --- обнуляет все данные по караоке для строк текущей песни---
	public boolean updateToNullKaraoke(long id_song) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("karaoke_point", 0);
		vals.put("karaoke_start", 0);
		return db.update("Lines", vals, "id_song=" + id_song, null) > 0;		
	}		
	
	// --- обновляет слово и перевод на переданные---
	public boolean updateWord(long idWord, String original, String translation) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("translation", translation);
		vals.put("original", original);
		return db.update("Words", vals, "id_word=" + idWord, null) > 0;		
	}

	// --- обновляет признак синхронизации для песни---
	public boolean updateSongSynchronized(long idSong, String synchronized_value) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("synchronized", synchronized_value);
		return db.update("Songs", vals, "id_song=" + idSong, null) > 0;		
	}	
	
	// --- обновляет признак выученности слова---
	public boolean updateWord(long idWord, int learned) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("learned", learned);
		return db.update("Words", vals, "id_word=" + idWord, null) > 0;		
	}	
	
	/**
	 * Moves every word of one line onto another line, e.g. after lines are merged or re-created,
	 * so that the words keep a valid id_line.
	 */
	public boolean updateWordLineId(long idLineOld, long idLineNew) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("id_line", idLineNew);
		return db.update("Words", vals, "id_line=" + idLineOld, null) > 0;		
	}	

	//---обновить ids_offer для песни---
	public boolean updateSongOffers (long idSong, String ids_offer) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("ids_offer", ids_offer);
		return db.update("Songs", vals, "id_song=" + idSong, null) > 0;		
	}

	//---обновить путь для песни---
	public boolean updateSongPath (long idSong, String path) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("path", path);
		return db.update("Songs", vals, "id_song=" + idSong, null) > 0;		
	}	
	
	//---обновить исполнителя, название и языки для песни---
	public boolean updateSongArtistTitleLanguages (long idSong, String artist, String title, String languages) throws SQLException {
		ContentValues vals = new ContentValues();
		vals.put("artist", artist);
		vals.put("title", title);
		vals.put("languages", languages);
		return db.update("Songs", vals, "id_song=" + idSong, null) > 0;		
	}	
}
