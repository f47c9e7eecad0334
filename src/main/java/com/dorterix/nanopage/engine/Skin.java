package com.dorterix.nanopage.engine;

/**
 * A named style sheet (CSS) for article pages.
 */
public class Skin {
	private String name;
	private String content;

	public Skin(String name, String content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
