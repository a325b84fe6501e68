/*
 * A stateless singleton with an empty injectable constructor, so the injector can supply it
 * without any dependencies.
 */
package com.tormetra.android.pos.repository;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Injected into the login screen, which uses none of its members. */
@Singleton
public class CashdesknumberstateRepository {

    @Inject
    public CashdesknumberstateRepository() {
    }
}
