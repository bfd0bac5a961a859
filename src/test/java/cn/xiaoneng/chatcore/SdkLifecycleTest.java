/*
 * Covers SDK init, login and logout, action trails and destroy. Each test checks the numeric
 * result code returned by a call, the onError events heard and the trail records that reach the
 * stub. Most calls before init fail with their own codes.
 */
package cn.xiaoneng.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.xiaoneng.coreapi.TrailActionBody;

import org.json.JSONObject;
import org.junit.Test;

/** Init, login / logout, trails, destroy. */
public class SdkLifecycleTest extends SdkTestBase {

	@Test
	public void initFetchesServersKeepsManageserverAndReportsOpening() {
		initSdk();
		// init keeps the manage server both in memory and in the preferences file named by the
		// "xn_spname" config.
		assertEquals(stub.baseUrl() + "manage/", GlobalParam.getInstance().getServersFromMap(SITEID)._manageserver);
		String spname = GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname");
		assertEquals(stub.baseUrl() + "manage/", context.getSharedPreferences(spname, Context.MODE_PRIVATE).getString("manageserver", null));
	}

	@Test
	public void initRejectsBlankSiteidAndAppkey() {
		// A blank siteid gives 201 and an empty appkey gives 202, and neither marks the SDK as
		// initialized.
		assertEquals(201, sdk.init(context, " ", "appkey-test", 0, 0));
		assertEquals(202, sdk.init(context, SITEID, "", 0, 0));
		assertTrue(GlobalParam.getInstance()._initSDK == false);
	}

	@Test
	public void initInAppModelSendsNothing() throws Exception {
		sdk.setFlashServerURLfromWeb(stub.baseUrl());
		int before = stub.records().length();
		// With the fourth argument set to 1, init must add no record to the stub; the wait and
		// idle give any request the time to arrive.
		assertEquals(0, sdk.init(context, SITEID, "appkey-test", 1, 0));
		Thread.sleep(300);
		idle();
		assertEquals(before, stub.records().length());
	}

	@Test
	public void loginStoresTheUserAndReportsTheTrail() throws Exception {
		initSdk();
		assertEquals(0, sdk.login("user1", "张三", 2));
		waitForRecord("trail", r -> "登录账号user1".equals(r.optString("ttl")));
		JSONObject basic = new JSONObject(GlobalParam.getInstance().readOrWriteDb.selectBasicInfo());
		// The stored uid is built from the siteid, "_ISME9754_" and the login user id.
		assertEquals(SITEID + "_ISME9754_user1", basic.getString("uid"));
		assertEquals("张三", basic.getString("uname"));
		assertEquals(2, basic.getInt("userlevel"));
		assertEquals(0, sdk.logout());
		// Logout reports a new login trail whose title no longer names user1.
		waitForRecord("trail", r -> r.optString("ttl").startsWith("登录账号") && !r.optString("ttl").contains("user1"));
	}

	@Test
	public void loginRejectsBadValuesThroughReturnAndOnError() {
		initSdk();
		// Each bad value gets its own code, 401 to 403, both as the return value and through
		// onError.
		assertEquals(401, sdk.login("bad uid!", "name", 1));
		assertEquals(402, sdk.login("user2", "bad$name", 1));
		assertEquals(403, sdk.login("user2", "name", 9));
		assertTrue(events.all.toString(), events.all.containsAll(java.util.Arrays.asList("onError|401", "onError|402", "onError|403")));
	}

	@Test
	public void loginAndLogoutBeforeInitFail() {
		assertEquals(404, sdk.login("user1", "name", 1));
		assertEquals(501, sdk.logout());
		assertTrue(events.has("onError|404") && events.has("onError|501"));
	}

	@Test
	public void startActionSendsTheTrail() throws Exception {
		TrailActionBody trail = new TrailActionBody();
		trail.ttl = "商品页";
		trail.url = "http://shop.example/item/1";
		trail.orderid = "o-1";
		// Before init, a trail is refused with 702.
		assertEquals(702, sdk.startAction(trail));
		initSdk();
		// Moving the fetch time back 15 minutes makes the servers stale, so this action must fetch
		// them again, as the timestamp check below shows.
		GlobalParam.getInstance().getServersFromMap(SITEID)._updateTimeStamp -= 15 * 60 * 1000;// fetched 15 minutes ago
		assertEquals(0, sdk.startAction(trail));
		JSONObject r = waitForRecord("trail", t -> "商品页".equals(t.optString("ttl")));
		assertEquals("http://shop.example/item/1", r.getString("url"));
		assertEquals("o-1", r.getString("orderid"));
		assertTrue("servers fetched anew", System.currentTimeMillis() - GlobalParam.getInstance().getServersFromMap(SITEID)._updateTimeStamp < 60000);
		// A null trail gives 701.
		assertEquals(701, sdk.startAction(null));
	}

	@Test
	public void destroyReportsClosingAndOnlyOnce() {
		initSdk();
		assertEquals(0, sdk.destroy());
		waitForRecord("trail", r -> "关闭APP".equals(r.optString("ttl")));
		// A second destroy gives 801 instead of repeating the shutdown.
		assertEquals(801, sdk.destroy());
	}
}
