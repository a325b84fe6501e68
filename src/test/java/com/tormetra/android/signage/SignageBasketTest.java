/*
 * Tests the customer-facing signage path with Robolectric. A SignageBasket serialises basket data
 * to JSON and delivers it to the local presentation through a broadcast and to second screens over
 * NearbyService. All NearbyInterface objects share the one service bound in setUp, so the cashbox
 * and the second screens in a test talk to each other inside this process. Nearly every step posts
 * work to the main looper, which is why the tests call idle() between acting and asserting.
 * Private state, such as the basket's endpoint list and the display manager's changeDisplay, is
 * reached by reflection.
 */
package com.tormetra.android.signage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import androidx.preference.PreferenceManager;

import com.tormetra.android.pos.helper.SignageRequestHeaderProvider;
import com.tormetra.android.signage.nearby.NearbyBasketConnector;
import com.tormetra.android.signage.nearby.NearbyEndpointCallback;
import com.tormetra.android.signage.nearby.NearbyInterface;
import com.tormetra.android.signage.nearby.NearbyService;
import com.tormetra.android.signage.pojo.DisplayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SignageBasketTest {

    private Application app;
    /**
     * This is the service's own interface, used to check advertising and the connected endpoints
     * from the cashbox side.
     */
    private NearbyInterface cashbox;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // One service is created and bound here. Registering its binder with the shadow
        // application makes every later bindService call for NearbyService receive this same
        // binder.
        IBinder binder = Robolectric.setupService(NearbyService.class).onBind(null);
        cashbox = ((NearbyService.NearbyBinder) binder).getInterface();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NearbyService.class), binder);
    }

    /**
     * Callbacks, broadcasts and connection steps are posted to the main looper and only run when
     * it is idled.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent broadcast with the given action, or null if there is none. The
     * shadow keeps every broadcast sent, so the loop keeps overwriting until the last match.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (action.equals(i.getAction())) last = i;
        return last;
    }

    /** A second screen in this process that accepts its own requests and keeps what it receives. */
    private NearbyInterface secondScreen(String asType, List<String> received) {
        // The screen gets its own NearbyInterface, which still goes through the shared service.
        NearbyInterface screen = new NearbyInterface(app);
        screen.addCallback(new NearbyEndpointCallback() {
            @Override
            public void requestedConnection(String endpoint, String endpointType, String authName, Boolean incoming) {
                // Only the screen's own outgoing request is accepted. The cashbox side accepts or
                // rejects it through NearbyBasketConnector.
                if (!incoming) screen.acceptConnection(endpoint);
            }

            @Override
            public void receivedData(String endpoint, String data) {
                received.add(data);
            }
        });
        // The screen connects to the "cashbox" endpoint of service "wipos", and asType becomes the
        // endpoint type the cashbox sees.
        screen.connectTo("wipos", "cashbox", asType);
        idle();
        return screen;
    }

    /**
     * Reads the size of SignageBasket's private endpoints list. This fails if the field is renamed
     * or is no longer a List.
     */
    private static int endpointCount(SignageBasket basket) throws Exception {
        Field f = SignageBasket.class.getDeclaredField("endpoints");
        f.setAccessible(true);
        return ((List<?>) f.get(basket)).size();
    }

    @Test
    public void basketReachesLocalAndSecondScreen() throws Exception {
        SignageBasket basket = new SignageBasket(app, new SignageRequestHeaderProvider());
        NearbyBasketConnector connector = new NearbyBasketConnector(app, new SignageRequestHeaderProvider());
        // Advertising starts asynchronously, so it is false until the looper has run.
        connector.startAdvertisingCashbox();
        assertFalse(cashbox.isAdvertising());
        idle();
        assertTrue(cashbox.isAdvertising());

        List<String> received = new ArrayList<>();
        NearbyInterface screen = secondScreen("secondscreen", received);
        // The connection dialog broadcast carries the endpoint type, a four-digit authentication
        // code and the endpoint id used to accept the request.
        Intent dialog = lastBroadcast(NearbyBasketConnector.SHOW_NEARBY_CONNECTION_DIALOG);
        assertEquals("secondscreen", dialog.getStringExtra("type"));
        assertTrue(dialog.getStringExtra("auth").matches("\\d{4}"));
        connector.acceptConnection(dialog.getStringExtra("endpoint"));
        idle();
        // One endpoint exists even without any second screen (the rejected case below also leaves
        // 1), and the accepted screen makes it two.
        assertEquals(2, endpointCount(basket));

        basket.updateUser("Anna");
        basket.updateSum("3,00 €");
        // A quantity of 1.5 kg and a price of 3.0 give the pricePerUnit of 2.0 checked below.
        basket.updateItems(Collections.singletonList(new SignageBasket.BasketItemAttributes(
                new DisplayItem(1.5, "kg", 3.0, null, "Äpfel"),
                Collections.singletonList(new SignageBasket.BasketItemInfo("discount", "-10 %")))));
        basket.updateBasket();
        idle();
        String json = lastBroadcast(SignagePresentationService.UPDATE_CUSTOMER_SCREEN).getStringExtra("basket");
        // The second screen receives exactly the JSON that the local broadcast carries, and
        // nothing else.
        assertEquals(Collections.singletonList(json), received);
        assertTrue(json.contains("\"pricePerUnit\":2.0") && json.contains("\"info\":\"-10 %\""));

        // Clearing the basket sends the literal text "null" on both paths, not an empty basket.
        basket.clearBasket();
        idle();
        assertEquals("null", received.get(1));
        assertEquals("null", lastBroadcast(SignagePresentationService.UPDATE_CUSTOMER_SCREEN).getStringExtra("basket"));

        // Closing the screen removes it from the basket and from the service, and the basket
        // returns to one endpoint.
        screen.close();
        idle();
        assertEquals(1, endpointCount(basket));
        assertTrue(cashbox.getAllEndpointsByType("secondscreen").isEmpty());
    }

    @Test
    public void onlySecondScreensAreAskedForAndRejectedOnesStayOut() throws Exception {
        SignageBasket basket = new SignageBasket(app, new SignageRequestHeaderProvider());
        NearbyBasketConnector connector = new NearbyBasketConnector(app, new SignageRequestHeaderProvider());
        connector.startAdvertisingCashbox();
        idle();
        // A screen of type "kiosk" gets no connection dialog, because only second screens are
        // asked for.
        secondScreen("kiosk", new ArrayList<>());
        assertNull(lastBroadcast(NearbyBasketConnector.SHOW_NEARBY_CONNECTION_DIALOG));

        List<String> received = new ArrayList<>();
        secondScreen("secondscreen", received);
        // After the rejection, updating the basket reaches no second screen and the endpoint count
        // stays 1.
        connector.rejectConnection(lastBroadcast(NearbyBasketConnector.SHOW_NEARBY_CONNECTION_DIALOG).getStringExtra("endpoint"));
        idle();
        basket.updateBasket();
        idle();
        assertTrue(received.isEmpty());
        assertEquals(1, endpointCount(basket));
    }

    @Test
    public void emptySignageUrlFallsBackToBundledPage() {
        // An empty URL preference is treated the same as no URL, and the default page is used.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SignagePresentationService.SIGNAGE_URL_PREFERENCE, "").commit();
        assertEquals(SignagePresentationService.DEFAULT_SIGNAGE_URL, SignagePresentationService.getSignageURL(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SignagePresentationService.SIGNAGE_URL_PREFERENCE, "http://localhost/s").commit();
        assertEquals("http://localhost/s", SignagePresentationService.getSignageURL(app));
    }

    @Test
    public void presentationScreenShowsPageAndBasket() throws Exception {
        // an external presentation display; the shadow's public setters set neither type nor flags in time
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp");
        // changeDisplay is private, so it is called by reflection to set the display type and
        // flags in a single configuration change.
        Method change = ShadowDisplayManager.class.getDeclaredMethod("changeDisplay", int.class, Consumer.class);
        change.setAccessible(true);
        change.invoke(null, id, (Consumer<DisplayConfig>) c -> {
            c.type = Display.TYPE_EXTERNAL;
            c.flags |= Display.FLAG_PRESENTATION;
        });
        assertTrue(SignagePresentationService.hasPresentationScreen(app));
        // The first start command loads the default signage page into the service's WebView.
        ServiceController<SignagePresentationService> controller = Robolectric.buildService(SignagePresentationService.class).create().startCommand(0, 1);
        SignagePresentationService service = controller.get();
        assertEquals(SignagePresentationService.DEFAULT_SIGNAGE_URL, shadowOf(service.webView).getLastLoadedUrl());
        // A second start command must not register another receiver, so exactly one still listens
        // for UPDATE_CUSTOMER_SCREEN.
        controller.startCommand(0, 2);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(SignagePresentationService.UPDATE_CUSTOMER_SCREEN)).size());

        SignageBasket basket = new SignageBasket(app, new SignageRequestHeaderProvider());
        basket.updateSum("1,00");
        basket.updateBasket();
        idle();
        // Only the fields that were set, here sum plus the always-present basketItems list, appear
        // in the JSON handed to the page.
        assertEquals("localBasket.onUpdate({\"sum\":\"1,00\",\"basketItems\":[]})", shadowOf(service.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void secondScreenActivityShowsReceivedBasket() {
        // The cashdesk id stored as a long is sent to the page as the text header "4".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_cashdesk_id", 4).commit();
        // Here the cashbox advertises by itself and accepts every request, so the activity's
        // connection succeeds without a dialog.
        cashbox.startAdvertising("wipos", "cashbox");
        cashbox.addCallback(new NearbyEndpointCallback() {
            @Override
            public void requestedConnection(String endpoint, String endpointType, String authName, Boolean incoming) {
                cashbox.acceptConnection(endpoint);
            }
        });
        // The provider is static and has to be set before the activity is built, because the page
        // request carries its headers.
        SignageActivity.setRequestHeaderProvider(new SignageRequestHeaderProvider());
        ActivityController<SignageActivity> controller = Robolectric.buildActivity(SignageActivity.class).setup();
        idle();
        SignageActivity activity = controller.get();
        assertEquals("4", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-Cashdesk-Id"));

        SignageBasket basket = new SignageBasket(app, new SignageRequestHeaderProvider());
        idle();
        basket.updateUser("Anna");
        basket.updateBasket();
        idle();
        // The JSON holds only the user and the empty item list, because no sum was set.
        assertEquals("localBasket.onUpdate({\"user\":\"Anna\",\"basketItems\":[]})", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Destroying the activity closes its connection, so the cashbox no longer lists any second
        // screen.
        controller.destroy();
        idle();
        assertTrue(cashbox.getAllEndpointsByType("secondscreen").isEmpty());
    }
}
