/*
 * Backs a menu list of channels, binding each row's number, name, logo, category, player and
 * request settings and update time, and narrowing the rows by name, category or selected ids. It
 * keeps allItems, the list given at construction, and items, the list on screen, which each
 * filter's publishResults replaces before calling notifyDataSetChanged. The name, category and id
 * getters share one cached filter field, so whichever filter is built first is returned by all of
 * them until reset() nulls it and puts the full list back. Android's Filter runs performFiltering
 * on a worker thread and publishResults on the UI thread.
 */
package com.telmeria.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmeria.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuChannelAdapter extends BaseAdapter{

   	DisplayImageOptions displayOptions;
	private LayoutInflater inflater;
	/**
	 * Channel numbers kept by IdFilter; until setSelectedIds runs the list is empty, so a
	 * non-empty id constraint yields no rows.
	 */
	private List selectedIds = new ArrayList();
    /**
     * Shown rows; begins as the very list object in allItems and is replaced by each filter
     * result.
     */
    private List items;
    private List allItems;
    /**
     * Single filter shared by the three getters; stays null until the first of them is called.
     */
    private Filter filter;

    public MenuChannelAdapter(Activity activity, List aChannels) {
    	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	items = aChannels;
    	allItems = aChannels;
    }

   	public void setSelectedIds(List selectedIds) {
   		// The list is stored by reference and read when IdFilter next filters, not applied at
   		// once.
   		this.selectedIds = selectedIds;
   	}

   	@Override
   	public int getCount() {
    	// Size of the filtered list; getView and getChannel index the same list.
    	return items.size();
    }

    @Override
    public Object getItem(int position) {
    	return getChannel(position);
    }

    public Channel getChannel(int position) {
    	return (Channel) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position in the current filtered list, so an id does not follow a channel across filter
        // runs.
        return position;
    }
    
    static class ViewHolder {
        TextView channelNo, channelName, categoryNo, categoryName, description,
        		serverUrl, playerType, playerControl, openType, patternText, staticText,
        		linkIndex, headers, userAgent, lastUpdated;
        ImageView channelLogo;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Channel channel = (Channel) items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Only a fresh row is inflated; its holder in the tag spares the sixteen lookups when
            // the row is recycled.
            convertView = inflater.inflate(R.layout.menukanallistesilistviewrow, null);
            holder = new ViewHolder();
            holder.channelNo = (TextView) convertView.findViewById(R.id.KanalNo);
            holder.channelName = (TextView) convertView.findViewById(R.id.KanalAdi);
            holder.channelLogo = (ImageView) convertView.findViewById(R.id.KanalLogo);
            holder.categoryNo = (TextView)convertView.findViewById(R.id.KategoriNo);
            holder.categoryName = (TextView) convertView.findViewById(R.id.KategoriAdi);
            holder.description = (TextView) convertView.findViewById(R.id.Aciklama);
            holder.serverUrl = (TextView) convertView.findViewById(R.id.ServerUrl);
            holder.playerType = (TextView) convertView.findViewById(R.id.PlayerType);
            holder.playerControl = (TextView) convertView.findViewById(R.id.PlayerControl);
            holder.openType = (TextView) convertView.findViewById(R.id.OpenType);
            holder.patternText = (TextView) convertView.findViewById(R.id.PatternText);
            holder.staticText = (TextView) convertView.findViewById(R.id.StaticText);
            holder.linkIndex = (TextView) convertView.findViewById(R.id.LinkIndex);
            holder.headers = (TextView) convertView.findViewById(R.id.Headers);
            holder.userAgent = (TextView) convertView.findViewById(R.id.UserAgent);
            holder.lastUpdated = (TextView) convertView.findViewById(R.id.SonGuncellemeTarihi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.channelNo.setText(channel.getChannelNo());
        holder.channelName.setText(channel.getChannelName());
        // getChannelLogo() must be non-null; with an empty string the image is cleared, so a
        // recycled row keeps no earlier logo.
        if(!channel.getChannelLogo().equals("")) {
        	displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
        	ImageLoader.getInstance().displayImage(channel.getChannelLogo(), holder.channelLogo, displayOptions);
        }
        else {
        	holder.channelLogo.setImageDrawable(null);
        }
        holder.categoryNo.setText(channel.getCategoryNo());
        holder.categoryName.setText(channel.getCategoryName());
        holder.description.setText(channel.getDescription());
        holder.serverUrl.setText(channel.getServerUrl());
        holder.playerType.setText(channel.getPlayerType());
        holder.playerControl.setText(channel.getPlayerControl());
        holder.openType.setText(channel.getOpenType());
        holder.patternText.setText(channel.getPatternText());
        holder.staticText.setText(channel.getStaticText());
        holder.linkIndex.setText(channel.getLinkIndex());
        holder.headers.setText(channel.getHeaders());
        holder.userAgent.setText(channel.getUserAgent());
        holder.lastUpdated.setText(channel.getLastUpdated());
        return convertView;
    }
    
    // Reset Items (for filters)
    public void reset() {
	 	// With the cache emptied, the next getter creates the filter it is named for; the list is
	 	// not notified here, so rows redraw only on the next notifyDataSetChanged.
	 	this.filter = null;
	 	this.items = allItems;
    }
    
    // Name Filter
    public Filter getNameFilter() {
		  // Returns an existing category or id filter if one was built first; reset() has to run
		  // before a NameFilter can be had.
		  if(this.filter == null) {
			  	this.filter = new NameFilter();
		  }
		  
		  return this.filter;
    }

    private class NameFilter extends Filter {

    	@Override
    	protected FilterResults performFiltering(CharSequence aConstraint) {
			FilterResults lResults = new FilterResults();
			// A null or empty constraint brings back every channel.
			if(aConstraint == null || aConstraint.length() == 0) {
			    lResults.values = allItems;
			    lResults.count = allItems.size();
			    return lResults;
			}
			
			List lFilteredItems = new ArrayList();					
			// Matching runs over allItems, so a shorter or changed constraint finds again the
			// channels that the previous one hid.
			for (Iterator iter = allItems.iterator(); iter.hasNext();) {
			    Channel element = (Channel) iter.next();
			    // Compares upper-cased text in the default locale, so "news" matches "World News"
			    // but not "Sport".
			    if(element.getChannelName().toUpperCase().contains(aConstraint.toString().toUpperCase())) {
			    	lFilteredItems.add(element);
			    }
			}

			lResults.values = lFilteredItems;
			lResults.count = lFilteredItems.size();
			return lResults;
		}
		
    	@Override
    	protected void publishResults(CharSequence aConstraint, FilterResults aResults) {
			items = (List) aResults.values;
			notifyDataSetChanged();
    	}
    }
    
    //Category Filter
    public Filter getCategoryFilter() {
		  if(this.filter == null) {
			  	this.filter = new CategoryFilter();
		  }
		  
		  // Shares the field with the other getters, so it can return a name or id filter built
		  // earlier.
		  return this.filter;
    }

    private class CategoryFilter extends Filter {

    	@Override
    	protected FilterResults performFiltering(CharSequence aConstraint) {
			FilterResults lResults = new FilterResults();
			if(aConstraint == null || aConstraint.length() == 0) {
			    lResults.values = allItems;
			    lResults.count = allItems.size();
			    return lResults;
			}
			
			List lFilteredItems = new ArrayList();					
			// Unlike the name filter, scans the current items rather than the full list.
			for (Iterator iter = items.iterator(); iter.hasNext();) {
			    Channel element = (Channel) iter.next();
			    // Matches the category number exactly: "3" keeps category "3" and not "13"; since
			    // items is scanned, after a name filter only channels passing both remain.
			    if(element.getCategoryNo().equals(aConstraint.toString())) {
			    	lFilteredItems.add(element);
			    }
			}
			
			lResults.values = lFilteredItems;
			lResults.count = lFilteredItems.size();
			return lResults;
		}
		
    	@Override
    	protected void publishResults(CharSequence aConstraint, FilterResults aResults) {
			items = (List) aResults.values;
			notifyDataSetChanged();
    	}
    }
    
    //Selected Id Filter
    public Filter getIdFilter() {
		  if(this.filter == null) {
			  	this.filter = new IdFilter();
		  }
		  
		  // Shares the field with the other getters, so it can return a name or category filter
		  // built earlier.
		  return this.filter;
    }

    private class IdFilter extends Filter {

    	@Override
    	protected FilterResults performFiltering(CharSequence aConstraint) {
			FilterResults lResults = new FilterResults();
			if(aConstraint == null || aConstraint.length() == 0) {
			    lResults.values = allItems;
			    lResults.count = allItems.size();
			    return lResults;
			}
			
			List lFilteredItems = new ArrayList();					
			for (Iterator iter = items.iterator(); iter.hasNext();) {
			    Channel element = (Channel) iter.next();
			    // The constraint's text is not compared; any non-empty value keeps the current
			    // channels whose number appears in selectedIds.
			    if(selectedIds.contains(element.getChannelNo())) {
			    	lFilteredItems.add(element);
			    }
			}
			
			lResults.values = lFilteredItems;
			lResults.count = lFilteredItems.size();
			return lResults;
		}
		
    	@Override
    	protected void publishResults(CharSequence aConstraint, FilterResults aResults) {
			items = (List) aResults.values;
			notifyDataSetChanged();
    	}
    }
}
