/*
 * Writes and reads signing data through the SQLite helper. createSigncreator and createPublickey
 * draw their ids from SyncUtils.nextId, stamp the current time and store the row with
 * updateOrInsert. getPublickey filters a signcreator's keys by their validity window, and
 * invalidatePublickey closes that window by setting its end and storing the row again.
 */
package com.tormetra.android.pos.repository;

import android.util.Base64;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.security.AndroidEnctyptionHelper;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.base.pojo.Publickey;
import com.tormetra.base.pojo.Signcreator;

import java.security.PublicKey;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The signcreator of this device and its public keys; new rows take ids from the device's pool. */
@Singleton
public class SigningKeysRepository {

    private final WiSQLiteOpenHelper sqlHelper;

    @Inject
    public SigningKeysRepository(WiSQLiteOpenHelper sqlHelper) {
        this.sqlHelper = sqlHelper;
    }

    public Signcreator createSigncreator(long deviceId, String name) {
        // The id comes from the device's pool and the creation time is the current wall-clock
        // time; the row is stored before it is returned, so callers get an object that already
        // exists in the database.
        Signcreator signcreator = new Signcreator(SyncUtils.nextId(sqlHelper), deviceId, name, System.currentTimeMillis());
        sqlHelper.updateOrInsert(signcreator);
        return signcreator;
    }

    /** Null when it cannot be stored, e.g. with no free id left. */
    public Publickey createPublickey(long signcreatorId, PublicKey publicKey) {
        try {
            // The key's encoded bytes are stored as Base64 with NO_WRAP, so the text is one line
            // with no line breaks; any RuntimeException from id allocation, encoding or storing is
            // logged and turns into the null return.
            Publickey publickey = new Publickey(SyncUtils.nextId(sqlHelper), signcreatorId,
                    Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP), AndroidEnctyptionHelper.ALGORITHM, System.currentTimeMillis());
            sqlHelper.updateOrInsert(publickey);
            return publickey;
        } catch (RuntimeException e) {
            WiLog.e(e);
            return null;
        }
    }

    /** The key valid at the given time (now when null), or null. */
    public Publickey getPublickey(long signcreatorId, Long validAt) {
        // A null time means now; the same string fills both placeholders. For example, a key with
        // validfrom 100 and validtil 0 is found at 150 because 0 means open-ended, and a key with
        // validtil 120 is found at 110 but not at 150.
        String at = String.valueOf(validAt == null ? System.currentTimeMillis() : validAt);
        List<Publickey> keys = sqlHelper.select(Publickey.class, "signcreator_id = ? and validfrom <= ? and (validtil = 0 or validtil >= ?)",
                new String[]{String.valueOf(signcreatorId), at, at});
        // When several keys match, the last row the select returns wins; no match gives null.
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    public void invalidatePublickey(Publickey publickey, long validtil) {
        // The key stays in the table with only its end changed, so getPublickey still finds it for
        // times up to validtil. Passing 0 would make the key open-ended again, as the query reads
        // it.
        publickey.setValidtil(validtil);
        sqlHelper.updateOrInsert(publickey);
    }
}
