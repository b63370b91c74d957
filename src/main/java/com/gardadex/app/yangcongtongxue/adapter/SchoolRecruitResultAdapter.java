/*
 * Binds a caller-supplied list of Recruit entries to list rows, one row per entry. getView
 * inflates the row layout only when no recycled view is given, caching its child views in a holder
 * kept as the view's tag. It then fills the logo, salary, name, company, issued date, city,
 * education and type from the entry at that position. The adapter keeps the caller's list
 * reference, so changes to that list appear once the caller notifies the adapter.
 */
package com.gardadex.app.yangcongtongxue.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.entity.Recruit;
import com.gardadex.app.yangcongtongxue.util.DateUtils;
import com.gardadex.app.yangcongtongxue.util.PicUtil;
import com.gardadex.app.yangcongtongxue.util.TextUtil;

import java.util.List;

public class SchoolRecruitResultAdapter extends BaseAdapter{
    private Context context;
    /**
     * Kept as the caller's reference without copying. getCount and getView read it on every call,
     * so it must not be null.
     */
    private List<Recruit> recruitList;

    public SchoolRecruitResultAdapter(Context context,List<Recruit> recruitList) {
        this.context=context;
        this.recruitList=recruitList;
    }

    @Override
    public int getCount() {
        return recruitList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SchoolRecruitViewHolder viewHolder;
        if(convertView==null) {
            viewHolder=new SchoolRecruitViewHolder();
            convertView=ViewGroup.inflate(context, R.layout.adapter_school_recruit,null);
            viewHolder.thumbnail_iv=(ImageView)convertView.findViewById(R.id.adapter_school_recruit_thumbnail_iv);
            viewHolder.salary_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_salary_tv);
            viewHolder.name_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_name_tv);
            viewHolder.companyName_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_company_name_tv);
            viewHolder.time_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_time_tv);
            viewHolder.city_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_city_tv);
            viewHolder.education_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_education_tv);
            viewHolder.type_tv=(TextView)convertView.findViewById(R.id.adapter_school_recruit_type_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder=(SchoolRecruitViewHolder)convertView.getTag();
        }
        // When a logo path is present, the image is loaded through PicUtil from a fixed image host
        // prefix plus that path, with the thumbnail drawable as the fallback.
        if(!TextUtil.isEmpty(recruitList.get(position).getLogoImg())) {
            PicUtil.getPic(context, "http://www.images.example/files" + recruitList.get(position).getLogoImg(), viewHolder.thumbnail_iv, R.drawable.thumbnail, 0);
        }else {
            // Clearing the drawable matters because rows are recycled. Without it, a previous
            // entry's logo would stay visible.
            viewHolder.thumbnail_iv.setImageDrawable(null);
            viewHolder.thumbnail_iv.setBackgroundResource(R.drawable.thumbnail);
        }
        // Every field is rewritten on each call, so recycled rows never show text left over from
        // another entry.
        viewHolder.salary_tv.setText(recruitList.get(position).getSalary());
        viewHolder.name_tv.setText(recruitList.get(position).getName());
        viewHolder.companyName_tv.setText(recruitList.get(position).getCompanyname());
        if(!TextUtil.isEmpty(recruitList.get(position).getIssuedTime())) {
            // The formatted time is split on "-", and parts 1 and 2 are shown as month and day.
            // For "y-m-d" that gives "m月d日". Fewer than three parts throws. An empty time shows
            // nothing.
            String[] time = DateUtils.times(recruitList.get(position).getIssuedTime()).split("-");
            viewHolder.time_tv.setText(time[1] + "月" + time[2] + "日");
        } else {
            viewHolder.time_tv.setText("");
        }
        // The city is the second comma-separated field. With fewer than two fields, it is empty.
        viewHolder.city_tv.setText("");
        // getAddress must not return null here, because calling split on null throws
        // NullPointerException. Unlike the task list, this code has no empty check first.
        String[] address = recruitList.get(position).getAddress().split(",");
        if((address!=null) && (address.length>1)) {
            viewHolder.city_tv.setText(address[1]);
        }
        // Education and type come from the seniority and character fields as given, with no
        // fallback for empty values.
        viewHolder.education_tv.setText(recruitList.get(position).getSeniority());
        viewHolder.type_tv.setText(recruitList.get(position).getCharacter());
        return convertView;
    }

    /**
     * Holds one row's child views. It is stored as the row's tag, so recycled rows skip the view
     * lookups.
     */
    class SchoolRecruitViewHolder {
        ImageView thumbnail_iv;
        TextView salary_tv;
        TextView name_tv;
        TextView companyName_tv;
        TextView time_tv;
        TextView city_tv;
        TextView education_tv;
        TextView type_tv;

    }
}
