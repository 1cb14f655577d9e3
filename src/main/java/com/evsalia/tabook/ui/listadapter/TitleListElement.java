package com.evsalia.tabook.ui.listadapter;

import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Title;

/**
 * Simple element, which is used to fill the titleList of the title list adapters.
 */
public class TitleListElement {

    private Title mTitle;
    private Issue mIssue;

    /**
     * Pairs a title with one of its issues. The adapters read the cover from mIssue and the name
     * from mTitle, so neither may be null once the element is shown.
     */
    public TitleListElement(Title mTitle, Issue mIssue) {
        this.mTitle = mTitle;
        this.mIssue = mIssue;
    }

    public Title getmTitle() {
        return mTitle;
    }

    public void setmTitle(Title mTitle) {
        this.mTitle = mTitle;
    }

    public Issue getmIssue() {
        return mIssue;
    }

    public void setmIssue(Issue mIssue) {
        this.mIssue = mIssue;
    }
}
