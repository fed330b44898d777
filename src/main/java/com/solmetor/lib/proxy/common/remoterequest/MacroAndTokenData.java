/*
 * Pulls the macro number, order id and token list out of a received message list, and records
 * through hasError whether that succeeded. For one set of macro numbers the tokens are parsed from
 * the "Binary" payload. For another set the whole message list serves as the token list.
 * getQueryId reads key "185" from the tokens as an integer.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.TokenStringParser;

public class MacroAndTokenData {
	private static final String TAG = "TourHandler";

	/**
	 * Starts true and is cleared only when one of the listed macro numbers is parsed without an
	 * exception.
	 */
	private boolean mHasError = true;
	public long mMacroNumber = -1;
	public long mOrderId = -1;
	public FvDataList mFvTokens = null;
	
	public MacroAndTokenData(IFvData fvData) {
		setFromGatsMsg(fvData);
	}
	

	/**
	 * A non-list input or a MessageType other than 1 leaves the error flag set and the other
	 * fields unchanged. An unlisted macro number is still stored in mMacroNumber, though the flag
	 * stays set. "Binary" must be present for every macro number, even where it is not used.
	 */
	public void setFromGatsMsg(IFvData data) {
		mHasError = true;
		if (data instanceof FvDataList) {
			FvDataList gatsAnswer = (FvDataList) data;
			try {
				if (gatsAnswer.getItemOrThrow("MessageType", FvDataLong.class).mValue == 1) {
					mMacroNumber = gatsAnswer.getItemOrThrow("Macro", FvDataLong.class).mValue;
					byte[] binaryDataArr = gatsAnswer.getItemOrThrow("Binary", FvDataArray.class).mValue;
					if (mMacroNumber == 49 || mMacroNumber == 120 || mMacroNumber == 122) {
						// tokens are parsed from the binary payload
						mOrderId = gatsAnswer.getItemOrThrow("OrderId", FvDataLong.class).mValue;
						mFvTokens = TokenStringParser.parse(binaryDataArr);
						mHasError = false;
					} else if (mMacroNumber == 124 || mMacroNumber == 125) {
						mOrderId = gatsAnswer.getItemOrThrow("OrderId", FvDataLong.class).mValue;
						mFvTokens = gatsAnswer;
						mHasError = false;
					}
				}
			} catch (Exception e) {
				mHasError = true;
				Trace.e(TAG, "Failed to parse GATS answer", e);
			}
		}
	}

	public boolean hasError() {return mHasError;}

	public int getQueryId() { return getQueryId(mFvTokens); }
	
	/**
	 * Returns -1 on any failure: null tokens, a missing or non-string item, or a value that is not
	 * an integer.
	 */
	public static int getQueryId(FvDataList fvTokens) { 
		try {
			return Integer.parseInt(fvTokens.getItemOrThrow("185", FvDataString.class).mValue);
		} catch (Exception e) {
			Trace.e(TAG, "Failed to get QueryId", e);
			return -1;
		}
	}
}
