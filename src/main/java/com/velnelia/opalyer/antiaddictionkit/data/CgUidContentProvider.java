/*
 * Shares the helper's single default user row with other apps through a ContentProvider. onCreate
 * fetches the shared MySQLiteHelper and registers one numbered authority per game, all mapping to
 * the same user code. insert writes values only for a matching URI. query returns the default user
 * cursor whatever URI is passed. delete, update and getType do nothing.
 */
package com.velnelia.opalyer.antiaddictionkit.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 内容提供者
 */
public final class CgUidContentProvider extends ContentProvider {

    private MySQLiteHelper mySQLiteHelper;

    private UriMatcher matcher;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is not supported; zero rows are always reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Values for a non-matching URI are dropped silently, and null is returned in every case
        // instead of a row URI.
        if (matcher.match(uri) == ProviderUnit.URI_CODE_USER) {
            if (values != null) {
                mySQLiteHelper.insertOrUpdateUser(values);
            }
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        mySQLiteHelper = MySQLiteHelper.Companion.getInstance(getContext());
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // 为每个游戏注册一个带序号的authority
        for (int i = 0; i < ProviderUnit.GAME_COUNT; i ++) {
            // With i from 0 to 499, this registers authorities such as
            // "com.cg.CgAntiAddictionAuthority0" up to "...Authority499", each with path "user".
            matcher.addURI(ProviderUnit.URI_AUTHORITY + i, ProviderUnit.URI_PATH, ProviderUnit.URI_CODE_USER);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d("ZLog MyContentProvider", "query uri:" + uri);
        // Projection, selection, arguments and sort order are ignored; the result is null when no
        // default row has been stored yet.
        return mySQLiteHelper.getUserCursor();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public final static class ProviderUnit {

        public final static ProviderUnit INSTANCE = new ProviderUnit();

        public static final String URI_AUTHORITY = "com.cg.CgAntiAddictionAuthority";
        public static final String URI_PATH = "user";
        public static final int URI_CODE_USER = 1;
        public static final int GAME_COUNT = 500;

        private ProviderUnit() {
        }

    }

}
