/*
 * Plain value holder for one category as received from the server. The constructor stores the five
 * strings and the getters return them unchanged, with no parsing or checks.
 */
package com.telmeria.app.adapter;

/**
 * One category of the server's list; the fields follow the JSON keys A to E.
 */
public class Category {
	/**
	 * Number and order are kept as text, so callers must parse them before comparing them as
	 * numbers.
	 */
	private String categoryNo, categoryName, categoryLogo, description, categoryOrder;

	public Category(String categoryNo, String categoryName, String categoryLogo, String description, String categoryOrder) {
		this.categoryNo = categoryNo;
		this.categoryName = categoryName;
		this.categoryLogo = categoryLogo;
		this.description = description;
		this.categoryOrder = categoryOrder;
	}

	public String getCategoryNo() {
		return categoryNo;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryLogo() {
		return categoryLogo;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryOrder() {
		return categoryOrder;
	}
}
