package com.tormetra.android.pos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormetra.android.pos.repository.LicenceRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiposApplicationTest {

    @Test
    public void applicationStartsWithItsComponent() {
        WiposApplication app = (WiposApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.generatedComponent() != null);
    }

    @Test
    public void licenceServerRefusesSoNothingIsLicensed() {
        LicenceRepository licences = new LicenceRepository();
        licences.fetchLicense();
        assertFalse(licences.isBaseLicenseActive());
        assertFalse(licences.isWicloudActive());
    }
}
