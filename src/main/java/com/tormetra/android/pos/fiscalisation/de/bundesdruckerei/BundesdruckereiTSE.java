package com.tormetra.android.pos.fiscalisation.de.bundesdruckerei;

import com.tormetra.base.poji.tse.ITSE;

/** A TSE of the Bundesdruckerei; no part of the app creates one. */
public abstract class BundesdruckereiTSE implements ITSE {
}
