/*
 * Feeds list rows with recorded items, showing channel number and name, description, server URL,
 * user agent, record date, thumbnail path and playlist path. The row image comes from the channel
 * logo URL when there is one, otherwise from the thumbnail file on local storage, and is cleared
 * when neither is available. Row views are reused through a ViewHolder kept in each view's tag.
 */
package com.telmeria.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeria.app.R;

import java.io.File;
import java.util.List;

public class RecordAdapter extends BaseAdapter {

   	DisplayImageOptions displayOptions;
	private LayoutInflater inflater;
    private List items;

    public RecordAdapter(Activity activity, List aRecords) {
    	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Keeps the caller's list itself; there is no filtering, so positions index it directly.
    	items = aRecords;
    }

   	@Override
   	public int getCount() {
    	return items.size();
    }

    @Override
    public Object getItem(int position) {
    	return getRecord(position);
    }

    public Record getRecord(int position) {
    	return (Record) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    static class ViewHolder {
        TextView channelNo, channelName, description, serverUrl, userAgent, recordDate, thumbUrl, playlistUrl;
        ImageView channelLogo;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Record record = (Record) items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Only the first use of a row inflates it and does the nine view lookups.
            convertView = inflater.inflate(R.layout.kayitlistesilistviewrow, null);
            holder = new ViewHolder();
            holder.channelNo = (TextView) convertView.findViewById(R.id.KanalNo);
            holder.channelName = (TextView) convertView.findViewById(R.id.KanalAdi);
            holder.channelLogo = (ImageView) convertView.findViewById(R.id.KanalLogo);
            holder.description = (TextView)convertView.findViewById(R.id.Aciklama);
            holder.serverUrl = (TextView) convertView.findViewById(R.id.ServerUrl);
            holder.userAgent = (TextView) convertView.findViewById(R.id.UserAgent);
            holder.recordDate = (TextView) convertView.findViewById(R.id.KayitTarihi);
            holder.thumbUrl = (TextView) convertView.findViewById(R.id.ThumbUrl);
            holder.playlistUrl = (TextView) convertView.findViewById(R.id.PlaylistUrl);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses its holder, so every field is set again below to overwrite the
            // old record's values.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.channelNo.setText(record.getChannelNo());
        holder.channelName.setText(record.getChannelName());
        // getChannelLogo() must be non-null; an empty string means the record has no logo and the
        // thumbnail is tried.
        if(!record.getChannelLogo().equals("")) {
        	// Options are rebuilt per row and kept in the field; the same settings are built in
        	// both branches.
        	displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
        	ImageLoader.getInstance().displayImage(record.getChannelLogo(), holder.channelLogo, displayOptions);
        }
        else {
        	// getThumbUrl() is used as a file path and must be non-null, since File(null) throws
        	// NullPointerException.
        	File file = new File(record.getThumbUrl());
        	if(file.exists()) {
        		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
        		ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holder.channelLogo, displayOptions);
        	}
        	else {
        		// Cleared so a recycled row does not keep the picture of the record it showed before.
        		holder.channelLogo.setImageDrawable(null);
        	}
        }
        holder.description.setText(record.getDescription());
        holder.serverUrl.setText(record.getServerUrl());
        holder.userAgent.setText(record.getUserAgent());
        holder.recordDate.setText(record.getRecordDate());
        holder.thumbUrl.setText(record.getThumbUrl());
        holder.playlistUrl.setText(record.getPlaylistPath());
        return convertView;
    }
}
