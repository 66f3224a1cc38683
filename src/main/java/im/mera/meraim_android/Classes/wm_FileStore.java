/*
 * Reads, writes and deletes whole files under three roots, with a key used as the file name inside
 * each root. The cache root and the doc root each prefer external app storage when it is mounted
 * or not removable, and fall back to internal storage otherwise. The core doc root is always
 * internal. The roots are resolved once when the shared instance is built. Errors mostly surface
 * as null data or as no effect rather than as exceptions.
 */
package im.mera.meraim_android.Classes;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;

//--------------------------------------------------------------------------------------------------
public class wm_FileStore {
//--------------------------------------------------------------------------------------------------
private static wm_FileStore _shared_store = null;
/**
 * The instance is created lazily under the class lock, so all callers share the roots chosen at
 * first use.
 */
public static synchronized wm_FileStore shared_store() {
	if (_shared_store == null) // Is there an instance?
		_shared_store = new wm_FileStore();
	return _shared_store;
}

//--------------------------------------------------------------------------------------------------
private static File get_cached_path() {
	File cache_path;
	// External storage is used when it is mounted, or when it is built in and not removable.
	// Otherwise the internal cache directory is used.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
		!Environment.isExternalStorageRemovable()) {
		cache_path = wm_Application.get_context().getExternalCacheDir();
	}
	else {
		cache_path = wm_Application.get_context().getCacheDir();
	}
	return cache_path;
}

//--------------------------------------------------------------------------------------------------
private static File get_core_doc_path() {
	// Always the internal files directory, which stays with the app whatever the state of external
	// storage.
	File doc_path = wm_Application.get_context().getFilesDir();
	return doc_path;
}

//--------------------------------------------------------------------------------------------------
private static File get_doc_path() {
	File doc_path;
	// This follows the same rule as the cache root, using the external files directory when it
	// qualifies.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
			!Environment.isExternalStorageRemovable()) {
		doc_path = wm_Application.get_context().getExternalFilesDir(null);
	}
	else {
		doc_path = wm_Application.get_context().getFilesDir();
	}
	return doc_path;
}

//--------------------------------------------------------------------------------------------------
private File m_cached_path;
private File m_core_doc_path;
private File m_doc_path;

//--------------------------------------------------------------------------------------------------
public wm_FileStore() {
	// The paths are captured once, so a later change in storage state does not switch the roots
	// for this instance.
	m_cached_path   = get_cached_path	();
	m_core_doc_path	= get_core_doc_path	();
	m_doc_path      = get_doc_path	    ();
}

//--------------------------------------------------------------------------------------------------
private void save_file(File file, byte[] data) {
	// FileOutputStream replaces any existing content. An IOException, such as a missing parent
	// directory, is ignored, so the caller cannot tell that the save failed.
	try (OutputStream os = new FileOutputStream(file)) {
		os.write(data);
	} catch (IOException e) {
	}
}

//--------------------------------------------------------------------------------------------------
private byte[] load_file(File file) {
	byte[] data = null;
	try (FileInputStream input = new FileInputStream(file)) {
		// The buffer is sized from file.length() and filled by a single read. A missing file
		// raises FileNotFoundException, which this catch turns into a null return.
		data = new byte [(int) file.length()];
		input.read(data);
	} catch (IOException e) {
		data = null;
	}
	return data;
}

//--------------------------------------------------------------------------------------------------
private void delete_file(File file) {
	file.delete();
}

//--------------------------------------------------------------------------------------------------
public void save_cached_data     (String key, byte[] data) {
	// The key is resolved relative to the root, so a key containing path separators points into a
	// subdirectory.
	File file = new File(m_cached_path,   key);
	save_file(file, data);
}
//--------------------------------------------------------------------------------------------------
public void save_core_doc_data     (String key, byte[] data) {
	File file = new File(m_core_doc_path,   key);
	save_file(file, data);
}

//--------------------------------------------------------------------------------------------------
public void save_doc_data     (String key, byte[] data) {
	File file = new File(m_doc_path,   key);
	save_file(file, data);
}
//--------------------------------------------------------------------------------------------------
public byte [] get_file_data     (File file) {
	// Unlike the keyed getters, this reads any File the caller passes, not only files under the
	// three roots.
	return load_file(file);
}

//--------------------------------------------------------------------------------------------------
public byte [] get_cached_data     (String key) {
	File file = new File(m_cached_path,   key);
	byte[] data = load_file(file);
	return data;
}

//--------------------------------------------------------------------------------------------------
public byte [] get_core_doc_data     (String key) {
	File file = new File(m_core_doc_path,   key);
	byte[] data = load_file(file);
	return data;
}

//--------------------------------------------------------------------------------------------------
public byte [] get_doc_data     (String key) {
	File file = new File(m_doc_path,   key);
	byte[] data = load_file(file);
	return data;
}

//--------------------------------------------------------------------------------------------------
public File get_cached_file     (String key) {
	// Only the path is built, so the returned file may not exist yet.
	File file = new File(m_cached_path,   key);
	return file;
}
//--------------------------------------------------------------------------------------------------
public void delete_cached_data     (String key) {
	File file = new File(m_cached_path,   key);
	delete_file(file);
}
//--------------------------------------------------------------------------------------------------
public void delete_doc_data     (String key) {
	File file = new File(m_doc_path,   key);
	delete_file(file);
}
//--------------------------------------------------------------------------------------------------
public void delete_core_doc_data     (String key) {
	File file = new File(m_core_doc_path,   key);
	delete_file(file);
}
//--------------------------------------------------------------------------------------------------
public void delete_cached_files(String _key_prefix)
{
	// The filter keeps names that begin with _key_prefix, so an empty prefix matches every file in
	// the root.
	File[] files = m_cached_path.listFiles(new FilenameFilter() {
		@Override public boolean accept(File dir, String name) {
			return name.startsWith(_key_prefix);
		}
	});
	for (File file : files) {
		file.delete();
	}
}
//--------------------------------------------------------------------------------------------------
public void delete_doc_files(String _key_prefix)
{
	File[] files = m_doc_path.listFiles(new FilenameFilter() {
		@Override public boolean accept(File dir, String name) {
			return name.startsWith(_key_prefix);
		}
	});
	for (File file : files) {
		file.delete();
	}
}
//--------------------------------------------------------------------------------------------------
public Long get_cached_date(String key)
{
	File file = new File(m_cached_path,   key);
	// File.lastModified returns 0 for a missing file, so a zero value also means there is no such
	// key. The value is boxed into a Long.
	return file.lastModified();
}
//--------------------------------------------------------------------------------------------------
public Long get_core_doc_date(String key)
{
	File file = new File(m_core_doc_path,   key);
	return file.lastModified();
}
//--------------------------------------------------------------------------------------------------
public Long get_doc_date(String key)
{
	File file = new File(m_doc_path,   key);
	return file.lastModified();
}
//--------------------------------------------------------------------------------------------------
public File create_temp_file(String _prefix, String _suffix)
{
	File file = null;
	try{
		// File.createTempFile needs a prefix of at least three characters, and a null suffix means
		// ".tmp". The file is always created in the internal cache directory, whatever the cache
		// root is.
		file = File.createTempFile(_prefix, _suffix, wm_Application.get_context().getCacheDir());
		// Deleting the new file leaves a unique, unused path for the caller to create. If an
		// IOException occurs, the method returns null.
		if(file.exists())
			file.delete();
	}catch (IOException e) {

	}
	return file;
}
//--------------------------------------------------------------------------------------------------
}
