/*
 * Loads, stores and trims bitmaps through a memory cache layered over files on disk. Bitmaps are
 * keyed by file name plus a caller number, or by resource ID, and held in an LruCache whose budget
 * is counted in bytes. A memory miss in getCachedImage or writeCachedImage falls through to a file
 * in the cache subfolder named after the CacheTime, decoded down to the container size when one is
 * given. cleanUpCache later deletes those files once they outlive their folder's period. The
 * downscale and profile-picture helpers share one temporary JPEG under the internal cache, guarded
 * by this object's lock, while the memory cache is guarded by its own lock.
 */
package com.zenretor.android.ubwall.data.providers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.zenretor.android.ubwall.data.Configuration;
import com.zenretor.android.ubwall.lib.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

@SuppressLint("NewApi")
public class ImageCacheProvider 
{
	/**
	 * Each value names a subfolder of the cache directory and sets how long files in it live
	 * before cleanUpCache deletes them.
	 */
	public static enum CacheTime
	{
		DAY,TWODAYS,WEEK,TWOWEEKS,MONTH
	}

	/**
	 * Lifetimes in milliseconds for each CacheTime, as read by isOutdated; MONTH counts 28 days
	 * and is computed in long, the others in int before widening.
	 */
	public static long TWODAYSINMS = 1000*60*60*24*2;
	public static long DAYINMS = 1000*60*60*24;
	public static long WEEKINMS = 1000*60*60*24*7;
	public static long TWOWEEKSINMS = 1000*60*60*24*14;
	public static long MONTHINMS = 1000L*60*60*24*28;
	
	/**
	 * Holds decoded bitmaps, measured in bytes by sizeOf; every access after construction goes
	 * through helpers that lock on this object.
	 */
	private LruCache<String, Bitmap> mMemoryCache = null;
	
	/**
	 * Set on the first successful call to getUbWallPicturesPath and reused afterwards.
	 */
	private String ubWallPicturesPath = null;
	
	public ImageCacheProvider(Context c)
	{
		int availableMemory;
		try 
		{
			// getMemoryClass gives the per-app heap limit in megabytes; for example 32 gives a
			// cache of 32*1024*1024/8 = 4,194,304 bytes.
			availableMemory = ((ActivityManager) c.getSystemService(
					Context.ACTIVITY_SERVICE)).getMemoryClass();
		}
		catch(Exception e)
		{
			// Default to 16 MB
			availableMemory = 16; 
		}
		// Use an eighth of the available memory for the cache
		final int cacheSize = 1024 * 1024 * availableMemory / 8;
		
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			// Reports each bitmap's byte size, so eviction follows the byte budget set above
			// rather than a count of entries.
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				int s;
				// getByteCount is available from API 12; older versions are measured as row stride
				// times height.
				if(Build.VERSION.SDK_INT >= 12)
				{
					s = bitmap.getByteCount();
				}
				else
				{
					s = bitmap.getRowBytes() * bitmap.getHeight();
				}
				return s;
			}
		};
	}

	/**
	 * Returns the path of a whereLeb folder inside the public Pictures directory, creating it if
	 * absent. If anything throws, the field stays null and null is returned, so the next call
	 * tries again.
	 */
	public String getUbWallPicturesPath()
	{
		if(ubWallPicturesPath == null)
		{
			try
			{
				File dir;
				// Below API 8 the public-directory call is not available, so the folder comes from
				// Configuration.
				if(Build.VERSION.SDK_INT < 8)
				{
					dir = Configuration.getExternalStoragePublicPicturesDirectory();
				}
				else
				{
					dir = Environment.getExternalStoragePublicDirectory(
		            Environment.DIRECTORY_PICTURES);
				}
				
				File file = new File(dir.getPath(),"whereLeb");
				if (!file.exists())
				{
					file.mkdirs();
				}
				
				ubWallPicturesPath = file.getPath();
			}
			catch(Exception e)
			{
				;
			}
		}
		return ubWallPicturesPath;
	}
	
	/**
	 * Looks in memory first, then in the file of that name in the CacheTime folder, and keeps any
	 * result in memory. The key joins file name and caller number, e.g. "a.jpg" with 3 gives
	 * "a.jpg3", so one file can be cached at different sizes for different callers. Returns null
	 * if neither layer has it.
	 */
	public Bitmap getCachedImage(Context c, String fileName, CacheTime cType, 
			Size containerSize, int callerType)
	{
		String key = fileName + String.valueOf(callerType);
		Bitmap b = getMemBitmap(key);
		if(b == null)
		{
			b = getFileImage(c, fileName, containerSize, cType, key);
			
			if(b != null)
			{
				putMemBitmap(key, b);
			}
		}
		return b;
	}

	public void putMemCacheImage(Bitmap b, String fileName, int callerType)
	{
		String key = fileName + String.valueOf(callerType);
		putMemBitmap(key, b);
	}
	
	/**
	 * Reads memory only; containerSize plays no part in the lookup.
	 */
	public Bitmap getMemCachedImage(String fileName, 
			Size containerSize, int callerType)
	{
		String key = fileName + String.valueOf(callerType);
		return getMemBitmap(key);
	}
	
	public void removeCachedImage(String fileName, int callerType)
	{
		String key = fileName + String.valueOf(callerType);
		removeMemBitmap(key);
	}

	/**
	 * Resource bitmaps use the decimal resource ID as key and are decoded at full size on a miss.
	 */
	public Bitmap getMemCachedImage(Resources res, int resID)
	{
		String key = String.valueOf(resID);
		Bitmap b = getMemBitmap(key);
		if(b == null)
		{
			b = BitmapFactory.decodeResource(res, resID);
			if(b != null)
			{
				putMemBitmap(key, b);
			}
		}		
		return b;
	}
	
	public Bitmap getMemCachedImage(int resID)
	{
		String key = String.valueOf(resID);
		return getMemBitmap(key);
	}
	
	/**
	 * Decodes and stores unconditionally, replacing any entry with the same ID.
	 */
	public void putMemCachedImage(Resources res, int resID)
	{
		String key = String.valueOf(resID);
		Bitmap b = BitmapFactory.decodeResource(res, resID);
		if(b != null)
		{
			putMemBitmap(key, b);
		}
	}
	
	/**
	 * If memory already holds the key, the stream is not read and no file is written; otherwise
	 * the stream is saved under the CacheTime folder and the decoded result cached.
	 */
	public Bitmap writeCachedImage(Context cont, InputStream inputStream, 
			String fileName, CacheTime cType, Size containerSize, int callerType)
	{
		String key = fileName + String.valueOf(callerType);
		Bitmap b = getMemBitmap(key);
		if(b == null)
		{
			b = writeFileImage(cont, inputStream, fileName, containerSize, 
					cType);
			if(b != null)
			{
				putMemBitmap(key, b);
			}
		}		
		return b;
	}	

	public Bitmap getImageFromStream(InputStream inputStream)
	{
		return BitmapFactory.decodeStream(inputStream);
	}
	
	/**
	 * Re-encodes the streamed image as JPEG at quality 100 into TMP/tmp.jpg under the internal
	 * cache and returns that path, or null if decoding, encoding or writing fails. The file is
	 * shared with downScaleImage, so a later call to either overwrites it.
	 */
	public String getFBProfilePicPath(Context cont, InputStream inputStream)
	{
		String path = null; 
		Bitmap b = null;
		try
		{
			b = BitmapFactory.decodeStream(inputStream);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if(b.compress(Bitmap.CompressFormat.JPEG, 100, bytes))
			{
				File cacheDir = cont.getCacheDir();
				if(cacheDir != null)
				{
					File thisCacheDir = new File(cacheDir.getPath(), "TMP");
					if(!thisCacheDir.isDirectory())
					{
						thisCacheDir.mkdir();
					}
					File imgFile = new File(thisCacheDir.getPath(), "tmp.jpg");
					// Locking on this keeps the delete-and-write of the shared tmp.jpg from
					// overlapping with another writer on this object.
					synchronized(this)
					{
						if(imgFile.exists())
						{
							imgFile.delete();
						}
						try 
						{
							imgFile.createNewFile();
							FileOutputStream fileOutput = 
								new FileOutputStream(imgFile);
							try
							{
								fileOutput.write(bytes.toByteArray());
							}
							finally
							{
								fileOutput.close();
							}
							path = thisCacheDir.getPath() + File.separator 
								+ "tmp.jpg";
						}
						catch (Exception e)
						{
							
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// A stream that does not decode leaves b null; compress then throws and this returns
			// null without reaching the recycle below.
			return path;
		}
		try 
		{
			// The bytes are already written, so the bitmap's pixel memory is released; the caller
			// only receives the path.
			b.recycle();
		}
		catch(Exception e)
		{
		}
		return path;
	}
	
	/**
	 * Returns a path to a smaller, rotated JPEG when the file exceeds maxWidth by maxHeight, or
	 * the original path when it already fits or the sample size rounds to 1. For example a 400x350
	 * image with limits 300x300 gives ratios 1.33 and 1.17, which round to 1, so filePath comes
	 * back unchanged.
	 */
	public String downScaleImage(Context cont, String filePath, int angle, 
			int maxHeight, int maxWidth)
	{
		String path = filePath; 
		BitmapFactory.Options options = new BitmapFactory.Options();
	    // A bounds-only decode reads the dimensions without allocating pixels.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);
	    int imageHeight = options.outHeight;
	    int imageWidth = options.outWidth;
	    int tempHeight = maxHeight;
	    int tempWidth = maxWidth;
	    // A quarter turn swaps width and height, so the limits are swapped too and compared
	    // against the image as it will look after rotation.
	    if(angle == 90 || angle == 270)
	    {
	    	imageHeight = options.outWidth;
	    	imageWidth = options.outHeight;
	    	tempHeight = maxWidth;
	    	tempWidth = maxHeight;
	    }
	    Bitmap b;
	    if(imageHeight > tempHeight || imageWidth > tempWidth) 
	    {    	
	    	int scale = calculateInSampleSize(imageWidth, imageHeight, 
			        tempWidth, tempHeight);
	    	if(scale == 1)
	    	{
	    		b = BitmapFactory.decodeFile(filePath);
	    	}
	    	else
	    	{
	    	    options.inJustDecodeBounds = false;
	    	    options.inSampleSize = scale;
	    	    b = BitmapFactory.decodeFile(filePath, options);
	
	    	    // Rotation happens only on the subsampled path; createBitmap returns a new bitmap,
	    	    // so the unrotated one is recycled.
	    	    if(angle > 0)
			    {
	    	    	Matrix matrix = new Matrix();
			        matrix.postRotate(angle);
			        Bitmap oldBitmap = b;
			        b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), 
			        		b.getHeight(), matrix, true);
			        try
			        { 
			        	oldBitmap.recycle();
			        }
			        catch (Exception ex)
			        {
			        	;
			        }
			    }
			    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			    // Re-encodes at quality 70; the output replaces the shared TMP/tmp.jpg, the same
			    // file getFBProfilePicPath writes.
			    if(b.compress(Bitmap.CompressFormat.JPEG, 70, bytes))    
			    {
			        File cacheDir = cont.getCacheDir();
			        if(cacheDir != null) 
			        {
			            File thisCacheDir = new File(cacheDir.getPath(), "TMP");
			            if(!thisCacheDir.isDirectory())
			            {
			                thisCacheDir.mkdirs();
			            }
			            File imgFile = new File(thisCacheDir.getPath(), "tmp.jpg");
			            synchronized (this)
			            {
				    		if(imgFile.exists())
				    		{
				    			imgFile.delete();
				    		}
			            	try 
			                {
			                    imgFile.createNewFile();

			                	FileOutputStream fileOutput = 
			                        new FileOutputStream(imgFile);
			                    try
			                    {
			                    	fileOutput.write(bytes.toByteArray());
			                    }
			                    finally
			                    {
			                    	fileOutput.close();
			                    }
			                    path = thisCacheDir.getPath() 
			                    	+ File.separator + "tmp.jpg";
					    	} 
			                catch (Exception e)
			                {
			                	;
			                }
			            }
			        }
			    }
			    try 
			    {
			    	b.recycle();
			    } 
			    catch(Exception e)
			    {
			    	;
			    }
	    	}
	    }
		return path;
	}
	
	/**
	 * Empties the memory layer only; files on disk are untouched.
	 */
	public void removeAllFromCache()
	{
		synchronized(mMemoryCache)
		{
			mMemoryCache.evictAll();
		}
	}
	
	/**
	 * Walks each CacheTime folder of the external cache and deletes files whose modification time
	 * plus that folder's lifetime is before now. A failure in one folder is caught so the
	 * remaining folders are still checked; with no external cache nothing happens.
	 */
	public void cleanUpCache(Context context)
	{
		File cacheDir = context.getExternalCacheDir();
		if(cacheDir != null)
		{
			long now = new Date().getTime();
			for(int i=0;i<CacheTime.values().length;i++)
			{
				try 
				{
					File thisCacheDir = 
						new File(cacheDir.getPath(), CacheTime.values()[i].name());
					if(thisCacheDir.isDirectory())
					{
						File f[] = thisCacheDir.listFiles();
						if(f!=null)
						{
							for(int j=0;j<f.length;j++)
							{
								if(isOutdated(now, f[j].lastModified(), CacheTime.values()[i]))
								{
									f[j].delete();
								}
							}
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Returns a new ARGB_8888 copy drawn through a zero-saturation color filter; the input bitmap
	 * is not modified, and null is passed back unchanged.
	 */
	public Bitmap convertColorIntoBlackAndWhiteImage(Bitmap originalBitmap) 
	{
	    if(originalBitmap != null)
	    {
	    	ColorMatrix colorMatrix = new ColorMatrix();  

	        colorMatrix.setSaturation(0);  

	        ColorMatrixColorFilter colorMatrixFilter = 
	        	new ColorMatrixColorFilter(colorMatrix); 
	        
	        Bitmap blackAndWhiteBitmap = originalBitmap.copy(
	        		Bitmap.Config.ARGB_8888, true); 
	        
	        Paint paint = new Paint(); 
	        paint.setColorFilter(colorMatrixFilter); 
	        Canvas canvas = new Canvas(blackAndWhiteBitmap); 
	        canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);  	    	
	    	return blackAndWhiteBitmap;
	    }
	    else
	    {
	    	return originalBitmap;
	    }
	}	
	
	// Private methods and classes
	private Bitmap getFileImage(Context c, String fileName, 
			Size containerSize, CacheTime cType, String key)
	{
		// Decodes the named file from the CacheTime folder of the external cache, scaled to
		// containerSize when given. A null or empty name, a missing external cache or a missing
		// file each yield null.
		Bitmap b = null;
		if(fileName != null && fileName.length() != 0)
		{
			File cacheDir = c.getExternalCacheDir();
			if(cacheDir != null)
			{
				try 
				{	
					File thisCacheDir = 
						new File(cacheDir.getPath(), cType.name());
					if(!thisCacheDir.isDirectory())
					{
						thisCacheDir.mkdir();
					}
					
					File imgFile = new File(thisCacheDir.getPath(),fileName);
					if(imgFile != null && imgFile.exists())
					{
						synchronized(this)
						{
							b = decodeBitmap(imgFile, containerSize);
							// A file that exists but does not decode is deleted, and a 20x20 blank
							// bitmap is cached and returned in its place, so later lookups of this
							// key stop at memory instead of retrying the file.
							if(b == null)
							{
								Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
								b = Bitmap.createBitmap(20, 20, conf);
								
								putMemBitmap(key, b);
								imgFile.delete();
							}							
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		return b;
	}
	
	/**
	 * Copies the stream into the named file under the CacheTime folder and returns its decoded
	 * bitmap, or null if any step throws. Without external storage the folder is made under the
	 * internal cache and removed after decoding, so only the bitmap remains.
	 */
	private Bitmap writeFileImage(Context cont, InputStream inputStream, 
			String fileName, Size containerSize, CacheTime cType)
	{
		Bitmap b = null; 
		OutputStream outStream = null;
		boolean isFileTemp = false;
		try
		{
			File cacheDir = cont.getExternalCacheDir();
			if(cacheDir == null)
			{
				// No external storage: use the internal cache and remove the file afterwards
				cacheDir = cont.getCacheDir();
				isFileTemp = true;
			}
			
			File thisCacheDir = new File(cacheDir.getPath(), cType.name());
			// A plain file with the folder's name is deleted first so mkdir can create the
			// directory.
			if(!thisCacheDir.isDirectory() || thisCacheDir.isFile())
			{
				thisCacheDir.delete();
				thisCacheDir.mkdir();
			}
			File imgFile = new File(thisCacheDir.getPath(),fileName);
			synchronized(this)
			{
				if(imgFile.exists())
				{
					imgFile.delete();
				}
				outStream = new FileOutputStream(imgFile);				
				byte[] imgData = new byte[512];
				int bytesread = 0;
				// Copies in 512-byte chunks until read returns -1 at the end of the stream.
				while((bytesread = inputStream.read(imgData)) > 0)
				{
					outStream.write(imgData, 0, bytesread);
				}
				imgFile.createNewFile();
				b = decodeBitmap(imgFile, containerSize);
				if(isFileTemp)
				{
					deleteDirectory(thisCacheDir);
				}
			}
		}
		catch (Exception e)
		{
			e.toString();
		}
		finally
		{
			if(outStream != null)
			{
				try 
				{
					outStream.close();
				} 
				catch(Exception e)
				{
				}
			}
		}
		return b;
	}
	
	/**
	 * Deletes the files directly inside the folder, then the folder itself, ignoring any failure.
	 */
	private void deleteDirectory(File thisCacheDir)
	{
		if(thisCacheDir.isDirectory())
		{
			File f[] = thisCacheDir.listFiles();
			if(f!=null)
			{
				for(int j=0;j<f.length;j++)
				{
					try
					{
						f[j].delete();
					}
					catch(Exception e)
					{
					}
				}
			}
			try
			{
				thisCacheDir.delete();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * These three helpers and removeAllFromCache are the only code after construction that touches
	 * the LRU map, each under the map's own lock.
	 */
	private Bitmap getMemBitmap(String key)
	{
		synchronized(mMemoryCache)
		{
			Bitmap b = mMemoryCache.get(key);
			return b;
		}
	}
	
	private void putMemBitmap(String key, Bitmap b)
	{
		synchronized(mMemoryCache)
		{
			mMemoryCache.put(key, b);
		}
	}
	
	private void removeMemBitmap(String key)
	{
		synchronized(mMemoryCache)
		{
			mMemoryCache.remove(key);
		}
	}
 
	/**
	 * Returns the file's bitmap, decoded whole when containerSize is null or the image already
	 * fits, otherwise subsampled by calculateInSampleSize. Any exception yields null, and both
	 * streams are closed in the finally block.
	 */
	private Bitmap decodeBitmap(File imgFile, Size containerSize)
	{
		Bitmap b = null;
		InputStream iStream = null;
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(imgFile);
			if(containerSize == null)
			{
				b = BitmapFactory.decodeStream(inputStream);
			}
			else
			{
				// A second stream is used to read only the image bounds
				iStream = new FileInputStream(imgFile);
				
				BitmapFactory.Options options = 
					new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    // The bounds pass consumes iStream, leaving inputStream at its start for the real
			    // decode below.
			    BitmapFactory.decodeStream(iStream, null,options);
			    int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				if(containerSize.getHeight() >= imageHeight 
						&& containerSize.getWidth() >= imageWidth)
				{
			    	b = BitmapFactory.decodeStream(inputStream);
			    }
			    else
			    {
			    	int scale = calculateInSampleSize(imageWidth, imageHeight, 
			    			containerSize.getWidth(), containerSize.getHeight());
			    	if(scale == 1)
			    	{
			    		b = BitmapFactory.decodeStream(inputStream);
			    	}
			    	else
			    	{
				    	options.inJustDecodeBounds = false;
					    options.inSampleSize = scale;			    
						b = BitmapFactory.decodeStream(inputStream, null, options);	    		
			    	}
				    }					    	
			    }
		}
		catch(Exception e)
		{
		}
		finally
		{
			if(iStream != null)
			{
				try
				{
					iStream.close();
				}
				catch(Exception e)
				{
				}
			}
			if(inputStream != null)
			{
				try 
				{
					inputStream.close();
				} 
				catch (Exception e) 
				{
				}
			}
		}
		return b;
	}

    /**
     * Returns the larger of the two overshoot ratios, rounded to the nearest whole number; a
     * dimension that already fits counts as 1. For example 1000x800 into 300x300 gives 3.33 and
     * 2.67, so 3.
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, 
    		int reqHeight) 
    {
	    float heightRatio = 1;
	    if(height > reqHeight) 
	    {
	        heightRatio = (float) height / (float)reqHeight;
	    }
	    	float widthRatio = 1;
	    if(width > reqWidth) 
	    {
	        widthRatio = (float) width / (float)reqWidth;
	    }
	    float inSampleSize = Math.max(heightRatio, widthRatio);
	    return Math.round(inSampleSize);
    }
	
	/**
	 * True when the file has outlived its folder's lifetime: for WEEK, a file modified 8 days ago
	 * gives lastModified + 7 days < now. A null or unlisted type returns false.
	 */
	private boolean isOutdated(long now, long lastModified, CacheTime cType)
	{
		boolean ret = false;
		if(cType == CacheTime.TWODAYS)
		{
			if(TWODAYSINMS + lastModified < now)
			{
				ret = true;
			}
		}
		else if(cType == CacheTime.DAY)
		{
			if(DAYINMS + lastModified < now)
			{
				ret = true;
			}
		}
		else if(cType == CacheTime.WEEK)
		{
			if(WEEKINMS + lastModified < now)
			{
				ret = true;
			}
		}
		else if(cType == CacheTime.TWOWEEKS)
		{
			if(TWOWEEKSINMS + lastModified < now)
			{
				ret = true;
			}
		}
		else if(cType == CacheTime.MONTH)
		{
			if(MONTHINMS + lastModified < now)
			{
				ret = true;
			}
		}
		return ret;
	}
}
