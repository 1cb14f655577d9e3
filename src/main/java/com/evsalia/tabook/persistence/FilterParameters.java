/*
 * Keeps the current issue filter and sort settings in public static fields, so one set of values
 * is shared across the whole process and lasts until code changes it. The add methods append
 * without checking for duplicates; the remove methods match by a key rather than by object and
 * drop the last matching entry.
 */
package com.evsalia.tabook.persistence;

import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds shared filter parameters as static fields.
 */
public class FilterParameters {

    /**
     * Holds filter parameters for Issues.
     */
    public static class IssueFilterParameters {

        /**
         * These int settings start at 0 and carry whatever codes callers assign; nothing here
         * checks their values.
         */
        public static int mDateSort;
        public static int mTitleSort;
        public static int mAuthorSort;
        public static int mLanguageSort;
        public static int mTopseller;
        public static int mArrival;
        public static int mFeatured;
        /**
         * Null until assigned.
         */
        public static String mSearchString;
        /**
         * Plain LinkedLists with no locking, public so callers may also edit them directly;
         * remove(int) below walks the list to reach the index.
         */
        public static List<Group> mGroupList = new LinkedList<>();
        public static List<Title> mTitleList = new LinkedList<>();
        public static List<Languages> mLanguageList = new LinkedList<>();
        public static List<Topic> mTopicList = new LinkedList<>();

        /**
         * Appends even if the same group is already present, so a group added twice needs two
         * removals.
         */
        public static void addToGroupList(Group group) {
            mGroupList.add(group);
        }

        /**
         * Matches by group id rather than object identity, so a different instance with the same
         * id is removed. The whole list is scanned, and if several entries match, the last one is
         * removed. A group that is not in the list leaves the list unchanged.
         */
        public static void removeFromGroupList(Group group) {
            int posToRemove = -1;
            for (int i = 0; i < mGroupList.size(); i++) {
                if (mGroupList.get(i).getGroupId() == group.getGroupId()) {
                    posToRemove = i;
                }
            }
            if (posToRemove >= 0)
                mGroupList.remove(posToRemove);
        }

        public static void addToLanguageList(Languages language) {
            mLanguageList.add(language);
        }

        public static void removeFromLanguageList(Languages language) {
            int posToRemove = -1;
            for (int i = 0; i < mLanguageList.size(); i++) {
                // Matches by two-letter code with equals, so each stored entry must have a
                // non-null code; as with groups, the last match is removed.
                if (mLanguageList.get(i).getTwoDigitLangCode().equals(language.getTwoDigitLangCode()) ) {
                    posToRemove = i;
                }
            }
            if (posToRemove >= 0)
                mLanguageList.remove(posToRemove);

        }

        public static void addToTitleList(Title title) {
            mTitleList.add(title);
        }

        public static void removeFromTitleList(Title title) {
            int posToRemove = -1;
            for (int i = 0; i < mTitleList.size(); i++) {
                // Matches by title id; a title that is not present leaves the list unchanged.
                if (mTitleList.get(i).getTitle_id() == title.getTitle_id()) {
                    posToRemove = i;
                }
            }
            if (posToRemove >= 0)
                mTitleList.remove(posToRemove);
        }

        public static void addToTopicList(Topic topic) {
            mTopicList.add(topic);
        }

        public static void removeFromTopicList(Topic topic) {
            int posToRemove = -1;
            for (int i = 0; i < mTopicList.size(); i++) {
                if (mTopicList.get(i).getTopicId() == topic.getTopicId()) {
                    posToRemove = i;
                }
            }
            if (posToRemove >= 0)
                mTopicList.remove(posToRemove);
        }

        /**
         * Clears the existing list in place, so any reference to mTopicList held elsewhere also
         * becomes empty.
         */
        public static void clearTopicList() {
            mTopicList.clear();
        }

    }

}
