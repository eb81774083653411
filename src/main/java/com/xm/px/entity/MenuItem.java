/*
 * Immutable menu entry made of an id, a caption and an int whose meaning depends on the menu that
 * shows it.
 */
package com.xm.px.entity;

/**
 * 菜单项：PopMenuView 里 icon 是图标（0 无图标），PopupWinDialog 里 1 表示红色的危险项
 */
public class MenuItem<T> {
	private int id;
	private String caption;
	private int icon;

	public MenuItem(int id, String caption, int icon) {
		this.id = id;
		this.caption = caption;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public int getIcon() {
		return icon;
	}
}
