package au.com.valbera.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import au.com.valbera.customer.bean.Action;
import au.com.valbera.customer.bean.UserSettingInfo;
import au.com.valbera.customer.fragment.BusinessHubListFragment;
import au.com.valbera.customer.fragment.BusinessSearchFragment;
import au.com.valbera.customer.fragment.CardScanFragment;
import au.com.valbera.customer.fragment.CheckEmailFragment;
import au.com.valbera.customer.fragment.FinanceFragment;
import au.com.valbera.customer.fragment.LifeFragment;
import au.com.valbera.customer.fragment.MerchantDetailFragment;
import au.com.valbera.customer.fragment.PayCollectFragment;
import au.com.valbera.customer.util.PermissionUtils;
import au.com.valbera.customer.view.adapter.GenericRecycleAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MerchantJobsTest {
    private Phone phone;

    @After
    public void tearDown() {
        phone.stop();
    }

    /** A later start with a saved login, on the Life tab (the business hub). */
    private void openLife() {
        // Tab index 1 is the Life tab.
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.savedLogin("0412345678", "secret1");
        phone.launch();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(1).select();
        phone.settle();
    }

    /**
     * Counts the adapter's items, not the rows laid out on screen.
     */
    private int rows(int recyclerId) {
        return ((RecyclerView) phone.view(recyclerId)).getAdapter().getItemCount();
    }

    @Test
    public void businessHubShowsACityByHubAndOpensAMerchant() {
        openLife();
        List<String> texts = phone.texts();
        // The first city and hub show with the Food category and its merchant; picking another hub
        // or city swaps the merchants shown.
        assertTrue(texts.toString(), texts.containsAll(List.of("Sydney", "Melbourne", "Sydney CBD", "Chatswood", "Food", "Harbour Cafe")));

        phone.tapText("Chatswood");
        assertTrue(phone.texts().contains("Glow Nails"));
        assertFalse(phone.texts().contains("Harbour Cafe"));

        phone.tapText("Melbourne");
        assertTrue(phone.texts().containsAll(List.of("Southbank", "Yarra Espresso")));
        assertFalse(phone.texts().contains("Glow Nails"));

        phone.tapText("Yarra Espresso");
        assertNotNull(phone.screen(), phone.fragment(MerchantDetailFragment.class));
        assertTrue(phone.texts().contains("3 Southgate Ave, Southbank VIC 3006"));
    }

    @Test
    public void merchantListFiltersByCategoryAndHubAndLoadsMorePages() {
        openLife();
        // Ten copies of the first seed merchant, with new ids and names and all in the chatswood
        // hub, are added before Food is opened, so the list needs a second page.
        JsonArray merchants = phone.server.state.seed.getAsJsonArray("merchants");
        for (int i = 1; i <= 10; i++) {
            // deepCopy keeps these edits off the original seed entry.
            JsonObject m = merchants.get(0).getAsJsonObject().deepCopy();
            m.addProperty("id", "C" + i);
            m.addProperty("name", "Cafe " + i);
            m.addProperty("hub", "chatswood");
            m.addProperty("star", 3.0);
            merchants.add(m);
        }
        phone.tapText("Food");
        assertNotNull(phone.screen(), phone.fragment(BusinessHubListFragment.class));
        // The first page holds 10 rows; scrolling to the last one and pulling up loads the next
        // page, 12 rows in all.
        assertEquals(10, rows(R.id.recyclerView_All));
        ((RecyclerView) phone.view(R.id.recyclerView_All)).scrollToPosition(9);
        phone.settle(500);
        phone.drag(R.id.srBusiness, -400);
        assertEquals(12, rows(R.id.recyclerView_All));

        // Hub Sydney CBD narrows Food to 2 rows, and the Restaurant sub-category narrows it to 1,
        // Noodle House.
        phone.tap(R.id.layout_bussinesshub_select).tapText(R.id.recyclerView_bussiness_hub, "Sydney CBD");
        assertEquals(2, rows(R.id.recyclerView_All));
        phone.tap(R.id.layout_category_select).tapText(R.id.recyclerView_categories, "Food");
        phone.tapText(R.id.recyclerView_categories_child, "Restaurant");
        assertEquals(1, rows(R.id.recyclerView_All));
        assertTrue(phone.texts().containsAll(List.of("Restaurant", "Sydney CBD", "Noodle House")));
    }

    @Test
    public void searchFindsMerchantsAndKeepsTheHistory() {
        openLife();
        phone.tap(R.id.rlQuickSearch);
        assertNotNull(phone.screen(), phone.fragment(BusinessSearchFragment.class));
        // Two searches in order; only cafe's single result stays on screen.
        search("noodle");
        search("cafe");
        assertEquals(1, rows(R.id.recyclerView_search_result));
        phone.tapText("Harbour Cafe");
        assertNotNull(phone.fragment(MerchantDetailFragment.class));
        phone.back();

        // Typing a character brings up the search history, which holds both earlier queries.
        phone.type(R.id.cxedit_search, "x");
        assertTrue(phone.texts().toString(), phone.texts().containsAll(List.of("cafe", "noodle")));
        // Running noodle again from the history moves it ahead of cafe, as the final order shows.
        phone.tapText(R.id.recyclerView_search_history, "noodle");
        assertTrue(phone.texts().contains("Noodle House"));
        phone.type(R.id.cxedit_search, "y");
        assertEquals(List.of("noodle", "cafe"), history());
    }

    private List<?> history() {
        // Reads the history adapter's items directly, so that their order can be compared.
        return ((GenericRecycleAdapter<?>) ((RecyclerView) phone.view(R.id.recyclerView_search_history)).getAdapter()).getItems();
    }

    @Test
    public void searchNeedsAQueryAndShowsWhenNothingMatches() {
        openLife();
        phone.tap(R.id.rlQuickSearch);
        // An empty query only shows a toast and adds nothing to the history.
        search("");
        assertEquals("Enter something to search for", phone.toast());
        assertTrue(history().isEmpty());

        // With no match, the empty layout shows and the result list is hidden.
        search("yarra");
        assertEquals(View.VISIBLE, phone.view(R.id.layoutEmpty).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.recyclerView_search_result).getVisibility());
    }

    private void search(String query) {
        // Fires the search IME action on the field, as the keyboard's search key would.
        phone.type(R.id.cxedit_search, query);
        ((EditText) phone.view(R.id.cxedit_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
    }

    @Test
    public void merchantPageShowsTheMapCallsAndPays() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.savedLogin("0412345678", "secret1");
        // Launches with the device at these coordinates; Harbour Cafe is then reachable from home.
        phone.at(-33.8600, 151.2090).launch();
        phone.tapText("Harbour Cafe");
        assertTrue(phone.texts().containsAll(List.of("Harbour Cafe", "1 George St, Sydney NSW 2000", "0291234567")));

        // The map screen shows the address with coordinates rounded to three decimals.
        phone.tap(R.id.llGoogleMap);
        assertEquals(MapsActivity.class, phone.activity().getClass());
        assertTrue(phone.texts().toString(), phone.texts().contains("1 George St, Sydney NSW 2000 (-33.861,151.209)\n(-33.861,151.209)"));
        phone.back();

        phone.tap(R.id.txtMchTel);
        assertTrue(phone.texts().contains("Call 0291234567?"));
        // Confirming records an ACTION_CALL intent with a tel: URI as the last device activity.
        phone.tapText("Confirm");
        Intent call = phone.deviceActivities.get(phone.deviceActivities.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0291234567", call.getDataString());

        phone.tap(R.id.llPayment);
        assertNotNull(phone.screen(), phone.fragment(PayCollectFragment.class));
        assertTrue(phone.texts().toString(), phone.texts().contains("Harbour Cafe"));
    }

    @Test
    public void withoutLocationOrCallRightsHomeStillRecommendsAndNoCallIsMade() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        // Location and call rights are refused while the rest are granted: home shows a location
        // toast but still lists merchants, and the phone number only shows a toast, with no call
        // started.
        phone.refuses.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.refuses.add(Manifest.permission.CALL_PHONE);
        phone.savedLogin("0412345678", "secret1");
        phone.launch();
        assertTrue(phone.toast(), phone.toast().contains("location"));
        assertTrue(phone.texts().containsAll(List.of("Glow Nails", "Harbour Cafe")));

        phone.tapText("Harbour Cafe").tap(R.id.txtMchTel);
        assertTrue(phone.toast(), phone.toast().contains("phone calls"));
        assertTrue(phone.deviceActivities.stream().noneMatch(i -> Intent.ACTION_CALL.equals(i.getAction())));

        phone.back().tapText("Glow Nails").tap(R.id.llPayment);
        // Glow Nails is paid by scanning instead, per the assertion message.
        assertEquals("a partner's merchant is paid by scanning its code", QRCodeActivity.class, phone.activity().getClass());
        phone.back().back();
        // With the second seed merchant removed, opening Noodle House shows the try-again button.
        phone.server.state.seed.getAsJsonArray("merchants").remove(1);
        phone.tapText("Noodle House");
        assertNotNull(phone.view(R.id.btnTryAgain));
    }

    @Test
    public void homeRecommendsTheMerchantsNearTheDevice() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        phone.savedLogin("0412345678", "secret1");
        // At these coordinates the test expects Yarra Espresso, a 14m distance and Southbank
        // Grill, and no Harbour Cafe.
        phone.at(-37.8201, 144.9651).launch();

        assertTrue(phone.texts().toString(), phone.texts().containsAll(List.of("Yarra Espresso", "14m", "Southbank Grill")));
        assertFalse(phone.texts().contains("Harbour Cafe"));
        phone.tapText("Southbank Grill");
        assertTrue(phone.texts().contains("8 City Rd, Southbank VIC 3006"));
    }

    /** A screen nothing in the app opens, opened by its id as GenericActivity opens any screen. */
    private void openById(Action action) {
        phone.open(new Intent(phone.app, GenericActivity.class).putExtra(GenericActivity.EXTRA_ACTION, action));
    }

    @Test
    public void lifeAndFinanceScreensOpenedByTheirIds() {
        // The screens opened by id are reached with no permissions granted and no login.
        phone = Phone.boot();
        // Action 12 must show LifeFragment and Action 13 FinanceFragment; an unavailable product
        // there only shows a toast.
        openById(new Action(12));
        assertNotNull(phone.screen(), phone.fragment(LifeFragment.class));
        assertTrue(phone.texts().toString(), phone.texts().containsAll(List.of("Life", "Coming soon")));

        openById(new Action(13));
        assertNotNull(phone.screen(), phone.fragment(FinanceFragment.class));
        assertTrue(phone.texts().toString(), phone.texts().containsAll(List.of("Saving Account", "7.25", "Petty loan")));
        phone.tapText("Mutual fund");
        assertEquals("Coming soon", phone.toast());
    }

    @Test
    public void cardScanScreenOpenedByItsIdAsksForTheCameraAndScans() {
        phone = Phone.boot();
        openById(new Action(22));
        assertNotNull(phone.screen(), phone.fragment(CardScanFragment.class));
        // The scan request is found among the recorded intents by its card.io component and must
        // require an expiry; a scanned result keeps the scan screen up.
        Intent scan = phone.deviceActivities.stream().filter(i -> i.getComponent() != null
                && CardIOActivity.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));

        phone.result(Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2030, "", "", "")));
        assertNotNull(phone.screen(), phone.fragment(CardScanFragment.class));
    }

    @Test
    public void verifyMethodsScreenOpenedByItsIdOffersTheGivenMethods() {
        phone = Phone.boot();
        // Without settings in the Action, none of the three verify buttons shows.
        openById(new Action(101));
        assertEquals(View.GONE, phone.view(R.id.btn_verify_email).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.btn_verify_sms).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.btn_verify_payment).getVisibility());

        Action action = new Action(101);
        UserSettingInfo settings = new UserSettingInfo();
        settings.setEmail("ann@mail.example");
        settings.setVerifyEmailUrl(phone.server.baseUrl() + "/customer/v1/profile/email-code");
        action.obj = settings;
        openById(action);
        assertEquals(View.GONE, phone.view(R.id.btn_verify_sms).getVisibility());
        phone.tap(R.id.btn_verify_email);
        assertNotNull(phone.screen(), phone.fragment(CheckEmailFragment.class));
    }

    @Test
    public void businessHubWithoutRecommendationsShowsTheEmptyView() {
        phone = Phone.boot().granted(PermissionUtils.permissionMust);
        // Answers the business/life GET with no classifications; it is set before launch so the
        // first load gets it.
        phone.server.override("GET", ".*/business/life", req -> StandInServer.obj("classifications", List.of()));
        phone.savedLogin("0412345678", "secret1");
        phone.launch();
        ((TabLayout) phone.view(R.id.tlMenus)).getTabAt(1).select();
        phone.settle();
        assertEquals(View.VISIBLE, phone.view(R.id.layoutEmpty).getVisibility());
    }

    @Test
    public void merchantListAllChildShowsTheWholeCategory() {
        openLife();
        phone.tapText("Food");
        // Cafe leaves 1 row; All under the same parent restores both Food merchants and labels the
        // filter Food.
        phone.tap(R.id.layout_category_select).tapText(R.id.recyclerView_categories, "Food");
        phone.tapText(R.id.recyclerView_categories_child, "Cafe");
        assertEquals(1, rows(R.id.recyclerView_All));
        phone.tap(R.id.layout_category_select).tapText(R.id.recyclerView_categories_child, "All");
        assertEquals(2, rows(R.id.recyclerView_All));
        assertEquals("Food", ((TextView) phone.view(R.id.text_category)).getText().toString());
    }
}
