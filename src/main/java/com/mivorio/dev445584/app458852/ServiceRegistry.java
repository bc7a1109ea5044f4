/*
 * Holds the lazily created registry; class initialisation guarantees the instance is created once.
 */
package com.mivorio.dev445584.app458852;

/**
 * Application-wide singleton, created when Holder is first read.
 */
public class ServiceRegistry {

	static class Holder {
		static final ServiceRegistry INSTANCE = new ServiceRegistry();
	}
}
