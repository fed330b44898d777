/*
 * Keeps label and value text for a diagnostic listing in parallel arrays that share fixed slot
 * indices. The constructor fills every label from string resources. Callers in this package then
 * write into the value array by the same indices. getValues joins each filled slot into a
 * "label##value" string. Slots without a value are dropped, except the asset-name and
 * delete-user-data rows, which stay with an empty value part.
 */
package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Context;

import com.solmetor.lib_string_res.R;

import java.util.ArrayList;

public class DiagnoseValues {


	/**
	 * Slot indices run from 0, each one more than the one before, so iSimCardID is 10 and
	 * NUM_VALUES is 11. A new slot must be chained in before NUM_VALUES and given a label in
	 * setAllLabelTexts.
	 */
	public final int iConnectionToServer 	= 0;
	public final int iAssetId 		= iConnectionToServer + 1;
	public final int iAssetName 		= iAssetId + 1;
	public final int iAssetNameApp 	= iAssetName + 1;
	public final int iSygicActivationId	= iAssetNameApp + 1;
    public final int iCurrentServerAddress = iSygicActivationId+ 1;
    public final int iCurrentServerPort    = iCurrentServerAddress + 1;
    public final int iBuildInfo            = iCurrentServerPort + 1;
    public final int iDeleteUserData       = iBuildInfo + 1;
    public final int iGpsOdometer			= iDeleteUserData +1;
    public final int iSimCardID			= iGpsOdometer +1;
    public final int NUM_VALUES = iSimCardID +1;

	String labelText[]           = new String[NUM_VALUES];

	/**
	 * Package-private so callers fill it by slot index; any slot left null or empty counts as
	 * having no value in getValues.
	 */
	String value[] = new String[NUM_VALUES];
	
	DiagnoseValues(Context context)
	{
		setAllLabelTexts(context);	
	}


	private void setAllLabelTexts(Context context)
	{
		labelText[iConnectionToServer] 	= context.getString(R.string.connected_2_server);
		labelText[iAssetId]		= context.getString(R.string.own_asset_id);
		labelText[iAssetName]		= context.getString(R.string.diagnose_asset_name);
		labelText[iAssetNameApp]	= context.getString(R.string.diagnose_asset_name_app);
		labelText[iSygicActivationId]	= context.getString(R.string.settings_navigation_identifier);
		labelText[iCurrentServerAddress]= context.getString( R.string.cur_server_ip);
		labelText[iCurrentServerPort]	= context.getString( R.string.cur_server_port);
		labelText[iBuildInfo]		    = context.getString(R.string.diagn_device_info);
		labelText[iDeleteUserData]		= context.getString(R.string.diagnose_headline_delete_user_data);
		labelText[iGpsOdometer]			= context.getString(R.string.gps_odometer);
		labelText[iSimCardID]			= context.getString(R.string.label_simcard_id);
	}

	/**
	 * Output order follows the slot indices. For example, value[iAssetId] = "42" yields label +
	 * "##42", while a null value[iAssetName] still yields label + "##".
	 */
	ArrayList<String> getValues()
	{
		ArrayList<String> result = new ArrayList<>();
		for (int i=0; i<NUM_VALUES; ++i)
		{
			if ((value[i]!=null) && (!value[i].isEmpty()))
			{
				result.add(labelText[i]+"##"+value[i]);
			}
			else if ((i==iAssetName) || (i==iDeleteUserData))
			{
				result.add(labelText[i]+"##");
			}
		}
		return result;
	}

}
