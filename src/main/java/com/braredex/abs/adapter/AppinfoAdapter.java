/*
 * Shows a list of AppBean rows in the app_info_row layout, each with an icon and a label. Each
 * bean's id string holds a drawable resource id as decimal text, which is parsed on every bind;
 * the filename gives the label. Rows are recycled through a holder stored in the view tag.
 */
package com.braredex.abs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.braredex.abs.AppBean;
import com.braredex.abs.MyTextView;
import com.braredex.abs.R;

import java.util.List;

public class AppinfoAdapter extends BaseAdapter {
    private List<AppBean> appinfoList;
    private LayoutInflater inflater;

    public AppinfoAdapter(Context context, List<AppBean> appinfoList) {
        this.appinfoList = appinfoList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return appinfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return appinfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids change whenever the list contents change.
        return i;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Viewholder viewholder;
        if (view == null) {
            view=inflater.inflate(R.layout.app_info_row,viewGroup,false);
            viewholder=new Viewholder();
            viewholder.tv_appName = view.findViewById(R.id.text);
            viewholder.iv_icon = view.findViewById(R.id.iv_icon);
            view.setTag(viewholder);
        }else{
            viewholder=(Viewholder)view.getTag();
        }
        // parseInt throws NumberFormatException on a non-numeric id, and this method does not
        // catch it.
        viewholder.iv_icon.setImageResource(Integer.parseInt(appinfoList.get(i).getId()));
        viewholder.tv_appName.setText(appinfoList.get(i).getFilename());

        return view;
    }

    class Viewholder {
        MyTextView tv_appName;
        ImageView iv_icon;
    }

}
