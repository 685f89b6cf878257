/*
 * Checks static rules of XTravel and the pinyin tokenizer without starting any screen. It covers
 * version comparison, date arithmetic and labels on yyyy-MM-dd text, and the first-letter keys of
 * city names.
 */
package com.zenrotro.xtravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrotro.xtravel.util.HanziToPinyin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules the screens rest on: the version check, the dates of the room and booking screens, the city keys. */
@RunWith(RobolectricTestRunner.class)
public class DateRulesTest {

    /** The installed version is 2.3.1; only a newer server number offers the update. */
    @Test
    public void versionIsNewerOnlyWhenTheServerNumberIs() {
        assertTrue(XTravel.getVersion("2.3.2"));
        assertTrue(XTravel.getVersion("2.4"));
        // 2.10.0 beats 2.3.1, so the parts are compared as numbers and not as text.
        assertTrue(XTravel.getVersion("2.10.0"));
        assertTrue(XTravel.getVersion("3"));
        // A longer number with the same start counts as newer; a shorter one, such as 2.3 below,
        // does not.
        assertTrue(XTravel.getVersion("2.3.1.1"));
        assertFalse(XTravel.getVersion("2.3.1"));
        assertFalse(XTravel.getVersion("2.3"));
        assertFalse(XTravel.getVersion("2.2.9"));
        assertFalse(XTravel.getVersion("1.9.99"));
        // An empty server number gives no update.
        assertFalse(XTravel.getVersion(""));
    }

    @Test
    public void datesLabelsAndStayEnds() {
        // stay ends across a month, a leap day and a year
        assertEquals("2016-03-02", XTravel.endDate("2016-02-28", 3));
        // 2015 is no leap year, so one day after 28 February is 1 March.
        assertEquals("2015-03-01", XTravel.endDate("2015-02-28", 1));
        assertEquals("2016-01-02", XTravel.endDate("2015-12-30", 3));
        assertEquals("2016-01-05", XTravel.endDate("2016-01-05", 0));
        // day offsets from today, in the same format
        Calendar today = Calendar.getInstance();
        // Calendar counts months from zero, hence the + 1 to match the date text.
        assertEquals(String.format("%04d-%02d-%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)), XTravel.getDateFormat(0));
        assertEquals(XTravel.endDate(XTravel.getDateFormat(0), 5), XTravel.getDateFormat(5));
        // weekday and month-day labels
        List<String> week = new ArrayList<String>();
        // 2015-03-01 was a Sunday, so one to seven days later run from Monday to Sunday.
        for (int day = 1; day <= 7; day++) {
            week.add(XTravel.getWeek(XTravel.endDate("2015-03-01", day)));
        }
        assertEquals(Arrays.asList("周一", "周二", "周三", "周四", "周五", "周六", "周日"), week);
        // The month and the day carry no leading zero.
        assertEquals("3月5日", XTravel.getMonthStr("2015-03-05"));
        assertEquals("12月31日", XTravel.getMonthStr("2015-12-31"));
    }

    /** The first token's target is the key whose first letter groups the cities. */
    @Test
    public void pinyinKeysOfCityNames() {
        assertEquals("XI", HanziToPinyin.getInstance().get("西安市").get(0).target);
        assertEquals("BEI", HanziToPinyin.getInstance().get("北京市").get(0).target);
        // the app forces Chongqing's key, because the first reading is ZHONG
        assertEquals("ZHONG", HanziToPinyin.getInstance().get("重庆市").get(0).target);
        // The space closes the run "ab", which is upper-cased as one token, and each Han character
        // is a token of its own.
        List<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get("南京 ab城");
        List<String> targets = new ArrayList<String>();
        for (HanziToPinyin.Token token : tokens) {
            targets.add(token.target);
        }
        assertEquals(Arrays.asList("NAN", "JING", "AB", "CHENG"), targets);
        // An empty text gives an empty token list, not a single empty token.
        assertTrue(HanziToPinyin.getInstance().get("").isEmpty());
    }
}
