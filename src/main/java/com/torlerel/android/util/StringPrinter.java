/*
 * Expands placeholders in template strings with values from an IFvData tree, and builds translated
 * copies of template trees. A placeholder has the form %s{METHOD(arg)}, or %s:id{...} when an id
 * is given. The method picks a lookup: a data value, a string resource, an address, a date, a date
 * range, a mapped value or a state count. Each argument is first expanded on its own with a second
 * pattern, so calls can nest. translateData walks a template tree and calls print on each string,
 * while _Choice and _Ref lists resolve against the same data.
 */
package com.torlerel.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringPrinter {
	public static final String TAG = "StringPrinter";
	
	private final IMapper	mMapper;
	private final Pattern	mPattern;
	private final Pattern	mInnerPattern;
	private final Context	mContext;
	
	/**
	 * Lists the letters allowed in method names; multi-letter names such as DT, DTR and STM match
	 * because the class is repeated.
	 */
	private static final String mMethodChars = "ADMRSTW";

	public StringPrinter(Context context, IMapper mapper, String id) {
		mContext = context;
		mMapper = mapper;
		// The argument ends at the first '}', so it cannot contain one. With id "x",
		// "%s:x{D(Name)}" matches but "%s{D(Name)}" does not.
		mPattern = Pattern.compile("%s"+ ((id != null) ? (":" + id) : "") +"\\{([" + mMethodChars + "]+)\\(([^\\}]*)\\)\\}");
		// Used for arguments; the greedy (.*) runs to the last ')', so an inner call may itself
		// hold parentheses.
		mInnerPattern = Pattern.compile("([" + mMethodChars + "]+)\\((.*)\\)");
	}

	public String print(String input, IFvData data) {
		return printImpl(input, data, false);
	}
	
	private String printImpl(String input, IFvData data, boolean inner) {
		
		if (input == null)
			return "";

		// Matches are expanded left to right and joined with appendReplacement and appendTail, so
		// text between placeholders is kept as is.
		Matcher matcher = inner ? mInnerPattern.matcher(input) : mPattern.matcher(input);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			
			String method 	= matcher.group(1); // method
			String arg 		= matcher.group(2); // arg
			// reparse
			arg		= printImpl(arg, data, true);
			
			String replacement = null;
		
			if (method != null) {
				// D gives the value of the named item in a list, or of the data itself when its
				// feature equals the argument. For example, %s{D(City)} on a list holding
				// City=Rome gives Rome.
				if (method.equals("D")) {
					if (arg.length() > 0) {
						if (data instanceof FvDataList) {
							FvDataList dataList = (FvDataList) data;
							IFvData value = dataList.findItem(arg);
							if (value != null)
								replacement = value.getValue();
						} else {
							if (data.getFeature().equals(arg))
								replacement = data.getValue();
						}	
					}
				} else if (method.equals("T")) {
					if (mContext != null) {
						// T treats the first comma part as a string resource name and passes the
						// remaining parts as format arguments, so T(greeting,Rome) calls getString
						// with one argument.
						String[] argv = arg.split(",");
						if (argv.length > 0) {
					        int resId = ResourceUtils.findStringResId(mContext, argv[0], 0);
							if (resId != 0) {
								Object[] resArgs = new Object[argv.length - 1];
								if (argv.length > 1)
									System.arraycopy(argv, 1, resArgs, 0, resArgs.length);
								if (resArgs.length > 0)
									replacement = mContext.getResources().getString(resId, resArgs);
								else
									replacement = mContext.getResources().getString(resId);
							}
						}
					}
				} else if (method.equals("A")) { // Address
					final int AddrArgC = 4;
					// Street,ZipCode,City,Country
					String[] argv = arg.split(",", -1);
					if (argv.length == AddrArgC && data instanceof FvDataList) {
						FvDataList dataList = (FvDataList) data;
						replacement = StringUtils.formatAddress(dataList.findValueAsString(argv[0], null), // Street
								dataList.findValueAsString(argv[1], null), // ZipCode
								dataList.findValueAsString(argv[2], null), // City
								dataList.findValueAsString(argv[3], null)); // Country
					}
				} else if (method.equals("DT")) {
					// DT parses the named string as a machine-readable date-time and shows it as a
					// numeric date plus time. An empty or unparsable value leaves the placeholder
					// empty.
					if (arg.length() > 0) {
						FvDataString dataString;
						if (data instanceof FvDataList) {
							dataString = ((FvDataList) data).findItem(arg, FvDataString.class);
						} else {
							if (data.getFeature().equals(arg) && data instanceof FvDataString) {
								dataString = (FvDataString) data;
							} else {
								dataString = null;
							}
						}

						if (dataString != null && !TextUtils.isEmpty(dataString.mValue)) {
							try {
								Date date = DateTimeUtils.parseMachineReadableDateTime(dataString.mValue);
	                            replacement = DateUtils.formatDateTime(mContext, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
                            } catch (ParseException e) {
								Log.e(TAG, "Unable to format DateTime.", e);
	                        }
						}
					}

				} else if (method.equals("DTR")) { // DateTimeRange
					final int ArgC = 2;
					// From,To
					String[] argv = arg.split(",");
					if (argv.length == ArgC && data instanceof FvDataList) {
						FvDataList dataList = (FvDataList) data;
						FvDataString fromString = dataList.findItem(argv[0], FvDataString.class);
						FvDataString toString = dataList.findItem(argv[1], FvDataString.class);
						if (fromString != null && toString != null && !TextUtils.isEmpty(fromString.mValue) && !TextUtils.isEmpty(toString.mValue)) {
	                        try {
								// Both ends must match this exact form, including milliseconds and
								// a numeric zone offset; otherwise the parse fails and the
								// placeholder stays empty.
								final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	                            Date fromDate = format.parse(fromString.mValue);
	                            Date toDate = format.parse(toString.mValue);
	                            if (fromDate != null && toDate != null) {
		                            replacement = DateUtils.formatDateRange(mContext, fromDate.getTime(), toDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
	                            }
	                        } catch (ParseException e) {
		                        Log.e(TAG, "Unable to format DateTime.", e);
	                        }
						}
					}
				} else if (method.equals("M")) {
					// M uses a limit of 2, so any further commas stay in the item name. The
					// mapper's result for the key and the found item (or null) is itself expanded
					// with print, so mapped text may hold placeholders.
					String[] argv = arg.split(",", 2);
					if (argv.length == 2 && mMapper !=null) {
						IFvData value = null;
						if (data instanceof FvDataList) {
							value = ((FvDataList) data).findItem(argv[1]);
						} else {
							if (data.getFeature().equals(argv[1]))
								value = data;
						}
						replacement = print(mMapper.map(argv[0], value), data);
					}
				} else if (method.equals("STM")) {
					String[] argv = arg.split(",");
					if (argv.length > 0 ) {
						// STM joins the values of the two named items into the path
						// States/<state>/<substate>/Acks and gives the number of entries in that
						// list, or 0 when the list is absent. A missing state item makes
						// findItemOrThrow throw, which leaves the placeholder empty.
						if (argv[0].equals("getNumAcks") && argv.length == 3 && data instanceof FvDataList) {
							try {
								FvDataList dataList = (FvDataList) data;
								StringBuilder statePath = new StringBuilder("States");
								statePath.append('/');
								IFvData state = dataList.findItemOrThrow(argv[1]);
								statePath.append(state.getValue());
								statePath.append('/');
								IFvData subState = dataList.findItemOrThrow(argv[2]);
								statePath.append(subState.getValue());
								statePath.append("/Acks");
								FvDataList stmAcks = dataList.findItem(statePath.toString(), FvDataList.class);
								if (stmAcks != null)
									replacement = String.valueOf(stmAcks.getNumItems());
								else
									replacement = "0";
							} catch (Exception e) {
								replacement = null;
								Log.w(TAG, "StringPrinter: STM", e);
							}
						} else if (argv[0].equals("getNumNacks") && argv.length == 3 && data instanceof FvDataList) {
							try {
								FvDataList dataList = (FvDataList) data;
								StringBuilder statePath = new StringBuilder("States");
								statePath.append('/');
								IFvData state = dataList.findItemOrThrow(argv[1]);
								statePath.append(state.getValue());
								statePath.append('/');
								IFvData subState = dataList.findItemOrThrow(argv[2]);
								statePath.append(subState.getValue());
								statePath.append("/Nacks");
								FvDataList stmNacks = dataList.findItem(statePath.toString(), FvDataList.class);
								if (stmNacks != null)
									replacement = String.valueOf(stmNacks.getNumItems());
								else
									replacement = "0";
							} catch (Exception e) {
								replacement = null;
								Log.w(TAG, "StringPrinter: STM", e);
							}
						}
					}
				}
			}

			// Methods matched by the pattern but not handled, such as W or R alone, and failed
			// lookups end here and expand to nothing.
			if (replacement == null) {
				Log.w(TAG, "Unable to expand: "+ matcher.group());
				replacement = "";
			}
			
		    // quoteReplacement keeps $ and backslash in values literal instead of reading them as
		    // group references.
		    matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		
		return sb.toString();
	}

	/**
	 * Strings are expanded, longs are shared unchanged, and lists are copied with each child
	 * translated. Any other node type yields null and is left out of its parent's copy.
	 */
	public IFvData translateData(IFvData td, IFvData data) {
		IFvData out = null;

		if (td instanceof FvDataString) {
			FvDataString strData = (FvDataString) td;
			out = new FvDataString(td.getFeature(), print(strData.getValue(), data));
		} else if (td instanceof FvDataLong) {
			out = td;
		} else if (td instanceof FvDataList) {
			String tag = td.getFeature();
			if (tag.equals("_Choice")) {
				out = translateChoice((FvDataList) td, data);
			} else if (tag.equals("_Ref")) {
				// A _Ref requires data to be an FvDataList, because it is cast directly.
				out = translateRef((FvDataList) td, (FvDataList) data);
			} else {
				FvDataList copyList = new FvDataList(td.getFeature());
				for (IFvData child : (FvDataList) td) {
					IFvData translated = translateData(child, data);
					if (translated != null)
						copyList.insertItem(translated);
				}
				out = copyList;
			}
		}

		return out;
	}
	
	/**
	 * Looks up the item whose path is the expanded Path value and returns it under the name in
	 * Name, defaulting to its own feature. Scalars are rebuilt under that name; a list is returned
	 * itself when the name already matches, and is otherwise copied into a new list. When Path is
	 * missing, unresolved or of another type, the template itself is returned.
	 */
	private IFvData translateRef(FvDataList templateData, FvDataList data) {
		IFvData oldRef = templateData.getItem("Path");
		if (oldRef != null) {
			IFvData ref = data.findItem(print(oldRef.getValue(), data));
			if (ref != null) {
				String refName = templateData.getValueAsString("Name", ref.getFeature());
				if (ref instanceof FvDataString) {
					return new FvDataString(refName, ref.getValue());
				} else if (ref instanceof FvDataLong) {
					return new FvDataLong(refName, ((FvDataLong) ref).mValue);
				} else if (ref instanceof FvDataList) {
					if (ref.getFeature().equals(refName))
						return ref;
					else {
						FvDataList oldDataList = (FvDataList) ref;
						FvDataList newDataList = new FvDataList(refName);
						newDataList.insertAll(oldDataList);
						return newDataList;
					}
				}
			}
		}
		
		return templateData;
		
	}
	
	private IFvData translateChoice(FvDataList choice, IFvData data) {
		IFvData result = null;
		try {
			// The key is expanded first, so it can depend on the data, e.g. a Key of %s{D(Kind)}.
			String choiceKey = print(choice.getValueAsString("Key", ""), data);
			FvDataList keyList = choice.getItemOrThrow("Values", FvDataList.class);
			// The first child list whose name equals the key or is "default" wins, so a default
			// placed before the matching entry is chosen. The first item of the winning list is
			// translated as the result.
			for (IFvData keyData : keyList) {
				if (keyData instanceof FvDataList) {
					if (keyData.getFeature().equals(choiceKey) || keyData.getFeature().equals("default")) {
						FvDataList keyDataList = (FvDataList) keyData;
						result = translateData(keyDataList.getItemAt(0), data);
						break;									
					}
				}
			}
		} catch (FvDataException e) {
			// no "Values" list: fall back to the unchanged choice
		}
		
		// With no match, the template node is returned untranslated.
		if (result == null)
			result = choice;
		return result;	
	}

}
