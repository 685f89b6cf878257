/*
 * A popup for choosing a stay. One radio group offers start dates of 1 or more days after today,
 * with a row of weekday labels above it. A second group offers a number of days. Checking a start
 * button stores its date string and highlights the weekday label at the same index. Checking a
 * day-count button stores its number. The commit button passes the start date and the computed end
 * date to DateOnSelected and closes the popup.
 */
package com.zenrotro.xtravel.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.XTravel;
import com.zenrotro.xtravel.util.LogUtils;

public class DateWindow extends PopupWindow implements RadioGroup.OnCheckedChangeListener{

    private LinearLayout weekGroup;
    private RadioGroup startGroup;
    private RadioGroup endGroup;

    private String startDateStr;
    /**
     * Parsed from the checked button's text, so the buttons in the end group must show plain
     * integers.
     */
    private int dayCount;

    private DateOnSelected dateOnSelected;

    public DateWindow(Context context, DateOnSelected selected){
        super(context);

        this.dateOnSelected = selected;

        // Inflated with the application instance, not the passed context.
        View view = LayoutInflater.from(XTravel.instance).inflate(R.layout.window_layout_date, null);

        weekGroup = ((LinearLayout) view.findViewById(R.id.window_layout_date_week_layout));
        startGroup = ((RadioGroup) view.findViewById(R.id.window_layout_date_start));
        startGroup.setOnCheckedChangeListener(this);
        endGroup = ((RadioGroup) view.findViewById(R.id.window_layout_date_end));
        endGroup.setOnCheckedChangeListener(this);

        view.findViewById(R.id.window_layout_date_commit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the initial checks below the loop having set startDateStr and
                // dayCount.
                dateOnSelected.onDateSelectedResponse(startDateStr, XTravel.endDate(startDateStr, dayCount));

               dismiss();
            }
        });

        // The listeners are attached before the first buttons are checked, so those checks run
        // onCheckedChanged. That sets startDateStr and dayCount before commit can be pressed.
        for(int i = 0;i < startGroup.getChildCount();i++){
            // The index is stored under its own key, separate from the plain tag that holds the
            // date string. onCheckedChanged uses it to find the matching weekday label.
            startGroup.getChildAt(i).setTag(R.id.window_layout_date_week_layout, i);

            // Button i stands for the date i + 1 days ahead, which is the same offset used for its
            // weekday label.
            setStartGroupDate(((RadioButton) startGroup.getChildAt(i)), i+1);

            ((TextView)weekGroup.getChildAt(i)).setText(XTravel.getWeek(XTravel.getDateFormat(i + 1)));
        }
        ((RadioButton)startGroup.getChildAt(0)).setChecked(true);
        ((RadioButton)endGroup.getChildAt(0)).setChecked(true);

        this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.Date_Window_Style);

        // A translucent black background; this also lets a tap outside close the popup.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));

            }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if(group.getId() == R.id.window_layout_date_start) {
            RadioButton button = ((RadioButton) group.findViewById(checkedId));
            startDateStr = button.getTag().toString();

            // Every weekday label is cleared first, so only the checked start date's label ends up
            // highlighted.
            for(int i = 0;i < weekGroup.getChildCount();i++){
                weekGroup.getChildAt(i).setBackgroundResource(android.R.color.transparent);
            }

            if(button.isChecked()) {
                int position = Integer.valueOf(button.getTag(R.id.window_layout_date_week_layout).toString());
                weekGroup.getChildAt(position).setBackgroundResource(R.color.window_layout_date_btn_checked);

            }
        }else{
            RadioButton button = ((RadioButton) group.findViewById(checkedId));
            dayCount = Integer.valueOf(button.getText().toString());
        }
    }

    private void setStartGroupDate(RadioButton button, int dayOffset){
        String dateStr = XTravel.getDateFormat(dayOffset);
        button.setText(XTravel.getMonthStr(dateStr));

        button.setTag(dateStr);
    }

    public interface DateOnSelected{
        void onDateSelectedResponse(String startDate, String endDate);

        void onDateWindowDismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        LogUtils.LOGD(DateWindow.class, "dismiss()");
        // Runs on every dismissal, whether from commit or a tap outside, so the caller hears about
        // each close.
        dateOnSelected.onDateWindowDismiss();
    }
}
