/*
 * Singleton that owns the database helper and one DAO object per table class. init builds the
 * helper, then creates each DAO by reflection and stores it in a map keyed by its class. The typed
 * getters and the create, upgrade and delete-all loops all read from that map. init must run
 * before any getter or SQLite callback, because the map is null until then, and the loops visit
 * DAOs in mDaoList order.
 */
package com.calnotro.mobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calnotro.mobile.db.dao.AdviceInfoDAO;
import com.calnotro.mobile.db.dao.BaseDAO;
import com.calnotro.mobile.db.dao.ChatDAO;
import com.calnotro.mobile.db.dao.ContactDAO;
import com.calnotro.mobile.db.dao.DiscoverDAO;
import com.calnotro.mobile.db.dao.FileDAO;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.dao.PictureDAO;
import com.calnotro.mobile.db.dao.RoomDAO;
import com.calnotro.mobile.db.dao.SystemDAO;
import com.calnotro.mobile.db.dao.VoteFriendDAO;
import com.calnotro.mobile.db.dao.VoteRankDAO;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

public class DatabaseManager {

    private static final String DATABASE_NAME = "DATABASE";
    private static final int DATABASE_VERSION = 36;

    private static DatabaseManager sInstance = null;

    private DatabaseHelper mDbHelper;
    private Map<Class<?>, BaseDAO> mDaoMap;
    /**
     * A DAO class must appear here to have its table created, upgraded and cleared. It also needs
     * a public constructor taking a DatabaseHelper, or newInstance cannot build it.
     */
    private final Class<?>[] mDaoList = {
            ContactDAO.class,
            RoomDAO.class,
            FriendDAO.class,
            ChatDAO.class,
            PictureDAO.class,
            FileDAO.class,
            VoteRankDAO.class,
            AdviceInfoDAO.class,
            DiscoverDAO.class,
            VoteFriendDAO.class,
            SystemDAO.class
    };

    public Context mContext;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        // The helper must exist before the loop, because newInstance passes mDbHelper to each DAO
        // constructor.
        mDbHelper = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION);
        mDaoMap   = new Hashtable<Class<?>, BaseDAO>();
        for (Class<?> cls : mDaoList) {
            // Hashtable rejects null values, so if a DAO constructor fails (newInstance returns
            // null), init throws NullPointerException.
            mDaoMap.put(cls, newInstance(cls));
        }
    }

    /**
     * 返回联系人
     */
    public ContactDAO getContactDAO() {
        return (ContactDAO) getInstance(ContactDAO.class);
    }

    /**
     * 返回精灵
     */
    public FriendDAO getFriendDAO() {
        return (FriendDAO) getInstance(FriendDAO.class);
    }

    /**
     * 返回群
     */
    public RoomDAO getRoomDAO() {
        return (RoomDAO) getInstance(RoomDAO.class);
    }

    /**
     * 返回聊天
     */
    public ChatDAO getChatDAO() {
        return (ChatDAO) getInstance(ChatDAO.class);
    }

    /**
     * 图片
     */
    public PictureDAO getPictureDAO() {
        return (PictureDAO) getInstance(PictureDAO.class);
    }

    /**
     * file
     */
    public FileDAO getFileDAO() {
        return (FileDAO) getInstance(FileDAO.class);
    }

    /**
     * 意见反馈
     */
    public AdviceInfoDAO getAdviceInfoDAO() {
        return (AdviceInfoDAO) getInstance(AdviceInfoDAO.class);
    }

    /**
     * 投票排行榜
     */
    public VoteRankDAO getVoteRankDAO() {
        return (VoteRankDAO) getInstance(VoteRankDAO.class);
    }

    /**
     * 投票精灵
     */
    public VoteFriendDAO getVoteFriendDAO() {
        return (VoteFriendDAO) getInstance(VoteFriendDAO.class);
    }

    /**
     * 发现
     */
    public DiscoverDAO getDiscoverDAO() {
        return (DiscoverDAO) getInstance(DiscoverDAO.class);
    }

    /**
     * 系统消息
     */
    public SystemDAO getSystemDAO() {
        return (SystemDAO) getInstance(SystemDAO.class);
    }

    /**
     * 删除所有的DATA
     */
    public void deleteAll() {
        for (Class<?> cls : mDaoList) {
            // DAOs that do not override onDeleteAll keep their data, because BaseDAO's version
            // does nothing.
            getInstance(cls).onDeleteAll();
        }
    }

    /**
     * 创建DATA
     */
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> cls : mDaoList) {
            // Runs when DatabaseHelper.onCreate is called for a new database file; each DAO
            // creates its own table on the given db.
            getInstance(cls).onCreate(db);
        }
    }

    /**
     * 更新DATABSE
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Class<?> cls : mDaoList) {
            // Each DAO decides from oldVersion which migrations it still needs.
            getInstance(cls).onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Returns null for a class not listed in mDaoList; this is separate from the static
     * getInstance() above.
     */
    private BaseDAO getInstance(Class<?> cls) {
        return mDaoMap.get(cls);
    }

    private BaseDAO newInstance(Class<?> cls) {
        Object dao = null;
        try {
            Class<?>[] param = {DatabaseHelper.class};
            // Finds only a public constructor with exactly one DatabaseHelper parameter; any
            // reflection error is printed and yields null.
            Constructor<?> constructor = cls.getConstructor(param);
            Object[] p = {mDbHelper};
            dao = constructor.newInstance(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (BaseDAO) dao;
    }

}
