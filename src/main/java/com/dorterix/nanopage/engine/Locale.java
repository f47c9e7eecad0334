package com.dorterix.nanopage.engine;

/**
 * A language the server offers, e.g. ("zh-CN", "中文(简体)"). Shown by its name.
 */
public class Locale {
	private String code;
	private String name;

	public Locale(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
