/*
 * Stores configuration items as rows of a Config table, keyed by a lowercased category and a name,
 * each row holding a text value and a type code (1 long, 2 float, 3 string, 4 FvData XML). Other
 * components reach it through messages: onLoad subscribes to the read and write services, and
 * trigger turns each request list into calls to getConfigItem or saveListOfConfigItems, then
 * replies with a list that echoes the request's Ctx string. All typed setters funnel into the
 * five-argument setConfigItem, which inserts or updates the row and publishes New_IND or
 * Changed_IND; removeConfigItem publishes Removed_IND. Database errors are caught and returned as
 * ConfigErrorCodes, and mDbHelper, the only shared state, is closed in onShutdown.
 */
package com.torlerel.android.comp.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.io.StringReader;

/**
 * Config component backed by a local database.
 * Request: RT/SrvConfReadParams/ConfigDB/Read_REQ
 * Response: RT/SrvConfReadParams/ConfigDB/RESP
 *
 * Request: RT/SrvConfWriteParams/ConfigDB/Write_REQ
 * Response: RT/SrvConfWriteParams/ConfigDB/Write_IND
 *
 */
public class CompConfig extends Component implements IConfig {
	private static final String TAG = "Config";
	
	/**
	 * Supplies the readable and writable database handles for every query in this class; it is
	 * closed in onShutdown.
	 */
	private final DatabaseHelper mDbHelper;

	public CompConfig(String compId, Context context) {
		super(compId);

		mDbHelper = new DatabaseHelper(context);
	}

	@Override
	public void onLoad() {
		super.onLoad();

		// Register for Read Requests from other components
		Messaging.addSubscriber(1,
				new AppEventSubscriber("SrvConfReadParams", mCompId, 0L));
		
		// Register for Write Requests from other components
		Messaging.addSubscriber(1,
						new AppEventSubscriber("SrvConfWriteParams", mCompId, 0L));
	}

	@Override
	public void onShutdown() {
		mDbHelper.close();
	}

	@Override
	public void onTimer(int timerId) {
	}

	/**
	 * Handles only Read_REQ and Write_REQ on element ConfigDB; any other element or event on the
	 * two services falls through without sending a reply.
	 */
	@Override
	public void trigger(ETFMessage msg) {
		// The payload is cast to AppEvent and its data to FvDataList without checks, so any other
		// payload type throws ClassCastException here.
		AppEvent ae = (AppEvent) msg.getPayload();
		
		if(ae.mService.equals("SrvConfReadParams")) {
			if (ae.mElement.equals("ConfigDB")
					&& ae.mEvent.equals("Read_REQ")) {
				FvDataList dlReq = (FvDataList) ae.mData;

				FvDataString dsCtx = dlReq.getItem("Ctx", FvDataString.class);

				FvDataList dlParams = null;
				
				// The first nested list in the request is taken as the parameter list: its feature
				// is the category, and each child's value is a config name to look up. Example:
				// Data{Ctx="7", CPARAMS{"p_ServerName","p_Missing"}} yields Data{Ctx="7",
				// DYNCFG{CPARAMS{p_ServerName item}}}.
				for (IFvData item:dlReq) {
					if (item instanceof FvDataList) {
						dlParams = (FvDataList)item;
						break;
					}
				}
				
				FvDataList dlRes = new FvDataList("Data");
				String ctx = (dsCtx != null) ? dsCtx.getValue() : "";
				// A missing Ctx item, or one with a null value, becomes an empty string, so every
				// reply carries a Ctx entry.
				if (ctx == null) ctx = "";
				dlRes.insertItem(new FvDataString("Ctx", ctx));
				FvDataList dlCfg = new FvDataList("DYNCFG");
				dlRes.insertItem(dlCfg);
				
				// Without a nested parameter list, the reply still contains an empty DYNCFG list.
				if (dlParams != null) {
					String category = dlParams.getFeature();
					FvDataList dlCat = new FvDataList(category);
					dlCfg.insertItem(dlCat);
					
					for (IFvData p:dlParams) {
						if (p.getValue() != null) {
							ConfigResult rc = getConfigItem(category, p.getValue());
							// Items that are not found, fail to parse or have duplicate rows are
							// left out of the reply without any error entry.
							if (rc.mResultCode == ConfigErrorCodes.OK
									&& rc.mFvConfigItem != null) {
								dlCat.insertItem(rc.mFvConfigItem);
							}
						}
					}
				}
				
				sendReplyMessage(msg, ae.mService, ae.mElement,
						"RESP", dlRes);
				
			}
		} 
		
		else if (ae.mService.equals("SrvConfWriteParams")) {
			if (ae.mElement.equals("ConfigDB")
					&& ae.mEvent.equals("Write_REQ")) {
				FvDataList dlReq = (FvDataList) ae.mData;

				FvDataString dsCtx = dlReq.getItem("Ctx", FvDataString.class);
				
				FvDataList dlCfg = dlReq.getItem("DYNCFG", FvDataList.class);

				FvDataList dlParams = null;
				if (dlCfg != null) {
					// Only the first child of DYNCFG is used as the category list; any further
					// children are ignored.
					IFvData item = dlCfg.getItemAt(0);
					if (item instanceof FvDataList) {
						dlParams = (FvDataList)item;
					}
				}
				
				FvDataList dlRes = null;
				if (dlParams != null) {
					String category = dlParams.getFeature();
					// Passing false for keepExisting means existing rows of the same type are
					// overwritten.
					dlRes = saveListOfConfigItems(category, dlParams, false);
				}

				FvDataList dlResp = new FvDataList("Data");
				String ctx = (dsCtx != null) ? dsCtx.getValue() : "";
				if (ctx == null) ctx = "";
				dlResp.insertItem(new FvDataString("Ctx", ctx));
				
				// The ConfigDB wrapper, holding only the items that were saved, is added only when
				// a parameter list was found.
				if (dlRes != null) {
					FvDataList dlCfgDB = new FvDataList("ConfigDB");
					dlCfgDB.insertItem(dlRes);
					
					dlResp.insertItem(dlCfgDB);
				}
				
				sendReplyMessage(msg, ae.mService, ae.mElement,
						"Write_IND", dlResp);
			}
		}
	}

	/**
	 * Save config item in FvDataList DYNCFG format
	 * @param category config category
	 * @param dl FvDataList with list of config items
	 * @param keepExisting if true, existing value will be kept
	 * @return FvDataList named after the category, containing the items
	 * 	    that were saved successfully.
	 */
	public FvDataList saveListOfConfigItems(String category, FvDataList dl, boolean keepExisting) {
		
		FvDataList dlRes = new FvDataList(category);

		// A failing item is traced and skipped, and the loop continues, so the result holds only
		// the items whose save returned OK.
		for (IFvData item:dl) {
			ConfigErrorCodes rc = setConfigItem(category, item, keepExisting);
			if (rc != ConfigErrorCodes.OK) {
				Trace.e(TAG, 
						"saveListOfConfigItems(): " +
						"setConfigItem() on item " + item.getFeature() +
						" returned " + rc.toString());
			} else {
				dlRes.insertItem(item);
			}
		}
		return dlRes;
	}
	
	
	@Override
	public ConfigResult getConfigItem(String category, String name) {
		// Only the category is lowercased; the name is used exactly as given.
		category = category.toLowerCase();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			cursor = db.rawQuery(
					"SELECT Value, DataType FROM Config WHERE Category=? AND Name=?",
					new String[] { category, name });

			int countrows = cursor.getCount();
			if (countrows < 1) {
				return new ConfigResult(null,
						ConfigErrorCodes.NOT_FOUND_IN_DB);
			} else {
				ConfigResult rc = new ConfigResult(null, ConfigErrorCodes.OK);

				// With duplicate rows the first row is still decoded into mFvConfigItem, but the
				// result code stays MULTIPLE_NAME_CATEGORY_ITEMS, which makes trigger drop it.
				if (countrows > 1) {
					rc.mResultCode = ConfigErrorCodes.MULTIPLE_NAME_CATEGORY_ITEMS;
					Trace.e(TAG,
							"getConfigItem() multiple rows found in DB " +
							"with same Category and Name");
				}

				// Move cursor on first item and process it
				cursor.moveToFirst();

				String value = cursor.getString(0); 

				try {
					// A type code outside 1 to 4 leaves mFvConfigItem null while the code stays
					// OK.
					int type = cursor.getInt(1);
					// 1 = long, 2 = float, 3 = string, 4 = FvData XML
					switch (type) {
					case 1:
						// For example, the stored text "30" becomes FvDataLong(name, 30), while
						// "abc" throws and yields COULD_NOT_PARSE_AS_SAVED_DATATYPE.
						long longValue = Long.parseLong(value);
						rc.mFvConfigItem = new FvDataLong(name, longValue);
						break;
					case 2:
						float floatValue = Float.parseFloat(value);
						rc.mFvConfigItem = new FvDataFloat(name, floatValue);
						break;
					case 3:
						rc.mFvConfigItem = new FvDataString(name, value);
						break;
					case 4:
						
						// The name argument is not used here, so the rebuilt item's feature comes
						// from the stored XML.
						rc.mFvConfigItem = FvDataXmlStreamer.unstreamLight(new StringReader(value));
						// Only an OK code is replaced, so a duplicate-row code takes priority over
						// a conversion failure.
						if (rc.mFvConfigItem == null && rc.mResultCode == ConfigErrorCodes.OK) {
							rc.mResultCode = ConfigErrorCodes.COULD_NOT_CONVERT_FV_XML;
						}
						break;
					}

				} catch (NumberFormatException ex) {
					// A fresh result is returned, so a duplicate-row code set earlier is lost on a
					// parse failure.
					return new ConfigResult(null,
							ConfigErrorCodes.COULD_NOT_PARSE_AS_SAVED_DATATYPE);
				}

				return rc;
			}
		} catch (Exception ex) {
			Trace.e(TAG, "Exception in getConfigItem()", ex);
			return new ConfigResult(null, ConfigErrorCodes.EXCEPTION_THROWN);
		} finally {
			// Runs on every return path, including the early NOT_FOUND and parse-failure returns.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public ConfigErrorCodes setConfigItem(String category, String name,
			long value) {
		// Each public setter passes keepExisting false, so it overwrites a stored value of the
		// same type.
		return setConfigItem(category, name, value, false);
	}

	@Override
	public ConfigErrorCodes setConfigItem(String category, String name,
			float value) {
		return setConfigItem(category, name, value, false);
	}

	@Override
	public ConfigErrorCodes setConfigItem(String category, String name,
			String value) {
		return setConfigItem(category, name, value, false);
	}

	@Override
	public ConfigErrorCodes setConfigItem(String category, IFvData value) {
		return setConfigItem(category, value, false);
	}

	@Override
	public ConfigErrorCodes setConfigItem(String category, String name,
			String value, int dataType) {
		// The caller's dataType is stored as given; getConfigItem decodes only codes 1 to 4.
		return setConfigItem(category, name, value, dataType, false);
	}

	@Override
	public ConfigErrorCodes removeConfigItem(String category, String name) {
		category = category.toLowerCase();
		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			// delete returns the number of rows removed, so duplicate rows are all deleted and
			// still return OK.
			int count = db.delete("Config", "Category=? AND Name=?", new String[] {category, name});
			
			if (count > 0) {
				// Send public message only if the item really has been removed from the DB
				FvDataList dlMsg = new FvDataList("Config");
				dlMsg.insertItem(new FvDataString("Category", category));
				dlMsg.insertItem(new FvDataString("Name", name));
				
				// Removed_IND is published only after at least one row was actually deleted.
				sendPublicAppEventMessage("Config", "DB", "Removed_IND", dlMsg);
				
				return ConfigErrorCodes.OK;
			} else {
				// Item doesn't exist in the DB
				return ConfigErrorCodes.NOT_FOUND_IN_DB;
			}
		} catch (Exception ex) {
			Trace.e(TAG, "Exception in setConfigItem()", ex);
			return ConfigErrorCodes.EXCEPTION_THROWN;
		}
	}

	private ConfigErrorCodes setConfigItem(String category, String name,
			long value, boolean keepExistingValue) {
		// The value is stored as text, e.g. 30 becomes "30" and 1.5f becomes "1.5", and is parsed
		// back according to type code 1 or 2.
		return setConfigItem(category, name,
				Long.toString(value), 1, keepExistingValue);
	}

	private ConfigErrorCodes setConfigItem(String category, String name,
			float value, boolean keepExistingValue) {
		return setConfigItem(category, name,
				Float.toString(value), 2, keepExistingValue);
	}

	private ConfigErrorCodes setConfigItem(String category, String name,
			String value, boolean keepExistingValue) {
		return setConfigItem(category, name,
				value, 3, keepExistingValue);
	}

	
	/**
	 * Save FvData item to config DB
	 * @param category category for config item
	 * @param fvcfgitem FvDataItem where feature used as config name and value used as data value.
	 * @param keepExistingValue don't overwrite existing values
	 * @return result code of the save operation
	 */
	private ConfigErrorCodes setConfigItem(String category, IFvData fvcfgitem,
			boolean keepExistingValue) {
		
		// Dispatches on the runtime type: long, float and string items keep their plain types, and
		// any other FvData, such as a nested list, is stored as XML with type 4 under its feature
		// name.
		if (fvcfgitem instanceof FvDataLong) {
			return setConfigItem(category, fvcfgitem.getFeature(), ((FvDataLong)fvcfgitem).mValue, keepExistingValue);
		} else if (fvcfgitem instanceof FvDataFloat) {
			return setConfigItem(category, fvcfgitem.getFeature(), ((FvDataFloat)fvcfgitem).mValue, keepExistingValue);
		} else if (fvcfgitem instanceof FvDataString) {
			return setConfigItem(category, fvcfgitem.getFeature(), fvcfgitem.getValue(), 3, keepExistingValue);
		} else {
			String xml = FvDataXmlStreamer.streamLight(fvcfgitem);
			if (xml == null) {
				// Nothing is written when the item cannot be serialized.
				return ConfigErrorCodes.COULD_NOT_CONVERT_FV_XML;
			} else {
				return setConfigItem(category, fvcfgitem.getFeature(), xml, 4, keepExistingValue);
			}
		}
	}
	
	/**
	 * Inserts a row when none exists and otherwise updates it only when the stored type code
	 * matches. Example: a row stored as long "30" rejects a string write with
	 * EXISTENT_WITH_DIFFERENT_DATATYPE and stays unchanged.
	 */
	private ConfigErrorCodes setConfigItem(String category, String name,
			String value, int datatype, boolean keepExistingValue) {
		category = category.toLowerCase();
		Cursor cursor = null;

		try {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();

			cursor = db.rawQuery(
					"SELECT DataType FROM Config WHERE Category=? AND Name=?",
					new String[] { category, name });

			// On insert, the same timestamp is written as both the creation time and the
			// modification time.
			long currentTime = System.currentTimeMillis();

			int countrows = cursor.getCount();
			if (countrows < 1) {
				// Insert
				db.execSQL("INSERT INTO Config(Category, Name, Value, " +
						"DataType, CreationTime, LastModificationTime)" +
						" VALUES (?,?,?,?,?,?);",
						new Object[] { category, name, value, datatype,
								currentTime, currentTime });

				// Send public message
				FvDataList dlMsg = new FvDataList("Config");
				dlMsg.insertItem(new FvDataString("Category", category));
				dlMsg.insertItem(new FvDataString("Name", name));
				
				sendPublicAppEventMessage("Config", "DB", "New_IND", dlMsg);

				return ConfigErrorCodes.OK;
			} else if (countrows == 1) {
				// Returns OK without writing or publishing anything, even when the stored type
				// differs from the requested one.
				if (keepExistingValue) {
					// Leave the value unchanged
					return ConfigErrorCodes.OK;
				}

				// Check datatype
				cursor.moveToFirst();
				if (cursor.getInt(0) == datatype) {
					// Update
					db.execSQL("UPDATE Config SET Value=?, " +
							"LastModificationTime=? " +
							"WHERE Category=? AND Name=? AND DataType=?",
							new Object[] {value, currentTime,
								category, name, datatype });
					
					// Send public message
					FvDataList dlMsg = new FvDataList("Config");
					dlMsg.insertItem(new FvDataString("Category", category));
					dlMsg.insertItem(new FvDataString("Name", name));
					
					sendPublicAppEventMessage("Config", "DB", "Changed_IND", dlMsg);

					return ConfigErrorCodes.OK;
				} else {
					return ConfigErrorCodes.EXISTENT_WITH_DIFFERENT_DATATYPE;
				}

			} else {
				// With duplicate rows nothing is written, because it is unclear which row to
				// update.
				return ConfigErrorCodes.MULTIPLE_NAME_CATEGORY_ITEMS;
			} 

		} catch (Exception ex) {
			Trace.e(TAG, "Exception in setConfigItem()", ex);
			return ConfigErrorCodes.EXCEPTION_THROWN;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
