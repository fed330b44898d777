package com.torlerel.android.comp.comm;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * A component that transmits queued messages (looked up by name by the "Comm" component).
 */
public interface ICommService
{
	/**
	 * Transmits data to uri.
	 * @return the reply data (may be null)
	 */
	IFvData sendMessage(String uri, IFvData data)
			throws InvalidUriException, RecoverableException, InvalidMessageFormatException;
}
