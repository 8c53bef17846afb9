/*
 * Supplies the table grid with one cell per position, row by row. The first row holds headers: a
 * date-time label, then one heading per parameter. Each later row is one statistic point with its
 * timestamp and one value per parameter. The row width is the parameter count plus one, the same
 * column count TableActivity sets on the GridView, and positions are split into row and column by
 * division. Values at or past an active threshold are wrapped in asterisks and shaded red, and
 * even data rows, counting from zero, are shaded grey.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TableBaseAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Statisticable mStatisticable;
    private ArrayList<StatisticPoint> mStatisticPoints;

    public static final int INDEX_DATETIME = 0;

    public TableBaseAdapter(Context context, Statisticable statisticable, ArrayList<StatisticPoint> statisticPoints) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mStatisticable = statisticable;
        mStatisticPoints = statisticPoints;
    }

    @Override
    public int getCount() {
        // A header row plus one row per point, each parameters + 1 cells wide: 3 parameters and 10
        // points give 4 × 11 = 44 cells. With no points only the header row remains.
        return (mStatisticable.getParameters().size() + 1) * (mStatisticPoints.size() + 1);
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; getView reads the data directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated for every position and convertView is ignored, so no reused view
        // can carry an earlier background or text.
        View view = mLayoutInflater.inflate(R.layout.griditem_cell, parent, false);
        LinearLayout llLinearLayout = (LinearLayout) view.findViewById(R.id.llLinearLayout);
        TextView tvText = (TextView) view.findViewById(R.id.tvText);

        if (position == INDEX_DATETIME) {
            tvText.setText(mContext.getResources().getString(R.string.table_datetime));
            tvText.setTypeface(Typeface.DEFAULT_BOLD);
            tvText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // Parameter header cells: position 1 maps to parameter 0, and the last header position
        // equals the parameter count.
        if ((position > INDEX_DATETIME) && (position <= mStatisticable.getParameters().size())) {
            Parameter parameter = mStatisticable.getParameters().get(position - 1);

            tvText.setText(String.format("[%d] %s, %s",
                    parameter.getChannelIndex() + 1,
                    parameter.mSymbol,
                    parameter.mUnit));
            tvText.setTypeface(Typeface.DEFAULT_BOLD);
            tvText.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // With 3 parameters, so width 4, position 9 gives row (9 − 3 − 1) / 4 = 1 and column 9 −
        // (1 + 1) × 4 = 1: the first parameter's value for the second point.
        if (position > mStatisticable.getParameters().size()) {
            // row (point) and column (0 = timestamp, then parameters) below the header row
            int iXTimestampIndex = (position - mStatisticable.getParameters().size() - 1) / (mStatisticable.getParameters().size() + 1);
            int iXParameterIndex = position - (1 + iXTimestampIndex) * (mStatisticable.getParameters().size() + 1);

            // Rows 0, 2, 4 and so on are grey; the odd rows keep the layout's background.
            if (iXTimestampIndex % 2 == 0) {
                llLinearLayout.setBackgroundColor(Color.rgb(225, 225, 225));
            }

            StatisticPoint point = mStatisticPoints.get(iXTimestampIndex);

            if (iXParameterIndex == 0) {
                tvText.setText(String.format("%s %s",
                        TableActivity.mDateFormat.format(point.mTimestamp),
                        TableActivity.mTimeFormat.format(point.mTimestamp)));
                tvText.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            if (iXParameterIndex != 0) {
                Parameter parameter = mStatisticable.getParameters().get(iXParameterIndex - 1);

                // A point without a measure for this parameter leaves the cell blank.
                if (point.mMeasures.containsKey(parameter.mGUID)) {
                    float value = point.mMeasures.get(parameter.mGUID);
                    boolean bThresholdViolated = parameter.isThresholdViolated(value);

                    String messageTemplate;

                    // A lighter and a darker red follow the grey striping, so alternate rows stay
                    // distinguishable on violations.
                    if (bThresholdViolated) {
                        if (iXTimestampIndex % 2 == 0) {
                            llLinearLayout.setBackgroundColor(Color.rgb(250, 200, 200));
                        } else {
                            llLinearLayout.setBackgroundColor(Color.rgb(225, 175, 175));
                        }

                        // %% gives a literal percent sign: mDecimal 1 yields the template "* %.1f
                        // *", so 7.26 shows as * 7.3 *.
                        messageTemplate = String.format("* %%.%df *", parameter.mDecimal);
                    } else {
                        messageTemplate = String.format("%%.%df", parameter.mDecimal);
                    }

                    tvText.setText(String.format(messageTemplate, value));
                    tvText.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
        }

        return (view);
    }
}
