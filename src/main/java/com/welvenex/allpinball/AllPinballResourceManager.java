/*
 * Locates table data either in the app's assets or in a main expansion (.obb) zip under external
 * storage. It extracts that zip's .ckb and .ogg entries into the app's external files directory
 * and serves listings, sizes and bytes of resources. Lookups check the zip first for "Tables/"
 * paths, then the extracted copy, then assets. It also reads, writes and deletes files in the
 * app's internal files directory. The constructor must run before the static methods, because they
 * use the cached application and AssetManager.
 */
package com.welvenex.allpinball;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AllPinballResourceManager
{
	private static AllPinballResourceManager mMe;
	private static AllPinballApplication mApp;
	/**
	 * Stays null until tableResourcesAreOk opens an expansion file; while it is null, every lookup
	 * falls back to extracted files and assets.
	 */
	static ZipFile mZip;
	/**
	 * Location kinds for getFolderList: root lists the path as given, resources lists assets or
	 * the zip, and private files lists paths relative to the internal files directory.
	 */
	static int kLocationRoot = 0;
	static int kLocationResources = 1;
	static int kLocationPrivateFiles = 2;
	static boolean mZipInitialized = false;

	/**
	 * Caches the application and its AssetManager in static fields, which every static method
	 * below depends on.
	 */
	public AllPinballResourceManager()
    {
		mMe = this;
		mApp = AllPinballApplication.sApp;
		mAssetManager = mApp.getAssets();
    }
	
	/**
	 * Reading also works when the storage is mounted read-only.
	 */
	public static boolean externalStorageIsReadable()
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        return true;
	    } else
	    {
	    	return false;
	    }
	}
	
	/**
	 * Only a read-write mount counts as writable.
	 */
	public static boolean externalStorageIsWritable()
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state))
	    {
	        return true;
	    } else
	    {
	    	return false;
	    }
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and symbolic links, and a separator is
	 * appended to the base so that "/a/bc" is not counted as inside "/a/b". For example, base /d/x
	 * and file /d/x/../y give /d/y, which is outside. Any IOException gives false.
	 */
	private static boolean _isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Copies in 1 KB chunks, and failures are only printed. ensureSonicFilesAreOk copies an entry
	 * again whenever the file length differs from the entry size.
	 */
	private void _copyFile(ZipEntry ze, File dstFile)
	{
		try (InputStream is = mZip.getInputStream(ze); OutputStream os = new FileOutputStream(dstFile))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0)
			{
				os.write(buf, 0, len);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true at once if the zip is already open, or if assets hold a non-empty "Tables"
	 * folder; in that case no zip is opened. Otherwise it opens the first main expansion file
	 * found for the package. It returns false when none is found or when opening throws
	 * IOException.
	 */
	public boolean tableResourcesAreOk()
	{
		if (mZipInitialized && mZip != null)
		{
			return true;
		}
		
		try
		{
			String[] list = mAssetManager.list("Tables");
			if (list.length > 0)
			{
				return true;
			}
			
			
			String obbDirName = Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+ "Android"
					+ File.separator
					+ "obb"
					+ File.separator + mApp.getPackageName();

			File obbDir = new File(obbDirName);
			String[] obbFileList = obbDir.list();

			if (obbFileList != null && obbFileList.length > 0)
			{
				String obbFilename = null;
				for (int i = 0; i < obbFileList.length; i++)
				{
					// looking for a main expansion file of this package
					if (obbFileList[i].startsWith("main.")
							&& obbFileList[i].endsWith("."
									+ mApp.getPackageName() + ".obb"))
					{
						obbFilename = obbDirName + "/" + obbFileList[i];
						break;
					}
				}
				if (obbFilename != null && obbFilename.length() > 0)
				{
					mZip = new ZipFile(obbFilename);
					mZipInitialized = true;
					return true;
				}
			}
		} catch (IOException e)
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Only runs when the zip is open. Each .ckb or .ogg entry is copied to the same relative path
	 * under the external files directory when the file is missing or its size differs. Progress is
	 * reported as the entry index over the count of all entries: index 30 of 120 gives 0.25. The
	 * final 1.0 is reported even when there is no zip.
	 */
	public void ensureSonicFilesAreOk(final AllPinballActivity act)
	{
		if (mZipInitialized)
		{
			File privateFileExt = mApp.getExternalFilesDir(null);
			
			Enumeration<? extends ZipEntry> zipEntries;
			zipEntries = mZip.entries();
			int totalEntries = mZip.size();
			int entryIndex = 0;
			
			while (zipEntries.hasMoreElements())
			{
				ZipEntry ze = zipEntries.nextElement();
				String sonicFileName = ze.getName();
				
				if (sonicFileName.endsWith(".ckb") || sonicFileName.endsWith(".ogg"))
				{
					// Splits the entry into folder and name: "Tables/Snow/a.ogg" gives folder
					// "Tables/Snow" and name "a.ogg".
					int lastPathSeparatorIndex = sonicFileName.lastIndexOf(File.separator);
					String sonicFilePath = sonicFileName.substring(0, lastPathSeparatorIndex);
					File sonicFilePathFile = new File(privateFileExt, sonicFilePath);
					sonicFileName = sonicFileName.substring(lastPathSeparatorIndex + 1);
					File entryFile = new File(sonicFilePathFile, sonicFileName);
					// Entries whose path would resolve outside the external files directory are
					// skipped.
					if (_isInsideFolder(privateFileExt, entryFile))
					{
						if (!sonicFilePathFile.exists())
						{
							sonicFilePathFile.mkdirs();
						}
						if (!entryFile.exists() || entryFile.length() != ze.getSize())
						{
							float percentComplete = (float)entryIndex / (float)totalEntries;
							
							act.sonicFilesPrepareProgress(percentComplete);
							_copyFile(ze, entryFile);
						}
					}
				}
				entryIndex++;
			}
		}
		act.sonicFilesPrepareProgress(1.0f);
	}
	
	private static AssetManager mAssetManager;
	/**
	 * Appends names to resultFileList, with "/" after folders, and returns false on I/O, security
	 * or null-pointer errors; names added before the failure stay in the list. In the zip, deep
	 * listings give paths relative to folderName, while asset and disk recursion add bare names.
	 */
	public static boolean getFolderList(String folderName, ArrayList<String> resultFileList, boolean inDeep, int locationType)
	{
		try
		{
			if (locationType == kLocationResources) //get from assets
			{
				AllPinballApplication.logD("getFolderList(\"" + folderName + "\")");
				if (mZip != null && folderName.startsWith("Tables"))
				{
					// With lookup "Tables/", the entry "Tables/Snow/" yields "Snow/" and is kept,
					// while "Tables/Snow/a.ogg" yields "Snow/a.ogg" and is kept only when inDeep
					// is set.
					String lookupName = folderName + "/";
					Enumeration<? extends ZipEntry> zipEntries;
					zipEntries = mZip.entries();
					while (zipEntries.hasMoreElements())
					{
						ZipEntry ze = zipEntries.nextElement();
						String fileName = ze.getName();
						if (fileName.startsWith(lookupName))
						{
							String itemName = fileName.substring(lookupName.length());
							
							if (itemName.length() > 0)
							{
								// a trailing slash only marks a folder and does not count as nesting
								String checkedName = itemName;
								if (checkedName.endsWith("/"))
								{
									checkedName = checkedName.substring(0, checkedName.length() - 1);
								}
								if (!checkedName.contains("/") || inDeep)
								{
									resultFileList.add(itemName);
								}
							}
						}
					}
				} else
				{
					String[] list = mAssetManager.list(folderName);
					
					for (String itemName : list)
					{
						String fullItemPath = folderName + "/" + itemName;
						
						boolean itemIsFolder = true;
						
						try
						{
							// Opening succeeds only for a file, so an item that fails to open is
							// treated as a folder.
							InputStream is = mAssetManager.open(fullItemPath);
							is.close();
							itemIsFolder = false;
						} catch (IOException ex)
						{
							
						}
						
						resultFileList.add(itemName + (itemIsFolder == true ? "/" : ""));
						
						if (inDeep == true && itemIsFolder)
						{
							boolean iteratingSucceeded = getFolderList(fullItemPath, resultFileList, true, kLocationResources);
							if (iteratingSucceeded == false)
							{
								break;
							}
						}	
					}
				}
			} else
			{
				String actualFolderName = folderName;
				// Paths are taken relative to the internal files directory; an empty folderName
				// lists that directory itself.
				if (kLocationPrivateFiles == locationType)
				{
					File privateFileDir = mApp.getFilesDir();
					
					actualFolderName = privateFileDir.getAbsolutePath();
					
					if (folderName.length() != 0)
					{
						actualFolderName += "/";
						actualFolderName += folderName;
					}
				}
				
				File dir = new File(actualFolderName);
				String[] filesAndDirs = dir.list();
				
				// list() returns null when the path is not a readable directory.
				if (filesAndDirs == null)
				{
					return false;
				}
				
				for (String curPath : filesAndDirs)
				{
					boolean isDirectory = new File(dir, curPath).isDirectory(); 
					
					resultFileList.add(curPath + (isDirectory == true? "/" : ""));
					
					if (inDeep == true && isDirectory == true)
					{
						// Recursion passes the relative path, so the private-files location
						// rebuilds it under the files directory on each level.
						if (getFolderList(folderName + "/" + curPath, resultFileList, inDeep, locationType) == false)
						{
							return false;
						}
					}
				}
			}
		} catch (SecurityException e)
		{
			e.printStackTrace();
			return false;
		} catch (NullPointerException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Non-sound "Tables/" entries are sized from the zip. Any other file is sized from its
	 * extracted copy in external files if present, else from the asset. Any failure, or a missing
	 * zip entry, gives 0, the same value an empty file gives.
	 */
	public static long getResourceSize(String filename)
	{
		long result = 0;
		boolean isSonicFile = false;
		if (filename.endsWith(".ckb") || filename.endsWith(".ogg"))
		{
			isSonicFile = true;
		}
		try
		{
			if (mZip != null && filename.startsWith("Tables/") && isSonicFile == false)
			{
				ZipEntry ze = mZip.getEntry(filename);
				if (ze != null)
				{
					result = ze.getSize();
				}
			} else
			{
				File sonicFile = new File(mApp.getExternalFilesDir(null), filename);
				
				if (sonicFile.exists())
				{
					result = sonicFile.length();
				}
				else
				{
					InputStream is = mAssetManager.open(filename, AssetManager.ACCESS_BUFFER);
					result = is.available();
					is.close();
				}
			}
		}catch (IOException ex)
		{
		}
		catch (RuntimeException rex)
		{
		}
		return result;
	}
	
	/**
	 * Reads until buf is full or the stream ends, as one read may deliver only part of it, then
	 * closes the stream.
	 */
	private static void _readAll(InputStream is, byte[] buf) throws IOException
	{
		try
		{
			int pos = 0;
			int readResult;
			while (pos < buf.length && (readResult = is.read(buf, pos, buf.length - pos)) > 0)
			{
				pos += readResult;
			}
		} finally
		{
			is.close();
		}
	}
	
	/**
	 * buf must hold the whole resource, as sized by getResourceSize, otherwise the copy overflows
	 * it. Returns 1 on success and 0 on IOException or a "Tables/" entry missing from the zip.
	 */
	public static long getResourceData(String filename, byte[] buf)
	{
		long result = 1;
		try
		{
			AllPinballApplication.logD("==== getting resource '" + filename + "'");
			if (mZip != null && filename.startsWith("Tables/"))
			{
				ZipEntry ze = mZip.getEntry(filename);
				if (ze != null)
				{
					InputStream is = mZip.getInputStream(ze);
					if (is != null)
					{
						int pos = 0;
						// Zip data is read in 32 KB chunks, and each chunk is copied into buf at
						// the running offset.
						final int kbufSize = 1024 * 32;
						byte[] fbuf = new byte[kbufSize];
						while (true)
						{
							int readResult = is.read(fbuf);
							if (readResult == -1)
							{
								break;
							}
							System.arraycopy(fbuf, 0, buf, pos, readResult);
							pos += readResult;
						}
						is.close();
					} else
					{
						result = 0;
					}
				} else
				{
					result = 0;
				}
			} else
			{
				// Same fallback order as getResourceSize: the extracted copy first, then the
				// asset.
				File sonicFile = new File(mApp.getExternalFilesDir(null), filename);
				
				if (sonicFile.exists())
				{
					FileInputStream is = new FileInputStream(sonicFile);
					_readAll(is, buf);
				}
				else
				{
					InputStream is = mAssetManager.open(filename);
					_readAll(is, buf);
				}
			}
		} catch (IOException ex)
		{

			result = 0;
		}	
		return result;
	}
	
	/**
	 * Returns -1 when the file cannot be opened; otherwise it returns available() from the open
	 * stream as the size, so an empty file gives 0.
	 */
	public static long hasPrivateFile(String filename)
	{
		long result = -1;
		try
		{
			FileInputStream fis = mApp.openFileInput(filename);
			result = fis.available();
			fis.close();
		} catch (IOException ex)
		{
			
		}
		return result;
	}
	
	/**
	 * buf must be sized beforehand, for example from hasPrivateFile. Returns 1 on success and 0 on
	 * IOException.
	 */
	public static long readPrivateFile(String filename, byte[] buf)
	{
		long result = 1;
		try
		{
			FileInputStream fis = mApp.openFileInput(filename);
			_readAll(fis, buf);
		} catch (IOException ex)
		{
			result = 0;
		}
		return result;
	}
	
	/**
	 * MODE_PRIVATE replaces any existing content. Returns 1 on success and 0 on IOException.
	 */
	public static long writePrivateFile(String filename, byte[] buf)
	{
		long result = 1;
		try
		{
			FileOutputStream fos = mApp.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(buf);
			fos.close();
		} catch (IOException ex)
		{
			result = 0;
		}
		return result;
	}
	
	/**
	 * Returns 1 when the file was deleted and 0 otherwise.
	 */
	public static long deletePrivateFile(String filename)
	{
		return mApp.deleteFile(filename) == true ? 1 : 0;
	}
}
