/*
 * A month-by-month date picker dialog. It shows a scrolling list with one row per month from
 * startYear/startMonth to endYear/endMonth. Each row holds a grid of that month's days, offset so
 * that day 1 sits under its weekday. Days before startDay in the first month and after endDay in
 * the last month are greyed out and cannot be tapped. Tapping any other day stores it in
 * chooseDay, passes it to the OnDateSetListener, and cancels the dialog. The range setters only
 * change fields, which the adapters read each time they count or bind, so they take effect on the
 * next layout.
 */
package com.zenrotro.xtravel.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.xtravel.R;
import com.zenrotro.xtravel.ui.adapter.ViewHolder;
import com.zenrotro.xtravel.util.DensityUtil;
import com.zenrotro.xtravel.util.GetResourceUtil;

import java.util.Calendar;

public class CalendarDialog extends Dialog{

    /**
     * Holds this dialog so the inner click listeners can cancel it.
     */
    private CalendarDialog instance;

    private ListView listView;

    private OnDateSetListener setListener;

    /**
     * The default range runs from January 2014 to December 2015, ending on day 28 of the last
     * month.
     */
    private int startYear = 2014;
    private int endYear = 2015;
    private int startMonth = 1;
    private int endMonth = 12;
    private int startDay = 1;
    private int endDay = 28;

    /**
     * The highlighted date, with a zero-based month as in Calendar. setChooseDay and day taps both
     * change it.
     */
    private Calendar chooseDay;

    /**
     * Only updated while rows are bound. At the end of init no row has been bound yet, so it is
     * still 0 and the list starts at the first month.
     */
    private int choosePosition;

    private int mDayOfWeekStart = 1;
    private int mWeekStart = 1;

    private BaseAdapter adapter;

    private Context mContext;

    public CalendarDialog(Context context, int themeResId, OnDateSetListener setListener) {
        super(context, themeResId);
        this.mContext = context;
        this.setListener = setListener;
        init();
    }

    /**
     * This constructor does not set mContext or setListener, so day taps made here notify no one.
     */
    protected CalendarDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    public CalendarDialog(Context context, OnDateSetListener setListener) {
        this(context, R.style.ActionSheetDialogStyle, setListener);


    }

    private void init(){
        instance = this;
        chooseDay = Calendar.getInstance();
        // This date lies outside the default range, so no row matches until setChooseDay is
        // called.
        chooseDay.set(2000, Calendar.JULY, 11);

        // The content is a fixed 500dp high and wraps its width.
        setContentView(getLayoutInflater().inflate(R.layout.dialog_calendar, null),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtil.dip2px(500)));

        listView = ((ListView) findViewById(R.id.dialog_calendar_lv));
        TextView tv = ((TextView) findViewById(R.id.dialog_calendar_cancel));
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.cancel();
            }
        });

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // For example, with 2014 to 2015 and months 1 to 12: (2015 - 2014) * 12 + (12 - 1
                // + 1) = 24 rows.
                return (endYear - startYear) * 12 + (endMonth - startMonth + 1);
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.dialog_calendar_item, null);
                }
                TextView textView = ViewHolder.get(convertView,
                        R.id.dialog_calendar_item_time);

                // Maps a row to its month and year. With startMonth 1 and startYear 2014, position
                // 11 gives 12 % 12 == 0, so it is month 12 of 2014 + 12 / 12 - 1 = 2014. Position
                // 12 gives 13 % 12 = 1, which is January 2015.
                int month = (startMonth + position) % 12 == 0 ? 12 : (startMonth + position) % 12;
                int year = (startMonth + position) % 12 == 0 ? startYear + (startMonth + position) / 12 -1 :
                        startYear + (startMonth + position) / 12;
                textView.setText(year + "年" + month + "月");
                // month is 1-based here, while Calendar.MONTH is zero-based, so it is compared as
                // month - 1.
                if(chooseDay.get(Calendar.YEAR) == year && chooseDay.get(Calendar.MONTH) == month - 1){
                    choosePosition = position;
                }
                LvOkGridView gridView = ViewHolder.get(convertView,
                        R.id.dialog_calendar_item_gv);

                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

                // Each bind creates a new grid adapter for that row's month, so a recycled row
                // never shows the old month's days.
                gridView.setAdapter(new CalendarGridViewAdapter(year, month));

                return convertView;
            }
        };

        listView.setAdapter(adapter);
        listView.setSelection(choosePosition);
    }


    /**
     * @param fromYear toYear 如(2014, 2015)
     */
    public void setYearRange(int fromYear, int toYear){
        startYear = fromYear;
        endYear = toYear;
    }

    /**
     * @param fromMonth toMonth 如(1, 12)
     */
    public void setMonthRange(int fromMonth, int toMonth){
        startMonth = fromMonth;
        endMonth = toMonth;
    }

    /**
     * @param fromDay toDay 如(1, 28)
     */
    public void setDayRange(int fromDay, int toDay){
        startDay = fromDay;
        endDay = toDay;
    }

    /**
     * @param year month day 如(2014, 9, 11)
     */
    public void setChooseDay(int year, int month, int day){
        // month is 1-based here and stored zero-based. The list opens at the chosen month's row.
        chooseDay.set(year, month - 1, day);
        // For (2014, 9, 11) with start 2014 and month 1: (2014 - 2014) * 12 + 9 - 1 = 8, which is
        // the September 2014 row.
        listView.setSelection((year - startYear) * 12 + month - startMonth);
    }


    public interface OnDateSetListener{
        void onDateSet(int year, int month, int day);
    }

    /**
     * Takes a zero-based Calendar month. February has 29 days when year % 4 == 0, and any value
     * outside 0..11 throws IllegalArgumentException.
     */
    public int getDaysInMonth(int month, int year) {
        switch (month) {
            case Calendar.JANUARY:
            case Calendar.MARCH:
            case Calendar.MAY:
            case Calendar.JULY:
            case Calendar.AUGUST:
            case Calendar.OCTOBER:
            case Calendar.DECEMBER:
                return 31;
            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;
            case Calendar.FEBRUARY:
                return (year % 4 == 0) ? 29 : 28;
            default:
                throw new IllegalArgumentException("Invalid Month");
        }
    }


    /**
     * Finds the weekday of day mWeekStart (1) of the month: 1 for Sunday through 7 for Saturday.
     * It also stores that value in mDayOfWeekStart. The daysInMonth argument is not read.
     */
    private int findDayOffset(int year, int month, int daysInMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, mWeekStart);
        mDayOfWeekStart = calendar.get(Calendar.DAY_OF_WEEK);
        return mDayOfWeekStart;
    }


    private class CalendarGridViewAdapter extends BaseAdapter{
        private int mYear;
        private int mMonth;
        private int totalDays;
        private int emptyDays;

        public CalendarGridViewAdapter(int year, int month) {
            mYear = year;
            // The row passes a 1-based month, and it is stored zero-based for Calendar.
            mMonth = month - 1;

            totalDays = getDaysInMonth(mMonth, mYear);
            // Gives the number of blank cells before day 1. For example, a 31-day month starting
            // on a Wednesday (4) has 3 blanks and 34 cells.
            emptyDays = findDayOffset(mYear, mMonth, totalDays) - 1;
        }

        @Override
        public int getCount() {
            return totalDays + emptyDays;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = CalendarDialog.this.getLayoutInflater().inflate(R.layout.calendar_item, null);
            }
            final TextView view = ViewHolder.get(convertView,
                    R.id.tv);

            // Cells at positions 0 to emptyDays - 1 are blank. Every later cell shows day position
            // + 1 - emptyDays.
            if(position + 1 <= emptyDays){
                view.setText("");
            }else{

                // Greyed-out days get no click listener, so tapping them does nothing.
                if(mYear == startYear && mMonth + 1 == startMonth && (position + 1 - emptyDays) < startDay) {
                    view.setTextColor(GetResourceUtil.getColor(R.color.td6d6d6));
                }else if(mYear == endYear && mMonth + 1 == endMonth && (position + 1 - emptyDays) > endDay){
                    view.setTextColor(GetResourceUtil.getColor(R.color.td6d6d6));
                }else {
                    if(chooseDay.get(Calendar.YEAR) == mYear && chooseDay.get(Calendar.MONTH) == mMonth
                            && chooseDay.get(Calendar.DAY_OF_MONTH) == (position + 1 - emptyDays)) {
                        view.setBackgroundDrawable(GetResourceUtil.getDrawable(R.drawable.calendar_shape));
                        view.setTextColor(GetResourceUtil.getColor(R.color.white));
                    }else{
                        view.setBackgroundDrawable(null);
                        view.setTextColor(GetResourceUtil.getColor(R.color.t5b5f62));
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chooseDay.set(mYear, mMonth, position + 1 - emptyDays);

                            if(setListener != null) {
                                // The listener gets a zero-based month, while setChooseDay takes a
                                // 1-based one.
                                setListener.onDateSet(mYear, mMonth, position + 1 - emptyDays);
                            }
                            instance.cancel();
                        }
                    });
                }
                view.setText("" + (position + 1 - emptyDays));
            }

            return convertView;
        }
    }
}
