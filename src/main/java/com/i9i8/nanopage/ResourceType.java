/*
 * Holds an integer code constant; ISSUE, equal to 1, is its only member.
 */
package com.i9i8.nanopage;

class ResourceType {
	public static final int ISSUE = 1;
}
