/*
 * Five dialog kinds, one constant each.
 */
package com.admixer.core;

public enum DialogType {
	Notice, Update, Review, WebLanding, Download
}
