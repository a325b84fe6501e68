package com.tormetra.android.pos.repository;

import javax.inject.Inject;

public class ProductorderRepository {

    @Inject
    public ProductorderRepository() {
    }
}
