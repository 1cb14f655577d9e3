package com.evsalia.tabook.persistence;

import android.content.Context;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Singleton that removes relation rows, bookmarks, topics and issues, and deletes downloaded issue
 * files. An SQLException is printed and swallowed.
 */
public class DatabaseDeleteStatementManager {
	private static DatabaseDeleteStatementManager instance;
	private DatabaseHelper helper;
	private Context mContext;

	private DatabaseHelper getDbHelper(){
		return helper;
	}
	
	/**
	 * Only the first Context is kept; later arguments are ignored.
	 */
	public static DatabaseDeleteStatementManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new DatabaseDeleteStatementManager(context);
		}
	    return instance;            
	}


	private DatabaseDeleteStatementManager(Context context){
		this.helper = new DatabaseHelper(context);
		mContext = context;
	}
	
	/**
	 * marks a document as not downloaded for the given customer id / user and deletes
	 * its folder if no other entry still has it downloaded
	 * @param issue the issue id
	 * @param title the title id
	 * @param customer_id the customer id of the user or device
	 * @param isUser if true customer id of the user, if false customer id of the device
	 */
	public void deleteIssue(int issue, int title, int customer_id, Context context, boolean isUser) throws IOException{
		try 
		{
			if (isUser)
			{
				Issue userIssue = DatabaseSelectStatementManager.getInstance(context).getIssueByIssueId(issue);
				User user = DatabaseSelectStatementManager.getInstance(context).getUserByCustomerId(customer_id);
				
				// As for devices, an unknown issue or customer id, or no row for them, changes nothing.
				if(userIssue==null||user==null)
				{
					return;
				}

				UserHasDocuments userDoc = getDbHelper().getUserHasDocumentsDao().queryForFirst(getDbHelper().getUserHasDocumentsDao().queryBuilder().where().
						eq("issue_id", userIssue).and().eq("user_id", user).prepare());
				if(userDoc==null)
				{
					return;
				}

				// This user's row is marked NOT_DOWNLOADED before the scan below, so it no longer
				// counts as holding the files.
				userDoc.setDownloadState(DownloadState.NOT_DOWNLOADED);
				
				getDbHelper().getUserHasDocumentsDao().update(userDoc);

				// The files are removed only when no user row for this issue is still DOWNLOADED.
				// Device rows are not consulted on this path.
				boolean issueOnDevice = false;

				List<UserHasDocuments> issueDocuments = getDbHelper().getUserHasDocumentsDao().query(getDbHelper().getUserHasDocumentsDao().queryBuilder().where().
						eq("issue_id", userIssue).prepare());

				// An empty list leaves the folder untouched.
				if (issueDocuments!=null&&!issueDocuments.isEmpty()) 
				{

					for (UserHasDocuments document : issueDocuments) 
					{
						if(document.getDownloadState()==DownloadState.DOWNLOADED)
						{
							issueOnDevice = true;
						}
					}

					if (!issueOnDevice) 
					{
						deleteFolderIssue(issue, title, context);
					}
				}
			}
			else
			{
				Issue deviceIssue = DatabaseSelectStatementManager.getInstance(context).getIssueByIssueId(issue);
				Device device = DatabaseSelectStatementManager.getInstance(context).getDeviceByCustomerId(customer_id);

				// For devices, an unknown issue or customer id, or no row for them, ends the call without
				// any change.
				if(deviceIssue==null||device==null)
				{
					return;
				}

				DeviceHasDocuments deviceDoc = getDbHelper().getDeviceHasDocumentsDao().queryForFirst(getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().
						eq("issue_id", deviceIssue).and().eq("device_id", device).prepare());
				if(deviceDoc==null)
				{
					return;
				}

				// This must happen before the scan, so that the device's own row does not keep the
				// folder alive.
				deviceDoc.setDownloadState(DownloadState.NOT_DOWNLOADED);
				
				getDbHelper().getDeviceHasDocumentsDao().update(deviceDoc);
				
				boolean issueOnDevice = false;
				// Only device rows are checked. A user row still marked DOWNLOADED for the same
				// issue does not stop the deletion.
				List<DeviceHasDocuments> issueDocuments = getDbHelper().getDeviceHasDocumentsDao().query(getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().
						eq("issue_id", deviceIssue).prepare());

				if (null != issueDocuments && !issueDocuments.isEmpty()) 
				{

					for (DeviceHasDocuments document : issueDocuments) 
					{
						if(document.getDownloadState().equals(DownloadState.DOWNLOADED))
						{
							issueOnDevice = true;
						}
					}

					if (!issueOnDevice) 
					{
						deleteFolderIssue(issue, title, context);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * deletes a bookmark for the given customer id / user / issue id / bookmark title
	 * @param customer_id the customer id of the user or device
	 * @param issue_id the issue id
	 * @param page the page number
	 * @param bookmarkTitle the title of the bookmark
	 * @param isUser if true customer id of the user, if false customer id of the device
	 */
	public void deleteBookmark(int customer_id, int issue_id, int page, String bookmarkTitle, boolean isUser) {
		try {

			if(isUser)
			{
				User user = DatabaseSelectStatementManager.getInstance(mContext).getUserByCustomerId(customer_id);
				Issue issue = DatabaseSelectStatementManager.getInstance(mContext).getIssueByIssueId(issue_id);


				// All four columns must match. Other bookmarks on the same page with a different
				// title are kept.
				DeleteBuilder<UserDocumentBookmark, Integer> deleteBuilder = getDbHelper().getUserDocumentBookmarkDao().deleteBuilder();
				
				deleteBuilder.where().eq("user_id", user)
						.and()
						.eq("issue_id", issue)
						.and()
						.eq("bookmark_page", page)
						.and()
						.eq("bookmark_title", bookmarkTitle);
				deleteBuilder.delete();
			}
			else
			{
				Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(customer_id);
				Issue issue = DatabaseSelectStatementManager.getInstance(mContext).getIssueByIssueId(issue_id);


				DeleteBuilder<DeviceDocumentBookmark, Integer> deleteBuilder = getDbHelper().getDeviceDocumentBookmarkDao().deleteBuilder();
				
				deleteBuilder.where().eq("device_id", device)
						.and()
						.eq("issue_id", issue)
						.and()
						.eq("bookmark_page", page)
						.and()
						.eq("bookmark_title", bookmarkTitle);
				deleteBuilder.delete();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * deletes all bookmarks for the given customer id / user / issue id
	 * @param customer_id the customer id of the user or device
	 * @param issue_id the issue id
	 * @param isUser if true customer id of the user, if false customer id of the device
	 */
	public void deleteAllBookmarks(int customer_id, int issue_id, boolean isUser) {
		try {

			if (isUser)
			{
				User user = DatabaseSelectStatementManager.getInstance(mContext).getUserByCustomerId(customer_id);
				Issue issue = DatabaseSelectStatementManager.getInstance(mContext).getIssueByIssueId(issue_id);


				DeleteBuilder<UserDocumentBookmark, Integer> deleteBuilder = getDbHelper().getUserDocumentBookmarkDao().deleteBuilder();
				
				// Removes every bookmark of this user for the issue, whatever the page or title.
				deleteBuilder.where().eq("user_id", user)
						.and()
						.eq("issue_id", issue);
				deleteBuilder.delete();
			}
			else
			{
				Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(customer_id);
				Issue issue = DatabaseSelectStatementManager.getInstance(mContext).getIssueByIssueId(issue_id);


				DeleteBuilder<DeviceDocumentBookmark, Integer> deleteBuilder = getDbHelper().getDeviceDocumentBookmarkDao().deleteBuilder();
				
				deleteBuilder.where().eq("device_id", device)
						.and()
						.eq("issue_id", issue);
				deleteBuilder.delete();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * deletes all topics
	 */
	public void deleteAllTopics() {
		try {

			// There is no where clause, so every topic row is deleted.
			getDbHelper().getTopicDao().deleteBuilder().delete();
        	
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * deletes all issues which are not in the active list
	 * @param user User
	 * @param activeIds List<Integer>
	 */
	public void deleteUserIssueRelationships(User user, List<Integer> activeIds) {
		try {
			// This works on the whole issue table rather than per user. Every issue whose id is
			// not in activeIds is deleted, whoever it belongs to.
			DeleteBuilder<Issue, Integer> deleteBuilder = getDbHelper().getIssueDao().deleteBuilder();
			
			deleteBuilder.where().notIn("issue_id_field", activeIds);
			deleteBuilder.delete();
        	} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * deletes all issues which are not in the active list
	 * @param device device
	 * @param activeIds List<Integer>
	 */
	public void deleteDeviceIssueRelationships(Device device, List<Integer> activeIds) {
		try {
			
            // Like the user variant, this deletes every issue outside activeIds, regardless of the
            // device.
            DeleteBuilder<Issue, Integer> deleteBuilder = getDbHelper().getIssueDao().deleteBuilder();
            
            deleteBuilder.where().notIn("issue_id_field", activeIds);
            deleteBuilder.delete();

        } catch (SQLException e) {
			e.printStackTrace();

		}
	}
	
	private void deleteFolderIssue(int issue, int title, Context context) throws IOException {
		File content_dir = FolderStructureHelper.getInstance().getPublicationsDirectory(context, Integer.toString(title), Integer.toString(issue));

		// listFiles returns null when the directory is missing or not a directory, and then
		// nothing is deleted.
		File[] dirList = content_dir.listFiles();
		if (dirList != null) 
			for (File file : dirList) 
				file.delete();
	}

}
