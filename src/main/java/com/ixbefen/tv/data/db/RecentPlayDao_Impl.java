package com.ixbefen.tv.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the recent_plays table: a keyed upsert, a full clear, a live list capped at 100
 * rows and a one-shot list with a caller-chosen size.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RecentPlayDao_Impl implements RecentPlayDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RecentPlayEntity> __insertionAdapterOfRecentPlayEntity;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public RecentPlayDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecentPlayEntity = new EntityInsertionAdapter<RecentPlayEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that clashes on a key or unique column replace the stored one
        // instead of failing the insert.
        return "INSERT OR REPLACE INTO `recent_plays` (`uniqueKey`,`songmid`,`source`,`name`,`singer`,`albumName`,`albumId`,`interval`,`img`,`hash`,`playedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RecentPlayEntity entity) {
        // The bind indexes 1 to 11 must follow the column order in createQuery; reordering either
        // one alone silently stores values in the wrong columns.
        statement.bindString(1, entity.getUniqueKey());
        statement.bindString(2, entity.getSongmid());
        statement.bindString(3, entity.getSource());
        statement.bindString(4, entity.getName());
        statement.bindString(5, entity.getSinger());
        statement.bindString(6, entity.getAlbumName());
        statement.bindString(7, entity.getAlbumId());
        statement.bindString(8, entity.getInterval());
        statement.bindString(9, entity.getImg());
        statement.bindString(10, entity.getHash());
        // bindString rejects null, so every string getter above must return a non-null value or
        // the insert throws.
        statement.bindLong(11, entity.getPlayedAt());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM recent_plays";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final RecentPlayEntity entity, final Continuation<? super Unit> $completion) {
    // The true argument runs the write inside a transaction context, keeping it off the caller's
    // thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfRecentPlayEntity.insert(entity);
          // Without this call endTransaction rolls the insert back; it is skipped when insert
          // throws, so a failed write leaves the table unchanged.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on both paths, so a thrown insert never leaves the transaction open on this
          // connection.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Deletes every row; on an empty table this is a no-op that still commits.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The shared statement is released in the outer finally so it is returned even if
          // beginTransaction throws.
          __preparedStmtOfClearAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<RecentPlayEntity>> observeRecent() {
    final String _sql = "SELECT * FROM recent_plays ORDER BY playedAt DESC LIMIT 100";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs this query whenever the recent_plays table changes, so each insert or clearAll
    // pushes a fresh list of at most 100 rows, newest first.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"recent_plays"}, new Callable<List<RecentPlayEntity>>() {
      @Override
      @NonNull
      public List<RecentPlayEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each lookup throws if the table lacks that column, so a schema that no longer matches
          // the entity fails here rather than when the row is read.
          final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueKey");
          final int _cursorIndexOfSongmid = CursorUtil.getColumnIndexOrThrow(_cursor, "songmid");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSinger = CursorUtil.getColumnIndexOrThrow(_cursor, "singer");
          final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
          final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
          final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "playedAt");
          // Sized from the row count so the list does not regrow while the rows are copied.
          final List<RecentPlayEntity> _result = new ArrayList<RecentPlayEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RecentPlayEntity _item;
            final String _tmpUniqueKey;
            // getString returns null for a NULL column, and that value goes to the constructor
            // unchanged.
            _tmpUniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
            final String _tmpSongmid;
            _tmpSongmid = _cursor.getString(_cursorIndexOfSongmid);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpSinger;
            _tmpSinger = _cursor.getString(_cursorIndexOfSinger);
            final String _tmpAlbumName;
            _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpInterval;
            _tmpInterval = _cursor.getString(_cursorIndexOfInterval);
            final String _tmpImg;
            _tmpImg = _cursor.getString(_cursorIndexOfImg);
            final String _tmpHash;
            _tmpHash = _cursor.getString(_cursorIndexOfHash);
            final long _tmpPlayedAt;
            _tmpPlayedAt = _cursor.getLong(_cursorIndexOfPlayedAt);
            _item = new RecentPlayEntity(_tmpUniqueKey,_tmpSongmid,_tmpSource,_tmpName,_tmpSinger,_tmpAlbumName,_tmpAlbumId,_tmpInterval,_tmpImg,_tmpHash,_tmpPlayedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same query object serves every re-run of the Flow, so it is only released when the
        // callable is collected, not after each emission.
        _statement.release();
      }
    });
  }

  @Override
  public Object getRecent(final int limit, final Continuation<? super List<RecentPlayEntity>> $completion) {
    // SQLite treats a negative LIMIT as no limit and a LIMIT of 0 as an empty result, so the
    // caller's limit is passed through unchecked.
    final String _sql = "SELECT * FROM recent_plays ORDER BY playedAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The signal lets a cancelled coroutine abort the running query rather than wait for it to
    // finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RecentPlayEntity>>() {
      @Override
      @NonNull
      public List<RecentPlayEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUniqueKey = CursorUtil.getColumnIndexOrThrow(_cursor, "uniqueKey");
          final int _cursorIndexOfSongmid = CursorUtil.getColumnIndexOrThrow(_cursor, "songmid");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSinger = CursorUtil.getColumnIndexOrThrow(_cursor, "singer");
          final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
          final int _cursorIndexOfInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "interval");
          final int _cursorIndexOfImg = CursorUtil.getColumnIndexOrThrow(_cursor, "img");
          final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
          final int _cursorIndexOfPlayedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "playedAt");
          final List<RecentPlayEntity> _result = new ArrayList<RecentPlayEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RecentPlayEntity _item;
            final String _tmpUniqueKey;
            _tmpUniqueKey = _cursor.getString(_cursorIndexOfUniqueKey);
            final String _tmpSongmid;
            _tmpSongmid = _cursor.getString(_cursorIndexOfSongmid);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpSinger;
            _tmpSinger = _cursor.getString(_cursorIndexOfSinger);
            final String _tmpAlbumName;
            _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpInterval;
            _tmpInterval = _cursor.getString(_cursorIndexOfInterval);
            final String _tmpImg;
            _tmpImg = _cursor.getString(_cursorIndexOfImg);
            final String _tmpHash;
            _tmpHash = _cursor.getString(_cursorIndexOfHash);
            final long _tmpPlayedAt;
            _tmpPlayedAt = _cursor.getLong(_cursorIndexOfPlayedAt);
            _item = new RecentPlayEntity(_tmpUniqueKey,_tmpSongmid,_tmpSource,_tmpName,_tmpSinger,_tmpAlbumName,_tmpAlbumId,_tmpInterval,_tmpImg,_tmpHash,_tmpPlayedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs once, so its statement can be released as soon as the cursor is
          // closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column is a string or a long, so no type converters are needed.
    return Collections.emptyList();
  }
}
