package com.zendazo.gats4j;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for transport PDUs: the header is held in data, one byte per element, with the user data
 * appended behind it.
 */
public abstract class TransportPdu extends MacPdu {

	protected boolean lbs = false;
	protected int lengthUserdataOverAll;
	protected int fillingBytes;
	protected ArrayList<Short> data;
	
	
	/**
	 * @return true if 'long block support' is set for this pdu
	 */
	public boolean isLbs() {
		return lbs;
	}

	/**
	 * @param lbs set true if 'long block support' is set for this pdu
	 */
	public void setLbs(boolean lbs) {
		this.lbs = lbs;
	}

	@Override
	public ArrayList<Short> getHeader() {
		return data;
	}

	/**
	 * set the data directly from the next length bytes of the buffer,
	 * if the buffer has that many bytes remaining
	 * @param bytes
	 * @param length
	 */
	public void setData(ByteBuffer bytes, int length) {
		// If fewer than length bytes remain, nothing changes and the buffer position stays where
		// it was.
		ArrayList<Short> ret = null;
		if(bytes.remaining() >= length) {
			ret = new ArrayList<Short>(length);
			for(int i = 0; i < length; i++) {
				ret.add((short)bytes.get());
			}
			setData(ret);
		}
	}
	
	/**
	 * Sets the raw data of this PDU and updates the 'over all' fields from it.
	 * @param data
	 */
	public void setData(ArrayList<Short> data) {
		// Must come before setData(int), whose getters all read from this list.
		this.data = data;
		setData(getLengthUserData());
	}
	
	/**
	 * appends the user data to this PDU and sets the user data length<br>
	 * lengths of 256 and more are padded to a multiple of 4 with filling bytes and stored as 256 + (len - 256) / 4
	 * @param userdata
	 */
	public void setUsrAdr(ArrayList<Short> userdata, int userAdr) {
		if(userdata != null) { 
			// The +1 counts the zero byte that getBytes puts between header and user data.
			int len = userdata.size() + 1;
 			data.addAll(userdata);
			fillingBytes = 0;
			if(len >= 256) {
				
				// Example: 300 user bytes give len 301, so 3 filling bytes and len 304, stored as
				// 256 + 48 / 4 = 268.
				if(len % 4 != 0) {
					fillingBytes = 4 - (len % 4);
					len = ((len / 4) + 1) * 4;
				}
				
				len = 256 + ((len - 256) / 4);
			}
			setLengthUserData(len);
		} else {
			setLengthUserData(0);
		}
	}
	/**
	 * fills the fields of the 'over all' PDU with the values of this protocol PDU
	 * @param lengthUserdataOverAll
	 */
	public void setData(int lengthUserdataOverAll) {
		applicationId = getApplicationId();
		initiativeFlag = getInitiativeFlag();
		contextNumber = getContextNumber();
		mailboxFlag = getMailboxFlag();
		this.lengthUserdataOverAll = lengthUserdataOverAll;
	}
	
	public ArrayList<Short> getData() {
		return data;
	}
	
	public List<Short> getUserData() {
		// The +1 skips the zero separator byte. The result is a view backed by data, not a copy.
		return data.subList(getHeaderSize() + 1, data.size());
	}

	public int getLengthUserDataOverAll() {
		return lengthUserdataOverAll;
	}
	
	public short getDiscriminator() {
		return data.get(0);
	}
	
	public void setDiscriminator(short disc) {
		data.set(0, disc);
	}

	@Override
	public short getApplicationId() {
		// Masked to 0..255 on both read and write, so the stored value fits one byte.
		return (short)(data.get(1) & 0xFF);
	}
	
	@Override
	public void setApplicationId(short aId) {
		data.set(1, (short)(aId & 0xFF));
	}

	/**
	 * @return the adpVersion
	 */
	public short getAdpVersion() {
		return (short)new BitValue(data, 16, 7).getValue();
	}

	/**
	 * @param adpVersion the adpVersion to set
	 */
	public void setAdpVersion(short adpVersion) {
		new BitValue(data, 16, 7).setValue(adpVersion);
	}
	
	public boolean getInitiativeFlag() {
		// The arguments here must stay in step with those of setInitiativeFlag.
		return new BitValue(data, 23, 1).getValue() > 0;
	}
	
	@Override
	public void setInitiativeFlag(boolean iFlag) {
		new BitValue(data, 23 , 1).setValue(iFlag ? 1 : 0);
	}

	@Override
	public short getContextNumber() {
		return (short)(data.get(3) & 0xFF);
	}

	@Override
	public void setContextNumber(short cntxt) {
		data.set(3, (short)(cntxt & 0xFF));
	}
	
	public short getTotalNumberOfPackets() {
		return (short)new BitValue(data, 32, 5).getValue();
	}
	
	public void setTotalNumberOfPackets(short totalNum) {
		new BitValue(data, 32, 5).setValue(totalNum);
	}
	
	public short getIndexActualPacket() {
		return (short)new BitValue(data, 37, 5).getValue();
	}
	
	public void setIndexActualPacket(short actPkt) {
		new BitValue(data, 37, 5).setValue(actPkt);
	}

	public boolean getMailboxFlag() {
		return new BitValue(data, 42, 1).getValue() > 0;
	}
	
	@Override
	public void setMailboxFlag(boolean mbxFlag) {
		new BitValue(data, 42, 1).setValue(mbxFlag ? 1 : 0);
	}
	
	public short getDebitInfo() {
		return (short)new BitValue(data, 43, 4).getValue();
	}
	
	public void setDebitInfo(short debitInfo) {
		new BitValue(data, 43, 4).setValue(debitInfo);
	}

	/**
	 * @return all PDU fields as byte array
	 */
	public byte[] getBytes() {
		// data already holds the zero separator behind the header (a new PDU allocates it), so
		// the bytes are data as it is. The filling bytes pad the user data as worked out in
		// setUsrAdr.
		byte[] ret = new byte[data.size() + fillingBytes];
		int i, j;
		for(i = 0; i < getHeaderSize(); i++) {
			ret[i] = (byte) (data.get(i) & 0x00FF); 
		}
		ret[getHeaderSize()] = 0; // zero byte between header and user data
		for(i = getHeaderSize() + 1; i < data.size(); i++) {
			ret[i] = (byte) (data.get(i) & 0x00FF); 
		}
		for(j = data.size(); j < data.size() + fillingBytes; j++) {
			ret[j] = 0;
		}
		return ret;
	}
	
	/**
	 * sets the length of the user data over a complete GATS PDU
	 * @param lengthUserData
	 */
	public abstract void setLengthUserData(int lengthUserData);

	/**
	 * the length of the user data over a complete GATS PDU
	 */
	public abstract int getLengthUserData();
	
	/**
	 * the length of the transport PDU header
	 */
	public abstract int getHeaderSize();
}
