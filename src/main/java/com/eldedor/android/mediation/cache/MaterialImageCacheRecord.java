/*
 * Keeps a metadata table, reached through a content provider via the RePlugin provider client,
 * that maps each image URL to its cached file path and last access time. queryRecord looks up a
 * path and refreshes its access time, addRecord prunes the least recently used entries and their
 * files before inserting a new mapping, and removeCache deletes the rows for one URL. queryRecord
 * and addRecord are synchronized on this instance, while removeCache is not. Most provider errors
 * are printed and otherwise ignored, so callers see null or a missing row rather than an
 * exception.
 */
package com.eldedor.android.mediation.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.eldedor.android.mediation.utility.TimeUtility;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.p.PluginProviderClient;

import java.io.File;
import java.util.ArrayList;

/**
 * 维护图片cache文件的元信息信息
 */
class MaterialImageCacheRecord implements ICacheRecord {

	/**
	 * Table, database and column names are shared with MaterialImageCacheSQLiteHelper, which
	 * builds the schema from them.
	 */
	static final String TABLE_NAME = "ad_image_cache_record";
	static final String DB_NAME = "ad_image_cache.db";
	static final String IMAGE_URL = "image_url";
	static final String FILE_PATH = "file_path";
	static final String LAST_REFER_TIME = "last_refer_time";
	
	private Context mContext;
	/**
	 * Size budget in bytes, 5 * 1024 * 1024 = 5,242,880; together with MAX_RECORD_COUNT it bounds
	 * how many recent files addRecord keeps.
	 */
	private final static long MAX_CACHE_SIZE = 5 * 1024 * 1024; // 5M
	private final static int MAX_RECORD_COUNT = 50;
	
	MaterialImageCacheRecord(Context context) {
		mContext = context;
	}
	
	/**
	 * 查询记录，如果存在，更新访问时间
	 */
	public synchronized String queryRecord(String imageUrl) {
		// If the query throws, cursor stays null and the method returns null, as if the URL were
		// not cached.
		Cursor cursor = null;
		try {
			Uri uri = MaterialImageCacheContentProvider.getContentUri(mContext);
			String selection = IMAGE_URL + "=?";
			String[] selectionArgs = {imageUrl};
			cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, selection, selectionArgs, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String filePath = null;
		if(cursor != null) {
			// Only the first matching row is read; any further rows for the same URL are ignored
			// here.
			if(cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(FILE_PATH);
				if(index >= 0) {
					filePath = cursor.getString(index);
				}
			}
			cursor.close();
		}
		// A hit refreshes last_refer_time for every row with this URL, which moves it to the
		// newest end of the ordering addRecord prunes by.
		if(filePath != null) {
			ContentValues values = new ContentValues();
			values.put(LAST_REFER_TIME, TimeUtility.currentTimeMillis());
			try {
				Uri uri = MaterialImageCacheContentProvider.getContentUri(mContext);
				String selection = IMAGE_URL + "=?";
				String[] selectionArgs = {imageUrl};
				PluginProviderClient.update(RePlugin.getPluginContext(), uri, values, selection, selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return filePath;
	}
	
	/**
	 * 添加一条记录，先移除记录中删除之前的旧图片，如果数量或者占用的存储空间超过设置的阈值，先做清理工作
	 * 再插入新的记录
	 */
	public synchronized void addRecord(String imageUrl, String filePath) {
		Cursor cursor = null;
		try {
			Uri uri = MaterialImageCacheContentProvider.getContentUri(mContext);
			// Rows come back sorted by last_refer_time ascending, so the last row is the most
			// recently used.
			cursor = PluginProviderClient.query(RePlugin.getPluginContext(), uri, null, null, null, LAST_REFER_TIME);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<String> filePaths = new ArrayList<String>();

		if (cursor != null) {
			if (cursor.moveToLast()) {
				int count = 0;
				long size = 0;
				// Walks from newest to oldest, counting only rows with a non-empty path and
				// summing their file sizes, where a missing file adds 0 through File.length. The
				// loop stops on the row that reaches 50 entries or 5,242,880 bytes, and that row
				// is kept. Example: if the two newest files are 3 MB each, size is 6 MB after the
				// second, so both stay and every older row is dropped.
				do {
					int index = cursor.getColumnIndex(FILE_PATH);
					if (index >= 0) {
						String path = cursor.getString(index);
						if (!TextUtils.isEmpty(path)) {
							File file = new File(path);
							count++;
							size += file.length();
						}
					}

				} while (count < MAX_RECORD_COUNT && size < MAX_CACHE_SIZE && cursor.moveToPrevious());

				// Every row before the stopping row is older and is collected for removal.
				while (cursor.moveToPrevious()) {
					int urlIndex = cursor.getColumnIndex(IMAGE_URL);
					int filePathIndex = cursor.getColumnIndex(FILE_PATH);
					if (filePathIndex >= 0 && urlIndex >= 0) {
						urls.add(cursor.getString(urlIndex));
						filePaths.add(cursor.getString(filePathIndex));
					}
				}

				// Rows are deleted from the provider first, then their files from disk; a failed
				// File.delete is ignored.
				for (String url : urls) {
					if (!TextUtils.isEmpty(url)) {
						removeCache(url);
					}
				}

				for (String filepath : filePaths) {
					if (!TextUtils.isEmpty(filepath)) {
						File file = new File(filepath);
						file.delete();
					}
				}
			}
			cursor.close();
		}
		// Deleting any existing row for this URL before inserting keeps one row per URL; the new
		// row is added after pruning, so it is not counted against the limits.
		removeCache(imageUrl);
		ContentValues values = new ContentValues();
		values.put(IMAGE_URL, imageUrl);
		values.put(FILE_PATH, filePath);
		values.put(LAST_REFER_TIME, TimeUtility.currentTimeMillis());
		try {
			Uri uri = MaterialImageCacheContentProvider.getContentUri(mContext);
			PluginProviderClient.insert(RePlugin.getPluginContext(), uri, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 移除imageUrl对应的缓存记录
	 */
	public void removeCache(String imageUrl) {
		// Only IllegalArgumentException is caught here; other exceptions from the provider client
		// reach the caller, including addRecord.
		try {
			Uri uri = MaterialImageCacheContentProvider.getContentUri(mContext);
			String selection = IMAGE_URL + "=?";
			String[] selectionArgs = {imageUrl};
			PluginProviderClient.delete(RePlugin.getPluginContext(), uri, selection, selectionArgs);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

}
