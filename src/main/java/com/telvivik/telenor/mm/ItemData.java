/*
 * Immutable holder for a single title string, set at construction.
 */
package com.telvivik.telenor.mm;

public class ItemData {
	
	private String title;
 
	public ItemData(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
}
