/*
 * Robolectric tests for receipt printing driven by notices. The setup starts the platform server,
 * bonds one shadow device named Printer-58 and saves the shop account. printed runs the print
 * service from the intent a notice started and collects the GBK text written to the device. Each
 * test then checks the receipt, the service intent, or the toast that says why nothing printed.
 * The last test checks that choosing a printer on the index screen saves it.
 */
package com.zennetix.sj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gh.print.BluetoothPrintService;

import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

// Robolectric's Bluetooth shadows are the printer: a bonded device whose socket keeps what is written to it.
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private BluetoothSocket printer;

	@Before
	public void printer() throws Exception {
		PlatformServer.start();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Printer-58");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		// A socket on the same bonded device; the tests read its output sink for the bytes the
		// service wrote.
		printer = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		// CheckDno sends these saved values as uid and pwd with the order request.
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("account", "shop1").putString("pass", "12&34+56").commit();
	}

	private void choosePrinter() {
		// The name must equal the bonded device's name for print to find it; flag 1 is saved with
		// it, as the index screen does.
		app.getSharedPreferences("blueInfo", Context.MODE_PRIVATE).edit().putString("name", "Printer-58").putString("flag", "1").commit();
	}

	// runs the print service that the notice started, as Android does, until the printer has a whole receipt
	private String printed() throws Exception {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// create followed by startCommand plays the part of the system calling onCreate and then
		// onStartCommand.
		Robolectric.buildService(BluetoothPrintService.class, started).create().startCommand(0, 1);
		final PipedInputStream sink = shadowOf(printer).getOutputStreamSink();
		final StringBuilder text = new StringBuilder();
		Phone.idleUntil(() -> {
			// Reads only what is available, so each poll returns without waiting on the pipe.
			byte[] bytes = new byte[sink.available()];
			sink.read(bytes);
			// Polling stops on the four newlines that end every receipt, or on any toast, which
			// marks a failure path.
			return text.append(new String(bytes, "GBK")).toString().endsWith("\n\n\n\n") || ShadowToast.getTextOfLatestToast() != null;
		});
		return text.toString();
	}

	@Test
	public void newOrderPrintsItsReceipt() throws Exception {
		choosePrinter();
		Phone.notice(Phone.key(), "新订单", "下单提醒:订单2026121800001", "dno:2026121800001");
		String receipt = printed();
		// The receipt doubles as the assertion message, so a failure shows what was printed.
		assertTrue(receipt, receipt.contains("订单号:2026121800001"));
		assertTrue(receipt, receipt.contains("宫保鸡丁 x1  26.00"));
		assertTrue(receipt, receipt.contains("合计:38.00"));
	}

	@Test
	public void autoAcceptedOrderStartsPrintingItsNumber() throws Exception {
		choosePrinter();
		Phone.notice(Phone.key(), "自动接单", "自动接单:订单2026121800001", "dno:2026121800001");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// An auto-accepted order starts CheckDno with the bare order number, without the dno:
		// prefix of the extra.
		assertEquals("CheckDno", started.getStringExtra("type"));
		assertEquals("2026121800001", started.getStringExtra("dno"));
	}

	@Test
	public void platformNoticePrintsItsContent() throws Exception {
		choosePrinter();
		Phone.notice(Phone.key(), "管理员通知", "明天店铺休息", "");
		// Content notices print as is, followed by the four newlines that end a receipt.
		assertEquals("明天店铺休息\n\n\n\n", printed());
	}

	@Test
	public void withNoPrinterChosenNothingIsPrinted() throws Exception {
		Phone.notice(Phone.key(), "新订单", "下单提醒:订单2026121800001", "dno:2026121800001");
		// With nothing saved in blueInfo, the notice starts no service at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void printerNoLongerBondedPrintsNothingAndSaysWhy() throws Exception {
		app.getSharedPreferences("blueInfo", Context.MODE_PRIVATE).edit().putString("name", "Gone").putString("flag", "1").commit();
		Phone.notice(Phone.key(), "管理员通知", "明天店铺休息", "");
		// Gone matches no bonded device, so nothing reaches the socket and the not-found toast
		// names the saved printer.
		assertEquals("", printed());
		assertEquals("未找到蓝牙打印机:Gone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderOfAnotherShopIsRefusedAndNotPrinted() throws Exception {
		choosePrinter();
		Phone.notice(Phone.key(), "新订单", "下单提醒:订单2026121800002", "dno:2026121800002");
		assertEquals("", printed());
		// The platform answers with an error for this order, and its msg text appears in the
		// failure toast.
		assertEquals("订单打印失败:订单不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderWithPlatformOutOfReachIsNotPrintedAndSaysWhy() throws Exception {
		// With the server stopped the order request fails and takes the onReqFailed toast path.
		PlatformServer.stop();
		choosePrinter();
		Phone.notice(Phone.key(), "新订单", "下单提醒:订单2026121800001", "dno:2026121800001");
		assertEquals("", printed());
		assertEquals("订单数据获取失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void choosingPrinterOnIndexSavesIt() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		index.findViewById(R.id.button_printer).performClick();
		// Picking the first item must save Printer-58 with flag 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SharedPreferences blueInfo = app.getSharedPreferences("blueInfo", Context.MODE_PRIVATE);
		assertEquals("Printer-58", blueInfo.getString("name", ""));
		assertEquals("1", blueInfo.getString("flag", ""));
	}
}
