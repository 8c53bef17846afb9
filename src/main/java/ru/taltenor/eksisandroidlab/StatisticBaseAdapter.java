/*
 * Feeds a list with six fixed rows, each a name and value pair drawn from one StatisticParameters;
 * the list is empty when the parameters are null. Row positions are the INDEX_ constants, and
 * getView picks the label and formatting by position. Rows are recycled through a ViewHolder kept
 * in the view's tag. A row whose type, write-on or sleep-mode value is null is replaced by a
 * blank, holder-less View.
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

public class StatisticBaseAdapter extends BaseAdapter {
    // Максимальное количество пунктов меню
    public static final int MAX_ITEMS_COUNT = 6;
    // Индексы пунктов меню
    public static final int INDEX_DATETIME = 0;
    public static final int INDEX_WRITE_PERIOD = 1;
    public static final int INDEX_STATISTIC_TYPE = 2;
    public static final int INDEX_WRITE_ON = 3;
    public static final int INDEX_WRITE_IN_SLEEP_MODE = 4;
    public static final int INDEX_MEMORY_USAGE = 5;

    // Контекст
    private Context mContext;
    // Менеджер раскладки пунктов
    private LayoutInflater mLayoutInflater;
    // Информация
    private StatisticParameters mStatisticParameters;

    // Конструктор
    public StatisticBaseAdapter(Context context, StatisticParameters parameters) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mStatisticParameters = parameters;
    }

    @Override
    public int getCount() {
        // Returning 0 for null parameters ensures getView never runs against a null
        // mStatisticParameters.
        return mStatisticParameters != null ? MAX_ITEMS_COUNT : 0;
    }

    @Override
    public Object getItem(int i) {
        // The position itself serves as both the item and its id; no per-row object exists.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int pos, View v, ViewGroup p) {
        StatisticBaseAdapter.ViewHolder holder;

        // A recycled view carries its holder in the tag, which saves repeating the findViewById
        // lookups.
        if (v != null) {
            holder = (StatisticBaseAdapter.ViewHolder) v.getTag();
        } else {
            v = mLayoutInflater.inflate(R.layout.listitem_option, p, false);

            holder = new StatisticBaseAdapter.ViewHolder();
            holder.tvName = v.findViewById(R.id.tvName);
            holder.tvValue = v.findViewById(R.id.tvValue);
            holder.ivImage = v.findViewById(R.id.ivImage);

            v.setTag(holder);
        }

        // Covers a recycled view with no holder in its tag, such as the placeholder views returned
        // below; a new row is built in its place.
        if (holder == null) {
            return getView(pos, null, p);
        }
        // A recycled row keeps its last text colour, such as the datetime's grey.
        holder.tvValue.setTextColor(holder.tvName.getTextColors());

        if(pos == INDEX_DATETIME){
            holder.tvName.setText(R.string.device_datetime);
            holder.tvValue.setText(String.format("%s %s", TableActivity.mTimeFormat.format(mStatisticParameters.mDatetime), TableActivity.mDateFormat.format(mStatisticParameters.mDatetime)));
            holder.tvValue.setTextColor(Color.GRAY);
        }
        if(pos == INDEX_WRITE_PERIOD) {
            holder.tvName.setText(R.string.device_period);
            holder.tvValue.setText(String.format("%d", mStatisticParameters.mPeriod));
        }
        if(pos == INDEX_STATISTIC_TYPE) {
            // A missing value makes this row a plain empty View, so the list shows a blank gap in
            // place of a label.
            if(mStatisticParameters.mStatisticType == null){
                return new View(mContext);
            }
            holder.tvName.setText(R.string.device_statistic_type);
            if(mStatisticParameters.mStatisticType == StatisticParameters.StatisticType.CYCLIC){
                holder.tvValue.setText(R.string.cyclic);
            } else if(mStatisticParameters.mStatisticType == StatisticParameters.StatisticType.LINEAR){
                holder.tvValue.setText(R.string.linear);
            } else {
                holder.tvValue.setText("");
            }
        }
        if(pos == INDEX_WRITE_ON) {
            if(mStatisticParameters.mWriteOn == null) {
                return new View(mContext);
            }
            holder.tvName.setText(R.string.device_write_statistic);
            // Unboxing is safe here because null returned the placeholder above.
            holder.tvValue.setText(mStatisticParameters.mWriteOn ? R.string.yes : R.string.no);
        }
        if(pos == INDEX_WRITE_IN_SLEEP_MODE) {
            if(mStatisticParameters.mWriteInSleepMode == null) {
                return new View(mContext);
            }
            holder.tvName.setText(R.string.device_write_in_sleep_mode);
            holder.tvValue.setText(mStatisticParameters.mWriteInSleepMode ? R.string.yes : R.string.no);
        }
        if(pos == INDEX_MEMORY_USAGE){
            holder.tvName.setText(R.string.device_memory_usage);
            // One decimal is shown here, unlike the activity's whole percent: for example, 42.56
            // becomes "42.6 %".
            holder.tvValue.setText(String.format("%.1f %%", mStatisticParameters.mMemoryUsage));
        }

        return v;
    }

    public class ViewHolder {
        public TextView tvName;
        public TextView tvValue;
        public ImageView ivImage;
    }
}
