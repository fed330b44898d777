package com.solmetor.lib.proxy.common.svrnavireq;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;

import java.util.Date;

/**
 * Component sending server navigation destination requests
 */
public class CompSvrNaviReq extends Component implements ISvrNaviReq {

	private static long MIN_DELAY_MS_BETWEEN_IDENTICAL_REQUESTS = 30;
	
	private static final long MSG_TIMEOUT_MS = 10 * 60 * 1000;
	
	
	private String mLastRequest = null;
	private long mLastRequestTS = 0;
	
	
	public CompSvrNaviReq() {
		super("SvrNaviReq");
	}

	@Override
	public void trigger(ETFMessage msg) {
	}

	@Override
	public void onTimer(int nTimerID) {
	}

	
	@Override
	public void requestNaviDest(String strCity, String strZIP,
			String strStreet, String strHouseNum, 
			String strCountry, String strRegion) {
		
		// Null parts count as empty. The joined string is used only for the empty check and
		// duplicate detection, while the separate parts are what gets sent.
		String strDest = "";
		strDest += ((strCity != null) ? strCity : "");
		strDest += ((strZIP != null) ? strZIP : "");
		strDest += ((strStreet != null) ? strStreet : "");
		strDest += ((strRegion != null) ? strRegion : "");
		strDest += ((strCountry != null) ? strCountry : "");
		strDest += ((strHouseNum != null) ? strHouseNum : "");

		// not allowed: empty destinations
		if (StringUtils.isEmpty(strDest)) return;

		// not allowed: identical navi dest within MIN_DELAY_MS_BETWEEN_IDENTICAL_REQUESTS
		long nCurrentTS = new Date().getTime();
		// A request is dropped only when the joined destination equals the last one sent and at
		// most MIN_DELAY_MS_BETWEEN_IDENTICAL_REQUESTS ms have passed; any other destination is
		// always sent.
		if ((mLastRequest != null) && strDest.equals(mLastRequest) &&
				(nCurrentTS - mLastRequestTS <= MIN_DELAY_MS_BETWEEN_IDENTICAL_REQUESTS)) {
			return;
		}
		
		// send request with new timestamp
		mLastRequestTS = nCurrentTS;
		mLastRequest = strDest;
		
		// The message expires ten minutes after sending, and the timestamp field is in whole
		// seconds, e.g. 90500 ms becomes "90".
		long nExpiryTS = nCurrentTS + MSG_TIMEOUT_MS;
		GatsMacroSender.sendServerNaviRequestMacro49(nExpiryTS, Long.toString(nCurrentTS/1000),
				strCity, strZIP, strStreet, strHouseNum, strCountry, strRegion);
	}

}
