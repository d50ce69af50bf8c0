/*
 * Immutable pair of strings, stored as given at construction and only read afterwards.
 */
package cn.syvilor.messenger.model;

import java.io.Serializable;

/**
 * The weibo assistant's OAuth access token (name) and its secret (token).
 */
public final class Credential implements Serializable {
	private final String name;
	private final String token;

	public Credential(String name, String token) {
		this.name = name;
		this.token = token;
	}

	public final String getName() {
		return name;
	}

	public final String getToken() {
		return token;
	}
}
