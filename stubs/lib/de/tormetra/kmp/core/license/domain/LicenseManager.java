/*
 * Stand-in for the maker's licence library (not available): the licence manager whose licence
 * server always refuses, so no licence is ever read.
 */
package de.tormetra.kmp.core.license.domain;

public interface LicenseManager {
}
