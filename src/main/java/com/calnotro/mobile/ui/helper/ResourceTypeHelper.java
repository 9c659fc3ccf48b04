/*
 * Maps type keys to display labels, colors and drawable ids using string arrays from app
 * resources. The helper is a lazily created singleton, and init must run with a context before any
 * lookup because it loads the parallel key and value lists. Each lookup finds the key's position
 * in a key list and reads the same position in the matching value list. Category lookups first try
 * mCategoryList, which only getCategoryList(true) fills; that method builds categories from JSON
 * read through SystemDAO, or from profile-filtered defaults, sorted by order. A word filter and
 * screen names are also read from resources.
 */
package com.calnotro.mobile.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;

import com.calnotro.mobile.R;
import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.utils.PreferencesStaticUtil;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.SystemDAO;
import com.calnotro.mobile.db.model.SystemInfoModel;
import com.calnotro.mobile.ui.data.AdviceProfileItemData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper related with type resource.
 */
public class ResourceTypeHelper {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Created by the synchronized getInstance on first call; its fields stay unset until init
	 * runs.
	 */
	private static ResourceTypeHelper sInstance;

	private UserManager mUser;
	private DatabaseManager mDB;
	private Context mContext;

	// Resource contents.
	private Resources mResource;
	private String mPackageName;
	/**
	 * The key lists are parallel to their value arrays: the entry at position i of
	 * mCategoryKeyList belongs with position i of the category type, color and icon lists.
	 */
	private List<String> mChatKeyList;
	private List<String> mRelationKeyList;
	private List<String> mCategoryKeyList;
	private List<String> mCategoryTypeList;
	private List<String> mCategoryColorList;
	private List<String> mCategoryIconList;
	/**
	 * Sex keys come first and job keys after them, in the same order as mProfileTypeList, so one
	 * index works across both lists.
	 */
	private List<String> mProfileKeyList;
	private List<String> mProfileTypeList;
	/**
	 * Cache of the full category list, including in_menu entries. It stays null until
	 * getCategoryList(true) runs.
	 */
	private List<AdviceProfileItemData> mCategoryList;

	private ResourceTypeHelper() { }
	public synchronized static ResourceTypeHelper getInstance() {
		if( sInstance == null ) {
			sInstance = new ResourceTypeHelper();
		}
		return sInstance;
	}

	public void init(Context ctx) {
		// A null context keeps the earlier stored one, so later calls may pass null. Each call
		// reloads every resource list.
		if (ctx != null) {
			mContext = ctx;
		}

		mUser = UserManager.getInstance();
		mDB = DatabaseManager.getInstance();

		this.loadResource();
	}

	private void loadResource() {
		// Load resource ids.
		mResource = mContext.getResources();
		mPackageName = mContext.getPackageName();
		mChatKeyList = new ArrayList<String>(Arrays.asList(mResource.getStringArray(R.array.ChatTypeKey)));
		mRelationKeyList = new ArrayList<String>(Arrays.asList(mResource.getStringArray(R.array.RelationTypeKey)));

		mCategoryKeyList = new ArrayList<String>(Arrays.asList(mResource.getStringArray(R.array.CategoryTypeKey)));
		mCategoryTypeList = new ArrayList<String>(Arrays.asList(mResource.getStringArray(R.array.CategoryType)));
		mCategoryColorList = new ArrayList<String>(Arrays.asList(mResource.getStringArray(R.array.CategoryTypeColor)));
		mCategoryIconList = new ArrayList<String>(Arrays.asList(mResource.getStringArray(R.array.CategoryTypeIcon)));

		// The two addAll calls here must keep the same order as those for mProfileTypeList, or the
		// labels would pair with the wrong keys.
		mProfileKeyList = new ArrayList<String>();
		mProfileKeyList.addAll(Arrays.asList(mResource.getStringArray(R.array.ProfileSexTypeKey)));
		mProfileKeyList.addAll(Arrays.asList(mResource.getStringArray(R.array.ProfileJobTypeKey)));

		mProfileTypeList = new ArrayList<String>();
		mProfileTypeList.addAll(Arrays.asList(mResource.getStringArray(R.array.ProfileSexType)));
		mProfileTypeList.addAll(Arrays.asList(mResource.getStringArray(R.array.ProfileJobType)));
	}

	// Query chat type.
	public String getChatType(String key) {
		String type = null;
		int index = mChatKeyList.indexOf(key);
		// An unknown or null key falls back to index 0, so the first ChatTypeList entry is
		// returned. The array is read from resources again on every call.
		if (index == -1) {
			index = 0;
		}
		type = mResource.getStringArray(R.array.ChatTypeList)[index];
		return type;
	}

	// Query chat type for popup.
	public String getChatTypePopup(String key) {
		String type = null;
		int index = mChatKeyList.indexOf(key);
		if (index == -1) {
			index = 0;
		}
		type = mResource.getStringArray(R.array.ChatTypePopup)[index];
		return type;
	}

	// Query relation type.
	public String getRelationType(String key) {
		String type = null;
		int index = mRelationKeyList.indexOf(key);
		if (index == -1) {
			index = 0;
		}
		type = mResource.getStringArray(R.array.RelationType)[index];
		return type;
	}

	/**
	 * Unlike getRelationType, this returns -1 for an unknown key and does no fallback.
	 */
	public int getRelationTypeIndex(String relationId) {
		return mRelationKeyList.indexOf(relationId);
	}

	// Query profile type.
	public String getProfileType(String key) {
		String type = null;
		int index = mProfileKeyList.indexOf(key);
		// An unknown profile key gives an empty string rather than the first entry.
		if (index == -1) {
			type = "";
		} else {
			type = mProfileTypeList.get(index);
		}
		return type;
	}

	// Query category type.
	public String getCategoryType(String key) {
		String type = null;

		// Cached category list.
		if (mCategoryList != null) {
			// Searches with a probe object built from the key and an empty text, so whether it
			// matches depends on how AdviceProfileItemData defines equality.
			int index = mCategoryList.indexOf(new AdviceProfileItemData(key, ""));
			if (index != -1) {
				AdviceProfileItemData data = mCategoryList.get(index);
				// A cached entry with empty text falls through to the resource arrays below.
				if (data != null && !TextUtils.isEmpty(data.text)) {
					type = data.text;
					return type;
				}
			}
		}

		// In case of no category resource.
		int index = mCategoryKeyList.indexOf(key);
		if (index == -1) {
			type = "";
		} else {
			type = mCategoryTypeList.get(index);
		}

		return type;
	}

	// Query category color.
	public int getCategoryColor(String key) {
		// Cached category list.
		if (mCategoryList != null) {
			int index = mCategoryList.indexOf(new AdviceProfileItemData(key, ""));
			if (index != -1) {
				AdviceProfileItemData data = mCategoryList.get(index);
				if (data != null && !TextUtils.isEmpty(data.color)) {
					String type = data.color;
					// Color.parseColor throws IllegalArgumentException if the stored color string
					// cannot be parsed.
					return Color.parseColor(type);
				}
			}
		}

		// In case of no category resource.
		String type = null;
		int index = mCategoryKeyList.indexOf(key);
		if (index == -1) {
			// An unknown key uses the first color in the resource array.
			index = 0;
		}
		type = mCategoryColorList.get(index);

		return Color.parseColor(type);
	}

	// Query category icon.
	public int getCategoryIcon(String key) {
		// Cached category list.
		if (mCategoryList != null) {
			int index = mCategoryList.indexOf(new AdviceProfileItemData(key, ""));
			if (index != -1) {
				AdviceProfileItemData data = mCategoryList.get(index);
				if (data != null && !TextUtils.isEmpty(data.icon)) {
					String type = data.icon;
					// getIdentifier returns 0 when no drawable has that name.
					return mResource.getIdentifier(type, "drawable", mPackageName);
				}
			}
		}

		// In case of no category resource.
		String type = null;
		int index = mCategoryKeyList.indexOf(key);
		if (index == -1) {
			index = 0;
		}
		type = mCategoryIconList.get(index);

		return mResource.getIdentifier(type, "drawable", mPackageName);
	}

	// Default category list filtered by the advice profile.
	public List<AdviceProfileItemData> getCategoryList(String job, String sex, int age) {
		List<AdviceProfileItemData> item = new ArrayList<AdviceProfileItemData>();
		for (int i = 0; i < mCategoryKeyList.size(); i++) {
			AdviceProfileItemData data = new AdviceProfileItemData(mCategoryKeyList.get(i),
																   mCategoryTypeList.get(i));
			if ("every_day_life".equals(data.code)) {
				item.add(data);
			} else if ("date_n_love".equals(data.code)) {
				item.add(data);
			} else if ("male_only".equals(data.code)) {
				if ("male".equals(sex)) {
					item.add(data);
				}
			} else if ("female_only".equals(data.code)) {
				if ("female".equals(sex)) {
					item.add(data);
				}
			} else if ("beauty".equals(data.code)) {
				if ("female".equals(sex)) {
					item.add(data);
				}
			} else if ("lgbt".equals(data.code)) {
				if ("lgbt".equals(sex)) {
					item.add(data);
				}
			} else if ("middle_school".equals(data.code)) {
				if (age >= 13 && age <= 19) {
					item.add(data);
				}
			} else if ("high_school".equals(data.code)) {
				if (age >= 13 && age <= 19) {
					item.add(data);
				}
			} else if ("university".equals(data.code)) {
				if (age >= 19 && age <= 29) {
					item.add(data);
				}
			} else if ("office_worker".equals(data.code)) {
				if ("salaryman".equals(job)) {
					item.add(data);
				}
			} else if ("self_employed".equals(data.code)) {
				if ("self-employed".equals(job)) {
					item.add(data);
				}
			} else if ("lady_married".equals(data.code)) {
				if ("maam".equals(job)) {
					item.add(data);
				}
			} else if ("bum".equals(data.code)) {
				if ("bum".equals(job)) {
					item.add(data);
				}
			} else if ("marriage".equals(data.code)) {
				if (age >= 23) {
					item.add(data);
				}
			} else if ("health".equals(data.code)) {
				item.add(data);
			} else if ("sex".equals(data.code)) {
				item.add(data);
			} else if ("family_n_friends".equals(data.code)) {
				item.add(data);
			} else if ("money".equals(data.code)) {
				item.add(data);
			}
		}
		return item;
	}

	public boolean hasCategory(boolean isMyPost, final String categoryCode) {
		// Calling with isMyPost true also replaces the mCategoryList cache.
		List<AdviceProfileItemData> itemList = getCategoryList(isMyPost);

		AdviceProfileItemData item = new AdviceProfileItemData(categoryCode, "");

		return itemList.contains(item);
	}

	/**
	 * @param isAll | Display all category including not allowed to select category.
	 */
	public List<AdviceProfileItemData> getCategoryList(boolean isAll) {
		// Anonymous category handling to display in menu.
		boolean ignoreInMenuOnAnonomousCat = false;
		// The window is 2 × 24 × 60 × 60 × 1000 = 172800000 ms, which is 48 hours. A write time of
		// 0 means none is stored, so the flag stays false.
		long lastAnonomousWrittenTime = PreferencesStaticUtil.getPreferences(mContext,
				"anonomous_written_time_key", 0L);
		if (lastAnonomousWrittenTime > 0
				&& (System.currentTimeMillis() - lastAnonomousWrittenTime) < 172800000L) {
			ignoreInMenuOnAnonomousCat = true;
		}

		List<AdviceProfileItemData> itemList = new ArrayList<AdviceProfileItemData>();
		// Chooses the localized name from category_local, and falls back to the en entry when this
		// language is missing.
		String language = mUser.getLanguageCode();
		SystemDAO dao = mDB.getSystemDAO();

		SystemInfoModel model = dao.getCategoryList();
		if (model != null && !TextUtils.isEmpty(model.textField)) {
			String category = model.textField;
			try {
				JSONArray categorys = new JSONArray(category);
				for (int i = 0; i < categorys.length(); i++) {
					JSONObject json = categorys.getJSONObject(i);
					// A missing key or a type mismatch throws JSONException. The catch below then
					// ends the loop, keeping the items already added.
					JSONObject local = json.getJSONObject("category_local");
					AdviceProfileItemData data = new AdviceProfileItemData();
					data.code = json.getString("category");
					if (local.has(language)) {
						data.text = local.getString(language);
					} else {
						data.text = local.getString("en");
					}
					data.hidden = false;
					data.order = json.getInt("order");
					data.icon = json.getString("icon");
					data.color = json.getString("color");
					data.status = json.getString("status");

					// During the 48-hour window the anonymity category is changed to feed status,
					// so the isAll filter below keeps it.
					if ("anonymity".equals(data.code) &&
							"in_menu".equals(data.status) && ignoreInMenuOnAnonomousCat) {
						data.status = "feed";
					}

					// In_menu categories are left out unless isAll is true.
					if ("in_menu".equals(data.status) && !isAll) {
						continue;
					}
					itemList.add(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// In case of no category data then load default menu.
		if (itemList.size() == 0) {
			String job = mUser.getAdviceProfileJob();
			String sex = mUser.getAdviceProfileSex();
			int age = mUser.getAdviceProfileAgeNumber();
			itemList = getCategoryList(job, sex, age);
		}

		// Sorts in ascending order of the order field. Orders 3, 1, 2 become 1, 2, 3.
		// Collections.sort is stable, so equal orders keep their earlier relative order.
		Collections.sort(itemList, new Comparator<AdviceProfileItemData>() {
			@Override
			public int compare(AdviceProfileItemData lhs, AdviceProfileItemData rhs) {
				return lhs.order < rhs.order ? -1 : (lhs.order > rhs.order ? 1 : 0);
			}
		});

		if (isAll) {
			// Only the full list is cached, so the color, icon and type lookups can also resolve
			// in_menu categories.
			mCategoryList = itemList;
		}

		return itemList;
	}

	/**
	 * BLOCK WORD
	 */
	public String getBlockWord(String contents) {
		if (mWordFilterList == null) {
			// Loaded the first time it is needed and kept for the life of the instance.
			mWordFilterList = readRawFilterFile(mContext, R.raw.wordfilter);
		}

		if (contents != null) {
			for (String word : mWordFilterList) {
				// Uses a plain substring test and returns the first filter word found in the
				// content, in file order. Null content or no match returns null.
				if (contents.indexOf(word) != -1) {
					return word;
				}
			}
		}

		return null;
	}

	private List<String> mWordFilterList;

	/**
	 * Reads the raw resource line by line and skips empty lines. On an IOException it returns the
	 * lines read so far. The reader is closed in the finally block either way.
	 */
	public static List<String> readRawFilterFile(Context ctx, int resId) {
		List<String> result = new ArrayList<String>();

		InputStream inputStream = ctx.getResources().openRawResource(resId);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;

		try {
			while ((line = buffreader.readLine()) != null) {
				if (! TextUtils.isEmpty(line)) {
					result.add(line);
				}
			}
		} catch (IOException e) {
			return result;
		} finally {
			try {
				buffreader.close();
			} catch (IOException e) {
				// Nothing more to do if closing fails.
			}
		}
		return result;
	}

	public String getScreenName(Class<?> clazz) {
		String className = clazz.getName();
		// Looks up a string resource named by the fully qualified class name. If no such resource
		// exists, getIdentifier returns 0 and getString throws Resources.NotFoundException.
		int screenId = mResource.getIdentifier(className, "string", mPackageName);
		return mResource.getString(screenId);
	}
}
