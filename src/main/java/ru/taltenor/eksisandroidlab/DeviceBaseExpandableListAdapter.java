/*
 * Presents a device in an expandable list, with its channels as groups and each channel's
 * parameters as their children. Every count and item is read from mDevice.mChannels at call time,
 * so the list shows whatever the device holds at that moment. Rows reuse recycled views through
 * holder objects stored in each view's tag, with separate holder classes for the two row layouts.
 */
package ru.taltenor.eksisandroidlab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public class DeviceBaseExpandableListAdapter extends BaseExpandableListAdapter {

    private Context         mContext;
    private LayoutInflater  mLayoutInflater;
    private Device          mDevice;

    public DeviceBaseExpandableListAdapter(Context pContext, Device pDevice){
        mContext = pContext;
        mLayoutInflater = LayoutInflater.from(pContext);
        mDevice = pDevice;
    }

    @Override
    public boolean isEmpty() {
        return (mDevice.mChannels.size() == 0);
    }

    @Override
    public int getGroupCount() {
        return mDevice.mChannels.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // groupPosition must be a valid channel index, because ArrayList.get throws for any other
        // value.
        return mDevice.mChannels.get(groupPosition).mParameters.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDevice.mChannels.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDevice.mChannels.get(groupPosition).mParameters.get(childPosition);
    }

    /**
     * Ids are plain positions, and a child id is its position within its own group, so children of
     * different groups share ids; hasStableIds returns false to match.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * A recycled view already carries a ChannelViewHolder in its tag, so only a newly inflated
     * view is searched for its two text views. The description numbers channels from 1, so
     * groupPosition 0 shows the channel string followed by "#1" in brackets.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        ChannelViewHolder channelHolder;

        if (view != null) {
            channelHolder = (ChannelViewHolder) view.getTag();
        } else {
            view = mLayoutInflater.inflate(R.layout.listitem_channel, viewGroup, false);
            channelHolder = new ChannelViewHolder();
            channelHolder.mName = (TextView) view.findViewById(R.id.tvCenter);
            channelHolder.mDescription = (TextView) view.findViewById(R.id.tvDescription);
            view.setTag(channelHolder);
        }

        Channel channel = (Channel) this.getGroup(groupPosition);
        channelHolder.mName.setText(String.format("%s", channel.mName));
        channelHolder.mDescription.setText(String.format("[%s #%d]",
                                                         view.getContext()
                                                             .getResources()
                                                             .getString(R.string.channel),
                                                         groupPosition + 1));

        return view;
    }

    /**
     * Works like getGroupView but uses the parameter layout and ParameterViewHolder. The name line
     * joins name and unit, so a parameter named Temperature with unit C reads "Temperature, C",
     * and childPosition 0 is numbered #1 within its channel.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ParameterViewHolder parameterHolder;
        final Parameter param = (Parameter) this.getChild(groupPosition, childPosition);

        if (view != null) {
            parameterHolder = (ParameterViewHolder) view.getTag();
        } else {
            view = mLayoutInflater.inflate(R.layout.listitem_parameter, viewGroup, false);
            parameterHolder = new ParameterViewHolder();
            parameterHolder.mName = (TextView) view.findViewById(R.id.tvCenter);
            parameterHolder.mDescription = (TextView) view.findViewById(R.id.tvDescription);
            view.setTag(parameterHolder);
        }

        parameterHolder.mName.setText(String.format("%s, %s", param.mName, param.mUnit));
        parameterHolder.mDescription.setText(String.format("[%s #%d]",
                                             view.getContext()
                                                 .getResources()
                                                 .getString(R.string.parameter),
                                             childPosition + 1));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the two text views of a channel row so that recycled rows skip findViewById.
     */
    class ChannelViewHolder {
        public TextView mName;
        public TextView mDescription;
    }

    /**
     * Same role as ChannelViewHolder, but stored on parameter rows, whose layout differs.
     */
    class ParameterViewHolder {
        public TextView mName;
        public TextView mDescription;
    }

}
