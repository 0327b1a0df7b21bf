/*
 * Checks the country dial-code table behind CountryCodes with no server involved: list order,
 * case-insensitive search by country name, and lookup of a dial code by ISO code with +1 as the
 * fallback.
 */
package com.zoho.livechat.android.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.livechat.android.model.LabelledValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CountryCodesTest {

    @Test
    public void listsCountriesByNameAndSearchesIgnoringCase() {
        ArrayList<LabelledValue> countries = CountryCodes.getCountries();
        assertEquals("Afghanistan", countries.get(0).getSortKey());
        assertEquals("+93", countries.get(0).getLabel());
        // Each adjacent pair must compare in order, so the whole list is sorted by
        // LabelledValue.compareTo.
        for (int i = 1; i < countries.size(); i++) {
            assertTrue(countries.get(i - 1).compareTo(countries.get(i)) <= 0);
        }

        ArrayList<LabelledValue> found = CountryCodes.searchCountries("LAND");
        assertTrue(found.size() > 1);
        for (LabelledValue country : found) {
            // Every match contains the query in its name regardless of case, and an upper-case
            // query still finds more than one.
            assertTrue(country.getSortKey().toLowerCase().contains("land"));
        }
        // An empty query matches every country, and one matching no name gives an empty list
        // rather than null.
        assertEquals(countries.size(), CountryCodes.searchCountries("").size());
        assertEquals(0, CountryCodes.searchCountries("zzz").size());
    }

    @Test
    public void givesDialCodeByIsoCodeWithUsFallback() {
        assertEquals("+44-1481", CountryCodes.getDialCode("gg"));
        assertEquals("+44-1481", CountryCodes.getDialCode("GG"));
        // An unknown ISO code and a null code both give +1, while lookup by a known code ignores
        // its case.
        assertEquals("+1", CountryCodes.getDialCode("xx"));
        assertEquals("+1", CountryCodes.getDialCode(null));
    }
}
