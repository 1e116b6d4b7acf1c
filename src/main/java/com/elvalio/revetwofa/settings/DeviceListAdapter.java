/*
 * Binds each JSON device object to a row of device_list_row, showing the device name, last IP, a
 * platform icon and the last sync time. Row views are recycled through a ViewHolder stored in the
 * row's tag, so lookups by id happen only when a row is first inflated.
 */
package com.elvalio.revetwofa.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.revetwofa.R;
import com.elvalio.revetwofa.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListAdapter extends BaseAdapter
{

	private Context context;
	/**
	 * This holds the caller's list reference, so it must not be changed without calling
	 * notifyDataSetChanged.
	 */
	private ArrayList<JSONObject> list;

	DeviceListAdapter(Context context, ArrayList<JSONObject> list)
	{
		this.context = context;
		this.list = list;
	}


	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;

		View rowView = convertView;

		// A new row is inflated only when the ListView has no recycled view to pass in.
		if (rowView == null)
		{

			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.device_list_row, parent, false);
			viewHolder.deviceName = (TextView) rowView.findViewById(R.id.device_name);
			viewHolder.locationIp = (TextView) rowView.findViewById(R.id.location_ip);
			viewHolder.syncTime = (TextView) rowView.findViewById(R.id.sync_time);
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);

			rowView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) rowView.getTag();
		}
		try
		{
			viewHolder.deviceName.setText("Device Name : " + list.get(position).getString("DeviceName"));
			viewHolder.locationIp.setText("Location IP     : " + list.get(position).getString("LastLoggedIP"));
			// Platform "1" selects the Android icon; any other string selects the other icon.
			viewHolder.icon.setImageResource(list.get(position).getString("Platform").equalsIgnoreCase("1") ? R.drawable.android_phn : R.drawable.iphone_icon);

			// An empty value or "0" means never synced; a non-numeric value such as "abc" fails in
			// parseLong and also shows "Never".
			if (list.get(position).getString("LastSyncTime") != null && !list.get(position).getString("LastSyncTime").isEmpty() && !list.get(position).getString("LastSyncTime").equalsIgnoreCase("0"))
			{
				try
				{
					String date = Utils.getDateTime(Long.parseLong(list.get(position).getString("LastSyncTime")), "dd.MM.yyyy | HH:mm:ss");
					viewHolder.syncTime.setText("Last synced    : " + date);
				}
				catch (Exception e)
				{
					viewHolder.syncTime.setText(("Last synced    : Never"));
				}
			}
			else {
				viewHolder.syncTime.setText(("Last synced    : Never"));
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}


		return rowView;
	}

	class ViewHolder
	{
		TextView deviceName;
		TextView locationIp;
		TextView syncTime;
		ImageView icon;
	}
}
