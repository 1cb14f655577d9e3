/*
 * Read-only query layer for the app's local database, built on ORMLite: every method asks the
 * shared DatabaseHelper for a DAO, builds a QueryBuilder or raw SQL, and returns entities or list
 * elements. The singleton holds one helper, so all callers share one database connection setup.
 * Methods named Filtered join the per-user or per-device document tables to the Issue query from
 * filterIssues, which reads the static FilterParameters.IssueFilterParameters at call time, so
 * those fields must be set before such a call. A caught SQLException is only printed; the method
 * then returns null, an empty list or the part built so far.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;
import android.util.Log;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.DeviceMyDocuments;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.IssueHasGroups;
import com.evsalia.tabook.persistence.dbclasses.IssueHasSubscription;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.UserMyDocuments;
import com.evsalia.tabook.ui.listadapter.TitleListElement;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Each method reads the database and returns objects or lists; none of them writes rows.
 */
public class DatabaseSelectStatementManager {

	/**
	 * Created on the first getInstance call and reused afterwards, so the helper is built from the
	 * Context passed in that first call.
	 */
	private static DatabaseSelectStatementManager instance;
	/**
	 * The one DatabaseHelper behind every query here, handed out through getDbHelper.
	 */
	private DatabaseHelper helper;

	private DatabaseSelectStatementManager(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * After the first call the context argument has no effect, because the existing instance is
	 * returned unchanged.
	 */
	public static DatabaseSelectStatementManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseSelectStatementManager(context);
		}
		return instance;
	}

	/**
	 * Get a list of all Issues related to the Device
	 *
	 * @param device
	 */
	public List<DeviceHasDocuments> getDeviceIssues(Device device) {
		// Stays null and is returned as null if building or running the query throws.
		List<DeviceHasDocuments> deviceDocsList = null;
		try {
			QueryBuilder<DeviceHasDocuments, Integer> deviceDocuments = getDbHelper()
					.getDeviceHasDocumentsDao().queryBuilder();
			// The Device object itself is passed for the foreign device_id column, so ORMLite
			// matches rows on that device's id.
			deviceDocuments.where().eq("device_id", device);
			PreparedQuery<DeviceHasDocuments> preparedQuery = deviceDocuments
					.prepare();
			deviceDocsList = getDbHelper().getDeviceHasDocumentsDao().query(
					preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deviceDocsList;
	}
	
	/**
	 * Get a list of all filtered Issues related to the Device
	 *
	 * @param device
	 */
	public List<DeviceHasDocuments> getFilteredDeviceIssues(Device device) {
		Log.d(getClass().getSimpleName(), "getFilteredDeviceIssues");
		List<DeviceHasDocuments> deviceDocsList = null;
		try {
			QueryBuilder<DeviceHasDocuments, Integer> deviceDocuments = getDbHelper()
					.getDeviceHasDocumentsDao().queryBuilder();
			deviceDocuments.where().eq("device_id", device);
			// Inner-joins Issue through the issue link, so a row survives only if its issue passes
			// every active filter from FilterParameters and is not hidden from the library; only
			// DeviceHasDocuments rows are returned.
			deviceDocuments.join(filterIssues(true));
			PreparedQuery<DeviceHasDocuments> preparedQuery = deviceDocuments
					.prepare();
			deviceDocsList = getDbHelper().getDeviceHasDocumentsDao().query(
					preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "getFilteredDeviceIssues - userDocsList = " + deviceDocsList);
		return deviceDocsList;
	}

	/**
	 * Get a list of all Issues related to the User
	 *
	 * @param user
	 */
	public List<UserHasDocuments> getUserIssues(User user) {
		Log.d(getClass().getSimpleName(), "getUserIssues - user = " + user);
		List<UserHasDocuments> userDocsList = null;
		try {
			QueryBuilder<UserHasDocuments, Integer> userDocuments = getDbHelper()
					.getUserHasDocumentsDao().queryBuilder();
			// The User object is passed for the foreign user_id column, so rows are matched on
			// that user's id.
			userDocuments.where().eq("user_id", user);
			PreparedQuery<UserHasDocuments> preparedQuery = userDocuments
					.prepare();
			userDocsList = getDbHelper().getUserHasDocumentsDao().query(
					preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return userDocsList;
	}
	
	/**
	 * Get a list of all filtered Issues related to the User
	 *
	 * @param user
	 */
	public List<UserHasDocuments> getFilteredUserIssues(User user) {
		List<UserHasDocuments> userDocsList = null;
		try {
			QueryBuilder<UserHasDocuments, Integer> userDocuments = getDbHelper()
					.getUserHasDocumentsDao().queryBuilder();
			userDocuments.where().eq("user_id", user);
			// Same join as the device variant: only rows whose issue meets the current filters and
			// is not hidden are kept.
			userDocuments.join(filterIssues(true));
			PreparedQuery<UserHasDocuments> preparedQuery = userDocuments
					.prepare();
			userDocsList = getDbHelper().getUserHasDocumentsDao().query(
					preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "getFilteredUserIssues - userDocsList = " + userDocsList);
		return userDocsList;
	}
	
	/**
	 * Get a list of all Titles that are filtered and related to the Device,
	 * each with its newest Issue
	 * 
	 * @param device
	 * @return titleList
	 */
	public List<TitleListElement> getFilteredDeviceTitles(Device device) {
		List<TitleListElement> titleList = new ArrayList<TitleListElement>();
		try {
			QueryBuilder<DeviceHasDocuments, Integer> deviceDocuments = getDbHelper()
					.getDeviceHasDocumentsDao().queryBuilder();
			// Only the issue column of each link row is read, since the loop below needs nothing
			// else from it.
			deviceDocuments.selectColumns("issue_id");
			deviceDocuments.where().eq("device_id", device);
			deviceDocuments.join(filterIssues(true));
			PreparedQuery<DeviceHasDocuments> preparedQuery = deviceDocuments
					.prepare();
			List<DeviceHasDocuments> issueList = getDbHelper()
					.getDeviceHasDocumentsDao().query(preparedQuery);
			// Removes repeated titles, as Title's equals and hashCode define them, while keeping
			// them in the order they are first met in issueList. The join's issue order therefore
			// decides the order of the list.
			LinkedHashSet<Title> titleSet = new LinkedHashSet<Title>();
			for (DeviceHasDocuments has : issueList) {
				// One title lookup per issue row; a title that is missing or fails to load comes
				// back null and is skipped.
				Title title = getTitleByTitleId(has.getIssue().getTitleId());
				if (title != null) {
					titleSet.add(title);
				}
			}
			// Finds the newest issue of each distinct title: start_ts descending, with
			// issue_id_field descending to break ties. For two issues with the same start_ts and
			// ids 12 and 15, the one with id 15 is chosen.
			for (Title title : titleSet) {
				QueryBuilder<Issue, Integer> content = getDbHelper()
						.getIssueDao().queryBuilder();
				content.where().eq("title_id", title.getTitle_id());
				content.orderBy("start_ts", false);
				content.orderBy("issue_id_field", false);
				// queryForFirst gives null when the title has no issue, and the TitleListElement
				// is then built with a null issue.
				Issue issue = getDbHelper().getIssueDao().queryForFirst(
						content.prepare());
				titleList.add(new TitleListElement(title, issue));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "getFilteredDeviceTitles - titleList = " + titleList);
		return titleList;
	}

	/**
	 * Get a list of all Titles that are filtered and related to the User,
	 * each with its newest Issue
	 * 
	 * @param user
	 * @return titleList
	 */
	public LinkedList<TitleListElement> getFilteredUserTitles(User user) {
		// Built the same way as the device version: filtered link rows, distinct titles in
		// first-seen order, and then the newest issue of each.
		LinkedList<TitleListElement> titleList = new LinkedList<TitleListElement>();
		try {
			QueryBuilder<UserHasDocuments, Integer> userDocuments = getDbHelper()
					.getUserHasDocumentsDao().queryBuilder();
			userDocuments.selectColumns("issue_id");
			userDocuments.where().eq("user_id", user);
			// Hidden issues are stripped here as well, so the title list covers only issues that
			// are shown in the library.
			userDocuments.join(filterIssues(true));
			PreparedQuery<UserHasDocuments> preparedQuery = userDocuments
					.prepare();
			List<UserHasDocuments> issueList = getDbHelper()
					.getUserHasDocumentsDao().query(preparedQuery);
			LinkedHashSet<Title> titleSet = new LinkedHashSet<Title>();
			for (UserHasDocuments has : issueList) {
				Title title = getTitleByTitleId(has.getIssue().getTitleId());
				if (title != null) {
					titleSet.add(title);
				}
			}
			for (Title title : titleSet) {
				QueryBuilder<Issue, Integer> content = getDbHelper()
						.getIssueDao().queryBuilder();
				content.where().eq("title_id", title.getTitle_id());
				content.orderBy("start_ts", false);
				content.orderBy("issue_id_field", false);
				Issue issue = getDbHelper().getIssueDao().queryForFirst(
						content.prepare());
				titleList.add(new TitleListElement(title, issue));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "getFilteredUserTitles - titleList = " + titleList);
		return titleList;
	}

	/**
	 * Get a filtered list of all Issues in the User's my documents
	 *
	 * @param user
	 */
	public List<UserHasDocuments> getFilteredUserMyDocuments(User user) {
		// Stays null if any step throws before the query result is assigned.
		List<UserHasDocuments> userDocs = null;
		try {
			QueryBuilder<UserMyDocuments, Integer> userMyDocuments = getDbHelper()
					.getUserMyDocumentsDao().queryBuilder();
			userMyDocuments.where().eq("user_id", user);
			// Three builders are chained: the user's UserHasDocuments rows, joined to the filtered
			// Issue query, which in turn is joined to the user's UserMyDocuments rows. A row is
			// returned only when the issue passes the filters and also appears in the user's
			// my-documents table.
			QueryBuilder<UserHasDocuments, Integer> userHasDocuments = getDbHelper()
					.getUserHasDocumentsDao().queryBuilder(); 
			userHasDocuments.where().eq("user_id", user);
			// Passing false keeps issues marked hiddenFromLibrary, unlike the library lists, which
			// strip them.
			QueryBuilder<Issue, Integer> issue = filterIssues(false);
			issue.join(userMyDocuments);
			userHasDocuments.join(issue);
			PreparedQuery<UserHasDocuments> preparedQuery = userHasDocuments
					.prepare();
			userDocs = getDbHelper().getUserHasDocumentsDao().query(
					preparedQuery);
			Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - userDocs = " + userDocs);
			
			UserHasDocuments userDoc = getDbHelper().getUserHasDocumentsDao().queryForFirst(
					getDbHelper().getUserHasDocumentsDao().queryBuilder().where().eq("user_id", user).prepare());
			Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - userDoc = " + userDoc);
			
			List<UserHasDocuments> myDocs = getDbHelper().getUserHasDocumentsDao().queryForAll();			
			Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - myDocs = " + myDocs);
			
			// With title sorting on, the result is re-sorted by Title name using case-sensitive
			// String.compareTo, so "Zeit" sorts before "abc". Collections.sort is stable, so
			// issues of the same title keep the order the query gave them.
			if (FilterParameters.IssueFilterParameters.mTitleSort == 1) {
				Collections.sort(userDocs, new Comparator<UserHasDocuments>() {
					@Override
					public int compare(UserHasDocuments lhs,
							UserHasDocuments rhs) {
						// Each comparison runs two title queries, so sorting n documents costs
						// about 2·n·log n lookups.
						Title titleLhs = getTitleByTitleId(lhs.getIssue()
								.getTitleId());
						Title titleRhs = getTitleByTitleId(rhs.getIssue()
								.getTitleId());

						return titleLhs.getName().compareTo(titleRhs.getName());
					}
				});
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - userDocs = " + userDocs);
		return userDocs;
	}

	/**
	 * Get a filtered list of all Issues in the Device's my documents
	 *
	 * @param device
	 */
	public List<DeviceHasDocuments> getFilteredDeviceMyDocuments(Device device) {
		List<DeviceHasDocuments> deviceDocs = null;
		try {
			// The same three-level join as the user version: device documents whose issue passes
			// the filters and is in the device's my-documents table.
			QueryBuilder<DeviceMyDocuments, Integer> deviceMyDocuments = getDbHelper()
					.getDeviceMyDocumentsDao().queryBuilder();
			deviceMyDocuments.where().eq("device_id", device);
			QueryBuilder<DeviceHasDocuments, Integer> deviceHasDocuments = getDbHelper()
					.getDeviceHasDocumentsDao().queryBuilder(); 
			deviceHasDocuments.where().eq("device_id", device);
			// Hidden issues are kept, matching the user variant.
			QueryBuilder<Issue, Integer> issue = filterIssues(false);
			issue.join(deviceMyDocuments);
			deviceHasDocuments.join(issue);
			PreparedQuery<DeviceHasDocuments> preparedQuery = deviceHasDocuments
					.prepare();
			deviceDocs = getDbHelper().getDeviceHasDocumentsDao().query(
					preparedQuery);
			// Sorts by Title name in the same way as the user variant, case-sensitive and stable.
			if (FilterParameters.IssueFilterParameters.mTitleSort == 1) {
				Collections.sort(deviceDocs,
						new Comparator<DeviceHasDocuments>() {
							@Override
							public int compare(DeviceHasDocuments lhs,
									DeviceHasDocuments rhs) {
								Title titleLhs = getTitleByTitleId(lhs
										.getIssue().getTitleId());
								Title titleRhs = getTitleByTitleId(rhs
										.getIssue().getTitleId());

								return titleLhs.getName().compareTo(
										titleRhs.getName());
							}
						});
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "DatabaseSelectStatementManager - deviceMyDocs = " + deviceDocs);
		return deviceDocs;
	}

	/**
	 * Get all Users whose offline_hash_field matches the given hash
	 * 
	 * @param offlineHash
	 */
	public List<User> getOfflineUser(String offlineHash) {
		// All matching rows are returned, not just the first; the caller decides what to do with
		// zero or several matches.
		List<User> user = null;
		try {
			QueryBuilder<User, Integer> builder = getDbHelper().getUserDao()
					.queryBuilder();
			builder.where().eq("offline_hash_field", offlineHash);
			PreparedQuery<User> query = builder.prepare();
			user = getDbHelper().getUserDao().query(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Get all Devices matching the given publisher_id and u_id
	 *
	 * @param publisherId
	 * @param uId
	 */
	public List<Device> getOfflineDevice(String publisherId, String uId) {
		List<Device> device = null;
		try {
			QueryBuilder<Device, Integer> builder = getDbHelper().getDeviceDao()
					.queryBuilder();
			// A device matches only when both publisher_id and u_id are equal to the given values.
			builder.where().eq("publisher_id", publisherId).and()
					.eq("u_id", uId);
			PreparedQuery<Device> query = builder.prepare();
			device = getDbHelper().getDeviceDao().query(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return device;
	}

	/**
	 * Get the Group object related to a certain group_id
	 * 
	 * @param groupId
	 */
	public Group getGroupByGroupId(int groupId) {
		// Returns the first matching row, or null when nothing matches or the query failed and the
		// list stayed null.
		List<Group> groupList = null;
		try {
			groupList = getDbHelper()
					.getGroupDao()
					.query(getDbHelper().getGroupDao().queryBuilder().where()
							.eq("group_id_field", groupId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (groupList != null && !groupList.isEmpty()) {
			return groupList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Get the Language object related to a certain two_digit_lang_code
	 *
	 * @param languageCode
	 */
	public Languages getLanguageByLanguageCode(String languageCode) {
		// Matches on the two-letter language code and returns the first hit, or null.
		List<Languages> languageList = null;
		try {
			languageList = getDbHelper()
					.getLanguagesDao()
					.query(getDbHelper().getLanguagesDao().queryBuilder()
							.where()
							.eq("two_digit_lang_code", languageCode)
							.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (languageList != null && !languageList.isEmpty()) {
			return languageList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Get the Topic object related to a certain topic_id
	 * 
	 * @param topicId
	 */
	public Topic getTopicByTopicId(int topicId) {
		// Returns the first topic with this topic_id_field, or null when none matches or the query
		// fails.
		List<Topic> topicList = null;
		try {
			topicList = getDbHelper()
					.getTopicDao()
					.query(getDbHelper().getTopicDao().queryBuilder().where()
							.eq("topic_id_field", topicId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (topicList != null && topicList.size() > 0) {
			return topicList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Get the Title object related to a certain title_id
	 * 
	 * @param titleId
	 */
	public Title getTitleByTitleId(int titleId) {
		// Used for every title lookup in this class, including the per-row calls in the title
		// lists and the sort comparators. Returns the first row, or null when none matches or the
		// query fails.
		List<Title> titleList = null;
		Title title;
		try {
			titleList = getDbHelper()
					.getTitleDao()
					.query(getDbHelper().getTitleDao().queryBuilder().where()
							.eq("title_id_field", titleId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (titleList != null && titleList.size() > 0) {
			title = titleList.get(0);
		} else {
			title = null;
		}

		if (title != null) {
			return title;
		} else {
			return null;
		}
	}

	/**
	 * Get the Issue object related to a certain issue_id
	 * 
	 * @param issueId
	 */
	public Issue getIssueByIssueId(int issueId) {
		// Returns the first issue with this issue_id_field, or null; the bookmark methods use it
		// to turn an id into an Issue.
		Log.d(getClass().getSimpleName(), "issueId = " + issueId);
		List<Issue> issueList = null;
		Issue issue;
		try {
			issueList = getDbHelper()
					.getIssueDao()
					.query(getDbHelper().getIssueDao().queryBuilder().where()
							.eq("issue_id_field", issueId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (issueList != null && issueList.size() > 0) {
			issue = issueList.get(0);

		} else {
			issue = null;
		}

		if (issue != null) {
			return issue;
		} else {
			return null;
		}
	}

	/**
	 * Get the User object related to a certain customer_id
	 * 
	 * @param customerId
	 */
	public User getUserByCustomerId(int customerId) {
		Log.d(getClass().getSimpleName(), "getUserByCustomerId customerId = " + customerId);
		User user = null;
		try {
			// queryForFirst yields null when no user has this customer_id, and on error user stays
			// null.
			user = getDbHelper()
					.getUserDao()
					.queryForFirst(getDbHelper().getUserDao().queryBuilder().where()
							.eq("customer_id", customerId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d(getClass().getSimpleName(), "getUserByCustomerId - user = " + user);
		return user;
	}

	/**
	 * Get the Device object related to a certain customer_id, or an empty
	 * Device if there is none
	 *
	 * @param customerId
	 */
	public Device getDeviceByCustomerId(int customerId) {
		// Never returns null: when no row matches or the query fails, a newly constructed Device
		// is returned instead.
		List<Device> device = null;
		try {
			device = getDbHelper()
					.getDeviceDao()
					.query(getDbHelper().getDeviceDao().queryBuilder().where()
							.eq("customer_id", customerId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (device == null || device.isEmpty()) {
			return new Device();
		}
		return device.get(0);
	}

	/**
	 * Get a List containing all Group objects that are assigned to at least
	 * one Issue
	 * 
	 * @param customerId
	 * @param feedParams
	 */
	public List<Group> getGroupsByCustomerId(int customerId, boolean feedParams) {
		// The raw SQL returns each group that at least one issue_has_group row points to, once
		// thanks to DISTINCT. Columns are read by position: 0 is the id, 1 is parentId and 2 is
		// the name.
		List<Group> groupList = new ArrayList<Group>();
		try {
			GenericRawResults<Group> results = getDbHelper()
					.getGroupDao()
					.queryRaw(
							"SELECT DISTINCT Groups.group_id_field, Groups.parentId, Groups.name FROM Groups JOIN issue_has_group ON issue_has_group.group_id = Groups.group_id_field ",
							new RawRowMapper<Group>() {
								@Override
								public Group mapRow(String[] columnNames,
										String[] resultColumns) {
									return new Group(Integer
											.parseInt(resultColumns[0]),
											Integer.parseInt(resultColumns[1]),
											resultColumns[2]);
								}
							});
			// Copies the lazily read raw results into a list, then closes them to release the
			// cursor.
			for (Group group : results) {
				groupList.add(group);
			}
			results.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return groupList;
	}

	/**
	 * Get a List containing all Title objects that have at least one Issue
	 * 
	 * @param customerId
	 * @param feedParams
	 */
	public List<Title> getTitleByCustomerId(int customerId, boolean feedParams) {
		// The raw SQL yields one row per title that has at least one issue. Columns come as name,
		// title_id, description, sort, and the mapper reorders them for the constructor: the row
		// {"News", "7", "Daily", "2"} becomes new Title(7, "News", "Daily", 2).
		List<Title> content = new ArrayList<Title>();
		try {
			GenericRawResults<Title> results = getDbHelper()
					.getLanguagesDao()
					.queryRaw(
							"SELECT DISTINCT Title.name, Issue.title_id, Title.description, Title.sort FROM Issue JOIN Title ON Issue.title_id = Title.title_id_field ",
							new RawRowMapper<Title>() {
								@Override
								public Title mapRow(String[] columnNames,
										String[] resultColumns) {
									return new Title(Integer
											.parseInt(resultColumns[1]),
											resultColumns[0], resultColumns[2], Integer
													.parseInt(resultColumns[3]));
								}
							});
			for (Title title : results) {
				content.add(title);
			}
			results.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Get a List containing all Languages objects that are used by at least
	 * one Issue
	 * 
	 * @param customerId
	 * @param feedParams
	 * @return languageList
	 */
	public List<Languages> getLanguagesByCustomerId(int customerId,
			boolean feedParams) {
		// Returns one Languages entry per language code used by at least one issue. The row
		// {"English", "en"} is mapped to new Languages("en", "English"): the code comes first and
		// the name second.
		List<Languages> languageList = new ArrayList<Languages>();
		try {
			GenericRawResults<Languages> results = getDbHelper()
					.getLanguagesDao()
					.queryRaw(
							"SELECT DISTINCT Languages.name, Issue.language_id FROM Issue JOIN Languages ON Issue.language_id = Languages.two_digit_lang_code ",
							new RawRowMapper<Languages>() {
								@Override
								public Languages mapRow(String[] columnNames,
										String[] resultColumns) {
									return new Languages(resultColumns[1],
											resultColumns[0]);
								}
							});
			for (Languages language : results) {
				languageList.add(language);
			}
			results.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return languageList;
	}

	/**
	 * Returns the child topics whose topic_parent_id_field equals parentId, or null if the query
	 * fails.
	 */
	public List<Topic> getTopicByParentId(int parentId) {
		List<Topic> topicList = null;
		try {
			topicList = getDbHelper()
					.getTopicDao()
					.query(getDbHelper().getTopicDao().queryBuilder().where()
							.eq("topic_parent_id_field", parentId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return topicList;
	}

	/**
	 * Get all DeviceDocumentBookmark object related to a certain device and
	 * issue
	 *
	 * @param clientid
	 * @param docid
	 */
	public List<DeviceDocumentBookmark> getDeviceBookmarks(int clientid,
														   int docid) {
		// Resolves both ids to objects first: the device by customer id, which is never null, and
		// the issue by issue id. The bookmarks must match both.
		List<DeviceDocumentBookmark> bookmarkList = null;
		try {
			Device device = getDeviceByCustomerId(clientid);
			Issue issue = getIssueByIssueId(docid);
			bookmarkList = getDbHelper()
					.getDeviceDocumentBookmarkDao()
					.query(getDbHelper()
							.getDeviceDocumentBookmarkDao()
							.queryBuilder()
							.where()
							.eq("device_id", device)
							.and()
							.eq("issue_id", issue)
							.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bookmarkList;
	}

	/**
	 * Get all UserDocumentBookmark object related to a certain user and issue
	 *
	 * @param clientid
	 * @param docid
	 */
	public List<UserDocumentBookmark> getUserBookmarks(int clientid, int docid) {
		List<UserDocumentBookmark> bookmarkList = null;
		try {
			// getUserByCustomerId may give null here, and that null is then used in the user_id
			// comparison.
			User user = getUserByCustomerId(clientid);
			Issue issue = getIssueByIssueId(docid);
			bookmarkList = getDbHelper()
					.getUserDocumentBookmarkDao()
					.query(getDbHelper()
							.getUserDocumentBookmarkDao()
							.queryBuilder()
							.where()
							.eq("user_id", user)
							.and()
							.eq("issue_id", issue)
							.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bookmarkList;
	}

	/**
	 * Get the first matching UserHasDocuments element
	 *
	 * @param issue
	 * @param user
	 */
	public UserHasDocuments getUserDocument(Issue issue, User user) {
		Log.d(getClass().getSimpleName(), "issue = " + issue);
		Log.d(getClass().getSimpleName(), "user = " + user);
		// Returns null without querying when either argument is null.
		if (issue != null && user != null) {
			try {

				return getDbHelper()
						.getUserHasDocumentsDao()
						.queryForFirst(getDbHelper().getUserHasDocumentsDao().queryBuilder().where()
									.eq("issue_id", issue).and()
									.eq("user_id", user).prepare());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Get the first matching DeviceHasDocuments element
	 *
	 * @param issue
	 * @param device
	 */
	public DeviceHasDocuments getDeviceDocument(Issue issue, Device device) {
		Log.d(getClass().getSimpleName(), "issue = " + issue);
		Log.d(getClass().getSimpleName(), "device = " + device);
		DeviceHasDocuments document = null;

		try {

			// Returns the first link row for this issue and device, or null when none exists or
			// the query fails.
			document = getDbHelper().getDeviceHasDocumentsDao().queryForFirst(
					getDbHelper().getDeviceHasDocumentsDao().queryBuilder()
							.where()
							.eq("issue_id", issue).and()
							.eq("device_id", device).prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return document;
	}

	/**
	 * Get a list of all Issues related to an Title
	 * 
	 * @param titleId
	 * @param user
	 */
	public List<UserHasDocuments> getRelatedUserIssues(int titleId, User user) {
		// Returns the user's documents whose issue belongs to the given title. FilterParameters
		// plays no part here, and hidden issues are not removed.
		List<UserHasDocuments> userDocsList = null;
		try {
			QueryBuilder<UserHasDocuments, Integer> userDocuments = getDbHelper()
					.getUserHasDocumentsDao().queryBuilder();
			userDocuments.where().eq("user_id", user);
			QueryBuilder<Issue, Integer> issueQueryBuilder = getDbHelper()
					.getIssueDao().queryBuilder();
			issueQueryBuilder.where().eq("title_id", titleId);
			// join matches UserHasDocuments to Issue through the issue link, and the title_id
			// condition is applied from the joined builder.
			userDocsList = getDbHelper().getUserHasDocumentsDao().query(
					userDocuments.join(issueQueryBuilder).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return userDocsList;
	}

	/**
	 * Get a list of all Issues related to an Title
	 *
	 * @param titleId
	 * @param device
	 */
	public List<DeviceHasDocuments> getRelatedDeviceIssues(int titleId, Device device) {
		// Device counterpart of getRelatedUserIssues: the device's documents for one title, with
		// no filters and no hidden check.
		List<DeviceHasDocuments> deviceDocsList = null;
		try {
			QueryBuilder<DeviceHasDocuments, Integer> deviceDocuments = getDbHelper()
					.getDeviceHasDocumentsDao().queryBuilder();
			deviceDocuments.where().eq("device_id", device);
			QueryBuilder<Issue, Integer> issueQueryBuilder = getDbHelper()
					.getIssueDao().queryBuilder();
			issueQueryBuilder.where().eq("title_id", titleId);
			deviceDocsList = getDbHelper().getDeviceHasDocumentsDao().query(
					deviceDocuments.join(issueQueryBuilder).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deviceDocsList;
	}

	/**
	 * Get all Issue objects related to an specific Topic
	 * 
	 * @param topic
	 */
	public List<Issue> getIssueByTopic(Topic topic) {
		List<Issue> issueList = null;
		try {
			// The Topic object is passed for the foreign topic_id column, so issues are matched on
			// the topic's id.
			issueList = getDbHelper()
					.getIssueDao()
					.query(getDbHelper().getIssueDao().queryBuilder().where()
							.eq("topic_id", topic).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return issueList;
	}

	/**
	 * Get a List containing all Topic object
	 */
	public List<Topic> getTopicsList() {
		List<Topic> topicList = null;
		try {
			// A builder with no where clause, so every topic row is returned.
			topicList = getDbHelper().getTopicDao().query(
					getDbHelper().getTopicDao().queryBuilder().prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return topicList;
	}

	/**
	 * Get all Subscription objects related to a specific Issue
	 * 
	 * @param issueId
	 */
	public List<Subscription> getSubscriptionsByIssueId(int issueId) {
		// Works in two steps. First it reads the subscription_id values linked to the issue in
		// issue_has_subscription. Then it loads the Subscriptions whose subscription_appstore_id
		// is in that list, so the link table's subscription_id values are compared as appstore
		// ids.
		List<Subscription> subscriptionList = null;
		List<Object> appstoreIdList;
		Log.d("DatabaseSelectStatementManager",
				"getSubscriptionsByIssueId - issueId = " + issueId);
		try {
			QueryBuilder<IssueHasSubscription, Integer> issueSubscriptionsBuilder = getDbHelper()
					.getIssueHasSubscriptionDao().queryBuilder();
			issueSubscriptionsBuilder
					.selectColumns("subscription_id");
			issueSubscriptionsBuilder.where().eq(
					"issue_id", issueId);
			List<IssueHasSubscription> issueSubscriptions = getDbHelper()
					.getIssueHasSubscriptionDao().query(
							issueSubscriptionsBuilder.prepare());
			appstoreIdList = new ArrayList<Object>();
			// Collects the ids as Object values, the list type that Where.in accepts.
			for (int i = 0; i < issueSubscriptions.size(); i++) {
				appstoreIdList.add(issueSubscriptions.get(i)
						.getSubscriptionId());
			}
			QueryBuilder<Subscription, Integer> subscriptionsBuilder = getDbHelper()
					.getSubscriptionDao().queryBuilder();
			subscriptionsBuilder.where().in("subscription_appstore_id",
					appstoreIdList);
			// DISTINCT on the single selected column gives each appstore id at most once, and only
			// that column is read into the returned objects.
			subscriptionsBuilder.distinct().selectColumns("subscription_appstore_id");
			subscriptionList = getDbHelper().getSubscriptionDao().query(
					subscriptionsBuilder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return subscriptionList;
	}

	/**
	 * Get the matching Subscription for a distinct appstore_id
	 * 
	 * @param appstoreId
	 */
	public Subscription getSubscriptionByAppstoreId(String appstoreId) {
		Subscription subscription = null;
		try {
			// Returns the first subscription with this appstore id, or null.
			subscription = getDbHelper()
					.getSubscriptionDao()
					.queryForFirst(
							getDbHelper().getSubscriptionDao().queryBuilder()
									.where()
									.eq("subscription_appstore_id", appstoreId)
									.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return subscription;
	}

	/**
	 * Get all Issues objects related to an distinct Title
	 * 
	 * @param title
	 */
	public List<Issue> getIssueByTitle(Title title) {
		List<Issue> issueList = null;
		try {
			// The title's id is read before the query, so the title argument must not be null.
			issueList = getDbHelper()
					.getIssueDao()
					.query(getDbHelper().getIssueDao().queryBuilder().where()
							.eq("title_id", title.getTitle_id()).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return issueList;
	}

	public DatabaseHelper getDbHelper() {
		return helper;
	}
	
	/**
	 * Builds, without running it, an Issue query from the static
	 * FilterParameters.IssueFilterParameters. Each active filter adds one condition. The local
	 * where is null until the first condition starts the clause with content.where(); every later
	 * condition is attached with where.and(), so all active filters are ANDed. With no filter
	 * active and stripHidden false, the builder has only an ordering. Callers join the returned
	 * builder into their own queries.
	 */
	private QueryBuilder<Issue, Integer> filterIssues(boolean stripHidden){
		QueryBuilder<Issue, Integer> content = null;
		Where<Issue, Integer> where = null;
		try {
			content = getDbHelper().getIssueDao().queryBuilder();
			
			// The selected Title objects are reduced to their ids, and only issues whose title_id
			// is in that list are kept.
			if (FilterParameters.IssueFilterParameters.mTitleList != null && !FilterParameters.IssueFilterParameters.mTitleList.isEmpty()) {
				List<Integer> titleIdList = new ArrayList<Integer>();
				for(Title title : FilterParameters.IssueFilterParameters.mTitleList){
					titleIdList.add(title.getTitle_id());
				}
				where = content.where().in("title_id", titleIdList);				
			}			
			// Languages are matched on their two-letter code, which the language_id column holds.
			if (FilterParameters.IssueFilterParameters.mLanguageList != null && !FilterParameters.IssueFilterParameters.mLanguageList.isEmpty()) {
				List<String> languageList = new ArrayList<String>();
				for(Languages language : FilterParameters.IssueFilterParameters.mLanguageList){
					languageList.add(language.getTwoDigitLangCode());
				}
				if(where == null){
					where = content.where().in("language_id", languageList);
				}else{
					where = where.and().in("language_id", languageList);
				}
			}			
			// Only issues whose topic_id is one of the selected topics' ids are kept.
			if (FilterParameters.IssueFilterParameters.mTopicList != null && !FilterParameters.IssueFilterParameters.mTopicList.isEmpty()) {
				List<Integer> topicIdList = new ArrayList<Integer>();
				for(Topic topic : FilterParameters.IssueFilterParameters.mTopicList){
					topicIdList.add(topic.getTopicId());
				}
				if(where == null){
					where = content.where().in("topic_id", topicIdList);
				}else{
					where = where.and().in("topic_id", topicIdList);
				}
			}
			// Group membership lives in issue_has_group, so a subquery selects the issue_id values
			// linked to any of the chosen groups and issue_id_field must be IN that set. With
			// groups 3 and 5 chosen, an issue linked to either group passes.
			if (FilterParameters.IssueFilterParameters.mGroupList != null && !FilterParameters.IssueFilterParameters.mGroupList.isEmpty()) {
			
				List<Integer> groupIdList = new ArrayList<Integer>();
				for (Group group : FilterParameters.IssueFilterParameters.mGroupList) {
					groupIdList.add(group.getGroupId());
				}
				QueryBuilder<IssueHasGroups, Integer> issueHasGroups = getDbHelper().getIssueHasGroupDao().queryBuilder();
				issueHasGroups.selectColumns("issue_id");
				issueHasGroups.where().in("group_id", groupIdList);
				if(where == null){
					where = content.where().in("issue_id_field", issueHasGroups);		
				}else{
					where = where.and().in("issue_id_field", issueHasGroups);		
				}
			}
			
			// This flag filters only when it equals 1, and the column is then compared to that
			// value; any other value adds no condition.
			if (FilterParameters.IssueFilterParameters.mFeatured == 1) {
				if(where == null){
					where = content.where().eq("featured_fiedl", FilterParameters.IssueFilterParameters.mFeatured);
				}else{
					where = where.and().eq("featured_fiedl", FilterParameters.IssueFilterParameters.mFeatured);
				}
			}						
			// Like the featured flag: only a value of 1 adds the condition on topseller_field.
			if (FilterParameters.IssueFilterParameters.mTopseller == 1) {
				if(where == null){
					where = content.where().eq("topseller_field", FilterParameters.IssueFilterParameters.mTopseller);
				}else{
					where = where.and().eq("topseller_field", FilterParameters.IssueFilterParameters.mTopseller);
				}
			}

			// Like the flags above: only a value of 1 adds the condition on arrivals_field.
			if (FilterParameters.IssueFilterParameters.mArrival == 1) {
				if(where == null){
					where = content.where().eq("arrivals_field", FilterParameters.IssueFilterParameters.mArrival);
				}else{
					where = where.and().eq("arrivals_field", FilterParameters.IssueFilterParameters.mArrival);
				}
			}
											
			// The search string is wrapped in % on both sides and tried against six text columns
			// joined by OR, so "art" matches an issue named "Smart Home". Any % or _ inside the
			// search string also acts as a LIKE wildcard. When search is the first condition, the
			// OR chain forms the whole where clause, so no grouping step is needed.
			if (FilterParameters.IssueFilterParameters.mSearchString != null && !FilterParameters.IssueFilterParameters.mSearchString.isEmpty()) {
				if(where == null){
					where = content
							.where()
							.like("issue_name", "%" + FilterParameters.IssueFilterParameters.mSearchString + "%")
							.or()
							.like("issue_description",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("issue_teaser",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("publisher",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("isbn_field",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("tag",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%");
				}else{
					// The six LIKE clauses form one OR group, and and(2) joins it to the filters
					// above, so the search only narrows the filtered issues.
					where = where
							.like("issue_name", "%" + FilterParameters.IssueFilterParameters.mSearchString + "%")
							.or()
							.like("issue_description",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("issue_teaser",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("publisher",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("isbn_field",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%")
							.or()
							.like("tag",
									"%"
											+ FilterParameters.IssueFilterParameters.mSearchString
											+ "%");
					where = where.and(2);
				}
			}
			// With stripHidden set, only issues whose hiddenFromLibrary equals "0" are kept. It is
			// added after the search clause, so the grouping done by and(2) is already in place.
			if(stripHidden){
				if(where == null){
					content.where().eq("hiddenFromLibrary", "0");
				}else{
					where.and().in("hiddenFromLibrary", "0");
				}
			}
			// Only one sort applies, picked in this order: title, date, language, author. With
			// mDateSort and mLanguageSort both 1 and mTitleSort 0, the issues are ordered by
			// start_ts descending only.
			if (FilterParameters.IssueFilterParameters.mTitleSort == 1) {
				// COLLATE NOCASE orders issue names without regard to case, so "apple" and "Apple"
				// sort next to each other.
				content.orderByRaw("issue_name COLLATE NOCASE").query();
			} else if (FilterParameters.IssueFilterParameters.mDateSort == 1) {
				content.orderBy("start_ts", false);
			} else if (FilterParameters.IssueFilterParameters.mLanguageSort == 1) {
				content.orderBy("language_id", true);
			} else if (FilterParameters.IssueFilterParameters.mAuthorSort == 1) {
				content.orderBy("author", false);
			} else {
				// When no sort flag is set, issues are ordered by titleSort and then by issueSort,
				// both ascending.
				Log.d(getClass().getSimpleName(), "Sort by key");
				content.orderBy("titleSort", true);
				content.orderBy("issueSort", true);
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Returned unexecuted, so the conditions reflect FilterParameters as they were when this
		// method ran, not when the caller's query runs.
		return content;
	}
}
