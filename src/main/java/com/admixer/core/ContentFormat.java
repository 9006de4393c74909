/*
 * Two content kinds: plain text and HTML.
 */
package com.admixer.core;

public enum ContentFormat {
	Text, Html
}
