package com.nortetix.supercontainer.web;

/**
 * How far a request is authenticated: not at all, for a single page (URL token), or fully.
 */
public enum AuthenticationTier {
	NOAUTH,
	SINGLEPAGEAUTH,
	AUTHENTICATED
}
