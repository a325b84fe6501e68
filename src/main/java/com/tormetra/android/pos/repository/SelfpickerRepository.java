/*
 * Manages self-picker boxes in the local database. It looks boxes up, marks them as in or out of
 * the basket, finishes them with the order date, lists a group's open boxes and deletes a group's
 * unfinished ones. A box counts as open while its finished value is 0.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Selfpicker;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SelfpickerRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public SelfpickerRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Selfpicker getSelfpickerById(Long selfpickerId) {
        return selfpickerId == null ? null : sqlHelper.select(Selfpicker.class, selfpickerId);
    }

    /** Marks the box as finished at the order's time; it leaves the basket. */
    public void finishSelfpicker(long productorderdate, Long selfpickerId) {
        sqlHelper.getWritableDatabase().execSQL("update Selfpicker set finished = ?, inbasket = 0 where id = ?", new Object[]{productorderdate, selfpickerId});
    }

    /** The boxes of the group not finished yet. */
    public List<Selfpicker> getCurrentSelfpickerByGroupId(Long groupId) {
        return sqlHelper.select(Selfpicker.class, "group_id = ? and finished = 0", new String[]{String.valueOf(groupId)});
    }

    public void handleSelfPickerState(Long selfpickerId, boolean inbasket) {
        // The flag is stored as 1 or 0.
        sqlHelper.getWritableDatabase().execSQL("update Selfpicker set inbasket = ? where id = ?", new Object[]{inbasket ? 1 : 0, selfpickerId});
    }

    public void deleteActiveSelfpickerByGroupId(List<Long> selfpickerGroupIds) {
        // Group ids are handed to selectIn as strings.
        List<String> ids = new ArrayList<>();
        for (Long id : selfpickerGroupIds) {
            ids.add(String.valueOf(id));
        }
        for (Selfpicker selfpicker : sqlHelper.selectIn(Selfpicker.class, "group_id", ids)) {
            // Only unfinished boxes are deleted; finished ones remain.
            if (selfpicker.getFinished() == 0) {
                sqlHelper.delete(selfpicker);
            }
        }
    }
}
