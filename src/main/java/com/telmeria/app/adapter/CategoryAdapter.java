/*
 * Feeds list rows with categories: each row shows a category's number, name, description and
 * order, plus its logo loaded through Universal Image Loader. Rows are recycled through a
 * ViewHolder kept in the view's tag, so the child views are looked up only when a row is first
 * inflated.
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

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

   	/**
   	 * Rebuilt on every getView call for a row with a non-empty logo; only the latest options are
   	 * kept.
   	 */
   	DisplayImageOptions displayOptions;
	private LayoutInflater inflater;
    private List items;

    public CategoryAdapter(Activity activity, List aCategories) {
    	inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
    	items = aCategories;
    }

   	@Override
   	public int getCount() {
    	return items.size();
    }

    @Override
    public Object getItem(int position) {
    	return getCategory(position);
    }

    public Category getCategory(int position) {
    	return (Category) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not stay with a category if the list is
        // reordered.
        return position;
    }
    
    static class ViewHolder {
        TextView categoryNo, categoryName, description, categoryOrder;
        ImageView categoryLogo;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Category category = (Category) items.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the root's layout_* attributes are not applied against
            // the list.
            convertView = inflater.inflate(R.layout.kategorilistesilistviewrow, null);
            holder = new ViewHolder();
            holder.categoryNo = (TextView) convertView.findViewById(R.id.KategoriNo);
            holder.categoryName = (TextView) convertView.findViewById(R.id.KategoriAdi);
            holder.categoryLogo = (ImageView) convertView.findViewById(R.id.KategoriLogo);
            holder.description = (TextView)convertView.findViewById(R.id.Aciklama);
            holder.categoryOrder = (TextView) convertView.findViewById(R.id.KategoriSira);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.categoryNo.setText(category.getCategoryNo());
        holder.categoryName.setText(category.getCategoryName());
        // getCategoryLogo() must be non-null; an empty string means no logo.
        if(!category.getCategoryLogo().equals("")) {
        	displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.showImageOnFail(R.drawable.ic_launcher)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
        	ImageLoader.getInstance().displayImage(category.getCategoryLogo(), holder.categoryLogo, displayOptions);
        }
        else {
        	// Clears the image so a recycled row does not keep the logo of the category it showed
        	// before.
        	holder.categoryLogo.setImageDrawable(null);
        }
        holder.description.setText(category.getDescription());
        holder.categoryOrder.setText(category.getCategoryOrder());
        return convertView;
    }
}
