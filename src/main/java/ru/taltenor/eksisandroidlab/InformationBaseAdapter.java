/*
 * Feeds a list view with name/value rows for one device: measures, status, memory usage and, when
 * a battery reading exists, battery level. The measures and status text is requested from the
 * DeviceInformation on every getView call, using the Device and Context given to the constructor.
 * Row positions come from the INDEX_ constants.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class InformationBaseAdapter extends BaseAdapter
{
	/**
	 * With no device information there are no rows, so getView never reads a null
	 * mDeviceInformation. Battery has the highest index, so reporting 3 rows drops only that row.
	 */
	@Override
	public int getCount()
	{
		if (mDeviceInformation != null)
		{
			if (mDeviceInformation.mBattery != -100) //#FIXME: Выделить в константу
				return 4;
			else
				return 3;
		}
		else
			return 0;
	}

	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public InformationBaseAdapter(Context context, DeviceInformation deviceInformation, Device device)
	{
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		mDeviceInformation = deviceInformation;
		mDevice = device;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// A recycled view keeps the text colour of its last row, so the value starts from the
		// name's plain colour; only the status error case, battery and memory set their own.
		if (convertView != null)
			viewHolder = (ViewHolder) convertView.getTag();
		else
		{
			// Only newly inflated rows look up their views; the holder kept as the tag lets
			// recycled rows skip findViewById.
			convertView = mLayoutInflater.inflate(R.layout.listitem_option, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);
			viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(viewHolder);
		}
		viewHolder.tvValue.setTextColor(viewHolder.tvName.getTextColors());
		// These are separate ifs, but the positions are distinct, so at most one branch runs for
		// any row.
		if (position == INDEX_MEASURES)
		{
			viewHolder.tvName.setText(R.string.measures);
			viewHolder.tvValue.setText(mDeviceInformation.getMeasuresString(mDevice));
		}
		if (position == INDEX_STATUS)
		{
			viewHolder.tvName.setText(R.string.status);
			final String message = mDeviceInformation.getStatusString(mContext);
			// A non-null status string is shown as an error in red; null means there is no
			// problem.
			if (message != null)
			{
				viewHolder.tvValue.setText(message);
				viewHolder.tvValue.setTextColor(Color.RED);
			}
			else
			{
				viewHolder.tvValue.setText("OK"); // TODO: жёстко задаётся значение "OK" вместо значения из ресурса
			}
		}
		if (position == INDEX_BATTERY)
		{
			viewHolder.tvName.setText(R.string.battery_level);
			// The battery level is rounded to a whole percent, e.g. 57.6 gives "58 %". The
			// critical flag, not the number, picks red or green.
			viewHolder.tvValue.setText(String.format("%.0f %%", mDeviceInformation.mBattery));
			int color;
			if (mDeviceInformation.mPowerCritical)
				color = Color.RED;
			else
				color = mContext.getResources().getColor(android.R.color.holo_green_dark);
			viewHolder.tvValue.setTextColor(color);
		}
		if (position == INDEX_MEMORY_USAGE)
		{
			viewHolder.tvName.setText(R.string.device_memory_usage);
			// Memory usage keeps one decimal, e.g. 95.25 gives "95.3 %", and any value from 90 up
			// is shown in red.
			viewHolder.tvValue.setText(String.format("%.1f %%", mDeviceInformation.mMemoryUsage));
			int color;
			if (mDeviceInformation.mMemoryUsage >= 90)
				color = Color.RED;
			else
				color = mContext.getResources().getColor(android.R.color.holo_green_dark);
			viewHolder.tvValue.setTextColor(color);
		}
		return convertView;
	}

	class ViewHolder
	{
		public ImageView ivImage;
		public TextView tvValue;
		public TextView tvName;
	}

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private DeviceInformation mDeviceInformation;
	private Device mDevice;
	public static final int INDEX_MEASURES = 0;
	public static final int INDEX_MEMORY_USAGE = 2;
	public static final int INDEX_STATUS = 1;
	public static final int INDEX_BATTERY = 3;
}
