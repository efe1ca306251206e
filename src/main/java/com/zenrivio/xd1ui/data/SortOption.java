package com.zenrivio.xd1ui.data;

import java.util.ArrayList;

/**
 *
 * Model class to hold sort criteria
 */
public class SortOption {
	private String key;
	private String label;
	private GroupingCriteria criteria;
	private boolean checked;
	/**
	 * Starts empty, so options built with the short constructor have no children. The long
	 * constructor replaces it with the caller's list as is.
	 */
	private ArrayList<SortOption> children = new ArrayList<SortOption>();

	/**
	 * Constructor
	 *
	 * @param criteria
	 * @param label
	 * @param checked
	 */
	public SortOption( GroupingCriteria criteria, String label, boolean checked) {
		this.criteria = criteria;
		this.label = label;
		this.checked = checked;
	}

	/**
	 * Constructor
	 *
	 * @param criteria
	 * @param label
	 * @param checked
	 * @param children
	 * @param key
	 */
	public SortOption( GroupingCriteria criteria, String label, boolean checked, ArrayList<SortOption> children,String key) {
		this.criteria = criteria;
		this.label = label;
		this.checked = checked;
		this.children = children;
		this.key=key;
	}

	/**
	 * Set only by the long constructor, and null for options built with the short one.
	 */
	public String getKey() {
		return key;
	}

	public void setChecked(boolean checked){
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public GroupingCriteria getCriteria() {
		return criteria;
	}

	public String getLabel() {
		return label;
	}

	public ArrayList<SortOption> getChildren() {
		return children;
	}

}
