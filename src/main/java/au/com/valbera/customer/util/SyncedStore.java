/*
 * Keeps a string-to-string map in memory and persists it as one Java-serialized HashMap file,
 * either in the app's private files directory (when built with a Context) or in a fixed folder on
 * external storage (when built without one). Callers get an Editor from edit() or a Reader from
 * read(); each holds the matching lock until commit() or complete() releases it. commit() writes
 * the whole map through save(). Loading accepts only HashMap and String classes from the file and
 * falls back to an empty map when nothing can be read.
 */
package au.com.valbera.customer.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SyncedStore {

	private static final String TAG = "DistributedPrefs";
	public static final String FILENAME = "sdk_prefs";
	public static final String CACHE_FILENAME = "sdk_prefs.txt";


	private Context mContext;
	/**
	 * Replaced wholesale on each load; the constructors and load paths leave it non-null.
	 */
	private HashMap<String, String> mMap;
	/**
	 * The write lock guards edits and loading; the read lock guards getString and serialization in
	 * save.
	 */
	private ReentrantReadWriteLock mLock;


	/**
	 * 编辑存储器类
	 */
	public class Editor {

		/**
		 * 存储键值
		 * @param key	存储key
		 * @param value	存储value
		 */
		public void putString(String key, String value) {
			mMap.put(key, value);
		}

		/**
		 * 移除
		 * @param key	要移除的key
		 */
		public void remove(String key) {
			mMap.remove(key);
		}


		/**
		 * Must follow edit(). save() takes the read lock while this thread still holds the write
		 * lock, which a ReentrantReadWriteLock permits, so the map is written before other threads
		 * can change it.
		 */
		public void commit() {
			save();
			mLock.writeLock().unlock();
		}

	}

	/**
	 * 读取存储类
	 */
	public class Reader {

		/**
		 * A missing key gives null from the map, so the default is returned; for example,
		 * getString("a", "x") with no "a" stored returns "x".
		 */
		public String getString(String key, String defaultValue) {
			String value = mMap.get(key);
			if (value == null) {
				return defaultValue;
			}
			return value;
		}

		/**
		 * Must follow read(), or the read lock stays held and every later edit() blocks.
		 */
		public void complete() {
			mLock.readLock().unlock();
		}

	}

	/**
	 * Blocks until all Readers have called complete() and any other Editor has committed.
	 */
	public Editor edit() {
		mLock.writeLock().lock();
		return new Editor();
	}

	public Reader read() {
		mLock.readLock().lock();
		return new Reader();
	}
	
	
	/*
	 * Loads the store from the app's private files directory
	 */
	public SyncedStore(Context context) {
		// A non-null context makes save() write to the private file instead of external storage.
		mContext = context;
		mMap = new HashMap<String, String>();
		mLock = new ReentrantReadWriteLock();
		load();
	}



	/*
	 * Loads the store from external storage
	 */
	public SyncedStore() {
		mMap = new HashMap<String, String>();
		mLock = new ReentrantReadWriteLock();
		loadExternalStorage();
	}

	/**
	 * 加载外部存储
	 */
	public void loadExternalStorage(){
		mMap = null;
		long now = System.currentTimeMillis();

		// When external storage is not mounted, nothing is read and the map ends up empty.
		if(existSDcard()){
			//sdcard exist
			mLock.writeLock().lock();
			try {
				File sdCardDir = Environment.getExternalStorageDirectory();
				File file = new File(sdCardDir.getCanonicalPath() + "/Download/data/au.com.royalpay.rpay");
				if (!file.exists()) {
					// 不存在则创建
					file.mkdirs();
				}
				File cache = new File(file.getCanonicalPath()+File.separator+CACHE_FILENAME);
				mMap = mapFromStore(cache);
				if (mMap == null) {
					mMap = new HashMap<String, String>();
				}
			}catch (Exception e){
				Utils.log(TAG, "broken");
			} finally {
				mLock.writeLock().unlock();
			}
			Utils.log(TAG, "Loading prefs took " + (System.currentTimeMillis() - now) + " millis");

		}

		// Covers the unmounted case and any exception thrown before mMap was assigned.
		if (mMap == null) {
			mMap = new HashMap<String, String>();
		}
	}


	public void load() {

		mMap = null;

		long now = System.currentTimeMillis(); // For debugging

		// Resolves the same private file that save() opens with openFileOutput(FILENAME).
		File store = mContext.getFileStreamPath(FILENAME);
		mLock.writeLock().lock();

		try {
			mMap = mapFromStore(store);

			if (mMap == null) {
				mMap = new HashMap<String, String>();
			}
			Utils.log(TAG, "map=" + mMap.size());
		} catch (Exception e) {
			Utils.log(TAG, "broken");
		} finally {
			mLock.writeLock().unlock();
		}

		Utils.log(TAG, "Loading prefs took " + (System.currentTimeMillis() - now) + " millis");
	}

	/*
	 * Reads a serialized HashMap from the given file; returns null if none could be read
	 */
	private static HashMap<String, String> mapFromStore(File aStore) {
		InputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(aStore);
			// Only HashMap and String may be deserialized; any other class raises
			// InvalidClassException, an IOException caught below, so the method returns null.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in store");
					}
					return super.resolveClass(desc);
				}
			};
			Object obj = ois.readObject();
			// A readable file holding some other object also falls through to null.
			if (obj != null && obj instanceof HashMap<?, ?>) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) obj;
				return map;
			}
		} catch (FileNotFoundException fnf) {
			Utils.log(TAG, "Couldn't open " + FILENAME);
		} catch (StreamCorruptedException sce) {
			Utils.log(TAG, "StreamCorruptedException");
		} catch (IOException ioe) {
			Utils.log(TAG, "IOException while reading");
		} catch (ClassNotFoundException e) {
			Utils.log(TAG, "ClassNotFoundException");
		} finally {
			// Closing the ObjectInputStream also closes the underlying stream, so fis is closed
			// directly only when the wrapper was never built.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					Utils.log(TAG, "IOException while cleaning up");
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Utils.log(TAG, "IOException while cleaning up");
				}
			}
		}
		Utils.log(TAG, "Nothing to find....");
		return null;
	}

	/**
	 * 存储到应用私有目录 或者 sdcard
	 */
	public void save() {
		// The read lock lets several saves run together while keeping edit() out during
		// serialization.
		mLock.readLock().lock();

		ObjectOutputStream oos = null;
		OutputStream os = null;

		try {
			// The context decides the target: private storage if present, otherwise external
			// storage if mounted, otherwise nothing is written.
			if(this.mContext != null){
				os = this.mContext.openFileOutput(FILENAME,
						Context.MODE_PRIVATE);
			}else if(existSDcard()){
				//sdcard exist
				File sdCardDir = Environment.getExternalStorageDirectory();
				File file = new File(sdCardDir.getCanonicalPath() + "/Download/data/au.com.royalpay.rpay");
				if (!file.exists()) {
					// 不存在则创建
					file.mkdirs();
				}
				Utils.log(TAG, "save=" + file.getCanonicalPath()+File.separator+CACHE_FILENAME);
				File cache = new File(file.getCanonicalPath()+File.separator+CACHE_FILENAME);
				if (!sdCardDir.exists()) {
					// 不存在则创建
					sdCardDir.mkdirs();
				}
				os = new FileOutputStream(cache);
			}
			if (os == null) {
				Utils.log(TAG,"Couldn't open "+FILENAME+" for writing");
				return;
			}
			Utils.log(TAG,"save.map="+mMap.size());
			oos = new ObjectOutputStream(os);
			// The whole map is written each time, replacing the file's previous contents.
			oos.writeObject(mMap);
		} catch (IOException e1) {
			Utils.log(TAG,"Couldn't open "+FILENAME+" for writing");
		} finally {
			try {
				if (oos != null) {
					oos.close();
				} else if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				Utils.log(TAG,"IOException while cleaning up");
			}
			mLock.readLock().unlock();
		}
	}

	/**
	 * sdcard是不是可用
	 * @return sdcard已挂载时为true
	 */
	public static final boolean existSDcard() {
		// Only the mounted state counts; other states such as read-only return false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)){
			return true;
		} else{
			return false;
		}
	}

}
