/*
 * Scans the device contacts provider and mirrors each contact that has an email or mobile number
 * into the local contact table, tagging rows with command codes (1 insert, 3 modify, values of 11
 * and above restored by subtracting 10) for later upload. extractLocalContact starts
 * ExtractLocalContactTask, which walks the getCursor results and calls processLocalContact per
 * row. processLocalContact gathers the name, emails and numbers through three sub-queries, then
 * compares the result with the stored row via checkLocalChange. Progress and completion reach the
 * OnContactListener, and the task object and mIsExtractComplete are the state shared between the
 * helper and its task. makeUploadJson separately turns a stored model into an upload payload,
 * normalising phone numbers through putPhoneNumber.
 */
package com.calnotro.mobile.common.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.calnotro.mobile.common.manager.UserManager;
import com.calnotro.mobile.common.message.args.LocalNameResult;
import com.calnotro.mobile.common.task.BaseBackgroundTask;
import com.calnotro.mobile.common.utils.DeviceUtils;
import com.calnotro.mobile.common.utils.StringUtils;
import com.calnotro.mobile.db.DatabaseManager;
import com.calnotro.mobile.db.dao.ContactDAO;
import com.calnotro.mobile.db.dao.FriendDAO;
import com.calnotro.mobile.db.model.ContactModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactHelper {
    private final String TAG = getClass().getSimpleName();

    /**
     * Created lazily by getInstance, so the Context given on the first call is the one kept for
     * every later call.
     */
    private static ContactHelper sInstance;

	/**
	 * The currently running scan; extractLocalContact replaces it, and it is cleared only after a
	 * scan finishes without cancellation.
	 */
	private ExtractLocalContactTask mExtractLocalContactTask;
	
	private Context mContext;
	
	private OnContactListener mContactListener;
	
	/**
	 * count is the number of contacts inserted or updated since the previous callback, not a
	 * running total; isComplete is true only on the final call.
	 */
	public interface OnContactListener {
		public void onLocalExtract(int count, boolean isComplete);
	}
	
	/**
	 * False from the start of each extraction until a scan finishes with a result other than -1.
	 */
	private boolean mIsExtractComplete;
	
	public ContactHelper(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; context arguments
	 * after the first are ignored.
	 */
	public static synchronized ContactHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ContactHelper(context);
		}
		
		return sInstance;
	}
	
	public void setContactListener(OnContactListener listener) {
		mContactListener = listener;
	}
	
	/**
	 * Cancels any earlier scan first, so the old task stops at its next row check and returns -1,
	 * leaving this one as the only active scan; always returns true.
	 */
	public boolean extractLocalContact() {
		if (mExtractLocalContactTask != null) {
			mExtractLocalContactTask.cancel(true);
		}

		// Reset before the new task starts so isExtractComplete reports false for the whole new
		// scan.
		mIsExtractComplete = false;
		
		mExtractLocalContactTask = new ExtractLocalContactTask();
		mExtractLocalContactTask.start();
		
		return true;
	}
	
	public boolean isExtractComplete() {
		return mIsExtractComplete;
	}
	
	public class ExtractLocalContactTask extends BaseBackgroundTask<Void, Integer, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			ContactDAO contactDAO = DatabaseManager.getInstance().getContactDAO();
			FriendDAO friendDAO = DatabaseManager.getInstance().getFriendDAO();
			
			// phone number and email check
			Cursor contacts = getCursor();
			// Counts contacts that processLocalContact actually wrote, and is reset after each
			// progress report.
			int count = 0;
			
			// A null cursor skips the loop, so the task completes normally with a count of 0.
			while (contacts != null && contacts.moveToNext()) {
				// Cancellation is checked once per contact; -1 tells onPostExecute to leave the
				// completion state untouched.
				if (isCancelled() == true) {
					contacts.close();
					return -1;
				}
				
				if (processLocalContact(contacts, contactDAO, friendDAO) == true) {
					count++;
					// Reports in batches of 100, for example 250 written contacts give progress
					// 100, progress 100, then a final result of 50.
					if ((count % 100) == 0) {
						publishProgress(count);
						count = 0;
					}
				}
				
				// Yields after each contact to give other threads a chance to run during long
				// scans.
				Thread.yield();
			}
						
			if (contacts != null) {
				contacts.close();
			}

			return count;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			
			if (mContactListener != null) {
				final int count = progress[0];
				mContactListener.onLocalExtract(count, false);
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {			
			// On -1 nothing is changed, because extractLocalContact has already installed a newer
			// task whose reference and flag must not be overwritten.
			if (result != -1) {				
				mIsExtractComplete = true;
				
				if (mContactListener != null) {
					mContactListener.onLocalExtract(result, true);
				}
				
				// Cleared so the next extractLocalContact has nothing to cancel.
				mExtractLocalContactTask = null;
			}
		}
    }
    
    /**
     * Queries every contact's id, display name and has-phone flag, ordered by the localized
     * display name; because selection is null, the empty selectionArgs array has no effect.
     */
    private Cursor getCursor() {
    	String[] projection = new String[] {
    			ContactsContract.Contacts._ID,
    			ContactsContract.Contacts.DISPLAY_NAME,
    			ContactsContract.Contacts.HAS_PHONE_NUMBER
    	};
    	
    	String selection = null;
    	String[] selectionArgs = new String[] {
    	};
    	
    	String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
    	
    	Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    	
    	return cursor;
    }
    
    /**
     * Returns true only when the contact was inserted or updated, which is what the task counts;
     * contacts with nothing to store or no change return false.
     */
    private boolean processLocalContact(Cursor contacts, ContactDAO contactDAO, FriendDAO friendDAO) {    	
    	final long cindex = contacts.getLong(contacts.getColumnIndex(ContactsContract.Contacts._ID));
    	
    	
    	String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
    	LocalNameResult localName = null;
    	// Any failure while reading the structured name is swallowed, and the display name from
    	// the contacts cursor is used instead.
    	try {
        	localName = getLocalName(contacts, cindex);
    	} catch(Exception e) {
    	}

    	// Both parts must be non-null; otherwise the display name is kept.
    	if (localName != null && localName.given != null && localName.family != null) {
    		name = getGlobalName(localName.given, localName.family);
    	}
    	
    	List<String> emailList = new ArrayList<String>();
    	// A failing query leaves the empty list, treated the same as a contact without emails.
    	try {
    		emailList = getLocalEmailList(contacts, cindex);
    	} catch (Exception e) {    		
    	}
    	
    	List<String> numberList = new ArrayList<String>();
    	try {
        	numberList = getLocalNumberList(contacts, cindex);
    	} catch (Exception e) {    		
    	}
    	
    	// Contacts with neither an email nor a mobile number are never stored.
    	if (emailList.size() > 0 || numberList.size() > 0) {
     		ContactModel newContact = new ContactModel();
     		newContact.cindex = String.valueOf(cindex);
     		newContact.name = name;
     		if (emailList.size() > 0) {
     			newContact.email = emailList.get(0);
     		}
     		// The remaining addresses go into extra_email through StringUtils.join with a start
     		// argument of 1; the number list is packed the same way below.
     		newContact.extra_email = StringUtils.join(emailList, 1);
     		if (numberList.size() > 0) {
     			newContact.phone = numberList.get(0);
     		}
     		newContact.extra_phone = StringUtils.join(numberList, 1);
     		newContact.copy = 0;
     		
     		// Stored rows are looked up by the contacts provider id.
     		ContactModel oldContact = contactDAO.get(cindex);
     		if (oldContact == null) {
	    		// 1 - insert
	    		newContact.command = 1;
	    		contactDAO.insert(newContact);
	    		return true;
     		}

     		
     		// Carries over the server index, row id and copy value so the update rewrites the same
     		// row.
     		newContact.sindex = oldContact.sindex;
     		newContact._id = oldContact._id;
     		newContact.copy = oldContact.copy;

     		boolean isChanged = checkLocalChange(newContact, oldContact);
     		// A stored command of 3 forces a rewrite with fresh data even when nothing compared as
     		// changed.
     		if (oldContact.command == 3) {
     			isChanged = true;
     		}
     		
     		if (isChanged == true) {
     			// 3 - modify, unless the row is still a pending insert (1)
     			newContact.command = (oldContact.command == 1) ? 1 : 3;
     			contactDAO.update(newContact);

     			return true;
     		} else if (oldContact.command >= 11) {
     			// restore original command number
     			newContact.command = oldContact.command - 10;
     			contactDAO.update(newContact);
     			
     			return true;
     		}
     	}
    	
    	return false;
    }
    
    /**
     * Reads the given, family and display name from the contact's structured-name data rows,
     * taking only the first row; returns null when there is none.
     */
    private LocalNameResult getLocalName(Cursor contacts, long cindex) {
    	LocalNameResult ret = null;
    	
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
			};

        String where = ContactsContract.Data.CONTACT_ID + " = " + cindex
        		+ " AND " + ContactsContract.Data.MIMETYPE + " = '"
        		+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";

        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, null, null);

        // Only the first structured name row of the contact is read.
        if (cursor.moveToNext()) {
        	cursor.getColumnCount();
        	
        	int givenIdx = cursor.getColumnIndex(projection[0]);
        	int familyIdx = cursor.getColumnIndex(projection[1]);
        	int displayIdx = cursor.getColumnIndex(projection[2]);
        	
        	String given = cursor.getString(givenIdx);
        	String family = cursor.getString(familyIdx);
        	String display = cursor.getString(displayIdx);
        	
        	ret = new LocalNameResult(given, family, display);
        }
        
        cursor.close();
        
        return ret;
    }
    
    /**
     * Collects the contact's email addresses in provider order, skipping empty ones, the user's
     * own addresses and case-insensitive duplicates, keeping the first spelling seen.
     */
    private List<String> getLocalEmailList(Cursor contacts, long cindex) {
    	List<String> emailList = new ArrayList<String>();
    	
        Cursor cursor = mContext.getContentResolver().query(
        		ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
        		null, 
        		ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + cindex, 
        		null, 
        		null);

        while (cursor.moveToNext()) { 
        	int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
        	String email = cursor.getString(emailIdx);

        	if (TextUtils.isEmpty(email) == false && isMyEmail(email) == false)  {
        		boolean isExist = false;
        		for (String savedEmail : emailList) {
        			if (email.equalsIgnoreCase(savedEmail) == true) {
        				isExist  = true;
        				break;
        			}
        		}
        		
        		if (isExist == false) {
        			emailList.add(email);
        		}
        	}
        }

        cursor.close();
        
        return emailList;
    }
    
    /**
     * Null or empty input returns true, so callers treat it as the user's own and drop it;
     * otherwise compares case-insensitively against the user's email list.
     */
    private boolean isMyEmail(String email) {
    	if (TextUtils.isEmpty(email) == false) {
    		List<String> myEmailList = UserManager.getInstance().getEmailList();
    		for (String myEmail : myEmailList) {
    			if (email.equalsIgnoreCase(myEmail) == true) {
    				return true;
    			}
    		}
    		return false;
    	}
    	
    	return true;
    }
        
    /**
     * Returns only mobile-type numbers, and only queries when HAS_PHONE_NUMBER reads as the string
     * "1".
     */
    private List<String> getLocalNumberList(Cursor contacts, long cindex) {
    	List<String> numberList = new ArrayList<String>();
    	
    	int hasNumberIdx = contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
    	String hasNumber = contacts.getString(hasNumberIdx);
    	
    	if (hasNumber != null && hasNumber.equals("1")) {
    		Cursor cursor = mContext.getContentResolver().query(
	        		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
	        		null, 
	        		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + cindex, 
	        		null, 
	        		null);

	        int phoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	        int phoneType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
	        
	        while (cursor.moveToNext()) { 
	        	String number = cursor.getString(phoneNumber);
	        	int pType = cursor.getInt(phoneType);
	                
	        	if (TextUtils.isEmpty(number) == false && pType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
	        		boolean isExist = false;
	        		for (String savedNumber : numberList) {
	        			// Duplicates are matched as whole strings, so differently formatted forms
	        			// of one number, such as "010-1234" and "0101234", are both kept.
	        			if (number.equalsIgnoreCase(savedNumber) == true) {
	        				isExist  = true;
	        				break;
	        			}
	        		}
	        		
	        		if (isExist == false) {
	        			numberList.add(number);
	        		}
	        	}
	        }

	        cursor.close();
    	}
        
        return numberList;
    }
    
    /**
     * Returns true on the first difference found, checking name case-insensitively, then email,
     * then phone; a field is skipped when either side is null, so gaining or losing an address
     * alone is not a change.
     */
    private boolean checkLocalChange(ContactModel newContact, ContactModel oldContact) {    	
     	if (newContact.name != null && oldContact.name != null) {
			if (newContact.name.equalsIgnoreCase(oldContact.name) == false) {
				return true;
			}
		}
     	
    	// check email
    	if (newContact.email != null && oldContact.email != null) {
    		List<String> newEmailList = StringUtils.split(newContact.email);
    		List<String> oldEmailList = StringUtils.split(oldContact.email);
    		
    		boolean found = false;
    		
    		// unchanged if any element is shared
    		if (newEmailList.isEmpty() == false) {
	    		for (String newEmail : newEmailList) {
	    			if (oldEmailList.contains(newEmail) == true) {
	    				found = true;
	    				break;
	    			}
	    		}
    		} else {
    			found = true;
    		}
    		
    		if (found == false) {
    			return true;
    		}
    	}
    	
    	// check phone number
    	if (newContact.phone != null && oldContact.phone != null) {
    		List<String> newNumberList = StringUtils.split(newContact.phone);
    		List<String> oldNumberList = StringUtils.split(oldContact.phone);
    		
    		boolean found = false;
    		
    		// unchanged if any element is shared
    		if (newNumberList.isEmpty() == false) {
	    		for (String newNumber : newNumberList) {
	    			if (oldNumberList.contains(newNumber) == true) {
	    				found = true;
	    				break;
	    			}
	    		}
    		} else {
    			found = true;
    		}
    		
    		if (found == false) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Stores an empty string for a missing number, otherwise the number converted by
     * DeviceUtils.getGlobalPhoneNumber with the user's country code; int_pn is always 1, and JSON
     * errors are only printed.
     */
    private void putPhoneNumber(JSONObject json, String pn) {
    	if (TextUtils.isEmpty(pn) == true) {
    		pn = "";
    	} else {
    		final String countryCode = UserManager.getInstance().getCountryCode();
    		pn = DeviceUtils.getGlobalPhoneNumber(mContext, pn, countryCode);
    	}
    	
		try {
			json.put("pn", pn);
			json.put("int_pn", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Builds the upload object with the main phone and email, arrays of extra phones (each with pn
	 * and int_pn) and extra emails, the command and cindex; sindex is added only for "modify".
	 * Under org.json, a null name or email removes that key, and a JSON error returns the object
	 * filled so far.
	 */
	public JSONObject makeUploadJson(ContactModel model, String command) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("name", model.name);

			putPhoneNumber(json, model.phone);
			
			List<String> extraPhoneList = StringUtils.split(model.extra_phone);
			JSONArray exPhones = new JSONArray();
			for (int i = 0; i < extraPhoneList.size(); i++) {
				final String extraPhone = extraPhoneList.get(i);
				
				JSONObject item = new JSONObject();
				
				putPhoneNumber(item, extraPhone);
				
				exPhones.put(item);
			}
			json.put("extra_pns", exPhones);
			
			json.put("email", model.email);
			
			List<String> extraEmailList = StringUtils.split(model.extra_email);
			JSONArray exEmails = new JSONArray();
			for (int i = 0; i < extraEmailList.size(); i++) {
				final String extraEmail = extraEmailList.get(i);
				
				JSONObject item = new JSONObject();
				
				item.put("email", extraEmail);

				exEmails.put(item);
			}
			json.put("extra_emails", exEmails);
			
			json.put("cmd", command);
			json.put("cindex", String.valueOf(model.cindex));
			
			if ("modify".equals(command)) {
				json.put("sindex", model.sindex);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

	/**
	 * For ko, zh-Hans and ja the family name comes first with no space, for example family "Kim"
	 * and given "Minji" give "KimMinji"; otherwise both parts are joined as "given family", or the
	 * single non-empty part is used, or the result is "".
	 */
	public String getGlobalName(String givenName, String familyName) {
    	String name = "";
    	
    	UserManager user = UserManager.getInstance();
    	String language = user.getLanguageCode();

        if ("ko".equalsIgnoreCase(language) || "zh-Hans".equalsIgnoreCase(language) || "ja".equalsIgnoreCase(language)) {
            name = String.format("%s%s", familyName, givenName);
        } else {
            if (TextUtils.isEmpty(givenName) == false &&
            		TextUtils.isEmpty(familyName) == false) {
                name = String.format("%s %s", givenName, familyName);
            } else {
            	if (TextUtils.isEmpty(givenName) == false) {
            		name = givenName;
            	} else if (TextUtils.isEmpty(familyName) == false) {
            		name = familyName;
            	}
            }
        }

        return name;
    }
}
