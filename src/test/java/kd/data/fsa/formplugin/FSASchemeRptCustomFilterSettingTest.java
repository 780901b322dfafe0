/*
 * Feeds rows of an advanced-filter entry into FSASchemeRptCustomFilterSetting and reads the result
 * back by user and by row id. picks() builds multi-select rows whose chosen id sits in
 * fbasedataid_id. filterRow() builds a filter row with users, orgs and begin and end period
 * objects. A user listed on no row gives null, and a row turned into JSON can be rebuilt with its
 * orgs and periods. The second test checks that a hundred new rows parsed in one go do not end up
 * sharing org lists.
 */
package kd.data.fsa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.data.fsa.formplugin.FSASchemeRptCustomFilterSetting.FSASchemeRptCustomFilterRow;

class FSASchemeRptCustomFilterSettingTest {
    /** A multi-select base-data row: the selected id stands at position 2. */
    private static DynamicObjectCollection picks(long... ids) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long id : ids) {
            DynamicObject row = new DynamicObject();
            // pkid and seq are the same on every row, so only fbasedataid_id tells the picks
            // apart.
            row.set("pkid", 1L);
            row.set("seq", 0);
            row.set("fbasedataid_id", id);
            rows.add(row);
        }
        return rows;
    }

    private static DynamicObject filterRow(long id, DynamicObjectCollection users, DynamicObjectCollection orgs,
                                           long begin, long end) {
        DynamicObject row = new DynamicObject();
        row.set("id", id);
        row.set("user", users);
        row.set("org", orgs);
        // Periods are objects with only an id set, and the setting takes the period ids from them,
        // as 201 and 212 come back below.
        DynamicObject b = new DynamicObject();
        b.set("id", begin);
        DynamicObject e = new DynamicObject();
        e.set("id", end);
        row.set("begin_period", b);
        row.set("end_period", e);
        return row;
    }

    @Test
    void rowsOfTheAdvancedFilterGiveEachUserItsOrgsAndPeriodsAndSurviveTheirJsonForm() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Users 7 and 8 share one row with orgs 501 and 502 and periods 201 to 212.
        rows.add(filterRow(11L, picks(7L, 8L), picks(501L, 502L), 201L, 212L));
        // The second row comes with id 0 and a single user 9 whose org is 503.
        rows.add(filterRow(0L, picks(9L), picks(503L), 301L, 303L));

        FSASchemeRptCustomFilterSetting setting = new FSASchemeRptCustomFilterSetting(rows);

        FSASchemeRptCustomFilterRow forUser8 = setting.getUserFilter(8L);
        assertEquals(List.of(501L, 502L), forUser8.getFilterOrg());
        assertEquals(201L, forUser8.getStartPeriodId());
        assertEquals(212L, forUser8.getEndPeriodId());
        // the replaced id (written back to the row) keys the row
        assertEquals(List.of(503L), setting.getRowByID(rows.get(1).getLong("id")).getFilterOrg());
        // User 10 is on no row, so no filter is returned for it.
        assertNull(setting.getUserFilter(10L));

        // The row serialises to a JSON array, and the row's constructor takes that array back.
        JSONArray json = JSON.parseArray(JSON.toJSONString(forUser8));
        FSASchemeRptCustomFilterRow back = new FSASchemeRptCustomFilterRow(json);
        assertEquals(List.of(501L, 502L), back.getFilterOrg());
        assertEquals(212L, back.getEndPeriodId());
    }

    @Test
    void newRowsParsedTogetherEachKeepTheirOwnOrgs() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long i = 1; i <= 100; i++) {
            // Each row starts with id 0 and pairs user i with org 500 + i, so user 42 must get org
            // 542 and no other row's org.
            rows.add(filterRow(0L, picks(i), picks(500L + i), 201L, 212L));
        }

        FSASchemeRptCustomFilterSetting setting = new FSASchemeRptCustomFilterSetting(rows);

        for (long i = 1; i <= 100; i++) {
            assertEquals(List.of(500L + i), setting.getUserFilter(i).getFilterOrg());
        }
    }
}
