/*
 * Drives the account screens through Robolectric against the test server: QQ and Weibo sign-in,
 * the profile form and its city picker, the baby info page, the membership gate, monthly payment
 * and payment records. It checks views, toasts, dialogs and the activities each screen starts. The
 * static helpers are shared with the other test classes: idleUntil lets background loads finish by
 * pumping the main looper, signIn and signInKnown log in through the register screen, and
 * newMember buys a membership. Every check reads the login user AppHelper stores, so tests sign in
 * first. New users get open ids no other test uses, so their server records stay apart.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.android.app.sdk.AliPay;
import com.tencent.tauth.Tencent;
import com.valmefen.android.storybaby.R;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.util.AppHelper;

/** The baby account jobs against the story server's replacement (users in its catalog). */
@RunWith(RobolectricTestRunner.class)
public class BabyAccountTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs after every test so none inherits a QQ account or a successful payment: with no account
	 * a QQ click fails, and with the paid flag cleared a payment ends in a failure dialog.
	 */
	@After
	public void standInsBack() {
		Tencent.setAccount(null, null, null);
		AliPay.setPaid(false);
	}

	/**
	 * Polls up to 300 times, about six seconds. Each round runs what is queued on the main looper,
	 * such as task results posted back, then sleeps 20 ms so background threads can move on. A
	 * condition that is already true returns without idling; one still false at the end fails the
	 * test through the final assertion.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Read anew on each call, so conditions passed to idleUntil see the user as the screens last
	 * saved it.
	 */
	static BabyEntity user() {
		return AppHelper.getLoginUser(RuntimeEnvironment.getApplication());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next intent off the started-activity queue, so each call consumes one and gives
	 * null when none is left. The activity package is cut from the class name, so a screen comes
	 * back as e.g. .TabBabyPayMonth, with the leading dot kept.
	 */
	static String next(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getShortClassName().replace("valmefen.storybaby.activity", "");
	}

	/** Signs in with the QQ button as a user would on a phone, with an account handed to the stand-in. */
	static TabBabyReg signIn(String openId) throws InterruptedException {
		// The device id is set before the register screen is created, so it is in place whenever
		// the screen reads the telephony service.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("860000000000001");
		// The QQ button will log in as this open id; the token and its expiry are fixed strings.
		Tencent.setAccount(openId, "token", "7776000");
		TabBabyReg reg = Robolectric.buildActivity(TabBabyReg.class).setup().get();
		reg.findViewById(R.id.btnQQLogin).performClick();
		// The register screen finishes once the login is done; the caller can still read from it
		// which screen it started next, such as a new user's profile form.
		idleUntil(reg::isFinishing);
		return reg;
	}

	static void signInKnown(String openId) throws InterruptedException {
		signIn(openId);
		// Waiting only for the register screen to finish is not enough here: payInfo becomes
		// non-null once the user's server data has been saved for a registered open id.
		idleUntil(() -> user().payInfo != null);
	}

	/** Signs in a new user of the test's own and pays a month for it on the pay screen. */
	static void newMember(String openId) throws InterruptedException {
		// The first sign-in registers the new open id and the second signs it in as a known user,
		// the same order the register test follows.
		signIn(openId);
		signInKnown(openId);
		TabBabyPayMonth pay = Robolectric.buildActivity(TabBabyPayMonth.class).setup().get();
		LinearLayout rows = (LinearLayout) pay.findViewById(R.id.item_list);
		// The pay screen loads its two options in the background; tapping before they arrive would
		// find no row.
		idleUntil(() -> rows.getChildCount() == 2);
		rows.getChildAt(0).performClick();
		// Payment succeeds only while the paid flag is set; clearing it right after keeps later
		// payments in the same test failing, as they do by default.
		AliPay.setPaid(true);
		pay.findViewById(R.id.btnPay).performClick();
		idleUntil(pay::isFinishing);
		AliPay.setPaid(false);
		// Opening the info page makes it reload the user; isMember turns true once that load has
		// saved the new membership.
		Robolectric.buildActivity(TabBabyInfo.class).setup();
		idleUntil(() -> AppHelper.isMember(RuntimeEnvironment.getApplication()));
		// Screens started here share the started-activity queue with the caller's screens, so it
		// is emptied to keep the caller's next checks from seeing the pay and info screens'
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@Test
	public void registerSignsInAKnownUserAndSendsANewOneToTheProfile() throws Exception {
		// No account is set yet, so both the QQ and the Weibo login fail, the latest toast is the
		// authentication failure and the register screen stays open.
		TabBabyReg reg = Robolectric.buildActivity(TabBabyReg.class).setup().get();
		reg.findViewById(R.id.btnQQLogin).performClick();
		reg.findViewById(R.id.btnWeiboLogin).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("认证失败"));
		assertFalse(reg.isFinishing() || AppHelper.hasValidMembership(app));

		signInKnown("qq_10001");
		assertEquals("豆豆", user().realName);
		assertEquals("1", user().userId);

		// A new open id ends registration by opening the profile form; signing in again then finds
		// it as a known user whose user name is its open id.
		assertEquals(".tabBabySetting", next(signIn("qq_40004")));
		signInKnown("qq_40004");
		assertEquals("qq_40004", user().userName);
	}

	@Test
	public void theProfileChecksItsFieldsAndSendsUserRegedit() throws Exception {
		signInKnown("qq_30003");
		TabBabyInfo info = Robolectric.buildActivity(TabBabyInfo.class).setup().get();
		// The birthday arriving shows the info page has loaded the user, so the form opened from
		// it gets filled values.
		idleUntil(() -> user().birthday != null);
		info.findViewById(R.id.btnEdit).performClick();
		// The form is built from the exact intent the info page started, so it receives whatever
		// extras the edit button attached.
		tabBabySetting setting = Robolectric.buildActivity(tabBabySetting.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		assertEquals("果果", text(setting, R.id.txtBabyName));
		assertEquals("2012-3-20", text(setting, R.id.btnDate));

		setting.findViewById(R.id.btnDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A future date is refused: a toast appears and the button keeps the previous date.
		picker.updateDate(2099, 0, 1);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(setting.getString(R.string.date_is_big), ShadowToast.getTextOfLatestToast());
		assertEquals("2012-3-20", text(setting, R.id.btnDate));

		setting.findViewById(R.id.btnCity).performClick();
		Intent pick = shadowOf(setting).getNextStartedActivity();
		SelectCity city = Robolectric.buildActivity(SelectCity.class, pick).setup().get();
		city.cityList.performItemClick(null, 2, 2);
		// Robolectric does not carry a result from one built activity to another, so the picker's
		// result code and intent are handed to the form by hand, as onActivityResult would get
		// them.
		shadowOf(setting).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertEquals("北京", text(setting, R.id.btnCity));

		EditText mobile = (EditText) setting.findViewById(R.id.txtMobile);
		// A number the form rejects only shows a toast and leaves the form open; the accepted one
		// below makes it save and finish.
		mobile.setText("12912345678");
		setting.findViewById(R.id.btnOK).performClick();
		assertEquals("手机号码错误", ShadowToast.getTextOfLatestToast());
		mobile.setText("13912345678");
		setting.findViewById(R.id.btnOK).performClick();
		idleUntil(setting::isFinishing);

		// A fresh info page loads the user from the server again, so the city shown proves the
		// save reached it.
		TabBabyInfo again = Robolectric.buildActivity(TabBabyInfo.class).setup().get();
		idleUntil(() -> text(again, R.id.loginInfo).equals("所在城市：北京"));
	}

	@Test
	public void selectCityGroupsSearchesJumpsByLetterAndReturnsTheCity() throws Exception {
		// visible() attaches the screen to a window so its views are laid out; without it the
		// letter bar has height 0 and every touch would land on its top edge.
		SelectCity city = Robolectric.buildActivity(SelectCity.class).setup().visible().get();
		ListView list = city.cityList;
		View sideBar = city.findViewById(R.id.cityView);
		assertEquals(6 + 48, list.getCount());
		touchLetter(sideBar, 'S');
		assertEquals(6 + 31, list.getFirstVisiblePosition());
		assertEquals("S", text(city, R.id.cityLetter));

		// The search button filters the list to matching cities; the letter bar then jumps within
		// the filtered rows.
		city.searchAuto.setText("州");
		city.findViewById(R.id.seachCity).performClick();
		assertEquals(9, list.getCount());
		touchLetter(sideBar, 'G');
		assertEquals(2, list.getFirstVisiblePosition());

		// Clearing the text restores the full list without pressing search.
		city.searchAuto.setText("");
		assertEquals(6 + 48, list.getCount());
		list.performItemClick(null, 6 + 22, 0);
		assertEquals(1001, shadowOf(city).getResultCode());
		assertEquals("昆明市", shadowOf(city).getResultIntent().getStringExtra("city"));
	}

	static void touchLetter(View sideBar, char letter) {
		// Assumes 26 equal bands from A at the top and touches the middle of the letter's band:
		// for S, index 18, on a 520-pixel bar, 18.5 × 520 / 26 = 370. Down and up are both sent,
		// and idling runs the scroll the touch queues.
		float y = (letter - 'A' + 0.5f) * sideBar.getHeight() / 26;
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void babyInfoShowsTheProfileLevelAndUnpaidPanelOnceExpiredAndOpensItsScreens() throws Exception {
		signInKnown("qq_10001");
		TabBabyInfo info = Robolectric.buildActivity(TabBabyInfo.class).setup().get();
		// The dates appear once the membership has loaded; this user's membership has ended, so
		// the paid panel is gone and the unpaid one is shown.
		idleUntil(() -> text(info, R.id.labUserInfoDate).equals("2024-01-01至2025-01-01"));
		assertEquals("豆豆", text(info, R.id.babyName));
		assertEquals(View.GONE, info.findViewById(R.id.month_pay_layout).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.dont_pay_layout).getVisibility());
		String[] levels = info.getResources().getStringArray(R.array.BabyLevel);
		assertEquals(levels[2], text(info, R.id.labStartGrade1));
		assertEquals(levels[3], text(info, R.id.labTargetGrade));
		assertEquals(50, ((ProgressBar) info.findViewById(R.id.levelProgress)).getProgress());
		assertEquals(View.GONE, info.findViewById(R.id.level_sun3).getVisibility());

		// Buttons and the screens they open are paired by index; each next() takes one intent off
		// the queue, so the order of the clicks matters.
		int[] buttons = { R.id.btnEdit, R.id.labViewDetail, R.id.btn_Renewal, R.id.btnUserInfoPay, R.id.btn_pay_detail };
		String[] screens = { ".tabBabySetting", ".TabBabyLevelInfo", ".TabBabyPayMonth", ".TabBabyPayMonth", ".PayRecordView" };
		for (int i = 0; i < buttons.length; i++) {
			info.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], next(info));
		}
		TabBabyLevelInfo help = Robolectric.buildActivity(TabBabyLevelInfo.class).setup().get();
		help.findViewById(R.id.btnBack).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void theGateAsksForSignInThenForPaymentAndLetsMembersThrough() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// With no one signed in, the gate refuses and sends the user to registration.
		assertFalse(AppHelper.checkMembershipAccess(screen, true, 0));
		assertEquals(".TabBabyReg", next(screen));

		signInKnown("wb_20002");
		assertFalse(AppHelper.checkMembershipAccess(screen, true, 1));
		Intent hint = shadowOf(screen).getNextStartedActivity();
		// PayHint is built from the intent the gate started, since its title comes from that
		// intent.
		PayHint payHint = Robolectric.buildActivity(PayHint.class, hint).setup().get();
		assertEquals("此列表中有收费故事，付费后可收听！", text(payHint, R.id.titleInfo));
		payHint.findViewById(R.id.pay).performClick();
		assertEquals(".TabBabyPayMonth", next(payHint));

		newMember("qq_60006");
		// Once a member, the gate passes without starting any screen.
		assertTrue(AppHelper.checkMembershipAccess(screen, true, 1));
		assertNull(next(screen));
	}

	@Test
	public void payByMonthFailsUnpaidAndMakesAMembershipWhenPaid() throws Exception {
		signIn("qq_50005"); // a new user of its own
		signInKnown("qq_50005");
		TabBabyPayMonth pay = Robolectric.buildActivity(TabBabyPayMonth.class).setup().get();
		LinearLayout rows = (LinearLayout) pay.findViewById(R.id.item_list);
		idleUntil(() -> rows.getChildCount() == 2);
		View payButton = pay.findViewById(R.id.btnPay);
		assertEquals(View.GONE, payButton.getVisibility());
		rows.getChildAt(0).performClick();
		rows.getChildAt(1).performClick();
		// Choosing the second option clears the first one's selection, so only one option is
		// selected at a time.
		assertEquals("", ((RadiButton) rows.getChildAt(0)).getSelectedText());

		payButton.performClick();
		// A ProgressDialog is an AlertDialog too, so waiting for any alert dialog would stop at
		// the wait shown during payment.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // the result, not the wait
		assertEquals("支付失败。交易状态码:6001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		AliPay.setPaid(true);
		payButton.performClick();
		idleUntil(pay::isFinishing);
		PaySuccess success = Robolectric.buildActivity(PaySuccess.class, shadowOf(pay).getNextStartedActivity())
				.setup().get();
		assertEquals("您已成功购买包年会员", text(success, R.id.payinfo));
		success.findViewById(R.id.success_purchased).performClick();
		assertEquals(".PayRecordView", next(success));
		success.findViewById(R.id.success_share).performClick();
		assertEquals(".ShareView", next(success));

		TabBabyInfo info = Robolectric.buildActivity(TabBabyInfo.class).setup().get();
		idleUntil(() -> AppHelper.isMember(app));
		assertEquals(View.VISIBLE, info.findViewById(R.id.month_pay_layout).getVisibility());
		// The membership runs from today to the same day a year later, each formatted yyyy-MM-dd
		// by %tF.
		Calendar day = Calendar.getInstance();
		String today = String.format("%tF", day);
		day.add(Calendar.YEAR, 1);
		assertEquals(today + "至" + String.format("%tF", day), text(info, R.id.labUserInfoDate));
		PayRecordView records = Robolectric.buildActivity(PayRecordView.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.pay_list);
		idleUntil(() -> list.getAdapter() != null);
		// The new user has only this order, so the total equals its price.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("98.0元", text(records, R.id.paySum));
	}

	@Test
	public void payRecordsListTheOrdersWithTheirTotal() throws Exception {
		signInKnown("qq_10001");
		PayRecordView records = Robolectric.buildActivity(PayRecordView.class).setup().get();
		ListView list = (ListView) records.findViewById(R.id.pay_list);
		idleUntil(() -> list.getAdapter() != null);
		// This known user has two orders; the total sums both.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("包年会员", ((TextView) row.findViewById(R.id.payTitle)).getText().toString());
		assertEquals("98.0元", ((TextView) row.findViewById(R.id.payMoney)).getText().toString());
		assertEquals("2024-01-01 10:00:00", ((TextView) row.findViewById(R.id.payTime)).getText().toString());
		assertEquals("108.0元", text(records, R.id.paySum));
	}

	@Test
	public void anHttpErrorShowsTheServerErrorText() throws Exception {
		// Appending /none to the server host makes every request fail with an HTTP error.
		TestStoryApplication.serverHost(TestStoryApplication.host() + "/none");
		BabyEntity known = new BabyEntity();
		known.openId = "qq_10001";
		// Only the open id is saved, straight into AppHelper, so no sign-in request runs before
		// the info page's failing load.
		AppHelper.setLoginUser(app, known);
		Robolectric.buildActivity(TabBabyInfo.class).setup();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.error_ServerErr), ShadowToast.getTextOfLatestToast());
	}
}
