/*
 * Content provider that lets an external provider at rerwareProviderUri copy this game's database
 * file and shared preferences out and back in. The client queries MyBackupQuery for one row per
 * file and checks version compatibility, then opens getfileN or putfileN URIs through openFile.
 * Even match codes return a descriptor to an existing file, while odd codes delete, recreate and
 * return the file for writing. Before any descriptor is handed out, openFile asks the client's
 * provider whether the URI's numeric segment is authorized. Started and done URIs run hooks that
 * close the database before a restore and reread preferences after it, and target paths ending in
 * "/" are packed into or unpacked from a temporary zip.
 */
package com.syneza.veltetra;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MyBackupPro extends ContentProvider {
	
	/**
	 * Holds one absolute path; a trailing "/" marks a directory that is transferred as a zip.
	 */
	public class BackupTarget {
		public String path;					
	}
	
   private UriMatcher uriMatcher;
   
   /**
    * The order of this array fixes each file's index i, which is used in getfileI, putfileI and
    * MyBackupQueryInflate/I.
    */
   private String[] backupFiles;

   private List<BackupTarget> backupTargets;
   
   /**
    * Every URI registered in onCreate uses this authority.
    */
   private final String authority = "com.syneza.veltetra.MyBackupPro";
   
   /**
    * Primary provider, queried for authorization and the SD path; the legacy URI below is tried
    * when the primary yields no cursor or no authorization.
    */
   private final String rerwareProviderUri = "content://com.rerware.android.MyBackupPro";
   private final String rerwareLegacyUri = "content://com.rerware.android.MyBackup";
   
   /**
    * Shared across calls; each use in openFile and query reassigns it before reading it.
    */
   private BackupTarget currentTarget;

   /**
    * These fixed codes start at 1000, clear of the per-file codes 0, 1, 2, 3… registered in
    * onCreate.
    */
   private final int queryCode = 1000;
   private final int queryVersionCode = 1001;
   private final int queryInflateCode = 1002;
   private final int backupStartedCode = 1003;
   private final int backupDoneCode = 1004;
   private final int restoreStartedCode = 1005;
   private final int restoreDoneCode = 1006;
   
   /**
    * Because it is -1, any version number of 0 or more is reported as compatible.
    */
   private int minCompatibleVersion = -1;
   
   /**
    * Passed to getStorageRoot when resolveSdPath falls back.
    */
   boolean externalStorageEnabled = true;
   boolean storageMounted = true;
   
   /**
    * Replaced in onCreate with the application's real data directory.
    */
   String dataDirectory = "/data/data";
   /**
    * Replaced by refreshPaths; toLocalPath rewrites "/sdcard" to this value.
    */
   String sdcardPath = "/sdcard";
   /**
    * Stays empty until refreshPaths runs; deleteTempFile and the zip code use whatever value the
    * last refresh left.
    */
   String tempZipPath = "";

   
   /**
    * Queries sUri/MyBackupAuth/version and returns the int in column 0 of the last row. It returns
    * 0 when there is no cursor, no rows or an exception, and openFile proceeds only on 1.
    */
   private int queryAuthorization(String sUri, int version) {
	   
	   int out=0;
		try {				    	

			Cursor c2 = getContext().getContentResolver().query(Uri.parse(sUri + "/MyBackupAuth/" + version),
					null, null, null, null);
			if (c2 != null)
			{
			    if (c2.moveToFirst()) {

			    	
			      // Each row overwrites out, so only the last row's value counts.
			      do {
			           out=c2.getInt(0);
			          
			          	} while (c2.moveToNext());
			         
			      
			      } 
			    c2.close();
					    
			    return out;
			  
			    
			}
		}

		catch(Exception e)
		{
			System.out.print(e.getMessage());        
			
		}
		
		return out;
	   
   }
   
   
   private void onBackupStarted() {
	   //App-specific - any code you might want to execute before a backup.
   }

   
   private void onBackupFinished() {
	   //App-specific - any code you might want to execute after a backup.
   }
   
   
   private void onRestoreFinished() {
	   //App-specific - any code you might want to execute after a restore.
	   //The app's preferences are cached: reread the restored file (the menu applies it on resume).
	   getContext().getSharedPreferences("com.syneza.veltetra_preferences", Context.MODE_MULTI_PROCESS);
   }  
   
   private void onRestoreStarted() {
	   //Ap-specific - any code you might want to execute before a restore.
	   //Close the app's database before its file is replaced; the next getDatabase opens the restored one.
	   VelteTraApplication.getInstance().getDatabase().close();
   }
   
   
   /**
    * When external storage is not mounted, this returns the platform path directly. Otherwise it
    * asks the primary, then the legacy, provider for MyBackupSDPath and returns column 0 of the
    * last row, or "" for an empty cursor. It falls back to getStorageRoot when both providers
    * return null or the query throws.
    */
   private String resolveSdPath() {

	    if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) 
	    	return Environment.getExternalStorageDirectory().getAbsolutePath();    
	    else {
	    	try {
				Cursor c2 = getContext().getContentResolver().query(Uri.parse(rerwareProviderUri + "/MyBackupSDPath/"),
						null, null, null, null);

				if( c2 == null )
					c2 = getContext().getContentResolver().query(Uri.parse(rerwareLegacyUri + "/MyBackupSDPath/"),
							null, null, null, null);

				String out = "";
				if (c2 != null)
				{

				    if (c2.moveToFirst()) {

				      do {
				           out = c2.getString(0);

				          	} while (c2.moveToNext());


				      }

				    c2.close();


				    return out;


				}
			}

			catch(Exception e)
			{
				return BackupUtils.getStorageRoot(externalStorageEnabled);

			}
	    	
	    	return BackupUtils.getStorageRoot(externalStorageEnabled);
	    }
   }
   
   private void deleteTempFile() {
	   
	   File f = new File(tempZipPath);
	   
	   if(f.exists()) {
		   try{
			   f.delete();
		   } catch(Exception e) {
			   
		   }
	   }
   }

   /**
    * Replaces every occurrence of "/sdcard". For example, with sdcardPath "/storage/emulated/0",
    * "/sdcard/x" becomes "/storage/emulated/0/x"; paths without that text, such as the database
    * path, are unchanged.
    */
   private String toLocalPath(String path) {
       return path.replace("/sdcard", sdcardPath);
   }

   /**
    * Must run before tempZipPath is used. storageMounted is only ever set to false here, never
    * back to true.
    */
   private void refreshPaths() {
       sdcardPath = resolveSdPath();

       if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
           storageMounted = false;

       tempZipPath = sdcardPath + "/MyBackupTemp.zip";
   }
   
   @Override
   public boolean onCreate() {
       // With NO_MATCH, any URI not registered below matches -1.
       uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
       
       uriMatcher.addURI(authority, "MyBackupQuery", queryCode);
       uriMatcher.addURI(authority, "MyBackupQueryVersion/#", queryVersionCode);
       uriMatcher.addURI(authority, "MyBackupQueryInflate/#", queryInflateCode);
       uriMatcher.addURI(authority, "MyBackupBackupStarted", backupStartedCode);
       uriMatcher.addURI(authority, "MyBackupBackupDone", backupDoneCode);
       uriMatcher.addURI(authority, "MyBackupRestoreStarted", restoreStartedCode);
       uriMatcher.addURI(authority, "MyBackupRestoreDone", restoreDoneCode);
       
       backupTargets = new ArrayList<BackupTarget>();
       
       dataDirectory = getContext().getApplicationInfo().dataDir;
       
       // Two targets: the database file and the default preferences XML. Neither ends in "/", so
       // the zip branches are not taken for them.
       backupFiles = new String[] 
       {
           getContext().getDatabasePath("veltetra.db").getPath(),
           dataDirectory + "/shared_prefs/com.syneza.veltetra_preferences.xml"
       };
     
       //Create a target for each path within the backup list.
       
       for(int i=0;i<backupFiles.length;i++) {   	   

    	   // A fresh object for each path keeps each list entry distinct, even though
    	   // currentTarget is reused as the variable.
    	   currentTarget = new BackupTarget();
    	   
   		currentTarget.path = backupFiles[i];
       		backupTargets.add(currentTarget);
       }  
       
     //Register a get (even code) and a put (odd code) Uri for each file

       int uploadIndex = -1;
       
		// File i gets get code 2i and put code 2i+1. Trace: i=0 registers getfile0 as 0 and
		// putfile0 as 1; i=1 registers getfile1 as 2 and putfile1 as 3.
		for(int i=0;i<backupTargets.size();i++) {


			uriMatcher.addURI(authority, "getfile" + i + "/#", uploadIndex+1);
			uploadIndex+=2;
			uriMatcher.addURI(authority, "putfile" + i + "/#", uploadIndex);

		}  
			         
       	return true;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {	      

	   int code = uriMatcher.match(uri);
	   
	   List<String> pathSegments = uri.getPathSegments();
	  
	   // Segment 1 is the numeric part after getfileN/ or putfileN/, and it is sent to the
	   // authorization query as the version.
	   int atype=Integer.parseInt(pathSegments.get(1));
	   
  		// The legacy provider is asked only when the primary does not answer 1; if neither does,
  		// no descriptor is returned.
  		if(queryAuthorization(rerwareProviderUri, atype)!=1)
  		{
  			if(queryAuthorization(rerwareLegacyUri, atype)!=1)
  				return null;
  			
  		}
		
		//Even # calls are reading.  Even numbers start at 0, going through n... Backing up.
		
		if(code%2 == 0) {   
			
		int fileNum = 0;
		
		// Integer division already rounds down, so code 3 gives file 1 and code 2 also gives file
		// 1.
		fileNum = (int)Math.floor(code/2);

		//Get the file for this code.
			
		currentTarget = backupTargets.get(fileNum);		
		
		String path = currentTarget.path.endsWith("/") ?
		        tempZipPath :
		        toLocalPath(currentTarget.path);
		

	    // A directory target is first zipped into tempZipPath, and the descriptor opened below
	    // points at that zip.
	    if(currentTarget.path.endsWith("/")) {
	    	
	    	try {

	    		ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(tempZipPath));
	    		
	    		// Passing the same path as source and prefix makes the entry names relative to the
	    		// directory root.
	    		BackupUtils.zipDirectory(toLocalPath(currentTarget.path), toLocalPath(currentTarget.path), zOut);
	    		
	    		zOut.close();
	    		
	    	}
			catch(Exception e)
			{
				System.out.print(e.getMessage());        
				
			}
	    	
		}
		
			// The read branch does not call refreshPaths, so it relies on an earlier MyBackupQuery
			// having set tempZipPath and sdcardPath.
			File f = new File(path);

			//Hand the file to MyBackup through a descriptor.
			
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
			return pfd;
		}
		
		//Odd # calls are writing.  Odd numbers start at 1, goin through n.
			
		else {

			// Refreshes paths first so the write lands under the current storage root.
			refreshPaths();

		int fileNum = 0; 
		
		fileNum = (int)Math.floor(code/2);
		
		
		//Get the file for this code.
		
		currentTarget =  backupTargets.get(fileNum);
		
		String path = currentTarget.path.endsWith("/") ?
		        tempZipPath :
		        toLocalPath(currentTarget.path);

		// The old file is deleted and an empty one created, so the client writes into a fresh file
		// rather than over old bytes. Parent directories are created first because createNewFile
		// fails without them.
		File f = new File(path);
		
		//Delete the file if it already exists.
		
		f.delete();
	    
		//Ensure the directory for the file exists.
		File dir = new File(f.getParent());
		if(!dir.exists()) {
		    dir.mkdirs();
		}
		
		if(!f.exists()) {			
			try {
			    f.createNewFile();
			}
			catch (IOException e) {
			    e.printStackTrace();
			}
		}

		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
		return pfd;			

		}
        
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
       // Dispatches on the matched code; URIs that only return null are used as notifications.
       switch(uriMatcher.match(uri)) {

       		case queryCode:
       		{
       			// Returns a single column, URI_NAME, with rows "file0", "file1" and so on, one per
       			// target, so the client knows which getfile/putfile indices exist.
       			refreshPaths();

                String[] test = { "URI_NAME" };
                
                //Create a cursor to return:
                
                MatrixCursor mc = new MatrixCursor(test);
                
                //One row per backup file.
                
                for(int i=0;i<backupTargets.size();i++) {

                	mc.addRow(new String[]{"file" + i });

                }
                
                return mc;
       		}
       		
       		case queryVersionCode:
       		{

                //Grab a reference to the last Url segment.
                
                List<String> pathSegments = uri.getPathSegments();                
                String versionNumber = pathSegments.get(1);
                // Column VERSION_COMPATIBLE holds 1 when the given version is at least
                // minCompatibleVersion, otherwise 0.
                int versionInt = Integer.parseInt(versionNumber);
                
                int compatible = 0;
                               
                if(versionInt >= minCompatibleVersion)
                	compatible=1;                

                //Return a new column so we can tell if the MBU is compatible.
                
                String[] test = { "VERSION_COMPATIBLE" };
       			
            	MatrixCursor mc = new MatrixCursor(test);
                
                mc.addRow(new Object[]{compatible });
                
                return mc;
       			
       		}
       		
       		// Called after a putfile write. For a directory target it wipes the directory,
       		// recreates it, unzips tempZipPath into it and deletes the zip. For plain file targets
       		// it does nothing, since putfile already wrote the file in place.
       		case queryInflateCode:
       		{
       			refreshPaths();

       			//Grab a reference to the last Url segment.
                
                List<String> pathSegments = uri.getPathSegments();                
                String fileNum = pathSegments.get(1);
                int fileInt = Integer.parseInt(fileNum);

                currentTarget = backupTargets.get(fileInt);
                
                if(currentTarget.path.endsWith("/")) {

                	BackupUtils.deleteRecursive(toLocalPath(currentTarget.path));
		    		
		    		File f = new File(toLocalPath(currentTarget.path));

		    		if(!f.exists())
		    			f.mkdirs();

		    		BackupUtils.unzipTo(tempZipPath, toLocalPath(currentTarget.path));
		    		
		    		File toDelete = new File(tempZipPath);
		    		toDelete.delete();
		    		
                }       		
               
                
       			return null;
       		}
       		
       		case backupStartedCode:
       		{
       			// Each hook runs inside its own catch, so a hook failure never reaches the caller;
       			// every notification returns a null cursor.
       			try {
       				onBackupStarted();
       			} catch(Exception e) {}
       			
       			return null;
       			
       		}
       		
       		case backupDoneCode:
       		{

                try {
                	// Removes any zip that openFile built for a directory target during the
                	// backup.
                	deleteTempFile();
                	onBackupFinished();
                } catch(Exception e) {}
       			
       			return null;
       			
       		}
       		
       		case restoreStartedCode:
       		{
       			
       			try {
       				onRestoreStarted();
       			} catch(Exception e) {}
       			
       			return null;
       			
       		}
       		
       		case restoreDoneCode:
       		{
       			
       			 try { 
                			     	
       				onRestoreFinished();
       				
       			} catch(Exception e) {}
       			
       			return null;
       			
       		}
       		
         default:
         	return null;
       }

   }

   /**
    * Delete, getType, insert and update are not supported; they return 0 or null.
    */
   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
       return 0;
   }


   @Override
   public String getType(Uri uri) {
       return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
       return null;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
       return 0;
   }
   
   private static class BackupUtils {

	   /**
	    * Matches Build.MODEL case-insensitively against fixed substrings and returns 1 or 2 for
	    * the first match, otherwise 0. Pattern.quote makes each substring literal.
	    */
	   private static int getDeviceStorageType() {
			Pattern p = Pattern.compile(Pattern.quote("ADR6300"), Pattern.CASE_INSENSITIVE);
			
			Matcher m = p.matcher(android.os.Build.MODEL);
			
			if(m.find()) {
				return 1;
			}		
			
			p = Pattern.compile(Pattern.quote("Samsung Galaxy"), Pattern.CASE_INSENSITIVE);
			
			m = p.matcher(android.os.Build.MODEL);
			
			if(m.find()) {
				return 2;
			}
			
			p = Pattern.compile(Pattern.quote("SGH-T959"), Pattern.CASE_INSENSITIVE);
			
			m = p.matcher(android.os.Build.MODEL);
			
			if(m.find()) {
				return 2;
			}
			
			p = Pattern.compile(Pattern.quote("GT-I9000"), Pattern.CASE_INSENSITIVE);
			
			m = p.matcher(android.os.Build.MODEL);
			
			if(m.find()) {
				return 2;
			}
			
			return 0;
		}
	   
	   /**
	    * Each entry's target is root plus entry name, so the root must end with a separator, as
	    * directory targets do. Data is copied in 2048-byte chunks. A failing entry is printed and
	    * skipped, while a failure opening or advancing the stream ends the whole extraction.
	    */
	   private static void unzipTo(String filePath, String destinationDirectoryRoot) {
		
	        try {

	    		FileInputStream fis = new FileInputStream(filePath);
	    		 
	    		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
	    		 
	    		ZipEntry ze = null;
	    		 
	    		while ((ze = zis.getNextEntry()) != null) {         
	    		 
	    			try {
	    				System.out.println("Extracting: " +ze);
	    			 
		    			int count;
		    			 
		    			byte data[] = new byte[2048];
		    		 
		    			String name = ze.getName();
		    			
		    			File fileRef = new File(destinationDirectoryRoot + name);
		    			// Any entry whose canonical path is not inside the root, such as one named
		    			// "../x", throws SecurityException. The per-entry catch then skips that
		    			// entry and the loop continues.
		    			if (!fileRef.getCanonicalPath()
		    					.startsWith(new File(destinationDirectoryRoot).getCanonicalPath() + File.separator)) {
		    				throw new SecurityException("ZIP Path Traversal prevented");
		    			}
		    			
		    			File master = new File(fileRef.getParent());
		    			
		    			if(!master.exists())
		    				master.mkdirs();
		    			
		    			FileOutputStream fos = new FileOutputStream(fileRef);
		    			BufferedOutputStream dest = new BufferedOutputStream(fos,2048);
		    			 
		    			while ((count = zis.read(data, 0, 2048)) != -1) { 
		    			 
		    			    dest.write(data, 0, count);
		    		 
		    			}
		    			 
		    			dest.flush();
		        	    dest.close();
	    		 
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    			         
	    			}
	    		 
	    		zis.close();
	    		 
	    		} catch(Exception e) {
	    			e.printStackTrace();
	    		}
	    		
	    }
	   
	   
	   /**
	    * Deletes depth-first and stops with false at the first child that cannot be removed. The
	    * directory itself is deleted last, because File.delete fails on a non-empty directory. If
	    * list() throws, the catch swallows it and deletion of the path itself is still attempted.
	    */
	   private static boolean deleteRecursive(String fileOrDirectory) {
		    
		 File fileOrDirectoryF = null;
		    
		 try
		 {
			 fileOrDirectoryF = new File(fileOrDirectory);  
		    
			 if (fileOrDirectoryF.isDirectory()) {
				 String[] children = fileOrDirectoryF.list();
		        for (int i = 0; i < children.length; i++)
		        	if(!deleteRecursive(fileOrDirectoryF.getPath()+"/"+ children[i] ))
		        	{
		        		return false;
		        	}
			 }
		    
		 }
		 catch(Exception e)
		 {  
			 
		 }
		  
		    
		return fileOrDirectoryF.delete();
	
	   }	      
	   
 
	   /**
	    * Without external storage, type 1 gives "/emmc" and everything else gives "/sdcard". With
	    * it enabled and mounted, type 2 gives "/sdcard/sd" and others get the platform directory;
	    * when not mounted, the result is "/sdcard".
	    */
	   private static String getStorageRoot(boolean external) {

		   if(!external)
		   {

			   if(BackupUtils.getDeviceStorageType()==1)
			   {
				   return "/emmc";
			   }

			   else if(BackupUtils.getDeviceStorageType()==2)
				    return "/sdcard";


			   else
				   return "/sdcard";
		   }
		   else
		   {
			   if(Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
			   {
					if(BackupUtils.getDeviceStorageType()==2)
					{
						return "/sdcard/sd";
					}        
					else
					{
						return Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				
			   }
			   else
			   {
					return "/sdcard";      	
			   }

		   }
	   
	   }
	   
	   /**
	    * Entry names are file paths with the relativePath prefix removed; for example, with
	    * relativePath "/d/dir/", "/d/dir/sub/a" becomes "sub/a". The recursion keeps the same
	    * prefix, so names stay relative to the top directory. Directories get no entries of their
	    * own, so empty ones are not stored.
	    */
	   private static void zipDirectory(String sourcePath, String relativePath, ZipOutputStream zOut) {

	    	try{
		        File sourceDirectory = new File(sourcePath);	
				
		        String [] files  = sourceDirectory.list();
		        
				FileInputStream fin = null;
				int length = 0;
				byte[] buffer = new byte[2156];
				

		        for(int i=0;i<files.length;i++) {

		        	File temp = new File(sourceDirectory, files[i]);
		        	
		        	//if is a directory, recursively call this method.
		        	
		        	if(!temp.isDirectory()) {
		        		
		        		fin = new FileInputStream(temp);
		                
		                zOut.putNextEntry(new ZipEntry(temp.getPath().substring(relativePath.length())));
		                
		                while((length = fin.read(buffer)) != -1)
		                	zOut.write(buffer, 0, length);
		                
		                fin.close();
		               
		            }
		            else {

		                zipDirectory(temp.getPath(), relativePath, zOut);
		            
		            }
	        	}
	                
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	}
	    	
	    }

	}
   
}
