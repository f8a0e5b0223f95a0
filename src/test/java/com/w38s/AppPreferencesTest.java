/*
 * Checks AppPreferences under Robolectric: how it builds API and site URLs from the stored site
 * root, and how saved JSON arrays of products, payment methods and regions are read back as model
 * lists. Each test starts with the singleton cleared, so getInstance builds a new one on that
 * test's Application. The list tests save an array, read it back, and assert which entries survive
 * and which defaults fill missing keys.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.app.model.AppPreferences;
import com.app.model.CategoryItem;
import com.app.model.PaymentMethod;
import com.app.model.Province;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives a test's Application; each test starts from a fresh one.
        AppTest.resetPreferences();
        Context context = RuntimeEnvironment.getApplication();
        prefs = AppPreferences.getInstance(context);
    }

    @Test
    public void siteRootDefaultsToStoreExample() {
        assertEquals("https://store.example/api/v2/get", prefs.buildApiUrl("get"));
        assertEquals("https://store.example/tos", prefs.buildUrl("tos"));
        assertEquals("store.example", prefs.getHost());
    }

    @Test
    public void siteUrlPreferenceMovesApiSiteAndHost() {
        // A site_url written after getInstance still changes the results, so the root is read when
        // each URL is built; getHost keeps only the host, dropping scheme and port (":8080" is
        // gone).
        prefs.getPreferences().edit().putString("site_url", "http://127.0.0.1:8080").apply();
        assertEquals("http://127.0.0.1:8080/api/v2/login", prefs.buildApiUrl("login"));
        assertEquals("http://127.0.0.1:8080/user/logout", prefs.buildUrl("/user/logout"));
        assertEquals("127.0.0.1", prefs.getHost());
    }

    @Test
    public void buildApiUrlPutsExactlyOneSlash() {
        // With or without a leading slash the path is joined by one slash; a null path yields the
        // bare API base with no trailing slash.
        assertEquals(prefs.buildApiUrl("get"), prefs.buildApiUrl("/get"));
        assertEquals("https://store.example/api/v2", prefs.buildApiUrl(null));
    }

    @Test
    public void getProductsSkipsAMalformedEntry() throws Exception {
        // The third entry has no labels object, so reading it fails and only that entry is
        // skipped.
        prefs.saveProducts(new JSONArray("["
                + "{id:'pulsa',name:'Pulsa',image:'p.png',labels:{provider:'Operator',voucher:'Nominal'}},"
                + "{id:'pln',name:'PLN',image:'l.png',labels:{provider:'Jenis',voucher:'Token',customer_id:'No. Meter'}},"
                + "{id:'broken',name:'No labels',image:'x.png'},"
                + "{id:'game',name:'Game',image:'g.png',labels:{provider:'Game',voucher:'Item'}}]"));
        ArrayList<CategoryItem> products = prefs.getProducts();
        // Four saved minus the broken one leaves three, and order is kept: "game" moves from index
        // 3 to 2.
        assertEquals(3, products.size());
        assertEquals("game", products.get(2).getId());
        assertEquals("pulsa", products.get(0).getId());
        assertEquals("Operator", products.get(0).getProviderLabel());
        // Without a customer_id label the getter returns null rather than an empty string.
        assertNull(products.get(0).getCustomerIdLabel());
        assertEquals("No. Meter", products.get(1).getCustomerIdLabel());
    }

    @Test
    public void getPaymentsDefaultsConfirmButtonAndStopsWithoutDisabled() throws Exception {
        // The third entry, "ovo", has no disabled key; reading stops there, so the valid "dana"
        // after it is lost too.
        prefs.savePayments(new JSONArray("["
                + "{id:'balance',name:'Saldo',template:'t',rate:0,round:0,disabled:false},"
                + "{id:'bca',name:'BCA',template:'t',rate:1,round:100,confirm_button:false,disabled:true},"
                + "{id:'ovo',name:'OVO',template:'t',rate:0,round:0},"
                + "{id:'dana',name:'DANA',template:'t',rate:0,round:0,disabled:false}]"));
        ArrayList<PaymentMethod> payments = prefs.getPayments();
        assertEquals(2, payments.size());
        // "balance" has no confirm_button key, so it defaults to true.
        assertTrue(payments.get(0).isConfirmButton());
        assertFalse(payments.get(0).isDisabled());
        assertFalse(payments.get(1).isConfirmButton());
        assertTrue(payments.get(1).isDisabled());
    }

    @Test
    public void getRegionsKeepsProvincesWithTheirCities() throws Exception {
        prefs.saveRegional(new JSONArray("[{id:9,name:'Jawa Barat',cities:["
                + "{id:22,name:'Bandung',postal_code:40111},{id:23,name:'Bekasi',postal_code:17111}]}]"));
        ArrayList<Province> regions = prefs.getRegions();
        assertEquals(1, regions.size());
        assertEquals(9, regions.get(0).getId());
        assertEquals("Jawa Barat", regions.get(0).getName());
        // Cities stay nested under their province in saved order, so "Bekasi" is at index 1.
        assertEquals(2, regions.get(0).getCities().size());
        assertEquals("Bekasi", regions.get(0).getCities().get(1).getName());
    }
}
