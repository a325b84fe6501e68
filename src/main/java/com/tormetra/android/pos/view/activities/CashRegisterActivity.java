package com.tormetra.android.pos.view.activities;

import androidx.appcompat.app.AppCompatActivity;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint(AppCompatActivity.class)
public class CashRegisterActivity extends Hilt_CashRegisterActivity {
}
