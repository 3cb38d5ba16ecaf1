package com.calvivik.view.bean;

/**
 * One picture of a picture picker: its file path and whether it is picked.
 */
public class ItemPicture {
	public String imagePath;
	public boolean isSelected;

	public ItemPicture(String imagePath, boolean isSelected) {
		this.imagePath = imagePath;
		this.isSelected = isSelected;
	}
}
