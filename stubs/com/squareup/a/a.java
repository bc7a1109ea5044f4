package com.squareup.a;

/**
 * Stand-in for an obfuscated Square library class (not available): it only exposes the static
 * instance of its own type that MivorioApplication reads.
 */
public class a {
	public static final a a = new a();
}
