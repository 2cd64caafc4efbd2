package com.pelravo.js_view_app.bean;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.pelravo.js_view_app.util.Common;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Map;

/** The rules the parsers rest on: known keys fill the params, the others are the app's own. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppParamsTest {
    @Test
    public void knownKeysFillTheParamsAndTheOthersAreHandedBack() throws Exception {
        MiniAppParams p = new MiniAppParams();
        Collection<Map.Entry<String, Object>> rest = MiniAppParams.fillFromJson(p,
                new JSONObject("{\"appName\":\"A\",\"COREVERSIONRANGE\":\"811100-811200\",\"ENGINE\":\"e.js\",\"page\":2}"));
        assertEquals("A", p.getAppName());
        assertEquals("811100", p.getCoreVersion());
        assertEquals("e.js", p.getEngineJsUrl());
        assertEquals(1, rest.size());
        assertEquals("page", rest.iterator().next().getKey());

        Collection<Map.Entry<String, Object>> query = MiniAppParams.getUriParams(p, Uri.parse("https://h/a.js?ADD_HISTORY=true&x=1"));
        assertEquals(2, query.size());
        assertEquals(true, p.isAddToHistory());
    }

    @Test
    public void theEntryUrlKeepsItsAddressWithoutPathOrWithEscapes() {
        MiniAppParams p = new MiniAppParams();
        p.setUrl("http://h?x=1");
        Common.appendParamsToUrl(p, null, null);
        assertEquals("http://h?x=1", p.getUrl());
        p.setUrl("http://h/a%20b.js?x=1");
        Common.appendParamsToUrl(p, null, null);
        assertEquals("http://h/a%20b.js?x=1", p.getUrl());
    }

    @Test
    public void mergeKeepsOwnValuesAndBundleCarriesAll() {
        MiniAppParams parsed = new MiniAppParams();
        parsed.setUrl("https://h/app.js");
        MiniAppParams request = new MiniAppParams();
        MiniAppParams.fillFromBundle(request, new MiniAppParams() {{ setUrl("jsvappid://ID"); setAppName("N"); }}.toBundle());
        parsed.merge(request);
        assertEquals("https://h/app.js", parsed.getUrl());
        assertEquals("N", parsed.getAppName());
        assertEquals("jsvappid://ID", parsed.getOriginUrl());

        MiniAppParams back = new MiniAppParams();
        MiniAppParams.fillFromBundle(back, parsed.toBundle());
        assertEquals(parsed.getUrl(), back.getUrl());
        assertEquals("jsvappid://ID", back.getOriginalUrl());
        assertEquals("811186", back.getCoreVersion());
    }
}
