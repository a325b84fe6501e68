/*
 * Stand-in for the maker's licence library (not available): the licensed customer.
 */
package de.tormetra.kmp.core.license.domain.model;

public abstract class LicenseCustomer {

    public abstract String getName();
}
