/*
 * Keeps inserted phone rows in a list and answers every query with all of them.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the host
 * here lacks. It keeps phone rows in memory: rows get in through insert, and a query of any of
 * its addresses answers with every row, in the columns the whitelist screens read.
 */
public class ContactsProvider extends ContentProvider {
    public static final String[] COLUMNS = {"_id", "data1", "data2", "display_name", "photo_uri"};

    private final List<Object[]> mRows = new ArrayList<Object[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = mRows.size() + 1;
        Object[] row = new Object[COLUMNS.length];
        row[0] = id;
        for (int i = 1; i < COLUMNS.length; i++) {
            row[i] = values.get(COLUMNS[i]);
        }
        mRows.add(row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Selection, its arguments and sortOrder are ignored here, unlike the platform contacts
     * provider, which filters and sorts rows.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : mRows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                for (int j = 0; j < COLUMNS.length; j++) {
                    if (COLUMNS[j].equals(columns[i])) {
                        values[i] = row[j];
                    }
                }
            }
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
