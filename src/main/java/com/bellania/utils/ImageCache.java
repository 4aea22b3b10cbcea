/*
 * Stores and reads bitmaps on app-specific external storage, naming each file after the last path
 * segment of its URL, so two URLs ending in the same segment share one file. The instance methods
 * use the EffectsCache folder: setImage writes JPEG, getImage and getImageFile read it back, and
 * checkCacheUsage trims the folder to 4 MB, keeping the newest files. Utils holds static helpers
 * that write byte buffers into ResultCache, copy files and decode images down by power-of-two
 * sample sizes. Most failures are logged and returned as null or placeholder results.
 */
package com.bellania.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageCache {
	private Context context;
	/**
	 * 4 * 1024 * 1024 = 4194304 bytes, compared against the running total in checkCacheUsage.
	 */
	final int MAX_DISK_CACHE_SIZE = 4 * 1024 * 1024; // 4 MB	
	private static final String LOG_TAG = "ImageCache";
	public static final int MAX_SIZE_FOR_SMALL_FRAMES = 500;
	public static final int MAX_SIZE_FOR_BIG_FRAMES = 1200;
	/**
	 * leadToPowerOfTwo halves the sample size until the larger side divided by it is at least this
	 * many pixels.
	 */
	static final int MIN_PHOTO_SIZE = 500;
	/**
	 * getThumbnail keeps doubling the sample size only while both halved sides stay at or above
	 * this.
	 */
	static final int REQUIRED_THUMBNAIL_SIZE = 300;
	
	public ImageCache(Context c){
		context = c;
	}	
	
	public Bitmap getImage(String url){
		Logger.debug(context, LOG_TAG, "getImage: url="+ url);
		Bitmap bmp = null;
		String fileName = getFileNameByUrl(url);
		try {					
			File path = context.getExternalFilesDir("EffectsCache");
			File file = new File(path, fileName);
			if(file.exists()) {					
				FileInputStream fis = new FileInputStream(file);
				bmp = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		} catch (Exception e) {
			Logger.error(context, LOG_TAG, "failed to getImage: ", e);	
		}
		return bmp;
	}
	
	public File getImageFile(String url){
		Logger.debug(context, LOG_TAG, "getImageFile: url="+ url);
		File file = null;
		String fileName = getFileNameByUrl(url);
		try {					
			File path = context.getExternalFilesDir("EffectsCache");
			file = new File(path, fileName);
			if(!file.exists())					
				file = null;
		} catch (Exception e) {
			Logger.error(context, LOG_TAG, "failed to getImageFile: ", e);
		}
		return file;
	}
	
	/**
	 * Overwrites any existing file of that name with JPEG at quality 50; the File is assigned
	 * before writing, so it is returned even if compress or the stream fails.
	 */
	public File setImage(Bitmap bmp, String url){
		Logger.debug(context, LOG_TAG, "setImage: url="+ url);
		File file = null;
		String fileName = getFileNameByUrl(url);
		try {					
			File path = context.getExternalFilesDir("EffectsCache");
			file = new File(path, fileName);								
			FileOutputStream fos = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.close();
		} catch (Exception e) {		
			Logger.error(context, LOG_TAG, "failed to setImage: ", e);
		}
		return file;			
	}
	
	public File saveImage(Bitmap bmp, String cacheFolder , String fileName){
		File file = null;
		try {					
			File path = context.getExternalFilesDir(cacheFolder);
			file = new File(path, fileName);								
			FileOutputStream fos = new FileOutputStream(file);
			// The data is always JPEG, whatever extension fileName carries.
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.close();
		} catch (Exception e) {		
			Logger.error(context, LOG_TAG, "failed to saveImage: ", e);
		}
		return file;			
	}
	
	private static String getFileNameByUrl(String url){		
		int slashIndex = url.lastIndexOf('/');		
		String fileName = url.substring(slashIndex + 1);		
		return fileName;
	}
	
	/**
	 * Walks the files newest first with a running byte total and deletes each file whose total
	 * exceeds the limit: sizes of 3 MB, 2 MB and 0.5 MB give totals of 3, 5 and 5.5 MB, so the
	 * last two go. The logged size is the total before deletion; a missing folder makes listFiles
	 * return null, and the error is only logged.
	 */
	public void checkCacheUsage(){		
		try {
			long size = 0;
			File[] fileList = this.context.getExternalFilesDir("EffectsCache").listFiles();
			// newest files first, so the oldest ones get deleted once the limit is exceeded
			Arrays.sort(fileList, new Comparator<File>(){
				public int compare(File f1, File f2)
				{
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				} 
			});
			 for(File file: fileList) {
				 size += file.length();
				if(size > MAX_DISK_CACHE_SIZE){
					file.delete();
				}
			}
			Logger.debug(context, LOG_TAG, "checkCacheUsage: " + size + "(" + MAX_DISK_CACHE_SIZE + ")");
		} catch(Exception e) {
			Logger.error(context, LOG_TAG, "failed to checkCacheUsage: ", e);	
		}
	}
	
	/**
	 * Deletes the direct entries of tmp and ResultCache; File.delete fails on non-empty
	 * subfolders, and those are left in place.
	 */
	public void clearTmpFolder(){		
		try {
			List<File> tmpFiles = new ArrayList<File>();
			if(this.context.getExternalFilesDir("tmp").listFiles().length > 0)
				tmpFiles.addAll(Arrays.asList(this.context.getExternalFilesDir("tmp").listFiles()));
			if(this.context.getExternalFilesDir("ResultCache").listFiles().length > 0)
				tmpFiles.addAll(Arrays.asList(this.context.getExternalFilesDir("ResultCache").listFiles()));
			for(File file: tmpFiles)
				file.delete();
			Logger.debug(context, LOG_TAG, "clearTmpFolder... done");			
		} catch(Exception e) {
			Logger.error(context, LOG_TAG, "failed to clearTmpFolder: ", e);	
		}
	}
	
	public static class Utils {
		/**
		 * Writes the buffer's bytes to ResultCache under the URL's last segment and returns null
		 * on any failure, unlike setImage.
		 */
		public static File getImageFile(Context context, String url, ByteArrayOutputStream output){
			File file = null;
			String fileName = getFileNameByUrl(url);
			try {				
				File path = context.getExternalFilesDir("ResultCache");
				file = new File(path, fileName);						
				OutputStream outputStream = new FileOutputStream(file);
				output.writeTo(outputStream);
				outputStream.flush();
				outputStream.close();							
			} catch (Exception e) {								
				Logger.error(context, LOG_TAG, "failed to Utils.getImageFile: ", e);
				file = null;
			}	
			return file;
		}
		
		/**
		 * Copies in 1 KB chunks, overwriting destination; try-with-resources closes both streams,
		 * and errors are only logged, so the caller cannot tell a failed copy from a good one.
		 */
		public static void copyfile(Context context, File source, File destination) {
			try (InputStream in = new FileInputStream(source);
					OutputStream out = new FileOutputStream(destination)) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (FileNotFoundException ex) {
				Logger.error(context, LOG_TAG, "failed to Utils.copyfile: ", ex);
			} catch (IOException e) {			
				Logger.error(context, LOG_TAG, "failed to Utils.copyfile: ", e);
			}
		}
		
		/**
		 * The first decode only fills outWidth and outHeight. For 1600x1200, scale goes from 1 to
		 * 2 to 4 and stops, since halving again would give 200x150, so the result is 400x300.
		 * Undecodable data leaves the sizes at -1, scale stays 1 and the second decode returns
		 * null.
		 */
		public static Bitmap getThumbnail(Context context, ByteArrayOutputStream output) throws Exception{	
			Bitmap b = null;			
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			//Math here ensures a sample size that is a power of 2 is chosen
			int scale = 1;
			b = BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, o);
			while(o.outWidth/scale/2>=REQUIRED_THUMBNAIL_SIZE &&
			 o.outHeight/scale/2>=REQUIRED_THUMBNAIL_SIZE) scale*=2;
			o.inJustDecodeBounds = false;
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, o);			
			return b;
		}
		
		/**
		 * Reads only the bounds first, picks a sample size from the larger side, decodes again and
		 * saves the result as scaledTmp/lastScaledImage.png, which each call overwrites.
		 */
		public static File createScaledBitmapByResolution(Activity activity, File imageFile, int reqWidth, int reqHeight){			
			final BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(imageFile.getPath(), options);
	        Logger.debug(activity, LOG_TAG, "initial size: " + options.outWidth + "x" +  options.outHeight);	        
	        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;       
		    Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);		    
		    File scaledFile = new ImageCache(activity).saveImage(scaledBitmap, "scaledTmp", "lastScaledImage.png");		    		    
		    Logger.debug(activity, LOG_TAG, "result scaled by: " + options.inSampleSize); 
		    Logger.debug(activity, LOG_TAG, "result scaled to: " + scaledBitmap.getWidth() + "x"
		    		+ scaledBitmap.getHeight());	
		    return scaledFile;	
		}
		
		/**
		 * Only the larger side is used. For 4000x3000 with 1200x1200 requested, round(4000 / 1200)
		 * = 3, which leadToPowerOfTwo raises to 4; 4000 / 4 = 1000 is at least 500, so 4 is kept
		 * and the decode gives about 1000x750. Images within the requested size keep 1.
		 */
		private static int calculateInSampleSize(BitmapFactory.Options options,
			        int reqWidth, int reqHeight) {
	        // Raw height and width of image
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;
	        if (height > reqHeight || width > reqWidth) {	        	
	            // Calculate ratios of height and width to requested height and width
	        	if(width < height)
	            	inSampleSize = leadToPowerOfTwo(Math.round((float)height / (float)reqHeight), height);
	            else
	            	inSampleSize = leadToPowerOfTwo(Math.round((float)width / (float)reqWidth), width);	    
	        }
	        return inSampleSize;
	    }
		    
		/**
		 * Raises input to the next power of two (3 becomes 4), then halves while biggerSide
		 * divided by it is below MIN_PHOTO_SIZE: a biggerSide of 1800 with input 4 gives 450, so
		 * it halves to 2, giving 900.
		 */
		private static int leadToPowerOfTwo(int input, int biggerSide){
			int powerOftwo = 1;
			while(powerOftwo < input){
				powerOftwo = powerOftwo * 2;
			}
			while((double)biggerSide / (double)powerOftwo < MIN_PHOTO_SIZE){
				powerOftwo = powerOftwo / 2;
			}			
			return powerOftwo;
		}
		
		/**
		 * A null or missing file, or an exception, yields a blank 110x110 ALPHA_8 bitmap; an
		 * existing file that cannot be decoded returns decodeStream's null instead.
		 */
		public static Bitmap getBitmapFromFile(Context context, File imgFile){
			try {
				if(imgFile != null && imgFile.exists()){
					FileInputStream fis = new FileInputStream(imgFile);
					Bitmap myBitmap = BitmapFactory.decodeStream(fis);
					fis.close();
					return myBitmap;
				}
			} catch (Exception e){						
				Logger.error(context, LOG_TAG, "failed to Utils.getBitmapFromFile: ", e);
			}
			
			Bitmap b = Bitmap.createBitmap(110, 110, Bitmap.Config.ALPHA_8);
			return b;
		}	
		
		public static String getFileNameByUrl(String url){		
			int slashIndex = url.lastIndexOf('/');		
			String fileName = url.substring(slashIndex + 1);		
			return fileName;
		}
	}
}
