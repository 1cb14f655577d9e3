/*
 * Keeps a local folder of banners in step with a JSON list from the server. run() fetches the list
 * asynchronously. For each banner it writes <id>_properties.json and downloads the image when the
 * folder is incomplete or update_ts has changed, and it posts onAddBannersToLayout to the UI
 * thread after each such banner. Afterwards it sets
 * mIssueDisplayHandler.mHasFinishedGroupDownloader and deletes the folders of banners that are no
 * longer listed. A network failure asks the handler to restart the DOWNLOAD_BANNERS download. The
 * image downloads run on the same OkHttp worker thread, one after another.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evsalia.tabook.communications.networking.IssueDisplayHandler;
import com.evsalia.tabook.persistence.FolderStructureHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerDownloader
{
	  private final OkHttpClient		mClient = new OkHttpClient();
	  private String					mUrl;
	  private String					mResponse;
	  private long						startTime;
	  private long						stopTime;
	  private IssueDisplayHandler		mIssueDisplayHandler;
	 
	public BannerDownloader(IssueDisplayHandler aIssueDisplayHandler, String aUrl)
	{
	  	Log.d("BannerDownloader", "Starting = " + aUrl);
		  	// log start time
		startTime = System.nanoTime();
		mIssueDisplayHandler = aIssueDisplayHandler;
		mUrl = aUrl;
		mResponse = null;
		
        // Connection timeout
        mClient.connectTimeoutMillis();

         // Write timeout (Time between consecutive packets sent)
        mClient.writeTimeoutMillis();
 
        // Read timeout (Between two consecutive packets received)
        mClient.readTimeoutMillis();
        
	    // The cache folder sits under the application's cache directory, in a subfolder named
	    // HttpCache.
	    File cacheDirectory = new File (mIssueDisplayHandler.mActivity.getApplicationContext().getCacheDir().getAbsolutePath(), "HttpCache");
	    // 2 * 1024 * 1024 = 2,097,152 bytes (2 MiB).
	    int cacheSize = 2 * 1024 * 1024;
	    Cache cache = new Cache(cacheDirectory, cacheSize);
	    mClient.cache();

	}

	@SuppressLint("NewApi")
	public void run()
	{
	    Request request = new Request.Builder()
	        .url(mUrl)
	        .build();

		
	    mClient.newCall(request).enqueue(new Callback()
	    {
	      @Override
			public void onFailure(Call call, IOException e)
			{
	        	e.printStackTrace();
	        	mIssueDisplayHandler.restartFailedDownload(IssueDisplayHandler.DOWNLOAD_BANNERS);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
			    if (!response.isSuccessful())
			    {
			        // Throwing here leaves the callback before parsing, so the finished flag is
			        // not set and no old folders are removed.
			        throw new IOException("Unexpected code " + response);
			    }
				mResponse = response.body().string();
				// Collects the id of every banner parsed, for the cleanup pass at the end; if
				// parsing stops early, only the ids read so far are kept and the folders of later
				// banners are deleted.
				ArrayList<Integer>banner_ids = new ArrayList<Integer>();
				try
				{
					JSONObject aitemObj;
					
					// The body must be a JSON array of objects, each with id, image and update_ts;
					// a missing key throws JSONException, which ends the loop.
					JSONArray banners = new JSONArray(mResponse);
					for(int i = 0; i < banners.length(); i++)
					{
						aitemObj = banners.getJSONObject(i);
				    	Log.d("BannerDownloader", "new banner id = " + aitemObj.getInt("id"));
						
						
						banner_ids.add(aitemObj.getInt("id"));
						
						
						File bannerDirectory = FolderStructureHelper.getInstance().getBannersDirectory(mIssueDisplayHandler.mActivity, aitemObj.getInt("id"));
						String jsonString = null;
						// listFiles returns null when the path is not a readable folder; the
						// banner then skips the save step but still triggers the layout refresh
						// below.
						File[] dirContents = bannerDirectory.listFiles();
						if (dirContents != null)
						{
							// Fewer than two entries means the properties file and the image are
							// not both present; for example, a folder holding only a properties
							// file after a failed image download is rewritten and fetched again.
							if (dirContents.length < 2)
							{
								saveBannerContents(aitemObj.getInt("id"), aitemObj.getString("image"), bannerDirectory, aitemObj);
								startImageDownload(aitemObj.getString("image"), bannerDirectory);
							}
							else
							{
								// For id 12 this reads 12_properties.json, the name that
								// saveBannerContents writes.
								File propertiesFile = new File(bannerDirectory, aitemObj.getInt("id") + "_properties.json");
								jsonString = FileUtils.readFileToString(propertiesFile);
								
								JSONObject existingProperties = new JSONObject(jsonString);
								int existingVersionTS = existingProperties.getInt("update_ts");
								int newVersionTS = aitemObj.getInt("update_ts");
								// Equal timestamps mean the banner is unchanged, so it is skipped
								// with continue and no layout refresh is posted for it.
								if (existingVersionTS != newVersionTS)
								{
									for (File file : dirContents)
									{
										// Deletes only the direct entries of this banner's folder
										// before it is rewritten.
										file.delete();
									}
									saveBannerContents(aitemObj.getInt("id"), aitemObj.getString("image"), bannerDirectory, aitemObj);
									startImageDownload(aitemObj.getString("image"), bannerDirectory);
								}
								else
								{
									// Banner is unchanged
									continue;
								}
							}
						}

						// Posted once per new or changed banner, so the layout may be refreshed
						// several times during one run.
						mIssueDisplayHandler.mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mIssueDisplayHandler.onAddBannersToLayout();
							}
						});
					}

				} catch (JSONException e)
				{
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set even when parsing failed part way, so it marks the end of the attempt, not
				// success.
				mIssueDisplayHandler.mHasFinishedGroupDownloader =	true;
				
				
			  	// log stop time
				stopTime = System.nanoTime();
				
				Log.d("BannerDownloader", "Finished = " + (stopTime - startTime)/1000000);
				File bannerBaseDirectory = FolderStructureHelper.getInstance().getBannerRootDirectory(mIssueDisplayHandler.mActivity);
				
				File[] dirContents = bannerBaseDirectory.listFiles();
				if (dirContents != null)
				{
					for (File file : dirContents)
					{
						// Each entry in the banner root folder must be named by a numeric id; a
						// non-numeric name makes parseInt throw NumberFormatException, which is
						// not caught here.
						Integer number = Integer.parseInt(file.getName());
						Log.d("BannerDownloader", "old banner id = " + number);
						
						// The set of kept ids comes from the list in this response, so a banner
						// the server no longer lists is removed.
						if (!banner_ids.contains(number))
						{
							Log.d("BannerDownloader", "Deleting banner folder");
							deleteDirectory(file);
						}
					}
				}
			}
	    });
	}

	/**
	 * Walks the tree depth first, going into subfolders and deleting each file it finds.
	 */
	private void deleteDirectory(File directory)
	{
		if (directory.exists())
		{
		    File[] files = directory.listFiles();
	        
		    if (files != null)
		    {
			    for (File file : files)
			    {
			    	if (file.isDirectory())
			    	{
			    		deleteDirectory(file);
			    	}
			    	else
			    	{
			    		file.delete();
			    	}
			    }
		    }
		}
	}

	private void saveBannerContents(int anId, String anImageName, File aBannerFolder, JSONObject aBannerProperties) throws IOException
	{            
        Log.d(getClass().getSimpleName(), "saveBannerContents - imageUrl = " + anImageName);
		
        // Overwrites any existing properties file; the stored JSON is what later runs compare
        // update_ts against.
        File propertiesFile = new File(aBannerFolder, anId + "_properties.json");
        FileWriter writer = new FileWriter(propertiesFile);
        writer.write(aBannerProperties.toString());
        writer.close();
	}

    private void startImageDownload(String anImageUrl, File aCategoryBookCoverPath)
    {          
        Log.d(getClass().getSimpleName(), "startImageDownload - URL = " + anImageUrl);
        
        // The file name is the last path segment, so "a/b/banner.png" gives "banner.png".
        String[] items = anImageUrl.split("/");
        BannerImageDownloader fileDownloader = null;
        try
        {
	        fileDownloader = new BannerImageDownloader(aCategoryBookCoverPath, items[items.length - 1], anImageUrl);
        	// Runs on the calling thread and waits for the image; any exception is printed, which
        	// leaves the folder with only the properties file, so the next run fetches the banner
        	// again.
        	fileDownloader.run();
        }
        catch (Exception e1)
        {
			e1.printStackTrace();
        }
    }
}
