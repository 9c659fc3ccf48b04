/*
 * Stores and looks up rows of the FILE_LIST SQLite table. Each row describes one file: its peer,
 * room, chatter, name, path, type, size and thumbnail, plus a transfer status, download peer,
 * upload time, downloaded size and an invalidate flag. Most methods open the database through the
 * inherited helpers and run a single insert, update, delete or query on mDb. They print any
 * exception and fall back to -1, null, zero or an empty list. The integer status column separates
 * the lists: deploy queries use 2 and 6, upload queries use 3 and 4, and download queries use 12,
 * 13, 14 or anything above 10. FileModel turns a row into an object through setCursor, and turns
 * an object into column values through toValues.
 */
package com.calnotro.mobile.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.common.utils.Debug;
import com.calnotro.mobile.common.utils.TimeUtils;
import com.calnotro.mobile.db.DatabaseHelper;
import com.calnotro.mobile.db.model.FileModel;

import java.util.ArrayList;
import java.util.List;

public class FileDAO extends BaseDAO{

	/**
	 * Dropped and rebuilt by onDeleteAll, and created with the column layout shown in onCreate.
	 */
	private static final String TABLE_NAME = "FILE_LIST";
	
	/**BD 파일 테이블 항목**/
	private static final String ID ="_id";
	private static final String PEER_ID ="peerId";
	private static final String ROOM_ID ="roomId";
	private static final String CHATTER_ID ="chatterId";
	/**
	 * This is the key column for updates, deletes and most lookups. onCreate does not make it
	 * unique, so several rows can share one name, and each write keyed on it changes all of those
	 * rows.
	 */
	private static final String FILE_NAME ="fileName";
	private static final String FILE_PATH ="filePath";
	private static final String FILE_TYPE ="fileType";
	private static final String FILE_SIZE ="fileSize";
	private static final String FILE_THUMNAIL ="fileThumnail";
	/**
	 * These two column names are public, unlike the others, so code outside this class can name
	 * them, for example as keys in the ContentValues passed to update(String, ContentValues).
	 */
	public static final String INVALIDATE ="isInvalidate";
	public static final String DOWNLOAD_SIZE ="downloadSize";
	/**BD 파일 테이블 항목**/
	
	/**BD 파일 상태 컬럼**/
	private static final String STATUS ="status";
	private static final String DOWNLOAD_PEER_ID ="downloadPeerId";
	/**
	 * Used both to sort deploy results newest first and as the cutoff column in deleteTimeout.
	 */
	private static final String UPLOAD_TIME ="uploadTime";
	/**BD 파일 상태 컬럼**/	
	
	public FileDAO(DatabaseHelper dbHelper)
	{
		super(dbHelper);
	}
	
	public long insert(FileModel fileModel){
        // Stays -1 when insert throws. SQLiteDatabase.insert also returns -1 on failure, and
        // otherwise returns the row id, which is the _id of the new row.
        long id = -1;
        openWritableDatabase();
        try {
        	id = mDb.insert(TABLE_NAME, null, fileModel.toValues());
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
        return id;
	}
	
	public long update(FileModel fileModel)
	{
        long updatedRows = -1;
        openWritableDatabase();
        
        // Matches on name only, so if two rows have the same fileName, both get every value from
        // fileModel.toValues().
        String whereClause = FILE_NAME + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = fileModel.fileName;
        
        try {
        	updatedRows = mDb.update(TABLE_NAME, fileModel.toValues(), whereClause, whereArgs);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
        
        return updatedRows;
	}
	
	/**
	 * Writes only the columns the caller put into values, leaving the others untouched, and
	 * applies them to every row with this file name.
	 */
	public long update(String fileName, ContentValues values)
	{
        long updatedRows = -1;
        openWritableDatabase();
        
        String whereClause = FILE_NAME + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = fileName;
        
        try {
        	updatedRows = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
        
        return updatedRows;
	}	
	
	public long updateInvalidate(String fileName, boolean invalidate)
	{
        long updatedRows = -1;
        openWritableDatabase();
        
    	ContentValues values = new ContentValues();
    	// ContentValues stores the boolean and SQLite keeps it as 1 or 0 in the INTEGER column.
    	values.put(INVALIDATE, invalidate);
        String whereClause = FILE_NAME + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = fileName;
        
        try {
        	updatedRows = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
        
        return updatedRows;
	}
	
	/** 송수신 상태 업데이트**/
	public long updateStatus(String fileName, long status)
	{
        long updatedRows = -1;
        openWritableDatabase();
        
    	ContentValues values = new ContentValues();
    	// Changes the status of every row with this name, whatever its current status, unlike
    	// updateDeployStatus.
    	values.put(STATUS, status);
        String whereClause = FILE_NAME + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = fileName;
        
        try {
        	updatedRows = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
        
        return updatedRows;
	}
	
	/**
	 * 배포리스트에 있는 파일 상태 변경 (배포리스트 status값 2, 6)
	 * @param fileName
	 * @param status
	 */
	public long updateDeployStatus(String fileName, long status)
	{
        long updatedRows = -1;
        openWritableDatabase();
        
    	ContentValues values = new ContentValues();
    	values.put(STATUS, status);
        // Only rows that are currently at status 2 or 6 are changed. For example, a row named the
        // same at status 3 keeps its status.
        String whereClause = String.format("%s = ? AND (%s = ? OR %s = ?)", FILE_NAME, STATUS, STATUS);
        String[] whereArgs = new String[3];
        whereArgs[0] = fileName;
        whereArgs[1] = String.valueOf(2);
        whereArgs[2] = String.valueOf(6);
        
        try {
        	updatedRows = mDb.update(TABLE_NAME, values, whereClause, whereArgs);
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
        
        return updatedRows;
	}	
	
	public FileModel get(String fileName)
	{
		FileModel retModel = null;
		
    	openReadableDatabase();
    	
    	// An empty column array makes SQLiteDatabase.query select every column, which setCursor
    	// then reads.
    	String[] columns = new String[0];
    	String selection = FileDAO.FILE_NAME + " = ? ";
    	String[] selectionArgs = new String[1];
    	selectionArgs[0] = fileName;

		Cursor iCursor = null;
		try {
    		iCursor = mDb.query(FileDAO.TABLE_NAME, columns, selection,
    				selectionArgs, null, null, null, null);
			// Only the first matching row is used. The query has no order, so when names repeat,
			// which row comes first is not fixed.
			if (iCursor.moveToFirst()) {
				retModel = new FileModel();
				retModel.setCursor(iCursor);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iCursor != null) {
				iCursor.close();
			}
		}

		return retModel;
	}
	
	/**
	 * 생성된 배포리스트 아이템 가져옴
	 * @param param 파일 경로 또는 파일 이름
	 * @param isSendList true이면 파일 경로, false이면 파일 이름으로 조회
	 */
	public FileModel getDeployItem(String param, boolean isSendList) {
		FileModel retModel = null;
		
    	openReadableDatabase();
    	
    	String[] columns = new String[0];
    	String selection = "";
    	// The flag decides whether param is compared with filePath or with fileName. Both branches
    	// still require status 2.
    	if (isSendList) {
        	selection = FileDAO.FILE_PATH + " = ? AND "+FileDAO.STATUS+" = 2";
    	} else {
        	selection = FileDAO.FILE_NAME + " = ? AND "+FileDAO.STATUS+" = 2";
    	}        	
    	String[] selectionArgs = new String[1];
    	selectionArgs[0] = param;
    	// Sorting newest first makes moveToFirst below return the row with the largest uploadTime.
    	String orderBy = UPLOAD_TIME+" DESC";
    	
		Cursor iCursor = null;
		try {
			iCursor = mDb.query(FileDAO.TABLE_NAME, columns, selection,
					selectionArgs, null, null, orderBy, null);
			if (iCursor.moveToFirst()) {
				retModel = new FileModel();
				retModel.setCursor(iCursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iCursor != null) {
				iCursor.close();
			}
		}

		return retModel;
	}
	
	public List<FileModel> getDeployList()
	{
		openReadableDatabase();
        
        String[] columns = new String[0];
        String selection = String.format("%s = ?", STATUS);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(2);

        Cursor iCursor = null;
        List<FileModel> modelist = new ArrayList<FileModel>();
        
		try {
			iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			// The cursor starts before the first row, so moveToNext visits each row exactly once
			// and gives an empty list when nothing matches.
			while (iCursor.moveToNext()){
				FileModel model = new FileModel();
				model.setCursor(iCursor);
				modelist.add(model);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
			if (iCursor != null) {
				iCursor.close();
			}
    	}
		
		return modelist;
	}
	
	/**
	 * 파일 경로가 같은 항목의 카운트를 리턴해줌
	 * @param path
	 */
	public int getDeployCount(String path)
	{
		openReadableDatabase();
        
        String[] columns = new String[0];
        // Counts every row whose filePath equals path, whatever its status.
        String selection = String.format("%s = ?", FILE_PATH);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = path;

        Cursor iCursor = null;
        int count = 0;
        
		try {
			iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			if (iCursor != null) {
				count = iCursor.getCount();
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
			if (iCursor != null) {
				iCursor.close();
			}
    	}
		
		return count;
	}
	
	/** 배포 리스트의 전체 커서를 가져옴**/
	public Cursor getDeployListCursor()
	{
		// The returned cursor stays open and belongs to the caller, who must close it. If the
		// query throws, the method returns null.
		openReadableDatabase();
        
        String[] columns = new String[0];
        String selection = String.format("%s = ?", STATUS);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(2);
        String sortOrder = UPLOAD_TIME+" DESC";

        Cursor iCursor = null;
        
		try {
			iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, sortOrder, null);
			return iCursor;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return iCursor;	
    	}
	}	
	
	/**
	 * 전송 로그에 찍혀 있는 데이터를 가져오는 함수
	 * @param filePath
	 * @param downloadPeerId
	 */
	public FileModel getUploadItem(String filePath, String downloadPeerId) {
		FileModel retModel = null;
		
    	openReadableDatabase();
    	
    	String[] columns = new String[0];
    	// The filePath argument is compared with the fileName column, together with status 3 and
    	// the given download peer.
    	String selection = String.format("%s = ? AND %s = ? AND %s = ?", STATUS, FILE_NAME, DOWNLOAD_PEER_ID);
    	String[] selectionArgs = new String[3];
    	selectionArgs[0] = String.valueOf(3);
    	selectionArgs[1] = filePath;
    	selectionArgs[2] = downloadPeerId;
    	
		Cursor iCursor = null;
		try {
			iCursor = mDb.query(TABLE_NAME, columns, selection,
					selectionArgs, null, null, null, null);
			if (iCursor.moveToFirst()) {
				retModel = new FileModel();
				retModel.setCursor(iCursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iCursor != null) {
				iCursor.close();
			}
		}

		return retModel;
	}
	
	/** 전송 중인 현재 파일 목록을 가져옴**/
	public List<FileModel> getUploadList(String filePath)
	{
		openReadableDatabase();
        
        String[] columns = new String[0];
        // Status 3 is written directly into the SQL, so only the file name is a bound argument.
        String selection = STATUS + " = "+3
        		+ " AND "+FILE_NAME + " = ? ";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = filePath;

        Cursor iCursor = null;
        List<FileModel> modelist = new ArrayList<FileModel>();
        
		try {
			iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			while (iCursor.moveToNext()){
				FileModel model = new FileModel();
				model.setCursor(iCursor);
				modelist.add(model);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
			if (iCursor != null) {
				iCursor.close();
			}
    	}
		
		return modelist;
	}
	
	public List<FileModel> getUploadList(boolean includePause)
	{
		openReadableDatabase();
        
        String[] columns = new String[0];
        // Starts as "status = ?" with argument 3. When includePause is true it becomes "status =
        // ?OR status = ?" with arguments 3 and 4. The two terms need no parentheses because there
        // is no other condition.
        String selection = String.format("%s = ?", STATUS);
        List<String> paramList = new ArrayList<String>();
        paramList.add(String.valueOf(3));
        if (includePause) {
            selection += String.format("OR %s = ?", STATUS);
            paramList.add(String.valueOf(4));
        }
        String[] selectionArgs = paramList.toArray(new String[0]);

        Cursor iCursor = null;
        List<FileModel> modelist = new ArrayList<FileModel>();
        
		try {
			iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
			while (iCursor.moveToNext()){
				FileModel model = new FileModel();
				model.setCursor(iCursor);
				modelist.add(model);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
			if (iCursor != null) {
				iCursor.close();
			}
    	}
		
		return modelist;
	}
	
	/** 전송 로그에서 수신 파일 가져오기**/
    public FileModel getDownloadItem(String filePath){
        FileModel retModel = null;

    	openReadableDatabase();
    	
    	String[] columns = new String[0];
    	// Matches any status above 10, so rows at 12, 13 or 14 all qualify, and the first one
    	// found is returned.
    	String selection = FILE_NAME + " = ? AND "+STATUS+" > 10";
    	String[] selectionArgs = new String[1];
    	selectionArgs[0] = filePath;

		Cursor iCursor = null;
		try {
    		iCursor = mDb.query(TABLE_NAME, columns, selection,
    				selectionArgs, null, null, null, null);
			if (iCursor.moveToFirst()) {
				retModel = new FileModel();
				retModel.setCursor(iCursor);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iCursor != null) {
				iCursor.close();
			}
		}

		return retModel;
    }	
	
	/** 진행중 또는 일시중지된 파일 리스트 가죠오기**/
    public List<FileModel> getDownloadList(boolean includePause)
    {
    	openReadableDatabase();

    	String[] columns = new String[0];
    	// Same pattern as getUploadList(boolean), using status 12 and, when includePause is true,
    	// also 13.
    	String selection = String.format("%s = ?", STATUS);
    	List<String> paramList = new ArrayList<String>();
    	paramList.add(String.valueOf(12));
    	if (includePause) {
    		selection += String.format("OR %s = ?", STATUS);
    		paramList.add(String.valueOf(13));
    	}
    	String[] selectionArgs = paramList.toArray(new String[0]);

    	Cursor iCursor = null;
    	List<FileModel> modelist = new ArrayList<FileModel>();

    	try {
    		iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
    		while (iCursor.moveToNext()){
    			FileModel model = new FileModel();
    			model.setCursor(iCursor);
    			modelist.add(model);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (iCursor != null) {
    			iCursor.close();
    		}
    	}

    	return modelist;
    }
    
    public Cursor getDownloadListCursor(boolean includePause)
    {
    	openReadableDatabase();

    	String[] columns = new String[0];
    	String selection = String.format("%s = ?", STATUS);
    	List<String> paramList = new ArrayList<String>();
    	paramList.add(String.valueOf(12));
    	if (includePause) {
    		selection += String.format("OR %s = ?", STATUS);
    		paramList.add(String.valueOf(13));
    	}
    	String[] selectionArgs = paramList.toArray(new String[0]);

    	Cursor iCursor = null;

    	try {
    		// Same filter as getDownloadList, but the open cursor goes to the caller, who must
    		// close it. It is null if the query throws.
    		iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
    		return iCursor;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return iCursor;
    	}
    }    
    
    /**
     * 수신완료한 파일 커서 가져오기
     */
    public Cursor getCompletedListCursor()
    {
    	openReadableDatabase();

    	String[] columns = new String[0];
    	// The status is fixed in the SQL, so an empty argument array is passed.
    	String selection = STATUS + " = 14";
    	String[] selectionArgs = new String[0];

    	Cursor iCursor = null;
    	try {
    		iCursor = mDb.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);
    		return iCursor;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return iCursor;	
    	}
    }
    
    public long delete(String fileName, boolean isUplaodLog) {
        long deleteRows = -1;
        openWritableDatabase();
        
        String whereClause = "";
        // When the flag is true, statuses below 10 other than 2 are removed, so rows at 3, 4 or 6
        // go and a row at 2 stays. When it is false, only statuses above 10, such as 12 to 14, are
        // removed. A status of exactly 10 matches neither branch.
        if (isUplaodLog) {
        	whereClause = FILE_NAME + " = ? AND "
        			+ STATUS + " < 10 AND "
        			+STATUS + " <> 2";
        } else {
        	whereClause = FILE_NAME + " = ? AND "
        			+ STATUS + " > 10";        	
        }
        
        String[] whereArgs = new String[1];
        whereArgs[0] = fileName;
        
        try {
        	deleteRows = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
      
        return deleteRows;
	}
    
    /**
     * 배포리스트에서 삭제처리하는 함수 삭제시 status값 체크 (배포리스트 status값 2, 6)
     * @param fileName
     */
    public long deleteDeploy(String fileName) {
        long deleteRows = -1;
        openWritableDatabase();
        
        String whereClause = "";
        	// Uses the same filter as updateDeployStatus, so only rows with this name at status 2
        	// or 6 are deleted.
        	whereClause = String.format("%s = ? AND (%s = ? OR %s = ?)", FILE_NAME, STATUS, STATUS);
        
        String[] whereArgs = new String[3];
        whereArgs[0] = fileName;
        whereArgs[1] = String.valueOf(2);
        whereArgs[2] = String.valueOf(6);
        
        try {
        	deleteRows = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
      
        return deleteRows;
	}    
    
    /** 지정한 시간이 지난 파일 리스트 삭제**/
    public long deleteTimeout(int hour) {
        long deleteRows = -1;
        openWritableDatabase();
        
        // hour * 3600L counts the span in seconds and uses long arithmetic, so large hour values
        // do not overflow an int. For hour = 24 the cutoff is getNow() - 86400, and every row with
        // an older uploadTime is deleted, whatever its status.
        long timeout = TimeUtils.getNow() - (hour * 3600L);
        String whereClause = String.format("%s < ?", UPLOAD_TIME);
        String[] whereArgs = new String[1];
        whereArgs[0] = String.valueOf(timeout);
        
        try {
        	deleteRows = mDb.delete(TABLE_NAME, whereClause, whereArgs);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        closeDatabase();
      
        return deleteRows;
	}    
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder create = new StringBuilder();
		// Declaring _id as INTEGER PRIMARY KEY makes it the SQLite row id. SQLite assigns it when
		// it is left out, and insert returns it.
		create.append("CREATE TABLE ").append(TABLE_NAME).append("(").append(ID)
				.append(" ").append("INTEGER PRIMARY KEY").append(",")
				.append(PEER_ID).append(" ").append("TEXT").append(",")
				.append(ROOM_ID).append(" ").append("TEXT").append(",")
				.append(CHATTER_ID).append(" ").append("TEXT").append(",")
				.append(FILE_NAME).append(" ").append("TEXT").append(",")
				.append(FILE_PATH).append(" ").append("TEXT").append(",")
				.append(FILE_TYPE).append(" ").append("TEXT").append(",")
				.append(FILE_SIZE).append(" ").append("INTEGER").append(",")
				.append(FILE_THUMNAIL).append(" ").append("TEXT").append(",")
				.append(STATUS).append(" ").append("INTEGER").append(",")
				.append(DOWNLOAD_PEER_ID).append(" ").append("TEXT").append(",")
				.append(UPLOAD_TIME).append(" ").append("INTEGER").append(",")
				.append(DOWNLOAD_SIZE).append(" ").append("INTEGER").append(",")
				.append(INVALIDATE).append(" ").append("INTEGER").append(")");

		Debug.d(TAG, "onCreate query = " + create.toString());
		db.execSQL(create.toString());
	}	
	@Override
	public void onUpgrade(SQLiteDatabase db, int olderVersion,
			int newVersion) {
	}	
	
	@Override
	public void onDeleteAll(){
		openWritableDatabase();
        // Dropping the table removes every row. onCreate must then run on the same open mDb before
        // closeDatabase, or later queries will find no table.
        String query = "DROP TABLE IF EXISTS  " + TABLE_NAME;
        mDb.execSQL(query);
        this.onCreate(mDb);
		closeDatabase();
	}
}
