/*
 * Manages download storage: picks the internal or removable storage root, keeps a .zoneplayer
 * folder under it, and builds, lists and deletes per-id and per-channel subfolders and files
 * there. getInstance returns one shared object, but each call rebinds the Context, recomputes both
 * storage paths, rereads the storage preference through initialize and ensures the thumbnails
 * folder. The other methods therefore rely on getInstance having run first. mUseExtSDPath selects
 * the root in every path-building method, and only setUseExtSDCard sets it true, after the
 * removable path passes isAvailSpace.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class ContentFileManager
{
	/**
	 * Both paths are recomputed on every getInstance call; mExtSDCardPath is null when
	 * getExtSDCardPath finds no removable volume.
	 */
	public String mIntSDCardPath;
	public String mExtSDCardPath;

	/**
	 * The slashes on both sides let it sit between a storage root and an id, giving
	 * root/.zoneplayer/id/.
	 */
	private final String DIR_NAME      = "/.zoneplayer/";
	private static ContentFileManager instance;
	private Context     context;
	private boolean     mUseExtSDPath;

	private ContentFileManager() {}

	public static ContentFileManager getInstance(Context context)
	{
		if(instance == null)
			instance = new ContentFileManager();
		// Fields are reset even when the instance already exists, so a changed preference or new
		// volume is picked up on the next call.
		instance.context = context;
		instance.mIntSDCardPath = instance.getIntSDCardPath();
		instance.mExtSDCardPath = instance.getExtSDCardPath();
		
		instance.initialize();
		initThumbnailDirectory(context);
		return instance;
	}
	
	public void initialize()
	{	
		// The setter falls back to internal storage when the preference asks for the card but it
		// fails isAvailSpace, and its false return is ignored here. The .zoneplayer root is
		// created next because makeSubDirectory uses single-level mkdir and needs it.
		instance.setUseExtSDCard(ConfigurationManager.getUseExtSDCard(context));
		
    	if(mUseExtSDPath)
    		makeDirectoryFullPath(mExtSDCardPath + DIR_NAME);
    	else
    		makeDirectoryFullPath(mIntSDCardPath + DIR_NAME);
	}
	
	public boolean existExtSDCard()
	{
		return StringUtil.isNotBlank(mExtSDCardPath);
	}
	
	public String getCurrentStorage()
	{
		if(mUseExtSDPath)
			return mExtSDCardPath;
		else
			return mIntSDCardPath;
	}
	
	public long getCurrentTotalSpace()
	{
		File f;
		if(mUseExtSDPath)
			f = new File(mExtSDCardPath);
		else
			f = new File(mIntSDCardPath);
		// -1 marks a missing root, which keeps it apart from a real volume reporting zero bytes.
		if(f.exists())
			return f.getTotalSpace();
		return -1;
	}
	
	public long getCurrentUsableSpace()
	{
		File f;
		if(mUseExtSDPath)
			f = new File(mExtSDCardPath);
		else
			f = new File(mIntSDCardPath);
		if(f.exists())
			return f.getUsableSpace();
		return -1;
	}
	
	/**
	 * The id folder is made before id/channel because mkdir does not create missing parents. For
	 * id a1 and channel c2 on internal storage the result is intPath/.zoneplayer/a1/c2/. The File
	 * is returned even if mkdir failed.
	 */
	public File makeSubDirectory(String id, String channel)
	{
		File result;
		if(StringUtil.isNotBlank(channel))
		{
	    	if(mUseExtSDPath)
	    	{
	    		makeDirectoryFullPath(mExtSDCardPath + DIR_NAME + id + "/");
    			result = makeDirectoryFullPath(mExtSDCardPath + DIR_NAME + id + "/" + channel + "/");
	    	}
	    	else
	    	{
    			makeDirectoryFullPath(mIntSDCardPath + DIR_NAME + id + "/");
    			result = makeDirectoryFullPath(mIntSDCardPath + DIR_NAME + id + "/" + channel + "/");
	    	}
	   	}
		else
		{
	    	if(mUseExtSDPath)
	    		result = makeDirectoryFullPath(mExtSDCardPath + DIR_NAME + id + "/");
			else
    			result = makeDirectoryFullPath(mIntSDCardPath + DIR_NAME + id + "/");
		}
		return result;
	}
	
	public boolean deleteSubDirectory(String channel)
	{
		// A blank channel targets the .zoneplayer root itself, and File.delete removes a directory
		// only when it is empty, so this returns false while the folder still holds files.
		channel = StringUtil.isBlank(channel) ? "" : channel;
		File f = mUseExtSDPath ? new File(mExtSDCardPath + DIR_NAME + channel + "/") : new File(mIntSDCardPath + DIR_NAME + channel + "/");
		return delete(f);
	}
	
	public boolean isEmptyDirectory(String dirId)
	{
		File f = mUseExtSDPath ? new File(mExtSDCardPath + DIR_NAME + dirId + "/") : new File(mIntSDCardPath + DIR_NAME + dirId + "/");
		// list() returns null only when the path is missing or not a readable directory. An
		// existing empty directory gives a zero-length array, which also counts as empty.
		String[] list = f.list();
		return list == null || list.length == 0;
	}

	public void deleteAllFiles(String id)
	{
		// Only direct children are removed. A child folder with contents stays, because
		// File.delete fails on non-empty directories, and failures are not reported. A blank id
		// clears the files directly under the root.
		id = StringUtil.isBlank(id) ? "" : id;
		File f = mUseExtSDPath ? new File(mExtSDCardPath + DIR_NAME + id + "/") : new File(mIntSDCardPath + DIR_NAME + id + "/");
		File[] files = f.listFiles();
		// listFiles() is null when the directory doesn't exist
		if(files == null)
			return;
		for(File f2 : files)
		{
			if(f2 != null)
			{
				if(f2.exists())
					f2.delete();
			}
		}
	}

	public boolean deleteFile(String fullPath)
	{
		if(StringUtil.isNotBlank(fullPath))
		{
			File f = new File(fullPath);
			return delete(f);
		}
		return false;
	}

	/**
	 * Returns null on an IOException from file creation, and also when f is not a directory, since
	 * makeFileFullPath returns null then.
	 */
	public File makeFile(File f, String fileName, String name, boolean isOverwrite)
	{
		try
		{
			return makeFileFullPath(f, fileName, name, isOverwrite);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public boolean isFileExist(File f, String fileName)
	{
		return new File(f.getPath() + "/" + fileName).exists();        
	}

	public String parseFileName(String mrl, boolean isRemoveExtension)
	{
		if(StringUtil.isBlank(mrl))
			return null;
		int nameFirstPos = mrl.lastIndexOf("/") + 1;
		int nameTermPos = isRemoveExtension ? mrl.lastIndexOf('.') : mrl.length();
		// no extension in the last path segment
		if(nameTermPos < nameFirstPos)
			nameTermPos = mrl.length();
		return mrl.substring(nameFirstPos, nameTermPos);
	}

	public String parseCertificateFileName(String id, String channel, String videoId, String mrl, boolean isRemoveExtension)
	{
		// Builds the path without creating anything. A non-blank videoId replaces the name parsed
		// from mrl, and the result sits under id, or under id/channel when a channel is given. For
		// id a1, no channel and videoId v9 it returns root/.zoneplayer/a1/v9.
		if(StringUtil.isBlank(id))
			return null;
		String streamId = parseFileName(mrl, isRemoveExtension);
		String realStreamId;
		if(StringUtil.isNotBlank(videoId))
			realStreamId = videoId;
		else
			realStreamId = streamId;

		if(StringUtil.isNotBlank(channel))
		{
			if(mUseExtSDPath)
				return mExtSDCardPath + DIR_NAME + id + "/" +channel + "/" + realStreamId;
			else
				return mIntSDCardPath + DIR_NAME + id + "/" +channel + "/" + realStreamId;
		}
		else
		{
			if(mUseExtSDPath)
				return mExtSDCardPath + DIR_NAME + id + "/" + realStreamId;
			else
				return mIntSDCardPath + DIR_NAME + id + "/" + realStreamId;
		}
	}
	
	/**
	 * Returns false only when the card was requested and rejected, leaving internal storage
	 * selected; turning the card off always returns true.
	 */
	public boolean setUseExtSDCard(boolean flag)
	{
		if(flag)
		{
			if(isAvailSpace(mExtSDCardPath))
				mUseExtSDPath = flag;
			else
			{
				mUseExtSDPath = false;
				return false;
			}
		}
		else
			mUseExtSDPath = false;
		return true;
	}
	
	public boolean getUseExtSDCard()
	{
		return mUseExtSDPath;
	}
	
	public boolean availExtSDCard()
	{
		return isAvailSpace(mExtSDCardPath);
	}

    private static void initThumbnailDirectory(Context context)
    {
        // Thumbnails live in app-private internal files, not under the selected download root, so
        // switching storage does not move them.
        File dir = context.getFilesDir();
        File file = new File(dir + "/thumbnails");

        if(!file.exists())
            file.mkdir();
    }

    /**
     * 해당 디렉토리가 있는지 확인
     * @param dir
     * @return 디렉토리 여부
     */
    private boolean isDirectoryExist(File dir)
    {
        if(dir != null)
        {
            if(dir.isDirectory())
                return true;
        }

        return false;
    }

    /**
     * 전체 경로 생성
     * @param path
     * @return 경로명
     */
    private File makeDirectoryFullPath(String path)
    {
        // mkdir creates only the last path element, so the parent must already exist. A failed
        // mkdir still returns the File, and callers do not check whether it exists.
        File file = new File(path);

        // 해당 디렉터리가 없을 경우 디렉터리를 생성합니다.
        if(!file.exists())
            file.mkdir();

        return file;
    }

    /**
     * 전체 경로로 파일을 생성한다.
     * @param f
     * @param id
     * @param name
     * @param isOverwrite
     * @return File
     * @throws IOException
     */
    private File makeFileFullPath(File f, String id, String name, boolean isOverwrite) throws IOException
    {
        // A non-blank id becomes the file name, keeping .mp4 only if name ends with it: id a1 with
        // name x.mp4 gives a1.mp4, and with name x gives a1. name must be non-null whenever id is
        // non-blank, since endsWith is called on it. A blank id uses name unchanged.
        File returnFile = null;
        String fileName;
        if(StringUtil.isNotBlank(id))
        {
            // name이 .mp4로 끝나면 id에도 .mp4를 붙인다
            if(name.endsWith(".mp4"))
                fileName = id + ".mp4";
            else
                fileName = id;
        }
        else
            fileName = name;
        if(isDirectoryExist(f))
        {
            returnFile = new File(f.getPath() + "/" + fileName);
            // An existing file is deleted and recreated only when isOverwrite is set; otherwise it
            // is returned untouched. Delete and create failures are only logged, so the returned
            // File may not exist.
            if(returnFile.exists() && isOverwrite)
            {
                boolean hasDeleted = delete(returnFile);

                if(hasDeleted)
                    Lib.log(fileName + " delete ok");
                else
                    Lib.log(fileName + " delete fail");
            }
            if(!returnFile.exists())
            {
                // making new file in directory
                boolean hasCreated = returnFile.createNewFile();

                if(hasCreated)
                    Lib.log(fileName + " createNewFile ok");
                else
                    Lib.log(fileName + " createNewFile fail");
            }
        }
        return returnFile;
    }
    
    /**
     * Returns true when the file existed and File.delete() removed it.
     */
    private boolean delete(File file)
    {
    	if(file != null)
    	{
    		if(file.exists())
    		{
    			return file.delete();
    		}
    	}
    	return false;
    }

    private String getIntSDCardPath()
    {
        // Index 0 of getExternalFilesDirs is the app folder on primary shared storage. When that
        // entry is absent or null, the public external storage root is used instead.
        File[] external = ContextCompat.getExternalFilesDirs(context, null);
        if(external != null && external.length > 0)
        {
            if(external[0] != null)
            	return external[0].getPath();
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    private String getExtSDCardPath()
    {
		// From API 19 the second getExternalFilesDirs entry is the app folder on a secondary
		// volume; earlier releases parse the mount tables instead.
		if(Build.VERSION.SDK_INT >= 19)
		{
			File[] external = ContextCompat.getExternalFilesDirs(context, null);
			if(external != null && external.length > 1)
			{
				if(external[1] != null)
					return external[1].getPath();
			}
		}
		else
		{
    		List<String> mounts = readMountsFile();
    		List<String> vold = readVoidFile();
			
			// Each remove is followed by i-- so the loop revisits the element that shifted into
			// slot i. A mount survives only if vold lists it, it is an existing directory, it is
			// not a system or primary path, and it has enough total space.
			for(int i = 0; i < mounts.size(); i++)
			{
				String mount = mounts.get(i);
				if(!vold.contains(mount))
				{
					mounts.remove(i--);
					continue;
				}
				else
				{
					File root = new File(mount);
					if(!root.exists() || !root.isDirectory())
					{
						mounts.remove(i--);
						continue;
					}
					else
					{
						if(!isAvailFileSystem(mount))
						{
							mounts.remove(i--);
							continue;
						}
							
						if(!isAvailSpace(mount))
						{
							mounts.remove(i--);
							continue;
						}
					}
				}
			}
			// Zero or several surviving candidates both give null, so an ambiguous result counts
			// as no card.
			if(mounts.size() == 1)
				return mounts.get(0);
		}
		return null;
    }

    private List<String> readMountsFile()
    {
        // Returns all the possible SDCard runtime paths
        List<String> mMounts = new ArrayList<String>();
        Scanner scanner = null;

        try
        {
            scanner = new Scanner(new File("/proc/mounts"));
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }

        if(scanner == null)
            return mMounts;

        while(scanner.hasNext())
        {
            String line = scanner.nextLine();
            if(line.startsWith("/dev/block/vold/"))
            {
                // /proc/mounts fields are separated by whitespace with the mount point second, so
                // index 1 is kept for devices under /dev/block/vold/.
                String[]  lineElements = line.split("[ \t]+");
                String    element      = lineElements[1];

                mMounts.add(element);

            }
        }
        scanner.close();
        return mMounts;
    }

    private List<String> readVoidFile()
    {
    	// Returns all the possible SDCard directories

    	// Scan the vold daemon system configuration file to find out
    	// what points do Android consider to be sdcards.
    	List<String> mVold = new ArrayList<String>();
    	Scanner scanner = null;
    	try
    	{
			scanner = new Scanner(new File("/system/etc/vold.fstab"));
    	}
    	catch (FileNotFoundException e)
    	{
			e.printStackTrace();
    	}
    	
    	if(scanner == null)
    		return mVold;
    	
		while (scanner.hasNext())
    	{
			String line = scanner.nextLine();
			if (line.startsWith("dev_mount"))
    		{
				String[] lineElements = line.split("[ \t]+");
                // Index 2 follows the dev_mount keyword and the label. Text from the first colon
                // on is cut, so /mnt/ext:x becomes /mnt/ext.
                String element = lineElements[2];

				if(element.contains(":"))
				{
					element = element.substring(0, element.indexOf(":"));
				}

				mVold.add(element);
			}
		}
		scanner.close();
		return mVold;
	}

	public boolean isAvailSpace(String path)
	{
		if(StringUtil.isNotBlank(path))
		{
			File file = new File(path);

			// Checks total capacity, not free space: 1,024,000,000 bytes or more passes.
			// getTotalSpace gives 0 for a path that names no partition, so a missing path fails,
			// as does a blank one.
			long capacity = file.getTotalSpace();

			if(capacity >= 1024000000)
				return true;
		}
		return false;
	}

	private boolean isAvailFileSystem(String path)
	{
		// Matching uses contains, so /mnt/sdcard/data is rejected for holding /data. The primary
		// external storage path itself is also rejected, so only a second volume qualifies.
		String[] arr = {"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs", "/firmware"};
		for(int i = 0; i < arr.length; i++)
		{
			if (path.contains(arr[i]))
				return false;
		}
		return !StringUtil.equals(Environment.getExternalStorageDirectory().getAbsolutePath(), path);
	}
}
